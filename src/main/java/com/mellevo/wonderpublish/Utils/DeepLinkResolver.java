/*
 * execute reads every query parameter through param, which turns an absent one into "", so the
 * later equalsIgnoreCase and isEmpty checks never meet null. Book and audio links, and links
 * without a resId, finish at once. Other links finish only inside the HttpRequester callback,
 * after fillFromDetails has overwritten the link's values with the server's answer.
 */
package com.mellevo.wonderpublish.Utils;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.mellevo.wonderpublish.callbacks.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Turns a resource deep link (resources/open?bookId=..&chapterId=..&resId=..&resType=..) into a
 * DeepLinkResource. Book links ("BOOKDETAILS", "CHAPTERLIST") and audio links ("AUDIOLINK") carry
 * everything in the link; for any other resource the server is asked for the resource's details
 * (log/getDetailsForDeepLink). Nothing happens until execute(); the callback then hears the
 * progress through updateStatus and the end through exactly one onSuccess or onFailure.
 */
public class DeepLinkResolver {

    private static final String TAG = "DeepLinkResolver";

    private final Activity activity;
    private final Uri link;
    private final ResultCallback<DeepLinkResource> callback;

    public DeepLinkResolver(Activity activity, Uri link, ResultCallback<DeepLinkResource> callback) {
        this.activity = activity;
        this.link = link;
        this.callback = callback;
    }

    public void execute() {
        // This check runs before any status update, so a caller can get onFailure without ever
        // seeing updateStatus.
        if (link == null || link.toString().isEmpty()) {
            callback.onFailure(new Exception("The link could not be opened."));
            return;
        }
        callback.updateStatus("Reading link...");
        final DeepLinkResource resource = new DeepLinkResource();
        resource.setDeepLink(link.toString());
        resource.setBookId(param("bookId"));
        resource.setChapterId(param("chapterId"));
        resource.setResourceId(param("resId"));
        resource.setResourceType(param("resType"));
        resource.setSelectedChapter(param("chapterIndex"));
        resource.setChapterName(param("chapterName"));
        resource.setToScreen(param("fromScreen"));

        // Case is ignored, so resType=chapterlist also finishes here with its type left as
        // written.
        String type = resource.getResourceType();
        if (type.equalsIgnoreCase("BOOKDETAILS") || type.equalsIgnoreCase("CHAPTERLIST")
                || type.equalsIgnoreCase("AUDIOLINK")) {
            callback.onSuccess(resource);
            return;
        }
        // A link without a resource opens its book.
        if (resource.getResourceId().isEmpty()) {
            // This runs only after the type check, so a link with resType=Notes and no resId is
            // turned into a book-details link.
            resource.setResourceType("BOOKDETAILS");
            callback.onSuccess(resource);
            return;
        }

        callback.updateStatus("Fetching resource details...");
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", resource.getBookId());
        params.put("resId", resource.getResourceId());
        // bookId and resId are always sent, even as "", while an empty chapterId is left out of
        // the query.
        if (!resource.getChapterId().isEmpty()) {
            params.put("chapterId", resource.getChapterId());
        }
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.deepLinkId, params);
        HttpRequester.getInstance(activity).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                try {
                    // Malformed JSON, a missing resourceDetails, or an empty details array
                    // (getJSONObject(0) throws) all end as "could not be found". Fields set before
                    // the throw stay on the resource, but it is never delivered.
                    fillFromDetails(resource, new JSONObject(response));
                } catch (JSONException e) {
                    Log.e(TAG, "resource details: ", e);
                    callback.onFailure(new Exception("The resource could not be found."));
                    return;
                }
                callback.onSuccess(resource);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                // The requester's message becomes the exception text unchanged.
                callback.onFailure(new Exception(message));
            }
        });
    }

    private String param(String key) {
        // Uri.getQueryParameter returns the decoded value, or null when the key is missing.
        String value = link.getQueryParameter(key);
        return value == null ? "" : value;
    }

    /**
     * The answer holds bookId, chapterId and resourceDetails, a JSON array (as text) with the
     * resource as its first element.
     */
    private void fillFromDetails(DeepLinkResource resource, JSONObject answer) throws JSONException {
        // optString gives "" for an absent key, so the server's ids replace the link's only when
        // it actually sends one.
        if (!answer.optString("bookId").isEmpty()) {
            resource.setBookId(answer.optString("bookId"));
        }
        if (!answer.optString("chapterId").isEmpty()) {
            resource.setChapterId(answer.optString("chapterId"));
        }
        // resourceDetails is JSON text nested inside a string, so it is parsed a second time;
        // getString throws when the key is absent.
        JSONArray details = new JSONArray(answer.getString("resourceDetails"));
        JSONObject res = details.getJSONObject(0);
        if (!res.optString("resType").isEmpty()) {
            resource.setResourceType(res.optString("resType"));
        }
        // A chapterName carried in the link wins over the resource's resName.
        if (resource.getChapterName().isEmpty()) {
            resource.setChapterName(res.optString("resName"));
        }
        resource.setResourceDetails(res.toString());
        resource.setResourceLink(res.optString("resLink"));
        resource.setLink(res.optString("resLink"));
        resource.setStartDate(res.optString("testStartDate"));
        resource.setEndDate(res.optString("testEndDate"));
        resource.setQuizJson(res.toString());
        resource.setEbookFlag(res.optString("ebook", "false"));
        resource.setVideoType(res.optString("videoPlayer"));
        resource.setVideoTitle(res.optString("resLink"));
        // res is changed after resourceDetails and quizJson were taken as text, so only
        // videoBookId carries the added bookId. For example, {"resLink":"v"} with bookId 12 gives
        // videoBookId {"resLink":"v","bookId":"12"}.
        if (res.optString("bookId").isEmpty()) {
            res.put("bookId", resource.getBookId());
        }
        resource.setVideoBookId(res.toString());
    }
}
