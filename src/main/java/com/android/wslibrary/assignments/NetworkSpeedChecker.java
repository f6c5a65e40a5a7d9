package com.android.wslibrary.assignments;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.listeners.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Tells a slow server from a slow network while a request takes long: it times one small request.
 * An answer within SLOW_NETWORK_MS means the network is fine (success, with the measured
 * responseTime in ms); no answer by then, or a failure, means the network is slow (failed).
 * The listener hears exactly once, on the main thread.
 */
public class NetworkSpeedChecker {

    private static final String TAG = "WSLib Network";
    static final long SLOW_NETWORK_MS = 5000;

    public void check(final ResultListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final boolean[] answered = {false};
        final long start = SystemClock.elapsedRealtime();
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (!answered[0]) {
                    answered[0] = true;
                    listener.onWSResultFailed("No answer within " + SLOW_NETWORK_MS + " ms", 0);
                }
            }
        };
        mainHandler.postDelayed(timeout, SLOW_NETWORK_MS);

        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.latestAppVersionId, new HashMap<String, String>());
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                mainHandler.removeCallbacks(timeout);
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                JSONObject measurement = new JSONObject();
                try {
                    measurement.put("responseTime", SystemClock.elapsedRealtime() - start);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }
                listener.onWSResultSuccess(measurement, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                mainHandler.removeCallbacks(timeout);
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }
}
