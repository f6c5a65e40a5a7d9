/*
 * Runnable posted to mainHandler that gives a parsed chapter list to the loader's listener, with
 * the response code ChapterListCallback received rather than a fixed 200.
 */
package com.android.wslibrary.assignments;

import org.json.JSONObject;

class ChapterListSuccessTask implements Runnable {
    final ChapterListCallback callback;
    final JSONObject responseJson;
    final int responseCode;
    ChapterListSuccessTask(ChapterListCallback callback, JSONObject responseJson, int responseCode) {
        this.callback = callback;
        this.responseJson = responseJson;
        this.responseCode = responseCode;
    }
    @Override
    public void run() {
        callback.loader.listener.onWSResultSuccess(responseJson, responseCode);
    }
}
