/*
 * Receives the HTTP result of a chapter sync request for a ChapterListLoader. A success, cached or
 * not, is posted to completionHandler as a ChapterSyncResponseTask, which checks the code, stores
 * the data and closes the database. A failure resets the fetcher's chapterJson, posts a
 * ChapterSyncFailedTask to mainHandler, closes the database and then sends an empty completion
 * message.
 */
package com.android.wslibrary.assignments;

import android.os.Message;
import android.util.Log;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONObject;

class ChapterSyncCallback implements HttpRequester.RequestCallback {
    final ChapterListLoader loader;
    final PublishSharedPrefs prefs;
    final WonderDataSource userDb;
    final String bookId;
    final WonderBook book;
    ChapterSyncCallback(ChapterListLoader loader, PublishSharedPrefs prefs, WonderDataSource userDb, String bookId, WonderBook book) {
        this.loader = loader;
        this.prefs = prefs;
        this.userDb = userDb;
        this.bookId = bookId;
        this.book = book;
    }
    @Override
    public void onSuccess(String result, int responseCode, boolean isCachedResult) {
        loader.completionHandler.post(new ChapterSyncResponseTask(this, responseCode, result));
    }

    @Override
    public void onFailure(String failureMessage, int responseCode) {
        Log.e("WSLib Chapter", "get chapter details api ends: " + System.currentTimeMillis());
        ChapterFetcher fetcher = loader.fetcher;
        fetcher.chapterJson = new JSONObject();
        // The failure is posted to mainHandler before the completion message is sent, though each
        // handler's thread decides when its work runs.
        loader.mainHandler.post(new ChapterSyncFailedTask(ChapterSyncCallback.this, failureMessage, responseCode));
        userDb.closeDatabase();
        Message msg = new Message();
        loader.completionHandler.sendMessage(msg);
    }
}
