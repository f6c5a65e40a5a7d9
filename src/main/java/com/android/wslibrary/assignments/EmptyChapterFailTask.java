package com.android.wslibrary.assignments;

import java.util.ArrayList;

import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;

import org.json.JSONObject;

/**
 * Sent when the chapter-list or chapter-details reply is not valid JSON; it carries a new empty JSON
 * object and an empty list.
 */
class EmptyChapterFailTask implements Runnable {
    final ChapterListLoadTask listLoadTask;

    EmptyChapterFailTask(final ChapterListLoadTask listLoadTask) {
        this.listLoadTask = listLoadTask;
    }

    public void run() {
        ChapterFetchCallback fetchCallback = this.listLoadTask.fetchCallback;
        fetchCallback.loader.listener.onWSChapterCallBack(new JSONObject(), new BookListResult(new ArrayList<WonderBook>()), this.listLoadTask.code);
    }
}
