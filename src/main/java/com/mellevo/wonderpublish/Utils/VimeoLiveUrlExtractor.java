package com.mellevo.wonderpublish.Utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mellevo.wonderpublish.callbacks.StringResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the HLS stream of a Vimeo live event (or of any Vimeo video) from its page link: the page
 * names its player configuration ("config_url"), and the configuration holds the HLS url of each
 * CDN (request.files.hls, the default CDN first). A player link (player.vimeo.com/video/&lt;id&gt;)
 * or a configuration link is read directly. The url goes to onSuccess on the main thread; a page
 * that could not be read, or that holds no stream, goes to onError(HTTP status, reason).
 */
public class VimeoLiveUrlExtractor {

    private static final String TAG = "VimeoLiveUrlExtractor";
    private static final Pattern CONFIG_URL = Pattern.compile("\"config_url\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PLAYER_VIDEO = Pattern.compile("player\\.vimeo\\.com/video/(\\d+)");
    private static final Pattern HLS_URL = Pattern.compile("https:[^\"'\\s]+?\\.m3u8[^\"'\\s]*");

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final StringResultListener listener;

    public VimeoLiveUrlExtractor(StringResultListener listener) {
        this.listener = listener;
    }

    public void execute(final String link) {
        executor.execute(() -> {
            String pageUrl = link == null ? "" : link.replace("#", ":");
            String configUrl = null;
            Matcher player = PLAYER_VIDEO.matcher(pageUrl);
            if (pageUrl.contains("/config")) {
                configUrl = pageUrl;
            } else if (player.find()) {
                configUrl = "https://player.vimeo.com/video/" + player.group(1) + "/config";
            }
            String text;
            int code;
            if (configUrl == null) {
                VimeoMediaExtractor.HttpAnswer page = VimeoMediaExtractor.fetch(pageUrl, false);
                if (!page.isOk()) {
                    fail(page.code, page.error());
                    return;
                }
                Matcher config = CONFIG_URL.matcher(page.body);
                if (!config.find()) {
                    deliver(page.code, findHls(null, page.body));
                    return;
                }
                configUrl = config.group(1).replace("\\/", "/").replace("\\u0026", "&");
            }
            VimeoMediaExtractor.HttpAnswer answer = VimeoMediaExtractor.fetch(configUrl, false);
            if (!answer.isOk()) {
                fail(answer.code, answer.error());
                return;
            }
            text = answer.body;
            code = answer.code;
            JSONObject configJson = null;
            try {
                configJson = new JSONObject(text);
            } catch (JSONException e) {
                Log.w(TAG, "player configuration is not JSON: " + configUrl);
            }
            deliver(code, findHls(configJson, text));
        });
    }

    private static String findHls(JSONObject config, String text) {
        if (config != null) {
            JSONObject request = config.optJSONObject("request");
            JSONObject files = request == null ? null : request.optJSONObject("files");
            JSONObject hls = files == null ? null : files.optJSONObject("hls");
            JSONObject cdns = hls == null ? null : hls.optJSONObject("cdns");
            if (cdns != null) {
                JSONObject defaultCdn = cdns.optJSONObject(hls.optString("default_cdn", ""));
                if (defaultCdn != null && !defaultCdn.optString("url", "").isEmpty()) {
                    return defaultCdn.optString("url");
                }
                Iterator<String> names = cdns.keys();
                while (names.hasNext()) {
                    JSONObject cdn = cdns.optJSONObject(names.next());
                    if (cdn != null && !cdn.optString("url", "").isEmpty()) {
                        return cdn.optString("url");
                    }
                }
            }
        }
        Matcher hlsUrl = HLS_URL.matcher(text.replace("\\/", "/").replace("\\u0026", "&"));
        return hlsUrl.find() ? hlsUrl.group() : "";
    }

    private void deliver(int code, String url) {
        if (url.isEmpty()) {
            fail(code, "No live stream was found for this video.");
        } else {
            mainHandler.post(() -> listener.onSuccess(url));
        }
    }

    private void fail(int code, String reason) {
        mainHandler.post(() -> listener.onError(String.valueOf(code), reason));
    }
}
