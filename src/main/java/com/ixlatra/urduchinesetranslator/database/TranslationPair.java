package com.ixlatra.urduchinesetranslator.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels both words field by field instead of through Word's own writeToParcel, so the two
 * layouts are separate.
 */
public class TranslationPair implements Parcelable {
    public Word getTarget() {
        return target;
    }

    public Word getSource() {
        return source;
    }

    public int getMode() {
        return mode;
    }

    private Word source;

    public boolean isSwapped() {
        return swapped;
    }

    private Word target;
    private boolean swapped;

    public void setTarget(Word target) {
        this.target = target;
    }

    public void setSwapped(boolean swapped) {
        this.swapped = swapped;
    }

    public void setSource(Word source) {
        this.source = source;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private int mode;

    public TranslationPair() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // source and target must both be non-null, or writing the parcel throws.
        dest.writeInt(source.getIndex());
        dest.writeString(source.getText());
        dest.writeString(source.getPinyin());
        dest.writeString(source.getHanzi());
        dest.writeString(source.getMeaning());
        // Word's example field is not written, so it comes back null after the pair is rebuilt.
        dest.writeInt(source.getStrokes());
        dest.writeString(source.getTag());
        dest.writeLong(source.getUpdated());
        dest.writeString(source.getAudioFile());

        dest.writeInt(target.getIndex());
        dest.writeString(target.getText());
        dest.writeString(target.getPinyin());
        dest.writeString(target.getHanzi());
        dest.writeString(target.getMeaning());
        dest.writeInt(target.getStrokes());
        dest.writeString(target.getTag());
        dest.writeLong(target.getUpdated());
        dest.writeString(target.getAudioFile());
        // The boolean is stored as 1 or 0 and read back as true only when it equals 1.
        dest.writeInt(swapped ? 1 : 0);
        dest.writeInt(mode);
    }

    /**
     * Every read must match the write order above exactly; a single added or moved field shifts
     * all the values that follow.
     */
    protected TranslationPair(Parcel in) {
        source = new Word();
        source.setIndex(in.readInt());
        source.setText(in.readString());
        source.setPinyin(in.readString());
        source.setHanzi(in.readString());
        source.setMeaning(in.readString());
        source.setStrokes(in.readInt());
        source.setTag(in.readString());
        // getUpdated() was written, so it is read back into the timestamp that getUpdated()
        // returns.
        source.setTimestamp(in.readLong());
        source.setAudioFile(in.readString());

        target = new Word();
        target.setIndex(in.readInt());
        target.setText(in.readString());
        target.setPinyin(in.readString());
        target.setHanzi(in.readString());
        target.setMeaning(in.readString());
        target.setStrokes(in.readInt());
        target.setTag(in.readString());
        target.setTimestamp(in.readLong());
        target.setAudioFile(in.readString());

        swapped = in.readInt() == 1;
        mode = in.readInt();
    }


    public static final Creator<TranslationPair> CREATOR = new Creator<TranslationPair>() {
        @Override
        public TranslationPair createFromParcel(Parcel in) {
            return new TranslationPair(in);
        }

        @Override
        public TranslationPair[] newArray(int size) {
            return new TranslationPair[size];
        }
    };


}
