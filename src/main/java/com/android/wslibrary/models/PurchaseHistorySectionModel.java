/*
 * Groups purchases under one purchase date, holding a date string, a Date, a list of purchase
 * records and a list of chapter elements. Only the date string and the chapter list go through
 * Parcel, so purchaseHistoryList and date come back null after a round trip.
 */
package com.android.wslibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class PurchaseHistorySectionModel implements Parcelable {
    private String purchasedDate;
    private List<ChapterElementsModel> chapterElementsModels;
    private List<PurchaseHistoryModel> purchaseHistoryList;
    private Date date;

    public PurchaseHistorySectionModel() {
    }

    public List<ChapterElementsModel> getChapterElementsModels() {
        return chapterElementsModels;
    }

    public Date getDate() {
        return date;
    }

    public List<PurchaseHistoryModel> getPurchaseHistoryList() {
        return purchaseHistoryList;
    }

    public String getPurchasedDate() {
        return purchasedDate;
    }

    public void setChapterElementsModels(List<ChapterElementsModel> chapterElementsModels) {
        this.chapterElementsModels = chapterElementsModels;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setPurchaseHistoryList(List<PurchaseHistoryModel> purchaseHistoryList) {
        this.purchaseHistoryList = purchaseHistoryList;
    }

    public void setPurchasedDate(String purchasedDate) {
        this.purchasedDate = purchasedDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.purchasedDate);
        // writeTypedList writes the size and then each element through
        // ChapterElementsModel.writeToParcel. A null list is written as size -1, which
        // createTypedArrayList reads back as null.
        dest.writeTypedList(this.chapterElementsModels);
    }

    protected PurchaseHistorySectionModel(Parcel in) {
        this.purchasedDate = in.readString();
        // The reads follow writeToParcel: the string first, then the typed list rebuilt element by
        // element with ChapterElementsModel.CREATOR.
        this.chapterElementsModels = in.createTypedArrayList(ChapterElementsModel.CREATOR);
    }

    public static final Parcelable.Creator<PurchaseHistorySectionModel> CREATOR = new Parcelable.Creator<PurchaseHistorySectionModel>() {
        @Override
        public PurchaseHistorySectionModel createFromParcel(Parcel source) {
            return new PurchaseHistorySectionModel(source);
        }

        @Override
        public PurchaseHistorySectionModel[] newArray(int size) {
            return new PurchaseHistorySectionModel[size];
        }
    };
}
