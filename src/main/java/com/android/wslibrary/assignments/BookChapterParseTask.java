/*
 * Parses a chapter-details body in a task posted to doneHandler and reports the outcome through
 * mainHandler. For code 200 it caches the body, fills the chapter at loader.chapterIndex, keeps
 * the JSON on the fetcher, saves the chapter and posts a one-book result. A body that is not valid
 * JSON posts DbChapterFailurePoster instead.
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

class BookChapterParseTask implements Runnable {
    final BookChapterCallback chapterCallback;
    final int code;
    final String response;

    BookChapterParseTask(final BookChapterCallback chapterCallback, final int code, final String response) {
        this.chapterCallback = chapterCallback;
        this.code = code;
        this.response = response;
    }

    public void run() {
        if (this.code == 200) {
            try {
                // The body is cached in prefs under the chapter key before it is parsed. So even a
                // body that then fails to parse as JSON is stored.
                this.chapterCallback.prefs.setUserChaptersDetails(this.chapterCallback.loader.chapterKey, this.response);
                final JSONObject chapterJson = new JSONObject(this.response);
                BookResponseParser.parseChapterDetails(this.chapterCallback.book, (WonderBookChapter) this.chapterCallback.chapters.get(this.chapterCallback.loader.chapterIndex), chapterJson);
                // This must be set before ChapterBundleTask is posted, since that task reads the
                // JSON back from the fetcher when it runs.
                this.chapterCallback.loader.fetcher.chapterJson = chapterJson;
                final ArrayList<WonderBook> list = new ArrayList<WonderBook>();
                list.add(this.chapterCallback.book);
                final BookListResult bookListResult = new BookListResult(list);
                this.chapterCallback.loader.fetcher.saveChapter((WonderBookChapter) this.chapterCallback.chapters.get(this.chapterCallback.loader.chapterIndex));
                this.chapterCallback.loader.mainHandler.post(new ChapterBundleTask(this, bookListResult));
                // Posting comes before the completion message on both the success and the
                // JSON-error branch.
                this.chapterCallback.loader.doneHandler.sendMessage(new Message());
            }
            catch (JSONException ex) {
                Log.e("WSLib Chapter", ex.getMessage());
                this.chapterCallback.loader.mainHandler.post(new DbChapterFailurePoster(this.chapterCallback.loader));
                this.chapterCallback.loader.doneHandler.sendMessage(new Message());
            }
        }
    }
}
