package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.listeners.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The ranks of a test: the public list for anyone, and the list with the signed-in user's own
 * rank, score and attempt. The caller's keys (bookId, and for test series testSeriesBook and
 * resId) go as they are. Answers reach the caller's ResultListener on the main thread.
 */
public class TestRankFetcher {

    private static final String TAG = "WSLib Rank";

    /**
     * The public rank list (status, testRanks, totalParticipants).
     */
    public void fetchTestRank(HashMap<String, String> params, ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.rankDetailsId, new HashMap<>(params));
        send(url, listener);
    }

    /**
     * The rank list with the signed-in user's userRank, userScore, quizRecorderId and resId.
     */
    public void fetchUserTestRank(HashMap<String, String> params, ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.rankDetailsApiId, new HashMap<>(params));
        send(url, listener);
    }

    private void send(String url, final ResultListener listener) {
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
}
