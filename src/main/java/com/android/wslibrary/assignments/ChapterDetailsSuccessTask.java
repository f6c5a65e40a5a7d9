package com.android.wslibrary.assignments;

import org.json.JSONObject;

/**
 * Delivers a chapter details result to the listener, always with code 200.
 */
class ChapterDetailsSuccessTask implements Runnable  {
    final ChapterDetailsLoader2 loader;
    final JSONObject responseJson;

    ChapterDetailsSuccessTask(ChapterDetailsLoader2 loader, JSONObject responseJson) {
        this.loader = loader;
        this.responseJson = responseJson;
    }
    @Override
    public void run() {
        loader.listener.onWSResultSuccess(responseJson, 200);
    }
}
