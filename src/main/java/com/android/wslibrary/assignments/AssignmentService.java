/*
 * Fetches assignment data over HTTP and hands it to a ResultListener. Each method builds a URL
 * through EndpointRegistry, sends it through the shared HttpRequester with no body, and parses the
 * response text as a JSON object. Transport failures and bodies that do not parse both end in
 * onWSResultFailed; parsed objects go to onWSResultSuccess.
 */
package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignmentService {

    /**
     * Built when the service is constructed, so Mellevo must already hold a context by then.
     */
    private HttpRequester requester = HttpRequester.getInstance(Mellevo.getInstance().getContext());

    public void fetchAssignments(final ResultListener listener) {

        HttpRequester requester;
        // The endpoint is built from the registry id alone, with no query parameters.
        String assignmentsEndpoint = EndpointRegistry.getInstance()
                .buildEndpointUrl(EndpointRegistry.assignmentsId);

        requester = HttpRequester.getInstance(Mellevo.getInstance().getContext());
        // The callback does not pass on the cached flag, so listeners cannot tell a cached body
        // from a fresh one.
        requester.request(1, assignmentsEndpoint, null, new HttpRequester.RequestCallback() {
            @Override
            public void onFailure(String msg, int statusCode) {
                listener.onWSResultFailed(msg, statusCode);
            }

            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                try {
                    // The body must be a JSON object. If parsing fails, a log line is written
                    // and the listener receives the failure callback.
                    JSONObject jsonObject = new JSONObject(response);
                    listener.onWSResultSuccess(jsonObject, statusCode);
                } catch (JSONException e) {
                    Log.e("WSLib Assignments", e.getMessage());
                    // The status code passed here is the one from the successful response, not an
                    // error code of its own.
                    listener.onWSResultFailed(e.getMessage(), statusCode);
                }
            }
        });

    }

    public void fetchTestAssignments(String testId, String sharedId, final ResultListener listener) {
        // The map holds only testId, so a call with testId "42" builds the URL with that single
        // parameter.
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("testId", testId);
        HttpRequester requester;
        String endPoint = EndpointRegistry.getInstance()
                .buildUrlWithParams(EndpointRegistry.sharedQuizAnswersId, queryMap);
        requester = HttpRequester.getInstance(Mellevo.getInstance().getContext());
        requester.request(1, endPoint, null, new HttpRequester.RequestCallback() {
            @Override
            public void onFailure(String msg, int statusCode) {
                listener.onWSResultFailed(msg, statusCode);
            }

            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                try {
                    // A body that is not a JSON object is handled as in fetchAssignments: it is
                    // logged and reported through onWSResultFailed with the response's status
                    // code.
                    JSONObject jsonObject = new JSONObject(response);
                    listener.onWSResultSuccess(jsonObject, statusCode);
                } catch (JSONException e) {
                    Log.e("WSLib Assignments", e.getMessage());
                    listener.onWSResultFailed(e.getMessage(), statusCode);
                }
            }
        });
    }
}
