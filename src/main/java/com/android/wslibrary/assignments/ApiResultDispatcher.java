package com.android.wslibrary.assignments;

import org.json.JSONObject;

/**
 * Delivers the parsed chapter list JSON to the result callback.
 */
class ApiResultDispatcher implements Runnable {
    final ApiResponseParser parser;

    /**
     * result holds only the "chapters" array built from "chaptersList".
     */
    ApiResultDispatcher(ApiResponseParser parser, JSONObject detailsJsonObject) {
        this.parser = parser;
        this.result = detailsJsonObject;
    }
    final JSONObject result;
    @Override
    public void run() {
        // Code 200 is fixed, since it runs only after a 200 response.
        parser.callback.loader.listener.onWSResultSuccess(result, 200);
    }
}
