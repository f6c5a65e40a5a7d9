/*
 * Runnable posted to mainHandler that hands the wrapped chapter list to the loader's listener as a
 * success, always with the code 200.
 */
package com.android.wslibrary.assignments;

import org.json.JSONObject;

class ChapterSyncSuccessTask implements Runnable {
    final ChapterSyncResponseTask task;
    final JSONObject responseJson;

    ChapterSyncSuccessTask(ChapterSyncResponseTask task, JSONObject responseJson) {
        this.task = task;
        this.responseJson = responseJson;
    }
    @Override
    public void run() {
        task.callback.loader.listener.onWSResultSuccess(responseJson, 200);
    }
}
