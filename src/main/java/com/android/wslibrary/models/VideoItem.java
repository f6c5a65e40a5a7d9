/*
 * Describes one video shown in a list: its title, author, subject, links, file name and duration,
 * plus the viewer's state as bookmarked, completed and a progress figure. Progress can be shown
 * either as a percentage built from the integer or as a free text set in its place. Instances are
 * filled through setters after construction.
 */
package com.android.wslibrary.models;

public class VideoItem {
    private String title;
    private String authorName;
    private String subjectName;
    private String thumbnailUrl;
    private String videoUrl;
    private String description;
    /**
     * Both flags and the progress value change only through their setters, and nothing here ties
     * completed to progress reaching 100.
     */
    private boolean bookmarked;
    private boolean completed;
    private int progress;

    private String fileName;
    private String duration;
    /**
     * Text shown instead of the percentage, e.g. the size of a finished download; null until set.
     */
    private String progressText;

    /**
     * Starts a video as not completed, not bookmarked and at 0 progress. Every String field stays
     * null until its setter runs.
     */
    public VideoItem() {
        this.completed =false;
        this.bookmarked = false;
        this.progress = 0;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Gives the text form of progress, for example 40 gives "40%". No range check is made. A text
     * set through setProgressText is given instead.
     */
    public String getProgressText() {
        if (progressText != null) {
            return progressText;
        }
        return progress + "%";
    }

    public String getAuthorName() {
        return authorName;
    }

    public int getProgress() {
        return progress;
    }

    public String getSubjectName() {
        return subjectName;
    }

    /**
     * Strips every ".mp4" in the name, not only a final one, so "intro.mp4" gives "intro". The
     * match is case-sensitive, and the call throws NullPointerException if setFileName was never
     * called.
     */
    public String getVideoName() {
        return fileName.replace(".mp4","");
    }

    public String getDuration() {
        return duration;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }


    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Passing null makes getProgressText fall back to the percentage form.
     */
    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }
}
