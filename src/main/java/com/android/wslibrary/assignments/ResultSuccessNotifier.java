/*
 * Runnable that forwards a JSON result, with the response code given at construction rather than a
 * fixed 200, to the listener of the owning callback's loader when run.
 */
package com.android.wslibrary.assignments;

import org.json.JSONObject;

/**
 * Dispatches a successful chapter-list payload to the result callback.
 */
class ResultSuccessNotifier implements Runnable {
    final ChapterListApiCallback owner;

    ResultSuccessNotifier(ChapterListApiCallback chapterListApiCallback, JSONObject jsonObject, int res_code) {
        this.owner = chapterListApiCallback;
        this.result = jsonObject;
        this.responseCode = res_code;
    }
    final JSONObject result;
    final int responseCode;

    @Override
    public void run() {
        owner.loader.listener.onWSResultSuccess(result, responseCode);
    }
}
