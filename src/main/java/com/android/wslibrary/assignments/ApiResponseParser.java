/*
 * Runs on the completion handler's thread to process a chapter-list response for ApiSyncCallback.
 * It rebuilds the response's chapter list as a {"chapters": ...} object, stores it in shared prefs
 * and in the database, parses it into chapters and posts it to the listener. It then works through
 * each entry of the response's chapter details array. For each one it merges the default and batch
 * resources, caches them in prefs under the chapter id, parses them into the matching chapter and
 * saves that chapter. On both the normal path and the JSON failure path, the database is closed
 * and then completionHandler is signalled.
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
 * Parses a chapter list response, stores the chapters and their resources and closes the database.
 */
class ApiResponseParser implements Runnable {
    final ApiSyncCallback callback;

    ApiResponseParser(ApiSyncCallback callback, int res_code, String response) {
        this.callback = callback;
        this.responseCode = res_code;
        this.responseBody = response;
    }
    final int responseCode;
    final String responseBody;

    @Override
    public void run() {
        // Non-200 responses leave the database open and send no completionHandler message.
        if (responseCode == 200) {
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                JSONArray jsonArray = new JSONObject(responseBody).optJSONArray("jsonChapterDetails");

                // Only "chaptersList" is kept, renamed to "chapters"; if it is missing, put with a
                // null value stores nothing and the saved object is {}.
                JSONObject detailsJsonObject = new JSONObject();
                detailsJsonObject.put("chapters", jsonObject.optJSONArray("chaptersList"));

                callback.prefs.setUserChapters(callback.loader.bookId, detailsJsonObject.toString());
                // Opened only when closed, so a connection that is already open is reused.
                if (!callback.dataSource.isOpen()) {
                    callback.dataSource.openDatabase();
                }
                // The rebuilt chapter list is stored under the callback's book id.
                callback.dataSource.saveGeneralData(callback.bookId, detailsJsonObject.toString());

                List<WonderBookChapter> parsedChapters = BookResponseParser.parseChapterList(callback.book, detailsJsonObject);

                // The listener gets the list on the main thread while the loop below still runs
                // here, so success is reported before any chapter details are stored.
                callback.loader.mainHandler.post(new ApiResultDispatcher(this, detailsJsonObject));

                // Entries match parsedChapters by position; a missing "jsonChapterDetails" array
                // leaves no chapter details to store.
                for (int index = 0; jsonArray != null && index < jsonArray.length(); index++) {
                    JSONObject finalJson = jsonArray.optJSONObject(index);


                    JSONArray resources = new JSONArray();
                    try {
                        Object defaultResourcesObj = finalJson.opt("defaultResources");
                        // A resources field is used only when it is present, non-empty and not the
                        // text "null". Its string form, with tabs removed, is parsed as an array,
                        // so both a real JSON array and an array held in a string are accepted.
                        if (defaultResourcesObj != null && !finalJson.opt("defaultResources").toString().isEmpty() && !finalJson.opt("defaultResources").toString().equalsIgnoreCase("null")) {
                            JSONArray defaultResourcesArray = new JSONArray(finalJson.opt("defaultResources").toString().replaceAll("\t", ""));
                            for (int i = 0; i < defaultResourcesArray.length(); i++) {
                                JSONObject defaultResourcesObject = defaultResourcesArray.optJSONObject(i);
                                resources.put(defaultResourcesObject);
                            }
                        }

                        // add batchResources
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
                        // A malformed resources value is only logged; the chapter is still stored
                        // with the resources collected before the error.
                        Log.e("WSLib Chapter", e.getMessage());
                    }


                    WonderBookChapter wonderBookChapter = parsedChapters.get(index);

                    // The merged resources are combined with parameters built from the loader's
                    // book id, this chapter's title and the book.
                    JSONArray updatedChapter = BookResponseParser.addRequiredParams(resources, callback.loader.fetcher.buildResourceParams(callback.loader.bookId, wonderBookChapter.getTitle(), callback.book, false));

                    // drop the stored resources entry of the chapter
                    HashMap<String, String> mapChapter1 = new HashMap<>();
                    mapChapter1.put("chapterId", wonderBookChapter.getID());
                    String output1 = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.userResourcesId, mapChapter1);
                    // The key is the resources URL's text after its first ".com/", the same form
                    // ChapterDetailsLoader uses for database keys; deleting it drops any resources
                    // stored for this chapter.
                    String key1 = output1.split(".com/")[1];

                    callback.dataSource.deleteGeneralData(key1);


                    final JSONObject detailsJsonObject2 = new JSONObject();
                    detailsJsonObject2.put("results", updatedChapter);
                    // optString yields an empty string when "seenResouces" is absent, so the field
                    // is always written.
                    detailsJsonObject2.put("seenResouces", finalJson.optString("seenResouces"));
                    // The new details are cached in prefs under the chapter id, then parsed into
                    // the chapter object, which the fetcher saves.
                    callback.prefs.setUserChaptersDetails(wonderBookChapter.getID(), detailsJsonObject2.toString());
                    BookResponseParser.parseChapterDetails(callback.book, wonderBookChapter, detailsJsonObject2);
                    callback.loader.fetcher.saveChapter(wonderBookChapter);

                }
                // The database is closed before completionHandler gets its message, here and in
                // the catch below.
                callback.dataSource.closeDatabase();
                callback.loader.completionHandler.sendMessage(new Message());

            } catch (JSONException e) {
                callback.dataSource.closeDatabase();
                // A JSON failure, even one after success was already posted, is reported with
                // responseCode, which is always 200 inside this branch.
                callback.loader.mainHandler.post(new ApiFailureNotifier(callback, e.getMessage(), responseCode));
                callback.loader.completionHandler.sendMessage(new Message());
                Log.e("WSLib Chapter", e.getMessage());
            }

        }

    }
}
