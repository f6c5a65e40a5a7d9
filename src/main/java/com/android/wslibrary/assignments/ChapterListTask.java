/*
 * Delivers the chapter parsed by ChapterDetailParseTask to the loader's listener. It reaches the
 * loader through detailCallback, listLoadTask and fetchCallback, and passes the fetcher's chapter
 * JSON, the one-book result and the details reply code.
 */
package com.android.wslibrary.assignments;

import com.android.wslibrary.models.BookListResult;

class ChapterListTask implements Runnable {
    final BookListResult bookList;
    final ChapterDetailParseTask detailParseTask;

    ChapterListTask(final ChapterDetailParseTask detailParseTask, final BookListResult bookList) {
        this.detailParseTask = detailParseTask;
        this.bookList = bookList;
    }

    public void run() {
        this.detailParseTask.detailCallback.listLoadTask.fetchCallback.loader.listener.onWSChapterCallBack(this.detailParseTask.detailCallback.listLoadTask.fetchCallback.loader.fetcher.chapterJson, this.bookList, this.detailParseTask.code);
    }
}
