/*
 * Loads one chapter's details for a book and reports them to a ChapterListener through
 * mainHandler. When it answers without a network request, it also sends doneHandler an empty
 * message. Online, it first looks for a stored chapter list in the database under a key taken from
 * the chapter-list URL. If a list exists and non-empty details are stored for chapterKey, it
 * answers from those. If a list exists but the details are unusable, it requests that chapter's
 * details from the server. In every other online case it requests the chapter list itself.
 * Offline, it answers only from the list and details kept in shared prefs, or reports failure.
 * Parsed details are left in fetcher.chapterJson for the posted tasks to read.
 */
package com.android.wslibrary.assignments;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.parsing.OfflineChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the details of a book's chapter, using locally stored data when available and
 * requesting it from the server otherwise.
 */
class ChapterDetailsLoader implements Runnable {
    final ChapterFetcher fetcher;

    /**
     * chapterKey is filled from the bookTitle argument and is the prefs key for stored details;
     * chapterIndex selects the chapter within the parsed list.
     */
    ChapterDetailsLoader(ChapterFetcher fetcher, String bookId, boolean fromBooks, String bookTitle, int currentChapterIndex, Handler uiHandler, ChapterFetcher.ChapterListener listener, Handler doneHandler) {
        this.fetcher = fetcher;
        this.bookId = bookId;
        this.fromBooks = fromBooks;
        this.chapterKey = bookTitle;
        this.chapterIndex = currentChapterIndex;
        this.mainHandler = uiHandler;
        this.listener = listener;
        this.doneHandler = doneHandler;
    }
    final String bookId;
    final boolean fromBooks;
    final String chapterKey;
    final int chapterIndex;
    final Handler mainHandler;
    final ChapterFetcher.ChapterListener listener;
    final Handler doneHandler;

