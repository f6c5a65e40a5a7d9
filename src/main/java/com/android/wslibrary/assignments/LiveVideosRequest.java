package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.listeners.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The live classes: videos (a JSON array in a string, with start and end times) and the ids of the
 * user's books (bookIds). The answer reaches the caller's ResultListener on the main thread.
 */
public class LiveVideosRequest {

    private static final String TAG = "WSLib LiveVideos";

    public void loadLiveVideos(final ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.liveVideosId, new HashMap<String, String>());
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
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }
}
