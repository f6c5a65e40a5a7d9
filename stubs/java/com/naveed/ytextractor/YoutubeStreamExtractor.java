/*
 * Stand-in for the YouTube stream extractor library (com.naveed.ytextractor), which no registry
 * serves here. Extraction needs YouTube's servers, which cannot be reached from here, so
 * Extract reports the failure through the listener's error callback (the library's own error
 * path), on the main thread, as the library answers. Only the members the app calls are written.
 */
package com.naveed.ytextractor;

import android.os.Handler;
import android.os.Looper;

import com.naveed.ytextractor.model.YoutubeMedia;
import com.naveed.ytextractor.model.YoutubeMeta;

import java.util.List;

public class YoutubeStreamExtractor {

    public interface ExtractorListner {
        /** adaptiveStreams: separate audio or video streams; muxedStreams: audio and video together. */
        void onExtractionDone(List<YoutubeMedia> adaptiveStreams, List<YoutubeMedia> muxedStreams, YoutubeMeta meta);

        void onExtractionGoesWrong(ExtractorException e, String videoId, String message);
    }

    private final ExtractorListner listener;

    public YoutubeStreamExtractor(ExtractorListner listener) {
        this.listener = listener;
    }

    /** Looks up the streams of a video, given its id or link; the answer goes to the listener. */
    public void Extract(String videoIdOrLink) {
        final ExtractorException error = new ExtractorException(
                "Cannot extract the streams of " + videoIdOrLink + ": YouTube is not reachable from this build");
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onExtractionGoesWrong(error, videoIdOrLink, error.getMessage()));
    }
}
