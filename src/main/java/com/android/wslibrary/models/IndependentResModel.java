/*
 * Carries one standalone resource, including its link, name, page type and download links, and
 * passes it through Parcel. Both public constructors pass a non-empty creation date to
 * WsUtils.formatDate with the dd-MMM-yyyy pattern and store "" for an empty one. Only fourteen
 * fields are parceled, so id, allowComments, displayComments, bookId and chapterId are not carried
 * across. After rebuilding, bookId and chapterId fall back to their "-1" defaults and the other
 * three are null.
 */
package com.android.wslibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.wslibrary.parsing.WsUtils;

public class IndependentResModel implements Parcelable {

    /**
     * bookId and chapterId start as "-1" and jsonQuizData as ""; no method here assigns bookId or
     * chapterId, so their getters return "-1".
     */
    private String id, resId, resLink, resName, createdDate, pageType, indContentType, downloadlink1, downloadlink2,
            downloadlink3, videoPlayer, videoType, language, ebook, bookId = "-1", chapterId = "-1",
            allowComments, displayComments, jsonQuizData = "";

    /**
     * Short form for resources without download data; indContentType, the download links,
     * videoPlayer and ebook stay null.
     */
    public IndependentResModel(String resId, String resName, String resLink, String createdDate, String pageType) {
        this.resId = resId;
        this.resName = resName;
        this.resLink = resLink;
        // isEmpty is checked first, so an empty date never reaches WsUtils.formatDate.
        this.createdDate = !createdDate.isEmpty() ? WsUtils.formatDate(createdDate, "dd-MMM-yyyy") : "";
        this.pageType = pageType;
    }

    public IndependentResModel(String resId, String resName, String resLink, String createdDate,
                               String pageType, String indContentType,
                               String downloadlink1, String downloadlink2, String downloadlink3,
                               String videoPlayer, String ebook) {
        this.resId = resId;
        this.resName = resName;
        this.resLink = resLink;
        this.createdDate = !createdDate.isEmpty() ? WsUtils.formatDate(createdDate, "dd-MMM-yyyy") : "";
        this.pageType = pageType;
        this.indContentType = indContentType;
        this.downloadlink1 = downloadlink1;
        this.downloadlink2 = downloadlink2;
        this.downloadlink3 = downloadlink3;
        this.videoPlayer = videoPlayer;
        this.ebook = ebook;
    }

    public String getAllowComments() {
        return allowComments;
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getDisplayComments() {
        return displayComments;
    }

    public String getEbook() {
        return ebook;
    }

    public String getId() {
        return id;
    }

    public String getIndContentType() {
        return indContentType;
    }

    public String getJsonQuizData() {
        return jsonQuizData;
    }

    public void setJsonQuizData(String jsonQuizData) {
        this.jsonQuizData = jsonQuizData;
    }

    public String getResId() {
        return resId;
    }

    public String getResLink() {
        return resLink;
    }

    public String getResName() {
        return resName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getVideoPlayer() {
        return videoPlayer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match the Parcel constructor read for read; jsonQuizData is
        // written even when left at its "" default.
        dest.writeString(this.resId);
        dest.writeString(this.resLink);
        dest.writeString(this.resName);
        dest.writeString(this.createdDate);
        dest.writeString(this.pageType);
        dest.writeString(this.language);
        dest.writeString(this.videoType);
        dest.writeString(this.jsonQuizData);
        dest.writeString(this.indContentType);
        dest.writeString(this.downloadlink1);
        dest.writeString(this.downloadlink2);
        dest.writeString(this.downloadlink3);
        dest.writeString(this.videoPlayer);
        dest.writeString(this.ebook);
    }

    /**
     * Reads the same fourteen fields in the order writeToParcel writes them; createdDate is read as
     * already formatted and is not formatted again.
     */
    protected IndependentResModel(Parcel in) {
        this.resId = in.readString();
        this.resLink = in.readString();
        this.resName = in.readString();
        this.createdDate = in.readString();
        this.pageType = in.readString();
        this.language = in.readString();
        this.videoType = in.readString();
        this.jsonQuizData = in.readString();
        this.indContentType = in.readString();
        this.downloadlink1 = in.readString();
        this.downloadlink2 = in.readString();
        this.downloadlink3 = in.readString();
        this.videoPlayer = in.readString();
        this.ebook = in.readString();
    }

    /**
     * Each createFromParcel goes through the Parcel constructor, where field initializers have
     * already run before the reads. That is why bookId and chapterId come back as "-1".
     */
    public static final Creator<IndependentResModel> CREATOR = new Creator<IndependentResModel>() {
        @Override
        public IndependentResModel createFromParcel(Parcel source) {
            return new IndependentResModel(source);
        }

        @Override
        public IndependentResModel[] newArray(int size) {
            return new IndependentResModel[size];
        }
    };
}
