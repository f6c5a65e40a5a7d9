package com.android.wslibrary.time;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * The server's clock. Test windows and live classes are opened by the server's time, not the
 * device's, so a user cannot open them early by changing the device clock.
 *
 * The server sends its time as "serverTime" in the books list answer. It is kept as an offset from
 * the device clock, so getServerTime() goes on moving with the device clock between fetches. The
 * time is a wall-clock time as the server writes it (e.g. "2024-01-10T08:00:00Z" is 08:00), the
 * same way the app reads its test dates. Until a fetch has succeeded the offset is 0, and the
 * device clock in UTC is given.
 */
public class ServerTimeManager {

    private static final String TAG = "ServerTimeManager";

    /**
     * Forms the server time may come in; a number is read as milliseconds since the epoch.
     */
    private static final String[] TIME_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss.S",
            "yyyy-MM-dd HH:mm:ss",
            "EEE MMM dd HH:mm:ss zzz yyyy"
    };

    public interface ServerTimeCallback {
        void onSuccess(LocalDateTime serverTime, int statusCode);

        void onFailed(String message, int statusCode);
    }

    private static ServerTimeManager instance;

    /**
     * Server clock minus device clock, in milliseconds. Written on the main thread when an answer
     * arrives and read from any thread.
     */
    private volatile long offsetMillis = 0;

    private ServerTimeManager() {
    }

    public static synchronized ServerTimeManager getInstance() {
        if (instance == null) {
            instance = new ServerTimeManager();
        }
        return instance;
    }

    /**
     * The current time on the server's clock.
     */
    public LocalDateTime getServerTime() {
        return new LocalDateTime(System.currentTimeMillis() + offsetMillis, DateTimeZone.UTC);
    }

    /**
     * Fetches the server time again in the background and keeps it; nobody is told the outcome.
     */
    public void syncServerTime() {
        fetchServerTime(null);
    }

    /**
     * Fetches the server time and keeps it. The callback, if any, gets the server's current time,
     * or the failure when the request fails or the answer carries no readable time (the time kept
     * before stays). It is called on the main thread.
     */
    public void fetchServerTime(final ServerTimeCallback callback) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.booksListId, new HashMap<String, String>());
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(1, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                String serverTime = null;
                try {
                    serverTime = new JSONObject(response).optString("serverTime");
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }
                if (setServerTime(serverTime)) {
                    if (callback != null) {
                        callback.onSuccess(getServerTime(), statusCode);
                    }
                } else if (callback != null) {
                    callback.onFailed("No server time in the answer", statusCode);
                }
            }

            @Override
            public void onFailure(String message, int statusCode) {
                Log.e(TAG, "server time request failed: " + statusCode);
                if (callback != null) {
                    callback.onFailed(message, statusCode);
                }
            }
        });
    }

    /**
     * Keeps the given server time as the server's clock from now on. Returns false, and keeps the
     * clock as it was, when the text is empty or in no known form.
     */
    boolean setServerTime(String serverTime) {
        LocalDateTime time = parseTime(serverTime);
        if (time == null) {
            return false;
        }
        offsetMillis = time.toDateTime(DateTimeZone.UTC).getMillis() - System.currentTimeMillis();
        return true;
    }

    private static LocalDateTime parseTime(String serverTime) {
        if (serverTime == null || serverTime.trim().isEmpty()) {
            return null;
        }
        String value = serverTime.trim();
        if (value.matches("\\d+")) {
            return new LocalDateTime(Long.parseLong(value), DateTimeZone.UTC);
        }
        for (String pattern : TIME_PATTERNS) {
            try {
                return LocalDateTime.parse(value, DateTimeFormat.forPattern(pattern).withLocale(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                // try the next form
            }
        }
        return null;
    }
}
