/*
 * Handles the chapter-details reply started by ChapterListLoadTask, reaching the loader through
 * listLoadTask.fetchCallback. On failure it logs the end time, empties the chapter JSON, posts an
 * empty-result report and messages doneHandler. On success it posts ChapterDetailParseTask to
 * doneHandler, which sends the completion message itself.
 */
package com.android.wslibrary.assignments;

import android.os.Message;
import android.util.Log;

import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.models.WonderBook;

import java.util.List;

import org.json.JSONObject;

class ChapterDetailCallback implements HttpRequester.RequestCallback {
    final WonderBook book;
    final List chapters;
    final ChapterListLoadTask listLoadTask;

    ChapterDetailCallback(final ChapterListLoadTask listLoadTask, final WonderBook book, final List chapters) {
        this.listLoadTask = listLoadTask;
        this.book = book;
        this.chapters = chapters;
    }

    @Override
    public void onFailure(final String str, final int n) {
        Log.e("WSLib Chapter", "get chapter details api ends: " + System.currentTimeMillis());
        // This is emptied first because EmptyChapterDetailTask hands fetcher.chapterJson to the
        // listener.
        this.listLoadTask.fetchCallback.loader.fetcher.chapterJson = new JSONObject();
        this.listLoadTask.fetchCallback.loader.mainHandler.post(new EmptyChapterDetailTask(this, n));
        this.listLoadTask.fetchCallback.loader.doneHandler.sendMessage(new Message());
    }

    @Override
    public void onSuccess(final String s, final int n, final boolean b) {
        this.listLoadTask.fetchCallback.loader.doneHandler.post(new ChapterDetailParseTask(this, n, s));
    }
}
