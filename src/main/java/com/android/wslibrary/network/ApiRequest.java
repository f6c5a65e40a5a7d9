package com.android.wslibrary.network;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * One request to an endpoint of the registry, for code that already runs on a background thread:
 * execute() sends it and waits for the answer, then getResponseJson() gives the answer. The answer
 * reaches this class on the main thread, so execute() must not be called there.
 */
public class ApiRequest {

    private static final String TAG = "ApiRequest";

    private final Integer endpointId;
    private final HashMap<String, String> params;
    private final String method;
    private JSONObject responseJson;

    /**
     * @param endpointId id of the endpoint in EndpointRegistry
     * @param params     query parameters; the registry adds siteId
     * @param method     "POST" or "GET"
     */
    public ApiRequest(Integer endpointId, HashMap<String, String> params, String method) {
        this.endpointId = endpointId;
        this.params = params;
        this.method = method;
    }

    /**
     * Sends the request and returns once the answer or the failure has arrived. A failed request
     * or an answer that is not a JSON object leaves the response null.
     */
    public void execute() {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(endpointId, params);
        final CountDownLatch answered = new CountDownLatch(1);
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request("POST".equalsIgnoreCase(method) ? 1 : 0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                try {
                    responseJson = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }
                answered.countDown();
            }

            @Override
            public void onFailure(String message, int statusCode) {
                Log.e(TAG, "request failed: " + statusCode + " " + message);
                answered.countDown();
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public JSONObject getResponseJson() {
        return responseJson;
    }
}
