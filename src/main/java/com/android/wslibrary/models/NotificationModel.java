/*
 * Holds a push or chat notification as fifteen strings and passes it between components through
 * Parcel. Setters fill it field by field, and three getters convert on read. getChatMessageNo
 * turns the chat message number into an int, getMessage maps '~' to ':', and getTime formats the
 * sent time. writeToParcel and the private Parcel constructor move all fifteen strings in the same
 * order.
 */
package com.android.wslibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NotificationModel implements Parcelable {

    /**
     * adminUser and status start as "" while the other fields start as null.
     */
    private String imageUrl, title, body, notificationId, link, sentTime, isRead,
            messageId, sender, messageType, resId, message, adminUser = "", chatMessageNo, status = "";

    // getters
    public String getAdminUser() {
        return adminUser;
    }
    public String getBody() {
        return body;
    }
    public int getChatMessageNo() {
        // A null, non-numeric or out-of-range value such as "abc" or "99999999999" yields 0
        // instead of throwing; "12" yields 12.
        try {
            return Integer.parseInt(chatMessageNo);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public String getIsRead() {
        return isRead;
    }
    public String getLink() {
        return link;
    }
    public String getMessage() {
        // The '~' mapping runs on each read and is not stored: "a~b" returns "a:b".
        return message.replace("~", ":");
    }
    public String getMessageId() {
        return messageId;
    }
    public String getNotificationId() {
        return notificationId;
    }
    public String getSender() {
        return sender;
    }
    public String getSentTime() {
        return sentTime;
    }
    public String getTime() {
        // sentTime is read as epoch milliseconds and printed in the default time zone, using a
        // 12-hour clock with an AM/PM marker. A non-numeric sentTime makes Long.parseLong throw
        // NumberFormatException, which is not caught here.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd-MM-yyyy hh:mm a");
        return fmt.print(new DateTime(Long.parseLong(sentTime)));
    }
    public String getTitle() {
        return title;
    }

    // setters
    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }
    public void setBody(String body) {
        this.body = body;
    }
    public void setChatMessageNo(String chatMessageNo) {
        this.chatMessageNo = chatMessageNo;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }
    public void setLink(String link) {
        this.link = link;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }
    public void setResId(String resId) {
        this.resId = resId;
    }
    public void setSender(String sender) {
        this.sender = sender;
    }
    public void setSentTime(String sentTime) {
        this.sentTime = sentTime;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public NotificationModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imageUrl);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.notificationId);
        dest.writeString(this.link);
        dest.writeString(this.sentTime);
        dest.writeString(this.isRead);
        dest.writeString(this.messageId);
        dest.writeString(this.sender);
        dest.writeString(this.messageType);
        dest.writeString(this.resId);
        dest.writeString(this.message);
        dest.writeString(this.adminUser);
        dest.writeString(this.chatMessageNo);
        dest.writeString(this.status);
    }

    /**
     * Private, so only CREATOR builds instances from a parcel; the reads follow writeToParcel's
     * order exactly.
     */
    private NotificationModel(Parcel in) {
        this.imageUrl = in.readString();
        this.title = in.readString();
        this.body = in.readString();
        this.notificationId = in.readString();
        this.link = in.readString();
        this.sentTime = in.readString();
        this.isRead = in.readString();
        this.messageId = in.readString();
        this.sender = in.readString();
        this.messageType = in.readString();
        this.resId = in.readString();
        this.message = in.readString();
        this.adminUser = in.readString();
        this.chatMessageNo = in.readString();
        this.status = in.readString();
    }

    public static final Parcelable.Creator<NotificationModel> CREATOR = new Parcelable.Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel source) {
            return new NotificationModel(source);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };
}
