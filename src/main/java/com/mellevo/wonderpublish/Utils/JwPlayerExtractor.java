package com.mellevo.wonderpublish.Utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mellevo.wonderpublish.callbacks.ExtractorCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the sources of a JW Player media item from its delivery API (the players pass
 * "https://cdn.jwplayer.com/v2/media/&lt;mediaId&gt;") and reports them to the callback on the main
 * thread, keyed by video height, with the url that was asked. The audio-only source, which has no
 * height, is kept under 0 (the audio service plays that one); streaming (HLS/DASH) sources are left
 * out. A failed request goes to onExtractorError with the HTTP status (0 when no answer came).
 */
public class JwPlayerExtractor {

    private static final String TAG = "JwPlayerExtractor";

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ExtractorCallback callback;

    public JwPlayerExtractor(ExtractorCallback callback) {
        this.callback = callback;
    }

    public void execute(final String mediaUrl) {
        executor.execute(() -> {
            final VimeoMediaExtractor.HttpAnswer answer = VimeoMediaExtractor.fetch(mediaUrl, false);
            if (!answer.isOk()) {
                mainHandler.post(() -> callback.onExtractorError(answer.code, answer.error(), mediaUrl));
                return;
            }
            try {
                final HashMap<Integer, String> sources = readSources(new JSONObject(answer.body));
                mainHandler.post(() -> callback.onExtractorSuccess(answer.code, sources, mediaUrl));
            } catch (JSONException e) {
                Log.e(TAG, "not a JW Player media answer: " + mediaUrl, e);
                mainHandler.post(() -> callback.onExtractorError(answer.code, "The video details could not be read.", mediaUrl));
            }
        });
    }

    private static HashMap<Integer, String> readSources(JSONObject media) {
        HashMap<Integer, String> sources = new HashMap<>();
        JSONArray playlist = media.optJSONArray("playlist");
        if (playlist == null || playlist.length() == 0 || playlist.optJSONObject(0) == null) {
            return sources;
        }
        JSONArray sourceArray = playlist.optJSONObject(0).optJSONArray("sources");
        if (sourceArray == null) {
            return sources;
        }
        for (int i = 0; i < sourceArray.length(); i++) {
            JSONObject source = sourceArray.optJSONObject(i);
            if (source == null) {
                continue;
            }
            String type = source.optString("type", "");
            String file = source.optString("file", "");
            if (file.isEmpty() || !(type.startsWith("video/") || type.startsWith("audio/"))) {
                continue;
            }
            int height = type.startsWith("audio/") ? 0 : source.optInt("height", 0);
            if (!sources.containsKey(height)) {
                sources.put(height, file);
            }
        }
        return sources;
    }
}
