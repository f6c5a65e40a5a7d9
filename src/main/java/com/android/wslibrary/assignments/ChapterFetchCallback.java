/*
 * Receives the chapter-list reply, the first request in this chapter flow. A failure logs the end
 * time, posts ChapterFailTask to mainHandler and messages doneHandler. A success posts
 * ChapterListLoadTask to doneHandler, which parses the list and may start the details request.
 */
package com.android.wslibrary.assignments;

import android.os.Message;
import android.util.Log;

import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.prefs.PublishSharedPrefs;

class ChapterFetchCallback implements HttpRequester.RequestCallback {
    final ChapterDetailsLoader loader;
    final PublishSharedPrefs prefs;

    ChapterFetchCallback(final ChapterDetailsLoader loader, final PublishSharedPrefs prefs) {
        this.loader = loader;
        this.prefs = prefs;
    }

    @Override
    public void onFailure(final String message, final int n) {
        Log.e("WSLib Chapter", "get chapter details api ends: " + System.currentTimeMillis());
        this.loader.mainHandler.post(new ChapterFailTask(this, message, n));
        this.loader.doneHandler.sendMessage(new Message());
    }

    @Override
    public void onSuccess(final String s, final int n, final boolean b) {
        this.loader.doneHandler.post(new ChapterListLoadTask(this, n, s));
    }
}
