/*
 * Runnable posted to mainHandler that hands the wrapped chapter list to the loader's listener as a
 * success, always with the code 200.
 */
package com.android.wslibrary.assignments;

import org.json.JSONObject;

class ChapterBatchSuccessTask implements Runnable  {
    final ChapterBatchResponseTask task;
    final JSONObject responseJson;

    ChapterBatchSuccessTask(ChapterBatchResponseTask task, JSONObject responseJson) {
        this.task = task;
        this.responseJson = responseJson;
    }
    @Override
    public void run() {
        task.callback.loader.listener.onWSResultSuccess(responseJson, 200);
    }
}
