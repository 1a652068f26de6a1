/*
 * Mutable word entry holding text, translation, a language pair, a lesson id, pronunciation, a
 * timestamp, an image URL and an image file, made Parcelable so Android components can pass it
 * around. The fields are package-private, so other classes in this package can set them directly
 * as well as through the setters. isSameWord compares only content (text, translation and both
 * languages) and ignores id, lesson, timestamp and images. The Parcel constructor must read the
 * same fields in the same order that writeToParcel writes them, so a new field has to be added at
 * matching places in both.
 */
package com.ixlatra.urduchinesetranslator.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable word entry; remembered is not parcelled and comes back false after a round trip.
 */
public class Word implements Parcelable {
    /**
     * Starts at 0 with the no-argument constructor; nothing in this class assigns ids.
     */
    int id;
    String text;
    String imageUrl;
    boolean remembered;
    String toLanguage;
    String translation;
    String fromLanguage;
    int lessonId;
    String pronunciation;
    long timestamp;
    String imageFile;

    /**
     * Two words match only when text, translation, fromLanguage and toLanguage are all non-null
     * and equal. Any null field makes the result false, even when both sides are null, and a null
     * argument throws.
     */
    public boolean isSameWord(Word word) {
        // String.equals is case-sensitive, so "Hello" and "hello" do not count as the same word.
        return getText() != null && getText().equals(word.getText()) &&
                getTranslation() != null && getTranslation().equals(word.getTranslation()) &&
                getFromLanguage() != null && getFromLanguage().equals(word.getFromLanguage()) &&
                getToLanguage() != null && getToLanguage().equals(word.getToLanguage());

    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTranslation() {
        return translation;
    }



    public String getFromLanguage() {
        return fromLanguage;
    }



    public int getId() {
        return id;
    }



    public String getImageFile() {
        return imageFile;
    }


    public String getImageUrl() {
        return imageUrl;
    }



    public int getLessonId() {
        return lessonId;
    }

    public String getText() {
        return text;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public String getToLanguage() {
        return toLanguage;
    }

    /**
     * Defaults to false and is changed only through setRemembered or direct field access.
     */
    public boolean isRemembered() {
        return remembered;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public void setFromLanguage(String fromLanguage) {
        this.fromLanguage = fromLanguage;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLessonId(int lessonId) {
        this.lessonId = lessonId;
    }

    public void setPronunciation(String pronunciation) {
        this.pronunciation = pronunciation;
    }

    public void setRemembered(boolean remembered) {
        this.remembered = remembered;
    }

    public void setToLanguage(String toLanguage) {
        this.toLanguage = toLanguage;
    }

    /**
     * The read order must match writeToParcel: imageUrl comes after timestamp and before imageFile.
     */
    protected Word(Parcel in) {
        // The layout here has ten values, including imageUrl, whereas TranslationPair writes Word
        // fields inline without imageUrl; the two layouts cannot be read with each other's code.
        id = in.readInt();
        text = in.readString();
        translation = in.readString();
        fromLanguage = in.readString();
        toLanguage = in.readString();
        lessonId = in.readInt();
        pronunciation = in.readString();
        timestamp = in.readLong();
        imageUrl = in.readString();
        imageFile = in.readString();
    }

    /**
     * Android uses this to rebuild a Word from a Parcel and to allocate arrays when Word arrays
     * are unparcelled.
     */
    public static final Creator<Word> CREATOR = new Creator<Word>() {
        @Override
        public Word createFromParcel(Parcel in) {
            return new Word(in);
        }

        @Override
        public Word[] newArray(int size) {
            return new Word[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ten values in the order id, text, translation, fromLanguage, toLanguage,
        // lessonId, pronunciation, timestamp, imageUrl, imageFile.
        dest.writeInt(id);
        dest.writeString(text);
        dest.writeString(translation);
        dest.writeString(fromLanguage);
        dest.writeString(toLanguage);
        dest.writeInt(lessonId);
        dest.writeString(pronunciation);
        dest.writeLong(timestamp);
        // imageUrl is written just before imageFile; the constructor above reads it back in the
        // same place.
        dest.writeString(this.imageUrl);
        dest.writeString(imageFile);
    }

    /**
     * Leaves every field at its default (0, false or null); TranslationPair uses this constructor
     * and then fills the fields through setters.
     */
    public Word() {

    }
}
