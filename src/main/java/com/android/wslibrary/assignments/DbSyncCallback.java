/*
 * Receives the network result of a chapter-list request made for ChapterListLoader. A failure
 * resets the fetcher's chapterJson to an empty object and signals completionHandler, without
 * telling the listener or closing the database. A success, whatever its response code, is posted
 * to completionHandler as a ChapterSyncParser, which then decides what the code means.
 */
package com.android.wslibrary.assignments;

import android.os.Message;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONObject;

/**
 * Handles the server response for a chapter list and hands successful responses to {@link ChapterSyncParser}.
 */
class DbSyncCallback implements HttpRequester.RequestCallback {
    final ChapterListLoader loader;

    DbSyncCallback(ChapterListLoader loader, PublishSharedPrefs publishSharedPrefs, WonderDataSource wonderDataSource, String bookId, WonderBook book) {
        this.loader = loader;
        this.prefs = publishSharedPrefs;
        this.dataSource = wonderDataSource;
        this.bookId = bookId;
        this.book = book;
    }
    /**
     * These fields are read by ChapterSyncParser through its callback reference.
     */
    final PublishSharedPrefs prefs;
    final WonderDataSource dataSource;
    final String bookId;
    final WonderBook book;

    @Override
    public void onFailure(String err_msg, int err_code) {
        loader.fetcher.chapterJson = new JSONObject();
        loader.completionHandler.sendMessage(new Message());
    }

    @Override
    public void onSuccess(String response, int res_code, boolean isCached) {
          // Parsing runs on completionHandler's thread rather than the network callback's thread.
          loader.completionHandler.post(new ChapterSyncParser(this, res_code, response));
    }
}
