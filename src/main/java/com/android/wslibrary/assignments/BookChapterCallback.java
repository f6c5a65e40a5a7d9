/*
 * Handles the reply to a chapter-details request for a book whose chapter list is already known.
 * It shares the loader's handlers and fetcher with the tasks it posts. On failure it resets the
 * chapter JSON, reports an empty result through mainHandler and messages doneHandler. On success
 * it hands the body to BookChapterParseTask on doneHandler.
 */
package com.android.wslibrary.assignments;

import android.os.Message;

import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import java.util.List;

import org.json.JSONObject;

class BookChapterCallback implements HttpRequester.RequestCallback {
    final WonderBook book;
    final List chapters;
    final ChapterDetailsLoader loader;
    final PublishSharedPrefs prefs;

    BookChapterCallback(final ChapterDetailsLoader loader, final PublishSharedPrefs prefs, final WonderBook book, final
    List chapters) {
        this.loader = loader;
        this.prefs = prefs;
        this.book = book;
        this.chapters = chapters;
    }

    @Override
    public void onFailure(final String str, final int n) {
        // This is emptied before EmptyChapterTask is posted because that task passes
        // fetcher.chapterJson to the listener. Otherwise the listener would get an earlier
        // chapter's JSON.
        this.loader.fetcher.chapterJson = new JSONObject();
        this.loader.mainHandler.post(new EmptyChapterTask(this, n));
        this.loader.doneHandler.sendMessage(new Message());
    }

    @Override
    public void onSuccess(final String s, final int n, final boolean b) {
        // The success path sends no completion message here; the parse task sends it after parsing
        // the body, or failing to.
        this.loader.doneHandler.post(new BookChapterParseTask(this, n, s));
    }
}
