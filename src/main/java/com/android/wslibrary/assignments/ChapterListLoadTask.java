/*
 * Turns the chapter-list reply into chapters and requests details for the chapter named by the
 * loader's chapter key. For code 200 it opens the user database, loads the book, parses the list
 * against it and, when both exist, records the matching index on the fetcher. It then sends the
 * details request with ChapterDetailCallback. Invalid JSON posts EmptyChapterFailTask.
 */
package com.android.wslibrary.assignments;

import android.os.Message;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.parsing.BookResponseParser;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ChapterListLoadTask implements Runnable {
    final int code;
    final ChapterFetchCallback fetchCallback;
    final String response;

    ChapterListLoadTask(final ChapterFetchCallback fetchCallback, final int code, final String response) {
        this.fetchCallback = fetchCallback;
        this.code = code;
        this.response = response;
    }

    @Override
    public void run() {
        if (this.code == 200) {
            final WonderDataSource wonderDataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
            try {
                WonderBook bookById;
                wonderDataSource.openDatabase();
                // fromBooks picks getBookById over getUserBookById. Either lookup may return null,
                // which skips the details request.
                if (this.fetchCallback.loader.fromBooks) {
                    bookById = wonderDataSource.getBookById(this.fetchCallback.loader.bookId);
                }
                else {
                    bookById = wonderDataSource.getUserBookById(this.fetchCallback.loader.bookId);
                }
                final List<WonderBookChapter> list = BookResponseParser.parseChapterList(bookById, new JSONObject(this.response));
                // A null or empty list, or a missing book, skips the request and drops to the
                // close and completion message below.
                if (list != null && list.size() >= 1) {
                    if (bookById != null) {
                        try {
                            final HashMap<String, String> map = new HashMap<String, String>();
                            map.put("mode", "chapter");
                            // The loop does not stop at the first match, so the last chapter whose
                            // ID equals the key, ignoring case, wins. For example, IDs a, b, c
                            // with key "B" give index 1. With no match, chapterIndex keeps its
                            // prior value.
                            for (int i = 0; i < list.size(); ++i) {
                                if (list.get(i).getID().equalsIgnoreCase(this.fetchCallback.loader.chapterKey)) {
                                    this.fetchCallback.loader.fetcher.chapterIndex = i;
                                }
                            }
                            map.put("topicId", list.get(this.fetchCallback.loader.fetcher.chapterIndex).getID());
                            Log.e("WSLib Chapter", "get chapter details api started: " + System.currentTimeMillis());
                            HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(1,
                                    EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.chapterDetailsId,
                                    map), null, new ChapterDetailCallback(this,
                                    bookById, list));
                            // The details reply is parsed on this worker, which then ends it.
                            wonderDataSource.closeDatabase();
                            // Returning skips the completion message below; ChapterDetailCallback
                            // or its parse task sends it when the details reply arrives.
                            return;
                        }
                        catch (Exception ex) {
                            // Any exception here, including an out-of-range chapterIndex, posts an
                            // empty report and then falls through to close the database and
                            // message doneHandler.
                            Log.e("WSLib Chapter", ex.getMessage());
                            this.fetchCallback.loader.mainHandler.post(new EmptyChapterFailTask(this));
                        }
                    }
                }
                // Closed here whether the list is non-empty, empty or null.
                wonderDataSource.closeDatabase();
                this.fetchCallback.loader.doneHandler.sendMessage(new Message());
            }
            catch (JSONException error) {
                Log.e("WSLib Chapter", error.getMessage());
                wonderDataSource.closeDatabase();
                // EmptyChapterFailTask reports this task's code, so the listener sees 200 even
                // though the body was unusable.
                this.fetchCallback.loader.mainHandler.post(new EmptyChapterFailTask(this));
                this.fetchCallback.loader.doneHandler.sendMessage(new Message());
            }
        }
    }
}
