/*
 * Turns a chapter sync response into a stored chapter list and stored details for each chapter. On
 * a 200 response, the "chaptersList" array is wrapped as {"chapters": [...]}, saved to prefs and
 * the user database, parsed, and posted to the listener through ChapterSyncSuccessTask before any
 * details are written. Each "jsonChapterDetails" entry is then merged, stored and parsed against
 * the chapter at the same index. The database is closed and an empty Message sent to
 * completionHandler both after success and after a JSONException, which is also reported to the
 * listener as a failure.
 */
package com.android.wslibrary.assignments;

import android.os.Message;
import android.util.Log;

import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.parsing.BookResponseParser;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChapterSyncResponseTask implements Runnable {
    final ChapterSyncCallback callback;
    final int responseCode;
    final String rawResponse;

    ChapterSyncResponseTask(ChapterSyncCallback callback, int responseCode, String rawResponse) {
        this.callback = callback;
        this.responseCode = responseCode;
        this.rawResponse = rawResponse;
    }
    @Override
    public void run() {
        // Any code other than 200 ends the run silently: the database stays open and no completion
        // message is sent.
        if ( this.responseCode == 200 ) {
            try {
                JSONObject root = new JSONObject(rawResponse);
                // When "jsonChapterDetails" is missing, results is empty and no chapter details
                // are written.
                JSONArray results = new JSONObject(rawResponse).optJSONArray("jsonChapterDetails");
                if ( results == null ) results = new JSONArray();
                // A missing or non-array "chaptersList" yields null, and put with null drops the
                // key, leaving {}.
                JSONObject chapterResponseObject = new JSONObject().put("chapters", root.optJSONArray("chaptersList"));
                // Prefs use the loader's bookId as the key, while the database row below uses the
                // key given to the callback as bookId.
                callback.prefs.setUserChapters(callback.loader.bookId, chapterResponseObject.toString());
                // The source is reopened only when it is closed, since callers may pass it in
                // either state.
                if ( !callback.userDb.isOpen() ) callback.userDb.openDatabase();
                callback.userDb.saveGeneralData(callback.bookId, chapterResponseObject.toString());

                List<WonderBookChapter> chapters =  BookResponseParser.parseChapterList(callback.book, chapterResponseObject);
                // The listener gets the list through mainHandler while details for each chapter
                // are still being written on this thread.
                callback.loader.mainHandler.post(new ChapterSyncSuccessTask(ChapterSyncResponseTask.this, chapterResponseObject));

                // Entry i of results is matched with chapters.get(i), so chapters must hold at
                // least results.length() entries in the same order.
                for ( int i = 0; i < results.length(); i++) {
                    JSONObject currentChapter = results.optJSONObject(i);
                    // Defaults are appended first and then batch resources. With no usable field,
                    // the array stays empty and the chapter still gets stored details.
                    JSONArray givenResults = new JSONArray();
                    WonderBookChapter chapterToProcess = chapters.get(i);
                    HashMap<String, String> _params = new HashMap<>();
                    _params.put("chapterId", chapterToProcess.getID());
                    String relativePath = EndpointRegistry.getInstance()
                            .buildUrlWithParams (EndpointRegistry.userResourcesId, _params)
                            .split(".com/")[1];
                    try {
                        // A field counts only if it is present, non-empty and not the text "null".
                        // Its toString form has tabs stripped and is parsed as an array, and a
                        // parse error in the defaults skips the batch field too.
                        if ( currentChapter.opt("defaultResources") != null
                                && !currentChapter.opt("defaultResources").toString().isEmpty()
                                && !currentChapter.opt("defaultResources").toString().equalsIgnoreCase("null") ) {
                            JSONArray defaultResources = new JSONArray(
                                    currentChapter.opt("defaultResources").toString().replaceAll("\t", "")
                            );
                            for ( int j=0; j< defaultResources.length(); j++ ) {
                                givenResults.put(defaultResources.optJSONObject(j));
                            }
                        }
                        if ( currentChapter.opt("batchResources") != null
                                && !currentChapter.opt("batchResources").toString().isEmpty()
                                && !currentChapter.opt("batchResources").toString().equalsIgnoreCase("null") ) {
                            JSONArray batchResources = new JSONArray(
                                    currentChapter.opt("batchResources").toString().replaceAll("\t", "")
                            );
                            for ( int j=0; j< batchResources.length(); j++ ) {
                                givenResults.put(batchResources.optJSONObject(j));
                            }
                        }
                    } catch (JSONException e) {
                        // Explicitly handled
                        Log.e("WSLib Chapter", e.getMessage() );
                    }
                    _params = new HashMap<>();
                    _params.put("chapterId", chapterToProcess.getID());
                    relativePath = EndpointRegistry.getInstance()
                            .buildUrlWithParams (EndpointRegistry.userResourcesId, _params)
                            .split(".com/")[1];
                    // The marker row is written back as "true" only after the details are stored
                    // and parsed, so a JSONException in between leaves no marker.
                    callback.userDb.deleteGeneralData(relativePath);
                    // The stored shape is {"results": [...], "seenResouces": "..."}, where the
                    // merged resources are combined with parameters built from the book and
                    // chapter title.
                    JSONObject chapterDetailResp = new JSONObject().put("results", BookResponseParser.addRequiredParams(givenResults, callback.loader.fetcher.buildResourceParams(callback.loader.bookId, chapterToProcess.getTitle(), callback.book, false)));
                    // optString gives "" when the key is missing, so the stored details always
                    // hold this key.
                    chapterDetailResp.put("seenResouces", currentChapter.optString("seenResouces"));
                    callback.prefs.setUserChaptersDetails(chapterToProcess.getID(), chapterDetailResp.toString());
                    BookResponseParser.parseChapterDetails(callback.book, chapterToProcess, chapterDetailResp);
                    callback.userDb.saveGeneralData(relativePath, "true");
                    callback.loader.fetcher.saveChapter(chapterToProcess);
                }
                // The database is closed before the completion message.
                callback.userDb.closeDatabase();
                Message msg = new Message();
                callback.loader.completionHandler.sendMessage(msg);
            } catch (JSONException e) {
                // If the list was already posted as a success, the listener also gets this
                // failure, and the completion message still follows.
                callback.userDb.closeDatabase();
                callback.loader.mainHandler.post(new ChapterSyncFailedTask(callback, e.getMessage(), responseCode));
                callback.loader.completionHandler.sendMessage(new Message());
                Log.e("WSLib Chapter", e.getMessage() );
            }
        }
    }
}