    @Override
    public void run() {
        PublishSharedPrefs publishSharedPrefs = PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext());
        if (new OfflineChecker().isOnline(Mellevo.getInstance().getContext())) {
          EndpointRegistry endpointRegistry = EndpointRegistry.getInstance();
            HashMap<String, String> placeHolders = new HashMap<>();
            placeHolders.put("bookId", bookId);
            String output = endpointRegistry.buildUrlWithParams(EndpointRegistry.chaptersListId, placeHolders);
            // The URL must contain ".com/"; the database key is the text after its first
            // occurrence.
            String key = output.split(".com/")[1];

            WonderDataSource wonderDataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
            wonderDataSource.openDatabase();

            // A null result means no stored list, so the database is closed and the chapter list
            // is requested from the server at the end.
            String cachedData = wonderDataSource.getGeneralData(key);

            if (cachedData != null) {

                try {
                    // The stored list is copied into prefs first, and the parse below reads it
                    // back from prefs rather than from cachedData.
                    publishSharedPrefs.setUserChapters(bookId, cachedData);

                    WonderBook book;
                    if (fromBooks) {
                        book = wonderDataSource.getBookById(bookId);
                    } else {
                        book = wonderDataSource.getUserBookById(bookId);
                    }
                    // Closed right after the book lookup, before any parsing, so every later
                    // online step runs with the database closed.
                    wonderDataSource.closeDatabase();
                    List<WonderBookChapter> chapterList = BookResponseParser.parseChapterList(book, new JSONObject(publishSharedPrefs.getUserChapters(bookId)));
                    if (chapterList != null && chapterList.size() >= 1) {
                        if (book != null) {
                            try {
                                String finalChapters = publishSharedPrefs.getUserChaptersDetails(chapterKey);
                                JSONObject jsonObject = new JSONObject(finalChapters);
                                // Stored details count only when they form an object with a
                                // non-empty "results" array; for example {"results":[]} fails and
                                // leads to a server request. A missing "results" makes
                                // optJSONArray return null, and the resulting exception is caught
                                // below.
                                if (!(jsonObject.toString().isEmpty() || jsonObject.toString().equalsIgnoreCase("{}") || jsonObject.optJSONArray("results").length() <= 0)) {
                                    JSONObject finalJson = new JSONObject(finalChapters);
                                    // chapterIndex must be inside the parsed list; an out-of-range
                                    // index throws and is caught below.
                                    WonderBookChapter wonderBookChapter = chapterList.get(chapterIndex);
                                    BookResponseParser.parseChapterDetails(book, wonderBookChapter, finalJson);
                                    fetcher.chapterJson = finalJson;

                                    List<WonderBook> wonderBooks = new ArrayList<>();
                                    wonderBooks.add(book);
                                    BookListResult obj = new BookListResult(wonderBooks);
                                      // Success goes to the main thread and doneHandler is
                                      // signalled; the return keeps the chapter-list request at
                                      // the end from running.
                                      mainHandler.post(new ChapterSuccessTask(this, obj));
                                    doneHandler.sendMessage(new Message());
                                    return;
                                }                                HashMap<String, String> mapTopic = new HashMap<>();
                                mapTopic.put("mode", "chapter");
                                // The details request identifies the chapter by its id as topicId
                                // with mode "chapter"; BookChapterCallback receives the book and
                                // parsed list to finish the work.
                                mapTopic.put("topicId", chapterList.get(chapterIndex).getID());
                                String topicUrl = endpointRegistry.buildUrlWithParams(EndpointRegistry.chapterDetailsId, mapTopic);
                                HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(1, topicUrl, null, new BookChapterCallback(this, publishSharedPrefs, book, chapterList));
                                // Returning here keeps the chapter-list request below from also
                                // being sent.
                                return;
                            } catch (Exception e) {
                                // Any failure in this block, such as a null "results" array or a
                                // bad index, is only logged and falls through to the chapter-list
                                // request.
                                Log.e("WSLib Chapter", e.getMessage());
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("WSLib Chapter", e.getMessage());
                }
            } else {
                wonderDataSource.closeDatabase();
            }

            // Reached when there is no stored list, no book, an empty parsed list or a failure
            // above; ChapterFetchCallback handles the response and doneHandler is not signalled
            // here.
            HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(1, output, null, new ChapterFetchCallback(this, publishSharedPrefs));

        } else {
            // Offline, a non-empty chapter list in prefs is required; without one, the listener is
            // told no stored book exists.
            if (publishSharedPrefs.getUserChapters(bookId) != null && ! publishSharedPrefs.getUserChapters(bookId).isEmpty()) {

                Log.e("WSLib Chapter", "get chapter details db started: " + System.currentTimeMillis());
                WonderDataSource wonderDataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
                // The database is opened only to look up the book.
                wonderDataSource.openDatabase();

                // Offline, the details are used whenever their prefs string is non-empty; unlike
                // the online path, an empty "results" array is accepted.
                if (publishSharedPrefs.getUserChaptersDetails(chapterKey) != null && ! publishSharedPrefs.getUserChaptersDetails(chapterKey).isEmpty()) {
                    try {
                        WonderBook book;
                        if (fromBooks) {
                            book = wonderDataSource.getBookById(bookId);
                        } else {
                            book = wonderDataSource.getUserBookById(bookId);
                        }
                        wonderDataSource.closeDatabase();
                        List<WonderBookChapter> chapterList = BookResponseParser.parseChapterList(book, new JSONObject(publishSharedPrefs.getUserChapters(bookId)));
                        // If the list is empty or the book is null, no listener callback is
                        // posted, but doneHandler is still signalled below.
                        if (chapterList != null && chapterList.size() >= 1) {
                            if (book != null) {
                                try {
                                    JSONObject finalJson = new JSONObject(publishSharedPrefs.getUserChaptersDetails(chapterKey));

                                    WonderBookChapter wonderBookChapter = chapterList.get(chapterIndex);
                                    BookResponseParser.parseChapterDetails(book, wonderBookChapter, finalJson);
                                    fetcher.chapterJson = finalJson;

                                    List<WonderBook> wonderBooks = new ArrayList<>();
                                    wonderBooks.add(book);
                                    BookListResult obj = new BookListResult(wonderBooks);

                                    mainHandler.post(new DbChapterSuccessPoster(this, obj));
                                } catch (Exception e) {
                                    Log.e("WSLib Chapter", e.getMessage());
                                    // A parse failure for the selected chapter reaches the
                                    // listener as a failure, and doneHandler is still signalled
                                    // afterwards.
                                    mainHandler.post(new DbChapterFailurePoster(this));
                                }
                            }
                        }
                        doneHandler.sendMessage(new Message());
                    } catch (JSONException e) {
                        Log.e("WSLib Chapter", "JSONException", e);
                        mainHandler.post(new DbChapterFailurePoster(this));
                        doneHandler.sendMessage(new Message());
                    }

                    wonderDataSource.closeDatabase();
                } else {
                    mainHandler.post(new DbEmptyChapterNotifier(this));
                    doneHandler.sendMessage(new Message());
                }
                // Every offline path that found a stored list reaches this close, whichever inner
                // branch ran.
                wonderDataSource.closeDatabase();
            } else {
                mainHandler.post(new DbNoBookNotifier(this));
                doneHandler.sendMessage(new Message());
            }
        }
    }
}
