/*
 * Requests the latest-notifications endpoint with no parameters and hands the answer to the
 * listener. A body that parses as a JSON object goes to onWSResultSuccess, and anything else goes
 * to onWSResultFailed. The class keeps no state, and the method is static, so no instance is
 * needed.
 */
package com.android.wslibrary.services;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.listeners.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The latest notifications (latestNotifications, latestNotificationId, and the user's bookIds and
 * userBatches that decide which of them are meant for the user). The answer reaches the caller's
 * ResultListener on the main thread.
 */
public class NotificationService {

    private static final String TAG = "WSLib Notifications";

    public static void getNotifications(final ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.latestNotificationsId, new HashMap<String, String>());
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    // A body that is not a JSON object is reported as a failure. The raw body
                    // becomes the message, along with the status code the request itself succeeded
                    // with.
                    Log.e(TAG, "answer is not a JSON object", e);
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                // Request failures pass through unchanged, so the listener sees the requester's
                // own message and code.
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }
}
