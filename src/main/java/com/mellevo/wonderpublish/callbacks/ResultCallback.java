/*
 * Generic callback that delivers a typed result, an exception, or interim status text.
 */
package com.mellevo.wonderpublish.callbacks;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onFailure(Exception e);
    void updateStatus(String status);
}
