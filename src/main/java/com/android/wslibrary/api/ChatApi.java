/*
 * Each public method puts its keys into a fresh map, gets the URL of one chat endpoint from
 * EndpointRegistry, and passes it to send. Changes go as method 1 (POST): sending, removing,
 * blocking and registering watchers. Reading messages goes as 0 (GET). send runs the request
 * through the shared HttpRequester and parses the answer into a JSONObject. Parameters travel only
 * in the URL, since send always passes a null body.
 */
package com.android.wslibrary.api;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.listeners.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The chat beside a video (resId): its messages, sending and removing one, blocking a writer, and
 * the devices watching it (their push tokens get the new messages). Answers reach the caller's
 * ResultListener on the main thread.
 */
public class ChatApi {

    private static final String TAG = "WSLib Chat";

    public void sendMessage(String resId, String message, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("resId", resId);
        params.put("message", message);
        // The message text goes in the URL as a query value rather than in a request body, because
        // send passes no body.
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.addQuestionId, params), listener);
    }

    /**
     * The messages after messageNo (status, chatMessages: a JSON array in a string).
     */
    public void getLatestMessages(int messageNo, String resId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        // messageNo is sent as its decimal text, e.g. 42 becomes "42".
        params.put("messageNo", String.valueOf(messageNo));
        params.put("resId", resId);
        // Latest and previous requests share chatMessagesId and differ only by the mode key, which
        // this request leaves out.
        send(0, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.chatMessagesId, params), listener);
    }

    /**
     * The messages before messageNo when mode is "back".
     */
    public void getPreviousMessages(String mode, int messageNo, String resId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        // mode is passed as given, with no check here, so a value other than "back" still reaches
        // the same endpoint.
        params.put("mode", mode);
        params.put("messageNo", String.valueOf(messageNo));
        params.put("resId", resId);
        send(0, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.chatMessagesId, params), listener);
    }

    /**
     * Every message of the video (comments).
     */
    public void getAllComments(String resId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("resId", resId);
        send(0, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.getAllUserCommentsId, params), listener);
    }

    public void removeComment(String messageId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("messageId", messageId);
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.removeQuestionId, params), listener);
    }

    /**
     * Blocks the writer of the message from the chat.
     */
    public void blockUser(String messageId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        // Blocking is keyed by a message id, while unblockUser takes a user id, so a caller must
        // keep the writer's user id to undo a block.
        params.put("messageId", messageId);
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.blockUserCommentsId, params), listener);
    }

    public void unblockUser(String userId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.unblockUserCommentsId, params), listener);
    }

    public void addWatchingUser(String resId, String token, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("resId", resId);
        // Adding and removing a watcher send the same resId and token pair, so removal needs the
        // token that was added.
        params.put("token", token);
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.addLiveVideoUserId, params), listener);
    }

    public void removeWatchingUser(String resId, String token, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("resId", resId);
        params.put("token", token);
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.removeLiveVideoUserId, params), listener);
    }

    private void send(int method, String url, final ResultListener listener) {
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(method, url, null, new HttpRequester.RequestCallback() {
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
                // A GET and a POST reach the listener the same way. A non-JSON 2xx body is
                // reported through onWSResultFailed with the raw text and its status code.
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }
}
