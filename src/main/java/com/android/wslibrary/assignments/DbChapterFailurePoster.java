package com.android.wslibrary.assignments;

/**
 * Reports a failure while reading stored chapter details to the chapter listener.
 */
class DbChapterFailurePoster implements Runnable {
    final ChapterDetailsLoader loader;

    DbChapterFailurePoster(ChapterDetailsLoader loader) {
        this.loader = loader;
    }

    /**
     * Passes an empty message and code -1, since no server error exists for a local read failure.
     */
    @Override
    public void run() {
        loader.listener.onWSChapterFailedCallBack("", -1);
    }
}
