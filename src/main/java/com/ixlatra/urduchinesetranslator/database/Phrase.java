package com.ixlatra.urduchinesetranslator.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only position and pronunciation go through the parcel, so translation comes back null and
 * starred comes back false.
 */
public class Phrase implements Parcelable {
    private Integer position;
    private String translation;
    private String pronunciation;
    private boolean starred = false;

    public String getTranslation() {
        return translation;
    }

    public Integer getPosition() {
        return position;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }
    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setPronunciation(String pronunciation) {
        this.pronunciation = pronunciation;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    /**
     * Reads must keep the order used in writeToParcel: an int, then a string.
     */
    protected Phrase(Parcel in) {
        position = in.readInt();
        pronunciation = in.readString();
    }

    public static final Creator<Phrase> CREATOR = new Creator<Phrase>() {
        @Override
        public Phrase createFromParcel(Parcel in) {
            return new Phrase(in);
        }

        @Override
        public Phrase[] newArray(int size) {
            return new Phrase[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxes position, so writing a Phrase whose position was never set throws a
        // NullPointerException.
        dest.writeInt(position);
        dest.writeString(pronunciation);
    }

    public Phrase() {

    }
}
