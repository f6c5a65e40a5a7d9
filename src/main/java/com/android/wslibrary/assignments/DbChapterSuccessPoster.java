/*
 * Runs on the main handler after ChapterDetailsLoader's offline path and hands the listener the
 * details JSON left in the fetcher's chapterJson, the one-book result and the code 200.
 */
package com.android.wslibrary.assignments;

import android.util.Log;

/**
 * Delivers chapter details loaded from local storage to the chapter listener.
 */
class DbChapterSuccessPoster implements Runnable {
    final ChapterDetailsLoader loader;

    DbChapterSuccessPoster(ChapterDetailsLoader loader, com.android.wslibrary.models.BookListResult result) {
        this.loader = loader;
        this.result = result;
    }
    final com.android.wslibrary.models.BookListResult result;

    @Override
    public void run() {
        Log.e("WSLib Chapter", "get chapter details db ends: " + System.currentTimeMillis());
        loader.listener.onWSChapterCallBack(loader.fetcher.chapterJson, result, 200);
    }
}
