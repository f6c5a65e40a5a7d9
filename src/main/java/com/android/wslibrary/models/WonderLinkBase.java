/*
 * Describes one linked resource of a chapter. Its ID, chapter ID, resource type, reference and
 * resource name are fixed when the object is built. The author, date, description, file type,
 * flags, encoded text, database ID, chapter name, player and mode can be changed afterwards
 * through setters. The two constructors differ only in how the description starts.
 */
package com.android.wslibrary.models;

import java.io.Serializable;

public class WonderLinkBase implements Serializable {

    private final String ID;
    private final String chapterId;
    private final String resType;
    private final String reference;
    private final String rescName;
    private String author;
    private String dateCreated;
    private String description;
    private String fileType;
    private boolean notesType;
    private boolean sharing;
    /**
     * Initialised here rather than in a constructor, so both constructors start it as an empty
     * string.
     */
    private String encodedString = "";
    private Integer dbID;

    private String chapterName;
    private String videoPlayer;
    private String mode;

    /**
     * Arguments go ID, chapter ID, resource type, reference, resource name. Sets the date,
     * description, file type and mode to empty strings and dbID to -1. Author, chapterName and
     * videoPlayer stay null and both flags start false. Any new default must also be added to the
     * second constructor.
     */
    public WonderLinkBase(String id, String chapId, String resType, String ref, String rescName) {
        this.ID = id;
        this.chapterId = chapId;
        this.resType = resType;
        this.reference = ref;
        this.rescName = rescName;
        this.dateCreated = "";
        this.description = "";
        this.fileType = "";
        this.dbID = -1;
        mode = "";
    }

    public String getAuthor() {
        return author;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public Integer getDbID() {
        return dbID;
    }

    public String getDescription() {
        return description;
    }

    public String getEncodedString() {
        return encodedString;
    }

    public String getFileType() {
        return fileType;
    }

    public String getID() {
        return ID;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Returns the boolean set by setNotesType, which is false until then.
     */
    public boolean getNotesType() {
        return notesType;
    }

    public String getReference() {
        return reference;
    }

    public String getResType() {
        return resType;
    }

    public String getRescName() {
        return rescName;
    }

    public String getVideoPlayer() {
        return videoPlayer;
    }

    public boolean isSharing() {
        return sharing;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDbID(Integer dbID) {
        this.dbID = dbID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEncodedString(String encodedString) {
        this.encodedString = encodedString;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setNotesType(boolean type) {
        this.notesType = type;
    }

    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }

    public void setVideoPlayer(String videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    /**
     * Works like the five-argument constructor, except that description takes the given value,
     * which may be null, instead of an empty string.
     */
    public WonderLinkBase(String id, String chapId, String resType, String ref, String rescName,
                          String description) {
        this.ID = id;
        this.chapterId = chapId;
        this.resType = resType;
        this.reference = ref;
        this.rescName = rescName;
        this.dateCreated = "";
        this.description = description;
        this.fileType = "";
        this.dbID = -1;
        mode = "";
    }
}
