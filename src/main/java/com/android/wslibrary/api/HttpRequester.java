/*
 * getInstance builds one shared requester bound to the application context, and each network call
 * goes through request. request checks OfflineChecker, then on a pooled thread opens an
 * HttpURLConnection, adds the token and any JSON body, and reads the answer or the error stream.
 * Results are posted to mainHandler, so callbacks run on the main thread. Each 2xx body is stored
 * in answers under its URL, which sendCached reads before falling back to request.
 */
package com.android.wslibrary.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's HTTP layer. A request runs on a background thread; its answer, or its failure with
 * the status code, reaches the callback on the main thread. Method 0 is GET, 1 is POST. The access
 * token travels in the X-Auth-Token header. Answers are remembered by URL, so sendCached can answer
 * from them (with the cached flag set) without the network.
 */
public class HttpRequester {

    public interface RequestCallback {
        void onSuccess(String response, int statusCode, boolean cached);

        void onFailure(String message, int statusCode);
    }

    private static HttpRequester instance;
    private final Context context;
    /**
     * A cached pool adds a thread for each concurrent request and reuses idle ones, so requests
     * run side by side and answers can arrive in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the URL alone, so method and body play no part in the lookup. Pool threads write to
     * it at the same time, hence the concurrent map.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();

    private HttpRequester(Context context) {
        // Later getInstance calls ignore their argument and return this first instance.
        this.context = context.getApplicationContext();
    }

    public static synchronized HttpRequester getInstance(Context context) {
        if (instance == null) {
            instance = new HttpRequester(context);
        }
        return instance;
    }

    public void request(final int method, final String url, final JSONObject body, final RequestCallback callback) {
        // When offline, no thread is used, yet the failure still arrives later through the handler
        // with status 0.
        if (!new OfflineChecker().isOnline(context)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure("No internet connection", 0);
                }
            });
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method == 0 ? "GET" : "POST");
                    String token = PublishSharedPrefs.getInstance(context).getAccessToken();
                    // The header is omitted when the stored token equals "nil" in any letter case.
                    if (!"nil".equalsIgnoreCase(token)) {
                        connection.setRequestProperty("X-Auth-Token", token);
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    final int code = connection.getResponseCode();
                    // Only 2xx counts as success. For example, a 404 reads the error stream and
                    // goes to onFailure with the server's text and 404.
                    final boolean ok = code >= 200 && code < 300;
                    final String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
                    if (ok) {
                        // The answer is stored on the worker thread before the callback is posted,
                        // so a sendCached started from that callback finds it.
                        answers.put(url, text);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                callback.onSuccess(text, code, false);
                            } else {
                                callback.onFailure(text, code);
                            }
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Connection errors have no HTTP status, so 0 is reported, the same
                            // code as the offline case.
                            callback.onFailure(e.getMessage(), 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Answers from the last answer to the same URL when there is one, else sends the request.
     */
    public void sendCached(int method, String url, JSONObject body, final RequestCallback callback) {
        final String cached = answers.get(url);
        if (cached == null) {
            request(method, url, body, callback);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A cached answer always reports 200, whatever 2xx code the stored answer first
                // came with.
                callback.onSuccess(cached, 200, true);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            // getErrorStream can return null when there is no body, and that becomes an empty
            // string.
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoding only after all bytes are gathered keeps whole any UTF-8 character split across
        // two 8192-byte reads.
        return out.toString("UTF-8");
    }
}
