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
 * The test generator's server side: the user's books it can use, and the questions of a test
 * made from chosen chapters, type, difficulty level and number of questions. Answers reach the
 * caller's ResultListener on the main thread.
 */
public class TestGenService {

    private static final String TAG = "WSLib TestGen";

    /**
     * The user's books for the test generator (books[] with id).
     */
    public void getTestGenBooks(ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.booksForUserId, new HashMap<String, String>());
        send(url, listener);
    }

    /**
     * The questions of a generated test: chaptersList is the comma-joined chapter ids. The answer
     * carries results, chaptersList, isPassage and passage.
     */
    public void getTestGenQuestions(String chaptersList, String resType, String difficultyLevel, String noOfQuestions,
                                    ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("chaptersList", chaptersList);
        params.put("resType", resType);
        params.put("difficultyLevel", difficultyLevel);
        params.put("noOfQuestions", noOfQuestions);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.testNumberOfQuestionsId, params);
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
