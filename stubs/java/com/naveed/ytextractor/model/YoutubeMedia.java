/*
 * Stand-in for the YouTube stream extractor library (com.naveed.ytextractor), which no registry
 * serves here. One stream of a video: its url, its resolution label (e.g. "720p") and whether
 * it carries video, audio or both. Only the getters the app calls are written.
 */
package com.naveed.ytextractor.model;

public class YoutubeMedia {

    private final String url;
    private final String resolution;
    private final boolean hasVideo;
    private final boolean hasAudio;

    public YoutubeMedia(String url, String resolution, boolean hasVideo, boolean hasAudio) {
        this.url = url;
        this.resolution = resolution;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    public String getUrl() {
        return url;
    }

    public String getResolution() {
        return resolution;
    }

    public boolean isMuxed() {
        return hasVideo && hasAudio;
    }

    public boolean isVideoOnly() {
        return hasVideo && !hasAudio;
    }

    public boolean isAudioOnly() {
        return hasAudio && !hasVideo;
    }

    @Override
    public String toString() {
        return "YoutubeMedia{" + resolution + ", video=" + hasVideo + ", audio=" + hasAudio + ", " + url + "}";
    }
}
