/*
 * Handles the HTTP result of a chapter list request for a ChapterListLoader. A body that parses as
 * JSON is stored in prefs under the loader's bookId and posted to mainHandler as a
 * ChapterListSuccessTask with the real response code. A parse error or a request failure is posted
 * as a ChapterListFailedTask, and no path sends a completion message.
 */
package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and posts the chapter list for ChapterListLoader.
 */
class ChapterListCallback implements HttpRequester.RequestCallback {
    final ChapterListLoader loader;
    final PublishSharedPrefs prefs;

    ChapterListCallback(ChapterListLoader loader, PublishSharedPrefs prefs) {
        this.loader = loader;
        this.prefs = prefs;
    }

    @Override
    public void onSuccess(String result, int responseCode, boolean isCachedResult) {
        try {
            // This is logged at error level as a timing marker for the end of the request, and the
            // same line is written on every path.
            Log.e("WSLib Chapter", "get chapters list api stopped: " + System.currentTimeMillis());
            // Parsing comes first, so invalid JSON is neither stored nor reported to the listener as a success.
            JSONObject jsObject = new JSONObject(result);
            // Store the last loaded chapter list.
            prefs.setUserChapters(loader.bookId, result);
            // Posting moves the listener call onto mainHandler's thread, whatever thread this
            // callback runs on.
            loader.mainHandler.post(new ChapterListSuccessTask(this, jsObject, responseCode));
        } catch (JSONException e) {
            Log.e("WSLib Chapter", "get chapters list api stopped: " + System.currentTimeMillis());
            Log.e("WSLib Chapter", e.getMessage() );
            // The exception message is sent as the failure text, together with the HTTP code of
            // the response that failed to parse.
            loader.mainHandler.post(new ChapterListFailedTask(this, e.getMessage(), responseCode));
        }
    }

    @Override
    public void onFailure(String failureMessage, int responseCode) {
        Log.e("WSLib Chapter", "get chapters list api stopped: " + System.currentTimeMillis());
        // The failure text and code from HttpRequester go to the listener unchanged.
        loader.mainHandler.post(new ChapterListFailedTask(this, failureMessage, responseCode));
    }
}
