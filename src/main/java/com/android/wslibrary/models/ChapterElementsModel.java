/*
 * Holds one chapter resource record as text fields and boolean flags, and moves it between Android
 * components through Parcel. The resource link and name are URL-decoded, with placeholder
 * characters mapped, both when set and again when read. The three download links are stored as
 * given and have '#' mapped to ':' only when read. writeToParcel and the Parcel constructor form a
 * fixed-order pair that CREATOR uses to rebuild copies. The two-argument constructor sets only the
 * type and the name.
 */
package com.android.wslibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ChapterElementsModel implements Parcelable {
    private String id;
    /**
     * The three download links and activeDownloadLink start as "", so the getters of links that
     * were never set return "" instead of null; the Parcel constructor replaces these with
     * whatever was written.
     */
    private String downloadlink1 = "", downloadlink2 = "", downloadlink3 = "", activeDownloadLink = "";
    /**
     * Server values are kept as text and none are parsed here, so counts and dates keep whatever
     * format they were set in.
     */
    private String downloadingFromTab, topicId, resType, resLink, resName, dateCreated, topicName,
            syllabus, grade, subject, creatorname, melleVoEmployee, sharing, chapterDesc, fileType, fileSize, level,
            filename, testStartDate, testEndDate, testStarted, testEnded, displayDate, displayTime;
    private String bookId, allowComments, displayComments, testResultDate, videoPlayer, videoThumbnail,
            noOfViews, noOfLikes, noOfFavourites, noOfPages;
    /**
     * Flags default to false and are carried through the parcel as one byte each.
     */
    private boolean quizMode, canDelete, canEdit, canShare, canPublish, canApprove, hasAlreadyLiked,
            hasAlreadyFav, revisionPresent, eBook;

    public ChapterElementsModel() {
    }

    public String getAllowComments() {
        return allowComments;
    }

    public String getBookId() {
        return bookId;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getDisplayComments() {
        return displayComments;
    }

    public String getDisplayDate() {
        return displayDate;
    }

    public String getDownloadingFromTab() {
        return downloadingFromTab;
    }

    public void setDownloadingFromTab(String downloadingFromTab) {
        this.downloadingFromTab = downloadingFromTab;
    }

    public void setDownloadlink1(String downloadlink1) {
        this.downloadlink1 = downloadlink1;
    }

    public void setDownloadlink2(String downloadlink2) {
        this.downloadlink2 = downloadlink2;
    }

    public void setDownloadlink3(String downloadlink3) {
        this.downloadlink3 = downloadlink3;
    }

    /**
     * The stored text keeps '#' and the mapping happens on every read: "ab#cd" returns "ab:cd",
     * and an empty link returns "" without calling replace.
     */
    public String getDownloadlink1() {
        return !"".equalsIgnoreCase(downloadlink1) ? downloadlink1.replace("#", ":") : "";
    }

    public String getDownloadlink2() {
        return !"".equalsIgnoreCase(downloadlink2) ? downloadlink2.replace("#", ":") : "";
    }

    public String getDownloadlink3() {
        return !"".equalsIgnoreCase(downloadlink3) ? downloadlink3.replace("#", ":") : "";
    }

    public String getId() {
        return id;
    }

    public String getResLink() {
        // The decoded value is returned, not written back, so repeated calls give the same link.
        String link = resLink;
        try {
            // URLDecoder also turns '+' into a space, so "a+b" reads back as "a b". On a malformed
            // escape such as a lone '%', the exception is swallowed and the undecoded text goes on
            // to the character mapping.
            link = URLDecoder.decode(resLink, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        // '#' maps to ':' and '~' to ','; "a~b#c" returns "a,b:c". The result is not stored.
        return link.replaceAll("#", ":").replaceAll("~", ",");

    }

    public String getResName() {
        // Like getResLink, each call decodes without storing, so repeated calls agree.
        String name = resName;
        try {
            name = URLDecoder.decode(resName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        // Only '~' is mapped here; a '#' in a name stays as it is, unlike in getResLink.
        return name.replaceAll("~", ",");
    }

    public String getResType() {
        return resType;
    }

    public String getSharing() {
        return sharing;
    }

    public String getSyllabus() {
        return syllabus;
    }

    public String getTestEndDate() {
        return testEndDate;
    }

    public String getTestResultDate() {
        return testResultDate;
    }

    public String getTestStartDate() {
        return testStartDate;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getVideoPlayer() {
        return videoPlayer;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public void setAllowComments(String allowComments) {
        this.allowComments = allowComments;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setDisplayDate(String displayDate) {
        this.displayDate = displayDate;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The setter already decodes and maps '#' and '~', and getResLink decodes again on read.
     */
    public void setResLink(String resLink) {
        try {
            // Decoding runs before the mapping, so an escaped "%23" becomes '#' and is then stored
            // as ':'. A doubly escaped "%2523" is stored as "%23" and only becomes ':' once
            // getResLink decodes it again.
            resLink = URLDecoder.decode(resLink, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        this.resLink = resLink.replaceAll("#", ":").replaceAll("~", ",");

    }

    /**
     * Decodes and maps '~' to ','; getResName decodes again on read.
     */
    public void setResName(String resName) {
        try {
            // A name that fails to decode is kept as given and still has '~' mapped, so "a~%" is
            // stored as "a,%".
            resName = URLDecoder.decode(resName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        this.resName = resName.replaceAll("~", ",");

    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setVideoThumbnail(String videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }

    public void setActiveDownloadLink(String activeDownloadLink) {
        this.activeDownloadLink = activeDownloadLink;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written; only strings and bytes are written here.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The string order here is the wire layout. A new field has to go in at the same position
        // in both this method and the Parcel constructor, or every later field is read into the
        // wrong variable.
        dest.writeString(this.id);
        dest.writeString(this.topicId);
        dest.writeString(this.resType);
        dest.writeString(this.resLink);
        dest.writeString(this.resName);
        dest.writeString(this.dateCreated);
        dest.writeString(this.topicName);
        dest.writeString(this.syllabus);
        dest.writeString(this.grade);
        dest.writeString(this.subject);
        dest.writeString(this.creatorname);
        dest.writeString(this.melleVoEmployee);
        dest.writeString(this.sharing);
        dest.writeString(this.chapterDesc);
        dest.writeString(this.fileType);
        dest.writeString(this.fileSize);
        dest.writeString(this.level);
        dest.writeString(this.filename);
        dest.writeString(this.testStartDate);
        dest.writeString(this.testEndDate);
        dest.writeString(this.testStarted);
        dest.writeString(this.testEnded);
        dest.writeString(this.displayDate);
        dest.writeString(this.displayTime);
        dest.writeString(this.bookId);
        dest.writeString(this.allowComments);
        dest.writeString(this.displayComments);
        dest.writeString(this.testResultDate);
        dest.writeString(this.videoPlayer);
        dest.writeString(this.noOfViews);
        dest.writeString(this.noOfLikes);
        dest.writeString(this.noOfFavourites);
        dest.writeString(this.noOfPages);
        dest.writeString(this.downloadlink1);
        dest.writeString(this.downloadlink2);
        dest.writeString(this.downloadlink3);
        dest.writeString(this.activeDownloadLink);
        dest.writeString(this.downloadingFromTab);
        dest.writeString(this.videoThumbnail);
        // Each flag becomes 1 or 0 in its own byte, and any non-zero byte is read back as true.
        dest.writeByte(this.quizMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canDelete ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canEdit ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canShare ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canPublish ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canApprove ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasAlreadyLiked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasAlreadyFav ? (byte) 1 : (byte) 0);
        dest.writeByte(this.revisionPresent ? (byte) 1 : (byte) 0);
        dest.writeByte(this.eBook ? (byte) 1 : (byte) 0);
    }

    /**
     * Stores resName raw, without setResName's decoding; getResName still decodes and maps on each
     * read, so "a~b" passed here reads back as "a,b".
     */
    public ChapterElementsModel(String resType, String resName) {
        this.resType = resType;
        this.resName = resName;
    }

    /**
     * Reads must stay in the exact order of writeToParcel: 39 strings, then 10 flag bytes.
     */
    protected ChapterElementsModel(Parcel in) {
        this.id = in.readString();
        this.topicId = in.readString();
        this.resType = in.readString();
        this.resLink = in.readString();
        this.resName = in.readString();
        this.dateCreated = in.readString();
        this.topicName = in.readString();
        this.syllabus = in.readString();
        this.grade = in.readString();
        this.subject = in.readString();
        this.creatorname = in.readString();
        this.melleVoEmployee = in.readString();
        this.sharing = in.readString();
        this.chapterDesc = in.readString();
        this.fileType = in.readString();
        this.fileSize = in.readString();
        this.level = in.readString();
        this.filename = in.readString();
        this.testStartDate = in.readString();
        this.testEndDate = in.readString();
        this.testStarted = in.readString();
        this.testEnded = in.readString();
        this.displayDate = in.readString();
        this.displayTime = in.readString();
        this.bookId = in.readString();
        this.allowComments = in.readString();
        this.displayComments = in.readString();
        this.testResultDate = in.readString();
        this.videoPlayer = in.readString();
        this.noOfViews = in.readString();
        this.noOfLikes = in.readString();
        this.noOfFavourites = in.readString();
        this.noOfPages = in.readString();
        this.downloadlink1 = in.readString();
        this.downloadlink2 = in.readString();
        this.downloadlink3 = in.readString();
        this.activeDownloadLink = in.readString();
        this.downloadingFromTab = in.readString();
        this.videoThumbnail = in.readString();
        this.quizMode = in.readByte() != 0;
        this.canDelete = in.readByte() != 0;
        this.canEdit = in.readByte() != 0;
        this.canShare = in.readByte() != 0;
        this.canPublish = in.readByte() != 0;
        this.canApprove = in.readByte() != 0;
        this.hasAlreadyLiked = in.readByte() != 0;
        this.hasAlreadyFav = in.readByte() != 0;
        this.revisionPresent = in.readByte() != 0;
        this.eBook = in.readByte() != 0;
    }

    /**
     * Android looks up this public static field to rebuild objects. createFromParcel delegates to
     * the Parcel constructor, and newArray returns an array of nulls of the given size.
     */
    public static final Creator<ChapterElementsModel> CREATOR = new Creator<ChapterElementsModel>() {
        @Override
        public ChapterElementsModel createFromParcel(Parcel source) {
            return new ChapterElementsModel(source);
        }

        @Override
        public ChapterElementsModel[] newArray(int size) {
            return new ChapterElementsModel[size];
        }
    };
}
