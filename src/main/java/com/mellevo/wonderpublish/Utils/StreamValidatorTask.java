package com.mellevo.wonderpublish.Utils;

import android.os.AsyncTask;
import android.util.Log;

import com.mellevo.wonderpublish.callbacks.StreamValidatorListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a stream url answers: a HEAD request (redirects followed), whose HTTP status goes to
 * the listener on the main thread; 0 when the host could not be reached. The players keep the
 * resolutions whose url answers 200.
 */
public class StreamValidatorTask extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "StreamValidatorTask";

    private final StreamValidatorListener listener;

    public StreamValidatorTask(StreamValidatorListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(VimeoMediaExtractor.CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(VimeoMediaExtractor.READ_TIMEOUT_MS);
            return connection.getResponseCode();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "stream not reachable: " + (urls.length > 0 ? urls[0] : null), e);
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer statusCode) {
        listener.onWSStreamValidatorResponse(statusCode);
    }
}
