package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the chapter-list request made when the device is offline and no list is stored in prefs.
 * Results are handed to the main handler, so listener calls happen on that thread.
 */
class ChapterListApiCallback implements HttpRequester.RequestCallback {
    final ChapterListLoader loader;
    final PublishSharedPrefs prefsInstance;

    ChapterListApiCallback(ChapterListLoader loader, PublishSharedPrefs prefsInstance) {
        this.loader = loader;
        this.prefsInstance = prefsInstance;
    }

    @Override
    public void onSuccess(String result, int responseCode, boolean isCachedResult) {
        try {
            Log.e("WSLib Chapter", "get chapters list api stopped: " + System.currentTimeMillis());
            // Parsing comes before the prefs write, so a body that is not JSON is never stored. In
            // that case the listener is told through the failure notifier.
            JSONObject jsObject = new JSONObject(result);
            // Store the last loaded chapter list.
            prefsInstance.setUserChapters(loader.bookId, result);
            loader.mainHandler.post(new ResultSuccessNotifier(this, jsObject, responseCode));
        } catch (JSONException e) {
            Log.e("WSLib Chapter", "get chapters list api stopped: " + System.currentTimeMillis());
            Log.e("WSLib Chapter", e.getMessage() );
            loader.mainHandler.post(new ResultFailureNotifier(this, e.getMessage(), responseCode));
        }
    }

    @Override
    public void onFailure(String failureMessage, int responseCode) {
        Log.e("WSLib Chapter", "get chapters list api stopped: " + System.currentTimeMillis());
        // Failures go to the listener on the main handler without touching prefs, so the last
        // stored list is kept.
        loader.mainHandler.post(new ResultFailureNotifier(this, failureMessage, responseCode));
    }
}
