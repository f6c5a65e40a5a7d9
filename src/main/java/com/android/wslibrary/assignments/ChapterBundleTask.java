/*
 * Delivers a parsed chapter to the loader's listener. It passes the fetcher's current chapter
 * JSON, the one-book result and the reply code, all read through the parse task when run.
 */
package com.android.wslibrary.assignments;

import com.android.wslibrary.models.BookListResult;

class ChapterBundleTask implements Runnable {
    final BookListResult bookList;
    final BookChapterParseTask parseTask;

    ChapterBundleTask(final BookChapterParseTask parseTask, final BookListResult bookList) {
        this.parseTask = parseTask;
        this.bookList = bookList;
    }

    public void run() {
        this.parseTask.chapterCallback.loader.listener.onWSChapterCallBack(this.parseTask.chapterCallback.loader.fetcher
                .chapterJson, this.bookList, this.parseTask.code);
    }
}
