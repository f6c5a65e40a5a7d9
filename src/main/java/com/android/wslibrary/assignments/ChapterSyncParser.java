/*
 * Runs on the completion handler's thread to process a chapter-list response for DbSyncCallback,
 * following the same steps as ApiResponseParser except that it never closes the database. It
 * stores the response's chapter list as {"chapters": ...} in shared prefs and the database, parses
 * it and posts it to the listener through SyncSuccessNotifier. For each entry of the details array
 * it merges the default and batch resources and drops the chapter's stored resources entry. It
 * then caches the new details in prefs under the chapter id and saves the parsed chapter.
 * completionHandler is signalled after the loop or after a JSON failure.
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

/**
 * Parses a chapter list response and stores the chapters and their resources.
 */
class ChapterSyncParser implements Runnable {
    final DbSyncCallback callback;

    ChapterSyncParser(DbSyncCallback callback, int res_code, String response) {
        this.callback = callback;
        this.responseCode = res_code;
        this.responseBody = response;
    }
    final int responseCode;
    final String responseBody;

    /**
     * Non-200 responses are ignored, so completionHandler gets no message and the result callback gets
     * no failure. A 200 body that is not valid JSON is reported to the result callback as failed.
     */
    @Override
    public void run() {
        if (responseCode == 200) {
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                // The loop is skipped if "jsonChapterDetails" is missing.
                JSONArray jsonArray = new JSONObject(responseBody).optJSONArray("jsonChapterDetails");
                // If "chaptersList" is missing, put with a null value stores nothing, so an empty
                // object is saved.
                JSONObject detailsJsonObject = new JSONObject().put("chapters", jsonObject.optJSONArray("chaptersList"));
                callback.prefs.setUserChapters(callback.loader.bookId, detailsJsonObject.toString());
                // Opened only when closed; nothing here closes it, so the database stays open
                // after run returns.
                if (!callback.dataSource.isOpen()) {
                    callback.dataSource.openDatabase();
                }
                // The list is stored under the callback's book id.
                callback.dataSource.saveGeneralData(callback.bookId, detailsJsonObject.toString());

                List<WonderBookChapter> parsedChapters = BookResponseParser.parseChapterList(callback.book, detailsJsonObject);
                // The listener is notified before any chapter details are processed, so it can run
                // while the loop is still storing them.
                callback.loader.mainHandler.post(new SyncSuccessNotifier(this, detailsJsonObject));

                for (int index = 0; jsonArray != null && index < jsonArray.length(); index++) {
                    JSONObject finalJson = jsonArray.optJSONObject(index);

                    JSONArray resources = new JSONArray();
                    try {
                        Object defaultResourcesObj = finalJson.opt("defaultResources");
                        // A resources field is used only when it is present, non-empty and not the
                        // text "null". Its string form, with tabs removed, is parsed as an array,
                        // so a real array and an array held in a string are both accepted.
                        if (defaultResourcesObj != null && !finalJson.opt("defaultResources").toString().isEmpty() && !finalJson.opt("defaultResources").toString().equalsIgnoreCase("null")) {
                            JSONArray defaultResourcesArray = new JSONArray(finalJson.opt("defaultResources").toString().replaceAll("\t", ""));
                            for (int i = 0; i < defaultResourcesArray.length(); i++) {
                                JSONObject defaultResourcesObject = defaultResourcesArray.optJSONObject(i);
                                resources.put(defaultResourcesObject);
                            }
                        }
                        if (finalJson.opt("batchResources") != null && !finalJson.opt("batchResources").toString().isEmpty() && !finalJson.opt("batchResources").toString().equalsIgnoreCase("null")) {
                            // Batch resources are appended after the default ones, so the merged
                            // array keeps that order.
                            JSONArray defaultResourcesArray = new JSONArray(finalJson.opt("batchResources").toString().replaceAll("\t", ""));
                            for (int i = 0; i < defaultResourcesArray.length(); i++) {
                                JSONObject defaultResourcesObject = defaultResourcesArray.optJSONObject(i);
                                resources.put(defaultResourcesObject);
                            }
                        }
                    } catch (JSONException e) {
                        // A bad resources value is only logged; the chapter is still stored with
                        // the resources gathered before the error.
                        Log.e("WSLib Chapter", "JSONException", e);
                    }

                    // Details entries pair with parsed chapters by position, so the details array
                    // must not be longer than the chapter list.
                    WonderBookChapter wonderBookChapter = parsedChapters.get(index);
                    JSONArray updatedChapter = BookResponseParser.addRequiredParams(resources, callback.loader.fetcher.buildResourceParams(callback.loader.bookId, wonderBookChapter.getTitle(), callback.book, false));

                    HashMap<String, String> mapChapter1 = new HashMap<>();
                    mapChapter1.put("chapterId", wonderBookChapter.getID());
                    String output1 = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.userResourcesId, mapChapter1);
                    // The key is the resources URL's text after its first ".com/"; deleting it
                    // removes any resources cached for this chapter in the database.
                    String key1 = output1.split(".com/")[1];
                    callback.dataSource.deleteGeneralData(key1);
                    JSONObject detailsJsonObject2 = new JSONObject().put("results", updatedChapter);
                    // optString yields an empty string when "seenResouces" is absent.
                    detailsJsonObject2.put("seenResouces", finalJson.optString("seenResouces"));
                    callback.prefs.setUserChaptersDetails(wonderBookChapter.getID(), detailsJsonObject2.toString());
                    BookResponseParser.parseChapterDetails(callback.book, wonderBookChapter, detailsJsonObject2);
                    callback.loader.fetcher.saveChapter(wonderBookChapter);
                }

                callback.loader.completionHandler.sendMessage(new Message());
            } catch (JSONException e) {
                Log.e("WSLib Chapter", "JSONException", e);
                // The failure carries responseCode, which is 200 on this path, and can follow a
                // success already posted for the same response.
                callback.loader.mainHandler.post(() -> callback.loader.listener.onWSResultFailed(e.getMessage(), responseCode));
                callback.loader.completionHandler.sendMessage(new Message());
            }
        }
    }
}
