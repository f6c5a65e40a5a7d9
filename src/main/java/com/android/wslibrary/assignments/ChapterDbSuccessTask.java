/*
 * Runnable that reports a JSON chapter response to the loader's listener as a success, with the
 * code fixed at 200.
 */
package com.android.wslibrary.assignments;

import org.json.JSONObject;

class ChapterDbSuccessTask implements Runnable  {
    final JSONObject responseJson;
    final ChapterListLoader loader;

    public void run (  ) {
        loader.listener.onWSResultSuccess(responseJson, 200);
    }

    ChapterDbSuccessTask (ChapterListLoader loader, JSONObject responseJson) {
        this.loader = loader;
        this.responseJson = responseJson;
    }

}
