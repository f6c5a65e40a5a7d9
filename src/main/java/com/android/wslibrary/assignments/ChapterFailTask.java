/*
 * Reports a failed chapter-list request to the loader's listener, passing on the error text and
 * code that ChapterFetchCallback.onFailure received.
 */
package com.android.wslibrary.assignments;

class ChapterFailTask implements Runnable {
    final int code;
    final String error;
    final ChapterFetchCallback fetchCallback;

    ChapterFailTask(final ChapterFetchCallback fetchCallback, final String error, final int code) {
        this.fetchCallback = fetchCallback;
        this.error = error;
        this.code = code;
    }

    public void run() {
        this.fetchCallback.loader.listener.onWSChapterFailedCallBack(this.error, this.code);
    }
}
