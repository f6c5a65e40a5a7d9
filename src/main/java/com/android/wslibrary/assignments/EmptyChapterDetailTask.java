/*
 * Reports a failed chapter-details request to the loader's listener with an empty book list and
 * the failure code. The JSON passed is whatever fetcher.chapterJson holds when this runs, which
 * ChapterDetailCallback.onFailure sets to an empty object before posting.
 */
package com.android.wslibrary.assignments;

import java.util.ArrayList;

import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;

class EmptyChapterDetailTask implements Runnable {
    final int code;
    final ChapterDetailCallback detailCallback;

    EmptyChapterDetailTask(final ChapterDetailCallback detailCallback, final int code) {
        this.detailCallback = detailCallback;
        this.code = code;
    }

    public void run() {
        ChapterFetchCallback fetchCallback = this.detailCallback.listLoadTask.fetchCallback;
        fetchCallback.loader.listener.onWSChapterCallBack(fetchCallback.loader.fetcher.chapterJson, new
                BookListResult(new ArrayList<WonderBook>()), this.code);
    }
}
