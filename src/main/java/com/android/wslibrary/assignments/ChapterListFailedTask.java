/*
 * Runnable posted to mainHandler that passes a failure message and response code from
 * ChapterListCallback to the loader's listener through onWSResultFailed.
 */
package com.android.wslibrary.assignments;

class ChapterListFailedTask implements Runnable {
    final ChapterListCallback callback;
    final String message;
    final int code;
    ChapterListFailedTask(ChapterListCallback callback, String message, int code) {
        this.callback = callback;
        this.message = message;
        this.code = code;
    }
    @Override
    public void run() {
        callback.loader.listener.onWSResultFailed(message, code);
    }
}
