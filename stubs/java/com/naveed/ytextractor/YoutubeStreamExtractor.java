/*
 * Stand-in for the YouTube stream extractor library (com.naveed.ytextractor), which no registry
 * serves here. YouTube cannot be reached from here, so Extract asks YouTube's stand-in in the
 * backend stand-in (its address is the setting youtube_streams_url) for the streams of the video:
 * the answer's "adaptive" and "muxed" streams and its live state become the lists and the meta the
 * listener gets. A video the stand-in does not hold, or no answer, goes to onExtractionGoesWrong,
 * the library's own error path. The listener is called on the main thread, as the library does.
 * Only the members the app calls are written.
 */
package com.naveed.ytextractor;

import android.os.Handler;
import android.os.Looper;

import com.android.wslibrary.Mellevo;
import com.mellevo.winners.R;
import com.naveed.ytextractor.model.YoutubeMedia;
import com.naveed.ytextractor.model.YoutubeMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeStreamExtractor {

    public interface ExtractorListner {
        /** adaptiveStreams: separate audio or video streams; muxedStreams: audio and video together. */
        void onExtractionDone(List<YoutubeMedia> adaptiveStreams, List<YoutubeMedia> muxedStreams, YoutubeMeta meta);

        void onExtractionGoesWrong(ExtractorException e, String videoId, String message);
    }

    /** The id in a watch, short, embed or live link; a bare id has none of these. */
    private static final Pattern LINK_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/live/)([\\w-]+)");

    private final ExtractorListner listener;

    public YoutubeStreamExtractor(ExtractorListner listener) {
        this.listener = listener;
    }

    /** Looks up the streams of a video, given its id or link; the answer goes to the listener. */
    public void Extract(String videoIdOrLink) {
        Handler main = new Handler(Looper.getMainLooper());
        Matcher link = LINK_ID.matcher(videoIdOrLink);
        String videoId = link.find() ? link.group(1) : videoIdOrLink;
        new Thread(() -> {
            try {
                String url = Mellevo.getInstance().getContext().getString(R.string.youtube_streams_url) + "?videoId=" + URLEncoder.encode(videoId, "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("YouTube answers " + connection.getResponseCode());
                }
                StringBuilder text = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) text.append(line);
                }
                JSONObject answer = new JSONObject(text.toString());
                List<YoutubeMedia> adaptive = streams(answer.getJSONArray("adaptive"));
                List<YoutubeMedia> muxed = streams(answer.getJSONArray("muxed"));
                YoutubeMeta meta = new YoutubeMeta(answer.getBoolean("live"), answer.getBoolean("liveContent"), answer.getBoolean("lowLatency"));
                main.post(() -> listener.onExtractionDone(adaptive, muxed, meta));
            } catch (IOException | JSONException e) {
                ExtractorException error = new ExtractorException("Cannot extract the streams of " + videoIdOrLink + ": " + e.getMessage());
                main.post(() -> listener.onExtractionGoesWrong(error, videoIdOrLink, error.getMessage()));
            }
        }).start();
    }

    private static List<YoutubeMedia> streams(JSONArray answer) throws JSONException {
        List<YoutubeMedia> streams = new ArrayList<>();
        for (int i = 0; i < answer.length(); i++) {
            JSONObject stream = answer.getJSONObject(i);
            streams.add(new YoutubeMedia(stream.getString("url"), stream.getString("resolution"), stream.getBoolean("video"), stream.getBoolean("audio")));
        }
        return streams;
    }
}
