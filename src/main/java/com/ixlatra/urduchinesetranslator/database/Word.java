package com.ixlatra.urduchinesetranslator.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable word entry; favorite is not parcelled and comes back false after a round trip.
 */
public class Word implements Parcelable {
    int index;
    String text;
    String example;
    boolean favorite;
    String meaning;
    String pinyin;
    String hanzi;
    int strokes;
    String tag;
    long timestamp;
    String audioFile;

    /**
     * Two words match only when text, pinyin, hanzi and meaning are all non-null and equal. Any
     * null field makes the result false, even when both sides are null, and a null argument
     * throws.
     */
    public boolean isSameWord(Word word) {
        return getText() != null && getText().equals(word.getText()) &&
                getPinyin() != null && getPinyin().equals(word.getPinyin()) &&
                getHanzi() != null && getHanzi().equals(word.getHanzi()) &&
                getMeaning() != null && getMeaning().equals(word.getMeaning());

    }

    /**
     * Returns the field set by setTimestamp; the two names refer to the same value.
     */
    public long getUpdated() {
        return timestamp;
    }

    public String getPinyin() {
        return pinyin;
    }



    public String getHanzi() {
        return hanzi;
    }



    public int getIndex() {
        return index;
    }



    public String getAudioFile() {
        return audioFile;
    }


    public String getExample() {
        return example;
    }



    public int getStrokes() {
        return strokes;
    }

    public String getText() {
        return text;
    }

    public String getTag() {
        return tag;
    }

    public String getMeaning() {
        return meaning;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setHanzi(String hanzi) {
        this.hanzi = hanzi;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStrokes(int strokes) {
        this.strokes = strokes;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    /**
     * The read order must match writeToParcel: example comes after timestamp and before audioFile.
     */
    protected Word(Parcel in) {
        index = in.readInt();
        text = in.readString();
        pinyin = in.readString();
        hanzi = in.readString();
        meaning = in.readString();
        strokes = in.readInt();
        tag = in.readString();
        timestamp = in.readLong();
        example = in.readString();
        audioFile = in.readString();
    }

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
        dest.writeInt(index);
        dest.writeString(text);
        dest.writeString(pinyin);
        dest.writeString(hanzi);
        dest.writeString(meaning);
        dest.writeInt(strokes);
        dest.writeString(tag);
        dest.writeLong(timestamp);
        // example is written just before audioFile; the constructor above reads it back in the
        // same place.
        dest.writeString(this.example);
        dest.writeString(audioFile);
    }

    public Word() {

    }
}
