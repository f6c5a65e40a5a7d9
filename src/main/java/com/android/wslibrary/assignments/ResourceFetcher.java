package com.android.wslibrary.assignments;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Resources outside the books: the details of one resource, and the pages of independent
 * resources (current affairs, job alerts, notes, quizzes). Answers reach the caller's
 * ResultListener on the main thread.
 */
public class ResourceFetcher {

    private static final String TAG = "WSLib Resources";

    /**
     * The details of one resource (resourceDetails, a JSON array in a string, and expiryDate when
     * the user's access to its book ends).
     */
    public void fetchResource(String bookId, String chapterId, String resId, final ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("chapterId", chapterId);
        params.put("resId", resId);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.userResourcesId, params);
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "answer is not a JSON object", e);
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }

    /**
     * A page of independent resources of one type, count items from startIndex on (count 0: all
     * from startIndex on). The page stored from the last answer comes first, with status 1, while
     * the server is asked; the server's answer follows and replaces the stored page.
     */
    public void fetchResources(String resType, int startIndex, int count, final ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("resType", resType);
        params.put("startIndex", String.valueOf(startIndex));
        if (count > 0) {
            params.put("count", String.valueOf(count));
        }
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.independentResourceId, params);
        final String storeKey = "independentResources_" + resType + "_" + startIndex + "_" + count;

        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
        dataSource.openDatabase();
        final String stored = dataSource.getGeneralData(storeKey);
        dataSource.closeDatabase();
        if (stored != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onWSResultSuccess(new JSONObject(stored), 1);
                    } catch (JSONException e) {
                        Log.e(TAG, "stored page is not a JSON object", e);
                    }
                }
            });
        }

        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "answer is not a JSON object", e);
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
                dataSource.openDatabase();
                dataSource.saveGeneralData(storeKey, response);
                dataSource.closeDatabase();
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }
}
