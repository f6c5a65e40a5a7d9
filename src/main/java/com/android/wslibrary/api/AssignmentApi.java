/*
 * Both fetches put their keys in a fresh map, ask EndpointRegistry for a URL, and pass it to send.
 * send makes a GET through the shared HttpRequester and turns a 2xx body into a JSONObject before
 * the listener sees it. Only the endpoint id and the extra resType key differ between the two
 * calls.
 */
package com.android.wslibrary.api;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.listeners.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The test generator's choices for chosen chapters (chaptersList, the comma-joined chapter ids):
 * the quiz types they hold, and the difficulty levels of one type. Answers reach the caller's
 * ResultListener on the main thread.
 */
public class AssignmentApi {

    private static final String TAG = "WSLib TestGen";

    public void fetchQuizTypes(String chaptersList, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("chaptersList", chaptersList);
        send(EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.testQuizTypesId, params), listener);
    }

    public void fetchQuizLevels(String chaptersList, String resType, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("chaptersList", chaptersList);
        params.put("resType", resType);
        send(EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.testDifficultyLevelsId, params), listener);
    }

    private void send(String url, final ResultListener listener) {
        // Method 0 makes HttpRequester issue a GET with a null body, so every key travels in the
        // URL. The callback already runs on the main thread, so the listener calls need no further
        // hand-off.
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "answer is not a JSON object", e);
                    // A 2xx answer that is not a JSON object still goes to onWSResultFailed, with
                    // the raw body as the message and the real status, e.g. 200. A caller cannot
                    // take a failure status to mean a code outside 2xx.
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
