package com.android.wslibrary.assignments;

import android.util.Log;

/**
 * Reports to the chapter listener that no stored chapter details exist.
 */
class DbEmptyChapterNotifier implements Runnable {
    final ChapterDetailsLoader loader;

    DbEmptyChapterNotifier(ChapterDetailsLoader loader) {
        this.loader = loader;
    }

    /**
     * Same callback and arguments as the failure poster; only the log line shows it came from a
     * missing details entry.
     */
    @Override
    public void run() {
        Log.e("WSLib Chapter", "get chapter details db ends: " + System.currentTimeMillis());
        loader.listener.onWSChapterFailedCallBack("", -1);
    }
}
