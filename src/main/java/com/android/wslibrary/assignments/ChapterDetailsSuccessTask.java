/*
 * Runnable that passes a JSON response to the loader's listener through onWSResultSuccess, with
 * the code fixed at 200, on whichever handler it is posted to.
 */
package com.android.wslibrary.assignments;

import org.json.JSONObject;

class ChapterDetailsSuccessTask implements Runnable  {
    final ChapterListLoader loader;
    final JSONObject responseJson;

    ChapterDetailsSuccessTask(ChapterListLoader loader, JSONObject responseJson) {
        this.loader = loader;
        this.responseJson = responseJson;
    }
    @Override
    public void run() {
        loader.listener.onWSResultSuccess(responseJson, 200);
    }
}
