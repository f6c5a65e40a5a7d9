/*
 * Signals only whether an operation succeeded or failed, carrying no result data.
 */
package com.mellevo.wonderpublish.callbacks;

public interface OutcomeListener {
    void onSuccess();
    void onFailed();
}
