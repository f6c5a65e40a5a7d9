package com.android.wslibrary.assignments;

import org.json.JSONObject;

/**
 * Delivers a chapter list result to the result callback.
 */
class SyncResultNotifier implements Runnable {
    final ChapterListLoader loader;

    /**
     * Reports the code as 200 whatever the JSON holds.
     */
    SyncResultNotifier(ChapterListLoader loader, JSONObject jsonObject) {
        this.loader = loader;
        this.result = jsonObject;
    }
    final JSONObject result;

    @Override
    public void run() {
        loader.listener.onWSResultSuccess(result, 200);
    }
}
