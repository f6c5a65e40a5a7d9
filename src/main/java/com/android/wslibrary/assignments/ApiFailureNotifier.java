/*
 * Runnable posted to the main handler that passes a stored error message and code, unchanged, to
 * the loader's listener through onWSResultFailed.
 */
package com.android.wslibrary.assignments;

/**
 * Reports API failure back to the result callback.
 */
class ApiFailureNotifier implements Runnable {
    final ApiSyncCallback callback;

    ApiFailureNotifier(ApiSyncCallback callback, String err_msg, int err_code) {
        this.callback = callback;
        this.message = err_msg;
        this.code = err_code;
    }
    final String message;
    final int code;

    @Override
    public void run() {
        callback.loader.listener.onWSResultFailed(message, code);
    }
}
