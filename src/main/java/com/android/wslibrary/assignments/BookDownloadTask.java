package com.android.wslibrary.assignments;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;

import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads a library book for offline reading: its chapter list, then the details of each
 * chapter in turn, kept where the chapter loaders look when offline (the preferences'
 * userChapters and userChaptersDetails, and the chapter table); a finished one is recorded as
 * "downloadedBook_<id>" in the user database. One download runs at a time;
 * getInstance returns it while it runs. Every step is reported to the Callback on the main thread,
 * and nothing more after stop.
 */
public class BookDownloadTask {

    private static final String TAG = "WSLib Download";

    public interface Callback {
        void downloadChaptersCallback(List<WonderBookChapter> chapters);

        void onDownloadChapterSuccess(String bookId, String chapterId, String chapterName, String epubName);

        void onDownloadChapterFailed(String bookId, String chapterId, String chapterName, String epubName);

        void onDownloadFailed(JSONObject jsonResponse);

        void onDownloadCompleted(String bookId);

        void onDownloadStopped(String error);

        void onStorageFull(String requiredSpace);
    }

    private static BookDownloadTask instance;

    private final String bookId;
    private final Context context;
    private final Callback callback;
    private WonderBook book;
    private List<WonderBookChapter> chapters;
    private boolean stopped;

    public BookDownloadTask(String bookId, Context context, Callback callback) {
        this.bookId = bookId;
        this.context = context;
        this.callback = callback;
    }

    /**
     * The download that is running, or null.
     */
    public static BookDownloadTask getInstance() {
        return instance;
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * Starts with the chapter list. A book that is not in the user's library, or has no chapters,
     * stops the download with onDownloadStopped.
     */
    public void start() {
        instance = this;
        WonderDataSource dataSource = new WonderDataSource(context, "WonderLibraryUserDB");
        dataSource.openDatabase();
        book = dataSource.getUserBookById(bookId);
        dataSource.closeDatabase();
        if (book == null) {
            finish();
            callback.onDownloadStopped("The book is not in the library");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.chaptersListId, params);
        HttpRequester.getInstance(context).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                if (stopped) {
                    return;
                }
                try {
                    chapters = BookResponseParser.parseChapterList(book, new JSONObject(response));
                } catch (JSONException e) {
                    Log.e(TAG, "chapter list is not a JSON object", e);
                    chapters = null;
                }
                if (chapters == null || chapters.isEmpty()) {
                    finish();
                    callback.onDownloadStopped("No downloadable content available");
                    return;
                }
                PublishSharedPrefs.getInstance(context).setUserChapters(bookId, response);
                callback.downloadChaptersCallback(chapters);
                downloadChapter(0);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                if (stopped) {
                    return;
                }
                finish();
                JSONObject failure = new JSONObject();
                try {
                    failure.put("bookId", bookId);
                    failure.put("message", message);
                    failure.put("statusCode", statusCode);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }
                callback.onDownloadFailed(failure);
            }
        });
    }

    /**
     * Ends the download; answers still on their way are dropped.
     */
    public void stop() {
        stopped = true;
        if (instance == this) {
            instance = null;
        }
    }

    private void finish() {
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Fetches and keeps the details of chapter index, then goes on with the next one. A chapter
     * whose details cannot be fetched ends the download with onDownloadChapterFailed; one whose
     * details do not fit in the free storage ends it with onStorageFull.
     */
    private void downloadChapter(final int index) {
        if (stopped) {
            return;
        }
        if (index >= chapters.size()) {
            finish();
            // The record by which the library and the storage screen know a downloaded book: the
            // ids of its stored chapters.
            StringBuilder chapterIds = new StringBuilder();
            for (WonderBookChapter stored : chapters) {
                chapterIds.append(chapterIds.length() == 0 ? "" : ",").append(stored.getID());
            }
            WonderDataSource dataSource = new WonderDataSource(context, "WonderLibraryUserDB");
            dataSource.openDatabase();
            dataSource.saveGeneralData("downloadedBook_" + bookId, chapterIds.toString());
            dataSource.closeDatabase();
            callback.onDownloadCompleted(bookId);
            return;
        }
        final WonderBookChapter chapter = chapters.get(index);
        HashMap<String, String> params = new HashMap<>();
        params.put("mode", "chapter");
        params.put("topicId", chapter.getID());
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.chapterDetailsId, params);
        HttpRequester.getInstance(context).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                if (stopped) {
                    return;
                }
                JSONObject details;
                try {
                    details = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "chapter details are not a JSON object", e);
                    finish();
                    callback.onDownloadChapterFailed(bookId, chapter.getID(), chapter.getTitle(), "");
                    return;
                }
                long required = response.getBytes(StandardCharsets.UTF_8).length;
                if (context.getFilesDir().getUsableSpace() < required) {
                    finish();
                    callback.onStorageFull(Formatter.formatShortFileSize(context, required));
                    return;
                }
                PublishSharedPrefs.getInstance(context).setUserChaptersDetails(chapter.getID(), response);
                BookResponseParser.parseChapterDetails(book, chapter, details);
                WonderDataSource dataSource = new WonderDataSource(context, "WonderLibraryUserDB");
                dataSource.openDatabase();
                dataSource.saveChapter(chapter);
                dataSource.closeDatabase();
                callback.onDownloadChapterSuccess(bookId, chapter.getID(), chapter.getTitle(), notesLink(details));
                downloadChapter(index + 1);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                if (stopped) {
                    return;
                }
                finish();
                callback.onDownloadChapterFailed(bookId, chapter.getID(), chapter.getTitle(), "");
            }
        });
    }

    /**
     * The link of the chapter's first Notes resource (its e-book file), "" when it has none.
     */
    private static String notesLink(JSONObject details) {
        JSONArray results = details.optJSONArray("results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject resource = results.optJSONObject(i);
                if (resource != null && "Notes".equals(resource.optString("resType"))) {
                    return resource.optString("resLink");
                }
            }
        }
        return "";
    }
}
