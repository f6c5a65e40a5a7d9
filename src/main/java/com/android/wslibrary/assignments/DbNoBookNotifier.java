package com.android.wslibrary.assignments;

import android.util.Log;

/**
 * Reports to the chapter listener that no stored chapter list exists for the book.
 */
class DbNoBookNotifier implements Runnable {
    final ChapterDetailsLoader loader;

    DbNoBookNotifier(ChapterDetailsLoader loader) {
        this.loader = loader;
    }

    /**
     * Used when no chapter list is stored for the book; the listener sees the same "" and -1 as
     * other local failures.
     */
    @Override
    public void run() {
        Log.e("WSLib Chapter", "get chapter details db ends: " + System.currentTimeMillis());
        loader.listener.onWSChapterFailedCallBack("", -1);
    }
}
