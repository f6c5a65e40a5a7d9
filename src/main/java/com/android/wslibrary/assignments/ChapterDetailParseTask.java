/*
 * Parses the details body for the chapter that ChapterListLoadTask picked, indexing by
 * fetcher.chapterIndex rather than the loader's own index. On code 200 it caches the body, fills
 * that chapter, keeps the JSON on the fetcher, saves the chapter and posts a one-book result to
 * mainHandler. An unparseable body posts EmptyChapterFailTask.
 */
package com.android.wslibrary.assignments;

import android.os.Message;
import android.util.Log;

import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.parsing.BookResponseParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class ChapterDetailParseTask implements Runnable {
    final int code;
    final ChapterDetailCallback detailCallback;
    final String response;

    ChapterDetailParseTask(final ChapterDetailCallback detailCallback, final int code, final String response) {
        this.detailCallback = detailCallback;
        this.code = code;
        this.response = response;
    }

    public void run() {
        if (this.code == 200) {
            Log.e("WSLib Chapter", "get chapter details api ends: " + System.currentTimeMillis());
            try {
                final ChapterFetchCallback fetchCallback = this.detailCallback.listLoadTask.fetchCallback;
                // The body is cached before it is parsed, so even an unparseable body is kept
                // under the chapter key.
                fetchCallback.prefs.setUserChaptersDetails(fetchCallback.loader.chapterKey, this.response);
                final JSONObject chapterJson = new JSONObject(this.response);
                // The index comes from ChapterListLoadTask's ID match. For example, a key equal to
                // the third listed chapter's ID gives index 2.
                BookResponseParser.parseChapterDetails(this.detailCallback.book, (WonderBookChapter) this.detailCallback.chapters
                        .get(fetchCallback.loader.fetcher.chapterIndex), chapterJson);
                fetchCallback.loader.fetcher.chapterJson = chapterJson;
                final ArrayList<WonderBook> list = new ArrayList<WonderBook>();
                list.add(this.detailCallback.book);
                final BookListResult bookListResult = new BookListResult(list);
                fetchCallback.loader.fetcher.saveChapter((WonderBookChapter) this.detailCallback.chapters.get(fetchCallback.loader.fetcher
                        .chapterIndex));
                fetchCallback.loader.mainHandler.post(new ChapterListTask(this, bookListResult));
            }
            catch (JSONException ex) {
                Log.e("WSLib Chapter", ex.getMessage());
                this.detailCallback.listLoadTask.fetchCallback.loader.mainHandler.post(new EmptyChapterFailTask(this.detailCallback.listLoadTask));
            }
        }
        // This is sent on every path, including codes other than 200 and the JSON error.
        this.detailCallback.listLoadTask.fetchCallback.loader.doneHandler.sendMessage(new Message());
    }
}
