/*
 * Reports a chapter result to the loader's listener with the fetcher's current chapter JSON and a
 * fixed code of 200, not a code taken from a reply.
 */
package com.android.wslibrary.assignments;

import com.android.wslibrary.models.BookListResult;

class ChapterSuccessTask implements Runnable {
    final BookListResult bookList;
    final ChapterDetailsLoader loader;

    ChapterSuccessTask(final ChapterDetailsLoader loader, final BookListResult bookList) {
        this.loader = loader;
        this.bookList = bookList;
    }

    public void run() {
        this.loader.listener.onWSChapterCallBack(this.loader.fetcher.chapterJson, this.bookList, 200);
    }
}
