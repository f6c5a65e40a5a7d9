/*
 * Stand-in for the YouTube stream extractor library (com.naveed.ytextractor), which no registry
 * serves here. What the extractor tells about a video's live state. Only the getters the app
 * calls are written.
 */
package com.naveed.ytextractor.model;

public class YoutubeMeta {

    private final boolean live;
    private final boolean liveContent;
    private final boolean lowLatencyLiveStream;

    public YoutubeMeta(boolean live, boolean liveContent, boolean lowLatencyLiveStream) {
        this.live = live;
        this.liveContent = liveContent;
        this.lowLatencyLiveStream = lowLatencyLiveStream;
    }

    /** The video is live now. */
    public boolean getisLive() {
        return live;
    }

    /** The video is or was a live broadcast. */
    public boolean getIsLiveContent() {
        return liveContent;
    }

    public boolean getIsLowLatencyLiveStream() {
        return lowLatencyLiveStream;
    }

    @Override
    public String toString() {
        return "YoutubeMeta{live=" + live + ", liveContent=" + liveContent + ", lowLatency=" + lowLatencyLiveStream + "}";
    }
}
