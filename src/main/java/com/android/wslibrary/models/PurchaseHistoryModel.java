/*
 * Holds one purchase record as strings and passes it through Parcel. The record covers price, paid
 * amount, payment and purchase ids, book id, bought chapters and time. It is filled through
 * setters after the empty constructor. writeToParcel and the Parcel constructor carry the ten
 * strings in the same order.
 */
package com.android.wslibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PurchaseHistoryModel implements Parcelable {
    /**
     * Amounts and time stay as text; nothing here parses or checks them, so their format is
     * whatever the caller set.
     */
    private String price, imageUrl, title, publisherName, paymentId, paidAmount, boughtChapters, time, bookId, purchaseId;

    public PurchaseHistoryModel() {
    }

    public String getBookId() {
        return bookId;
    }

    public String getBoughtChapters() {
        return boughtChapters;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPaidAmount() {
        return paidAmount;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPrice() {
        return price;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBoughtChapters(String boughtChapters) {
        this.boughtChapters = boughtChapters;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPaidAmount(String paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These ten writes are the parcel layout, and the Parcel constructor reads them back in
        // this order. Reordering either side would swap values such as price and imageUrl without
        // raising any error.
        dest.writeString(this.price);
        dest.writeString(this.imageUrl);
        dest.writeString(this.title);
        dest.writeString(this.publisherName);
        dest.writeString(this.paymentId);
        dest.writeString(this.paidAmount);
        dest.writeString(this.boughtChapters);
        dest.writeString(this.time);
        dest.writeString(this.bookId);
        dest.writeString(this.purchaseId);
    }

    protected PurchaseHistoryModel(Parcel in) {
        this.price = in.readString();
        this.imageUrl = in.readString();
        this.title = in.readString();
        this.publisherName = in.readString();
        this.paymentId = in.readString();
        this.paidAmount = in.readString();
        this.boughtChapters = in.readString();
        this.time = in.readString();
        this.bookId = in.readString();
        this.purchaseId = in.readString();
    }

    /**
     * createFromParcel delegates to the protected Parcel constructor, and newArray gives a
     * null-filled array of the requested size.
     */
    public static final Parcelable.Creator<PurchaseHistoryModel> CREATOR = new Parcelable.Creator<PurchaseHistoryModel>() {
        @Override
        public PurchaseHistoryModel createFromParcel(Parcel source) {
            return new PurchaseHistoryModel(source);
        }

        @Override
        public PurchaseHistoryModel[] newArray(int size) {
            return new PurchaseHistoryModel[size];
        }
    };
}
