package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The log of what the user opened (resource views, rank and learn actions). Each action is kept in
 * the preferences' user log first and sent to the server when the device is online; actions the
 * server did not take stay in the log for the next syncPending.
 */
public class UserLogHelper {

    private static final String TAG = "WSLib UserLog";

    /**
     * Keeps one action (for example id, resId, fromTab, actionName, viewFrom) and sends the log
     * when online.
     */
    public void logActions(HashMap<String, String> action) {
        PublishSharedPrefs prefs = PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext());
        prefs.appendUserLog(new JSONObject(action));
        if (new OfflineChecker().isOnline(Mellevo.getInstance().getContext())) {
            syncPending();
        }
    }

    /**
     * Sends every kept action, one request each. The log is emptied first; an action whose
     * request fails goes back into it.
     */
    public void syncPending() {
        final PublishSharedPrefs prefs = PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext());
        String log = prefs.getUserLog();
        if (log.isEmpty()) {
            return;
        }
        JSONArray actions;
        try {
            actions = new JSONArray(log);
        } catch (JSONException e) {
            Log.e(TAG, "user log is not a JSON array", e);
            return;
        }
        prefs.clearUserLog();
        for (int i = 0; i < actions.length(); i++) {
            final JSONObject action = actions.optJSONObject(i);
            if (action == null) {
                continue;
            }
            HashMap<String, String> params = new HashMap<>();
            Iterator<String> keys = action.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, action.optString(key));
            }
            String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.updateUserViewId, params);
            HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(1, url, null, new HttpRequester.RequestCallback() {
                @Override
                public void onSuccess(String response, int statusCode, boolean cached) {
                }

                @Override
                public void onFailure(String message, int statusCode) {
                    Log.e(TAG, "action not sent (" + statusCode + "), kept for the next sync");
                    prefs.appendUserLog(action);
                }
            });
        }
    }
}
