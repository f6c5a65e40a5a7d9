/*
 * Loads a book's chapter list, choosing between stored data and network requests. When online, a
 * response stored in the user database under the chapter-list path is reused if forceFetch is off
 * and details for the first chapter are already in prefs; otherwise a chapter meta-info request is
 * sent. bookMode chooses both the endpoint and how the book is read. When offline, the chapter
 * list saved in prefs is posted if it parses, and otherwise a cached request is sent. Listener
 * calls go through mainHandler, and completionHandler gets an empty Message when a stored list is
 * reused online.
 */
package com.android.wslibrary.assignments;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ChapterListLoader implements Runnable {
    final ChapterFetcher fetcher;
    final String bookId;
    /**
     * When true, the stored database response is ignored while online, and the meta-info request
     * is always sent.
     */
    final boolean forceFetch;
    /**
     * When true, the code uses getBookById and allChaptersMetaInfoId; when false, getUserBookById
     * and allChaptersMetaInfoAltId. Offline, it also picks the endpoint and the request method
     * code.
     */
    final boolean bookMode;
    final Handler mainHandler;
    /**
     * This handler receives runnables from the response callbacks and empty Messages that mark a
     * finished load.
     */
    final Handler completionHandler;
    final ResultListener listener;

    ChapterListLoader(
            ChapterFetcher fetcher,
            String bookId,
            boolean forceFetch,
            boolean bookMode,
            Handler mainHandler,
            ResultListener listener,
            Handler completionHandler
    ) {
        this.fetcher = fetcher;
        this.bookId = bookId;
        this.forceFetch = forceFetch;
        this.bookMode = bookMode;
        this.mainHandler = mainHandler;
        this.listener = listener;
        this.completionHandler = completionHandler;
    }

    @Override
    public void run() {
        final PublishSharedPrefs prefsInstance = PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext());
        boolean isOnline = Boolean.valueOf(new OfflineChecker().isOnline(Mellevo.getInstance().getContext()));
        if(isOnline) {
            // Online
            HashMap<String, String> params = new HashMap<>();
            params.put("bookId", bookId);
            // The relative path is the chapter-list URL text after the first match of the regex
            // ".com/". It is the key of the stored response in the user database, and the
            // meta-info callbacks are given it too.
            String relativePath = EndpointRegistry.getInstance()
                    .buildUrlWithParams (EndpointRegistry.chaptersListId, params)
                    .split(".com/")[1];
            // A new data source for the named user database is created on each run and opened
            // before the lookup.
            WonderDataSource userDataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
            userDataSource.openDatabase();
            String chpterResponse = userDataSource.getGeneralData(relativePath);
            // A missing entry, or forceFetch being set, closes the database and goes straight to
            // the fresh request below.
            if(chpterResponse != null && this.forceFetch == false){
                // I have an offline entry
                try {
                    // Copy the stored response into prefs
                    prefsInstance.setUserChapters(bookId, chpterResponse);

                    WonderBook currentWonderBook;
                    if ( this.bookMode ) currentWonderBook = userDataSource.getBookById(bookId);
                    else currentWonderBook = userDataSource.getUserBookById(bookId);

                    // I have the book I can parse it and return the same data
                    userDataSource.closeDatabase();
                    JSONObject jsObject = new JSONObject(prefsInstance.getUserChapters(bookId));
                    List<WonderBookChapter> chapters =  BookResponseParser.parseChapterList(currentWonderBook, jsObject);
                    // Reuse needs at least one parsed chapter and a book found in the database;
                    // otherwise control falls through to the fresh request.
                    if ( chapters != null && chapters.size() >= 1 && currentWonderBook != null  ) {
                        try {
                            String chapterId = chapters.get( 0 ).getID();
                            String chapterResult = prefsInstance.getUserChaptersDetails(chapterId);
                            // If the chapter details of chapter at index 0 is not present then initiate a sync in background
                            if ( chapterResult == null || chapterResult.isEmpty() ) {
                                HashMap<String, String> _params = new HashMap<>();
                                _params.put("bookId", bookId);
                                String url = bookMode ?
                                        EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.allChaptersMetaInfoId, _params) :
                                        EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.allChaptersMetaInfoAltId, _params);

                                // This sends request method code 1 with a null body, and the
                                // return stops the fresh request below from also running.
                                HttpRequester.getInstance(Mellevo.getInstance().getContext())
                                        .request(1, url, null, new DbSyncCallback(ChapterListLoader.this, prefsInstance, userDataSource, relativePath, currentWonderBook));

                                return;
                            }

                            // Chapter details are stored as well, so the stored list is returned
                            mainHandler.post(new ApiSuccessNotifier(ChapterListLoader.this, jsObject));
                            Message msg = new Message();
                            // The empty Message marks the end of this load for completionHandler,
                            // and the return skips the fresh request.
                            completionHandler.sendMessage(msg);
                            return;
                        } catch (Exception e) {
                            // Any exception during reuse is logged, and control falls through to a
                            // fresh request.
                            Log.e("WSLib Chapter", "Exception", e);
                        }
                    }
                } catch (JSONException e) {
                    // Invalid stored JSON is logged, and control also falls through to the fresh
                    // request.
                    Log.e("WSLib Chapter", e.getMessage() );
                }
                // If db data was invalid
            } else {
                userDataSource.closeDatabase();
            }
            try {
                // The branches above close the database before reaching this point, so it is
                // reopened to read the book.
                userDataSource.openDatabase();
                WonderBook currentWonderBook;
                if ( this.bookMode ) currentWonderBook = userDataSource.getBookById(bookId);
                else currentWonderBook = userDataSource.getUserBookById(bookId);
                HashMap<String, String> _params = new HashMap<>();
                _params.put("bookId", bookId);
                String url = bookMode ?
                        EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.allChaptersMetaInfoId, _params) :
                        EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.allChaptersMetaInfoAltId, _params);

                // ApiSyncCallback gets the source still open. Any exception while building or
                // sending the request is only logged, so the listener hears nothing.
                HttpRequester.getInstance(Mellevo.getInstance().getContext())
                        .request(1, url, null, new ApiSyncCallback(ChapterListLoader.this, prefsInstance, userDataSource, relativePath, currentWonderBook));
            } catch (Exception e) {
                Log.e("WSLib Chapter", e.getMessage() );
            }
        } else {
            // Offline Scenario
            HashMap<String, String> params = new HashMap<>();
            String url;
            // The method code stays 0 in book mode and is set to 1 otherwise, along with the
            // endpoint.
            int requestMethod = 0;
            params.put("bookId",  bookId);
            if ( this.bookMode ) {
                url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.wonderChaptersListId, params);
            } else {
                url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.chaptersListId, params);
                requestMethod = 1;
            }

            Log.e("WSLib Chapter", "get chapters list db started: " + System.currentTimeMillis());
            // A null or empty prefs entry goes straight to the network. The entry is read again
            // for each check and for the parse.
            if (prefsInstance.getUserChapters(bookId) != null && !prefsInstance.getUserChapters(bookId).isEmpty()) {
                try {
                    Log.e("WSLib Chapter", "get chapters list db stopped: " + System.currentTimeMillis());
                    JSONObject jObject =  new JSONObject(prefsInstance.getUserChapters(bookId));
                    // When the stored JSON is invalid, a log line is written and the cached
                    // request is made instead.
                    mainHandler.post(new SyncResultNotifier(ChapterListLoader.this, jObject));
                } catch (JSONException e) {
                    Log.e("WSLib Chapter", "get chapters list db stopped: " + System.currentTimeMillis());
                    Log.e("WSLib Chapter","Exception In Chapter List: ", e);
                    // sendCached is given the same method code, endpoint and callback as in the
                    // no-data case below.
                    HttpRequester.getInstance(Mellevo.getInstance().getContext())
                            .sendCached(requestMethod, url, null, new ChapterListApiCallback(ChapterListLoader.this, prefsInstance));
                }
            } else {
                Log.e("WSLib Chapter", "get chapters list api started: " + System.currentTimeMillis());

                // With nothing saved in prefs, the list is requested through sendCached.
                // ChapterListApiCallback saves a body that parses to prefs and reports success or
                // failure.
                HttpRequester.getInstance(Mellevo.getInstance().getContext())
                        .sendCached(requestMethod, url, null, new ChapterListApiCallback(ChapterListLoader.this, prefsInstance));
            }
        }
    }
}
