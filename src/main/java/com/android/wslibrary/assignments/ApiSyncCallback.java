package com.android.wslibrary.assignments;

import android.os.Message;
import android.util.Log;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONObject;

/**
 * Handles the server response for a chapter list, closing the database once done.
 */
   class ApiSyncCallback implements HttpRequester.RequestCallback {
    final ChapterListLoader loader;

    /**
     * The same arguments as DbSyncCallback, but this callback closes dataSource when it finishes.
     */
    ApiSyncCallback(ChapterListLoader loader, PublishSharedPrefs publishSharedPrefs, WonderDataSource wonderDataSource, String bookId, WonderBook book) {
        this.loader = loader;
        this.prefs = publishSharedPrefs;
        this.dataSource = wonderDataSource;
        this.bookId = bookId;
        this.book = book;
    }
    final PublishSharedPrefs prefs;
    final WonderDataSource dataSource;
    final String bookId;
    final WonderBook book;

    /**
     * The failure is posted to the main handler, and the database is closed before completionHandler is
     * signalled.
     */
    @Override
    public void onFailure(String err_msg, int err_code) {
        Log.e("WSLib Chapter", "get chapter details api ends: " + System.currentTimeMillis());

        loader.fetcher.chapterJson = new JSONObject();
          loader.mainHandler.post(new ApiFailureNotifier(this, err_msg, err_code));
        dataSource.closeDatabase();
        loader.completionHandler.sendMessage(new Message());
    }

    @Override
    public void onSuccess(String response, int res_code, boolean isCached) {
          // Parsing runs on completionHandler's thread; ApiResponseParser closes the database.
          loader.completionHandler.post(new ApiResponseParser(this, res_code, response));
    }
}
