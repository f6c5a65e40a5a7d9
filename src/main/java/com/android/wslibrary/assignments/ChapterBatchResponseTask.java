/*
 * Turns a chapter batch response into a stored chapter list and stored details for each chapter.
 * Only a 200 response is handled. The "chaptersList" array is wrapped as {"chapters": [...]},
 * saved to prefs and the user database, parsed into chapters, and posted to the listener through
 * ChapterBatchSuccessTask before any details are written. Each entry of "jsonChapterDetails" is
 * then merged, stored and parsed against the chapter at the same index, and an empty Message to
 * completionHandler marks the end. Any other code, or a JSONException outside the resource-merging
 * block, ends the run with no listener call and no completion message.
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

class ChapterBatchResponseTask implements Runnable {
    final ChapterBatchResponseCallback callback;
    final int responseCode;
    final String rawResponse;

    ChapterBatchResponseTask(ChapterBatchResponseCallback callback, int responseCode, String rawResponse) {
        this.callback = callback;
        this.responseCode = responseCode;
        this.rawResponse = rawResponse;
    }
    @Override
    public void run() {
        // The task runs on the completionHandler's thread, because the callback posts it there.
        if ( this.responseCode == 200 ) {
            try {
                JSONObject root = new JSONObject(rawResponse);
                // When "jsonChapterDetails" is missing, results is treated as an empty array.
                // JSONException is the only exception caught.
                JSONArray results = new JSONObject(rawResponse).optJSONArray("jsonChapterDetails");
                if ( results == null ) results = new JSONArray();
                // optJSONArray gives null when "chaptersList" is missing or not an array, and put
                // with a null value removes the key, so the stored object can be just {}.
                JSONObject chapterResponseObject = new JSONObject().put("chapters", root.optJSONArray("chaptersList"));
                // The prefs entry is keyed by the loader's bookId, while the database row below
                // uses the key that was passed to the callback as bookId.
                callback.prefs.setUserChapters(callback.loader.bookId, chapterResponseObject.toString());
                // The data source is reopened only when it is closed, so a source that is already
                // open is reused.
                if ( !callback.userDb.isOpen() ) callback.userDb.openDatabase();
                callback.userDb.saveGeneralData(callback.bookId, chapterResponseObject.toString());

                List<WonderBookChapter> chapters =  BookResponseParser.parseChapterList(callback.book, chapterResponseObject);
                // The list reaches the listener through mainHandler before the details are
                // processed, so the listener can see chapters whose details are not stored yet.
                callback.loader.mainHandler.post(new ChapterBatchSuccessTask(ChapterBatchResponseTask.this, chapterResponseObject));

                // Entry i of results is paired with chapters.get(i), so both must list chapters in
                // the same order, and chapters must hold at least results.length() entries.
                for ( int i = 0; i < results.length(); i++) {
                    JSONObject currentChapter = results.optJSONObject(i);
                    // Defaults are gathered first and then batch resources. If neither field has
                    // usable data, the array stays empty and the chapter still gets a details
                    // entry.
                    JSONArray givenResults = new JSONArray();
                    WonderBookChapter chapterToProcess = chapters.get(i);
                    HashMap<String, String> _params = new HashMap<>();
                    _params.put("chapterId", chapterToProcess.getID());
                    String relativePath = EndpointRegistry.getInstance()
                            .buildUrlWithParams (EndpointRegistry.userResourcesId, _params)
                            .split(".com/")[1];
                    try {
                        // A field is skipped when it is absent, empty or the text "null". Its
                        // value is read through toString, so either a JSON array or a string
                        // holding array text works, with tabs removed before parsing. A parse
                        // error in the defaults also skips the batch field, but anything collected
                        // so far is kept.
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
                    // The chapter's marker row is removed first and written back as "true" only
                    // after its details are stored and parsed, so a JSONException in between
                    // leaves no marker.
                    callback.userDb.deleteGeneralData(relativePath);
                    // Details take the shape {"results": [...], "seenResouces": "..."}, where the
                    // merged resources are combined with the parameters built for this book and
                    // chapter title.
                    JSONObject chapterDetailResp = new JSONObject().put("results", BookResponseParser.addRequiredParams(givenResults, callback.loader.fetcher.buildResourceParams(callback.loader.bookId, chapterToProcess.getTitle(), callback.book, false)));
                    // optString gives "" when the key is missing, so the stored details always
                    // carry this key.
                    chapterDetailResp.put("seenResouces", currentChapter.optString("seenResouces"));
                    callback.prefs.setUserChaptersDetails(chapterToProcess.getID(), chapterDetailResp.toString());
                    BookResponseParser.parseChapterDetails(callback.book, chapterToProcess, chapterDetailResp);
                    callback.userDb.saveGeneralData(relativePath, "true");
                    callback.loader.fetcher.saveChapter(chapterToProcess);
                }
                // The database is not closed before the completion message is sent.
                Message msg = new Message();
                callback.loader.completionHandler.sendMessage(msg);
            } catch (JSONException e) {
                // Reaching this catch sends neither a failure to the listener nor a completion
                // message.
                Log.e("WSLib Chapter", e.getMessage() );
            }
        }
    }
}
