/*
 * Receives a string response, or two strings that describe an error.
 */
package com.mellevo.wonderpublish.callbacks;

public interface StringResultListener {
    void onSuccess(String response);

    void onError(String param1, String exception);
}
