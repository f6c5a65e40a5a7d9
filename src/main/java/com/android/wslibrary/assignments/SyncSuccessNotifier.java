package com.android.wslibrary.assignments;

import org.json.JSONObject;

/**
 * Delivers the stored chapter list JSON to the result callback.
 */
class SyncSuccessNotifier implements Runnable {
    final ChapterSyncParser parser;

    /**
     * detailsJsonObject holds only a "chapters" array.
     */
    SyncSuccessNotifier(ChapterSyncParser parser, JSONObject detailsJsonObject) {
        this.parser = parser;
        this.result = detailsJsonObject;
    }

    final JSONObject result;

    @Override
    public void run() {
        // Always reports 200, as only 200 responses reach this point.
        parser.callback.loader.listener.onWSResultSuccess(result, 200);
    }
}
