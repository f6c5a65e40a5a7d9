/*
 * Carries one reading-progress record: the book and chapter being read, the notes made, counts and
 * position, a finished flag, sync and device details, and when it was last updated. Callers fill
 * it field by field through setters and read back what they need through getters. Nothing is
 * checked or derived except the text form of the total. Primitive fields start at zero or false
 * and the rest at null until set.
 */
package com.android.wslibrary.models;

import java.util.List;

public class ReadingProgress {

    private WonderBook book;
    private WonderBookChapter chapter;
    private List<WonderNotes> notes;
    private int count;
    private int total;
    private int position;
    private boolean finished;
    private String status;
    private String syncToken;
    private String deviceId;
    private String lastUpdated;
    private String sourceUrl;
    /**
     * Stored as given, with no unit conversion. It stays 0 until setTimestamp is called and is
     * kept apart from the lastUpdated text.
     */
    private long timestamp;
    /**
     * The book title of a last-read entry that came from the server's last-read list.
     */
    private String title;

    public WonderBook getBook() {
        return book;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public List<WonderNotes> getNotes() {
        return notes;
    }

    /**
     * Turns total into decimal text, so 12 gives "12". Before setTotal is called it gives "0".
     */
    public String getTotalString(){
        return String.valueOf(total);
    }

    public int getPosition() {
        return position;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setBook(WonderBook book) {
        this.book = book;
    }

    public void setChapter(WonderBookChapter chapter) {
        this.chapter = chapter;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setNotes(List<WonderNotes> notes) {
        this.notes = notes;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
