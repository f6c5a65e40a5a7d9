/*
 * Holds one note on a piece of text and passes it through Parcel. It stores the quoted text, the
 * note text, id, uri, user, tags, a list of range maps and a permissions map. Five strings are
 * written first, then the tags, ranges and permissions, and the Parcel constructor reads them back
 * in that order.
 */
package com.android.wslibrary.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public class ReadNotesModel implements Parcelable{
    private String quote, text, id, uri, user;
    private List<Map<String, String>> ranges;
    private List<String> tags;
    private Map<String, List<String>> permissions;

    public String getQuote() {
        return quote;
    }

    public String getText() {
        return text;
    }

    public void setPermissions(Map<String, List<String>> permissions) {
        this.permissions = permissions;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public void setRanges(List<Map<String, String>> ranges) {
        this.ranges = ranges;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ReadNotesModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.quote);
        dest.writeString(this.text);
        dest.writeString(this.id);
        dest.writeString(this.uri);
        dest.writeString(this.user);
        dest.writeStringList(this.tags);
        // writeList and writeMap store each element with a type tag, so the nested string lists
        // and maps can be rebuilt without element types being declared here.
        dest.writeList(this.ranges);
        dest.writeMap(this.permissions);
    }

    protected ReadNotesModel(Parcel in) {
        this.quote = in.readString();
        this.text = in.readString();
        this.id = in.readString();
        this.uri = in.readString();
        this.user = in.readString();
        this.tags = in.createStringArrayList();
        // readArrayList and readHashMap use this class loader to rebuild the elements. Their raw
        // results are assigned through unchecked conversion, so the declared element types are not
        // checked at runtime.
        this.ranges = in.readArrayList(ReadNotesModel.class.getClassLoader());
        this.permissions = in.readHashMap(ReadNotesModel.class.getClassLoader());
    }

    public static final Parcelable.Creator<ReadNotesModel> CREATOR = new Parcelable.Creator<ReadNotesModel>() {
        @Override
        public ReadNotesModel createFromParcel(Parcel source) {
            return new ReadNotesModel(source);
        }

        @Override
        public ReadNotesModel[] newArray(int size) {
            return new ReadNotesModel[size];
        }
    };
}
