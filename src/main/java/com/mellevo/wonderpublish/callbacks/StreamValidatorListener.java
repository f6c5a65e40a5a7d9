/*
 * Receives an integer success code from a stream validator response.
 */
package com.mellevo.wonderpublish.callbacks;

public interface StreamValidatorListener {
    void onWSStreamValidatorResponse(int success);
}
