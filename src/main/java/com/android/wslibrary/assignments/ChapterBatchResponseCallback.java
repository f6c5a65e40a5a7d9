/*
 * Receives the HTTP result of a chapter batch request made for a ChapterListLoader and passes it
 * on. A success, cached or not, is wrapped in a ChapterBatchResponseTask and posted to the
 * loader's completionHandler, which does the parsing and storing. A failure resets the fetcher's
 * chapterJson and only sends an empty completion message, so the listener is not told of it.
 */
package com.android.wslibrary.assignments;

import android.os.Message;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONObject;

class ChapterBatchResponseCallback implements HttpRequester.RequestCallback {
    final ChapterListLoader loader;
    final PublishSharedPrefs prefs;
    final WonderDataSource userDb;
    final String bookId;
    final WonderBook book;

    ChapterBatchResponseCallback(ChapterListLoader loader, PublishSharedPrefs prefs, WonderDataSource userDb, String bookId, WonderBook book) {
        this.loader = loader;
        this.prefs = prefs;
        this.userDb = userDb;
        this.bookId = bookId;
        this.book = book;
    }

    @Override
    public void onSuccess(String result, int responseCode, boolean isCachedResult) {
        // isCachedResult is ignored here, and the response code is checked later by the task.
        loader.completionHandler.post(new ChapterBatchResponseTask(this, responseCode, result));
    }

    @Override
    public void onFailure(String failureMessage, int responseCode) {
        ChapterFetcher fetcher = loader.fetcher;
        fetcher.chapterJson = new JSONObject();
        loader.completionHandler.sendMessage(new Message());
    }
}
