package com.android.wslibrary.assignments;

import org.json.JSONObject;

/**
 * Delivers a chapter list result to the result callback.
 */
class ApiSuccessNotifier implements Runnable {
    final ChapterListLoader loader;

    /**
     * Always reports code 200 whatever produced the result.
     */
    ApiSuccessNotifier(ChapterListLoader loader, JSONObject result) {
        this.loader = loader;
        this.result = result;
    }
    final JSONObject result;

    @Override
    public void run() {
        loader.listener.onWSResultSuccess(result, 200);
    }
}
