package com.android.wslibrary.listeners;

import org.json.JSONObject;

/**
 * Receives the outcome of a library request: the server's answer, or the failure with its status
 * code.
 */
public interface ResultListener {

    void onWSResultSuccess(JSONObject response, int statusCode);

    void onWSResultFailed(String message, int statusCode);
}
