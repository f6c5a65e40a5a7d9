/*
 * Keeps the channel's video list in the local user database under one key and asks the server for
 * it on each call. getAllVideos reads the stored copy, hands it to the listener through a
 * main-thread post, then sends a GET request. A parseable answer overwrites the stored copy and is
 * passed on. The listener may therefore get two successes for one call: the stored copy first,
 * then the fresh answer.
 */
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
 * The free videos of the app's channel (allVideos, a JSON array in a string). The list stored from
 * the last answer comes first, with status 1, while the server is asked; the server's answer
 * follows and replaces it. Answers reach the caller's ResultListener on the main thread.
 */
public class VideoService {

    private static final String TAG = "WSLib Videos";
    private static final String STORE_KEY = "latestVideosForChannel";

    public void getAllVideos(final ResultListener listener) {
        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
        dataSource.openDatabase();
        // Null when no answer has been saved yet, as on a first run; then only the server's answer
        // reaches the listener.
        final String stored = dataSource.getGeneralData(STORE_KEY);
        dataSource.closeDatabase();
        if (stored != null) {
            // The post is queued before the request is sent, so the stored copy normally reaches
            // the listener before the server's answer.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Status 1 marks the stored copy; it is not an HTTP status code.
                        listener.onWSResultSuccess(new JSONObject(stored), 1);
                    } catch (JSONException e) {
                        // A stored value that does not parse is only logged, and the server
                        // request below still goes out.
                        Log.e(TAG, "stored list is not a JSON object", e);
                    }
                }
            });
        }

        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.youtubeLatestVideosId, new HashMap<String, String>());
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "answer is not a JSON object", e);
                    // An unparseable answer is reported as a failure and is not saved, so the
                    // previous stored copy stays.
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
                dataSource.openDatabase();
                // The raw string is saved only after it parsed, so the stored value is always a
                // JSON object.
                dataSource.saveGeneralData(STORE_KEY, response);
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
