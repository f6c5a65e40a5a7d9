/*
 * Runnable carrying an error message and code from ChapterListApiCallback, forwarded unchanged to
 * the owner loader's listener through onWSResultFailed when a handler runs it.
 */
package com.android.wslibrary.assignments;

/**
 * Delivers a chapter-list loading failure to the result callback.
 */
class ResultFailureNotifier implements Runnable {
    final ChapterListApiCallback owner;

    ResultFailureNotifier(ChapterListApiCallback chapterListApiCallback, String err_msg, int err_code) {
        this.owner = chapterListApiCallback;
        this.message = err_msg;
        this.code = err_code;
    }
    final String message;
    final int code;

    @Override
    public void run() {
        owner.loader.listener.onWSResultFailed(message, code);
    }
}
