/*
 * Reports a failed request from BookChapterCallback to the listener with an empty book list and
 * the failure code. It also passes fetcher.chapterJson, which onFailure empties before posting
 * this task.
 */
package com.android.wslibrary.assignments;

import java.util.ArrayList;

import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;

class EmptyChapterTask implements Runnable {
    final int code;
    final BookChapterCallback chapterCallback;

    EmptyChapterTask(final BookChapterCallback chapterCallback, final int code) {
        this.chapterCallback = chapterCallback;
        this.code = code;
    }

    public void run() {
        this.chapterCallback.loader.listener.onWSChapterCallBack(this.chapterCallback.loader.fetcher.chapterJson, new
                BookListResult(new ArrayList<WonderBook>()), this.code);
    }
}
