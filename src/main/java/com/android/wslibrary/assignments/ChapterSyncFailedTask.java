/*
 * Runnable posted to mainHandler that passes a sync failure's message and code, from a request
 * failure or a parse error, to the listener's onWSResultFailed.
 */
package com.android.wslibrary.assignments;

class ChapterSyncFailedTask implements Runnable {
    final ChapterSyncCallback callback;
    final String message;
    final int code;
    ChapterSyncFailedTask(ChapterSyncCallback callback, String message, int code) {
        this.callback = callback;
        this.message = message;
        this.code = code;
    }
    @Override
    public void run() {
        callback.loader.listener.onWSResultFailed(message, code);
    }
}
