package com.ixlatra.urduchinesetranslator.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only id and name go through the parcel, so iconFile comes back null and selected comes back
 * false.
 */
public class Phrase implements Parcelable {
    private Integer id;
    private String iconFile;
    private String name;
    private boolean selected = false;

    public String getIconFile() {
        return iconFile;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }
    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Reads must keep the order used in writeToParcel: an int, then a string.
     */
    protected Phrase(Parcel in) {
        id = in.readInt();
        name = in.readString();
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
        // Unboxes id, so writing a Phrase whose id was never set throws a NullPointerException.
        dest.writeInt(id);
        dest.writeString(name);
    }

    public Phrase() {

    }
}
