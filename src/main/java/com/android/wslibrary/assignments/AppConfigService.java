package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The app's settings on the server: the latest app version and the site's settings (siteMst).
 * Answers reach the caller's ResultListener on the main thread.
 */
public class AppConfigService {

    private static final String TAG = "WSLib Config";

    /**
     * The latest app version (appVersion, an object with its own appVersion, and forceUpdate).
     */
    public void fetchLatestVersion(ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.latestAppVersionId, new HashMap<String, String>());
        send(url, false, listener);
    }

    /**
     * The site's settings; the answer is also kept in the preferences (siteMst) before the
     * listener hears of it.
     */
    public void fetchSiteMst(ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.siteMstId, new HashMap<String, String>());
        send(url, true, listener);
    }

    private void send(String url, final boolean keepSiteMst, final ResultListener listener) {
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "answer is not a JSON object", e);
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                if (keepSiteMst) {
                    PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext()).setSiteMst(answer.toString());
                }
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }
}
