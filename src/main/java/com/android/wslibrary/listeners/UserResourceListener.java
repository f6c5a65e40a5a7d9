package com.android.wslibrary.listeners;

/**
 * Receives the resources the user added to a chapter. availabilityStatus comes first and tells
 * whether the chapter on screen already holds them; the answer or the failure follows.
 */
public interface UserResourceListener extends ResultListener {

    void availabilityStatus(boolean isAvailable);
}
