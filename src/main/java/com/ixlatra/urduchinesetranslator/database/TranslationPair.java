/*
 * Holds a source Word, a target Word, a correctness flag and an int mode. It flattens all of them
 * into one Parcel by writing each Word's fields inline rather than as nested Parcelables.
 * writeToParcel and the Parcel constructor must handle the same values in the same order: nine
 * source values, then nine target values, then correct as 0 or 1, then mode. CREATOR rebuilds a
 * pair through that constructor, which creates two fresh Word objects.
 */
package com.ixlatra.urduchinesetranslator.database;

import android.os.Parcel;
import android.os.Parcelable;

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

    public boolean isCorrect() {
        return correct;
    }

    private Word target;
    private boolean correct;

    public void setTarget(Word target) {
        this.target = target;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public void setSource(Word source) {
        this.source = source;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Carried through the parcel as a raw int; nothing here restricts its values.
     */
    private int mode;

    public TranslationPair() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both source and target must be set before parcelling; a null Word makes this throw
        // NullPointerException.
        dest.writeInt(source.getId());
        dest.writeString(source.getText());
        dest.writeString(source.getTranslation());
        dest.writeString(source.getFromLanguage());
        dest.writeString(source.getToLanguage());
        // Word's imageUrl field is not written, so it comes back null after the pair is rebuilt.
        dest.writeInt(source.getLessonId());
        dest.writeString(source.getPronunciation());
        dest.writeLong(source.getTimestamp());
        dest.writeString(source.getImageFile());

        dest.writeInt(target.getId());
        dest.writeString(target.getText());
        dest.writeString(target.getTranslation());
        dest.writeString(target.getFromLanguage());
        dest.writeString(target.getToLanguage());
        dest.writeInt(target.getLessonId());
        dest.writeString(target.getPronunciation());
        dest.writeLong(target.getTimestamp());
        dest.writeString(target.getImageFile());
        // The flag is encoded as 1 or 0, and the constructor treats only 1 as true.
        dest.writeInt(correct ? 1 : 0);
        dest.writeInt(mode);
    }

    protected TranslationPair(Parcel in) {
        // Word's remembered flag is not written either, so both rebuilt Words come back with it
        // false.
        source = new Word();
        source.setId(in.readInt());
        source.setText(in.readString());
        source.setTranslation(in.readString());
        source.setFromLanguage(in.readString());
        source.setToLanguage(in.readString());
        source.setLessonId(in.readInt());
        source.setPronunciation(in.readString());
        // getTimestamp() was written, so it is read back into the timestamp that
        // getTimestamp() returns.
        source.setTimestamp(in.readLong());
        source.setImageFile(in.readString());

        // The target values start right after the nine source values and follow the same layout.
        target = new Word();
        target.setId(in.readInt());
        target.setText(in.readString());
        target.setTranslation(in.readString());
        target.setFromLanguage(in.readString());
        target.setToLanguage(in.readString());
        target.setLessonId(in.readInt());
        target.setPronunciation(in.readString());
        target.setTimestamp(in.readLong());
        target.setImageFile(in.readString());

        // Any value other than 1 reads back as false, for example 0 gives false.
        correct = in.readInt() == 1;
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
