/*
 * Mutable data holder for one entry: source text and its translation, both languages,
 * pronunciation, an image file name, an int history type, a learned flag, a long timestamp and an
 * int id. It has only the implicit no-argument constructor plus plain getters and setters. Each
 * field therefore keeps its Java default (null, 0 or false) until a setter runs.
 */
package com.ixlatra.urduchinesetranslator.database;

public class Flashcard {

    public long getTimestamp() {
        return timestamp;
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

    public String getText() {
        return text;
    }

    private String fromLanguage;

    private int id;

    private String imageFile;

    private String text;

    public String getPronunciation() {
        return pronunciation;
    }

    public String getToLanguage() {
        return toLanguage;
    }

    public String getTranslation() {
        return translation;
    }

    /**
     * Returns the raw int that was stored; nothing in this class limits which values are allowed.
     */
    public int getHistoryType() {
        return historyType;
    }

    public boolean isLearned() {
        return learned;
    }

    /**
     * Unlike the other fields, pronunciation is package-private, so code in this package can write
     * it directly.
     */
    String pronunciation;

    private String toLanguage;

    private String translation;

    private int historyType;

    /**
     * Defaults to false until setLearned is called.
     */
    private boolean learned;

    /**
     * Stored exactly as given; no unit or clock is enforced here.
     */
    private long timestamp;
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public void setText(String text) {
        this.text = text;
    }

    public void setPronunciation(String pronunciation) {
        this.pronunciation = pronunciation;
    }

    public void setLearned(boolean learned) {
        this.learned = learned;
    }

    public void setToLanguage(String toLanguage) {
        this.toLanguage = toLanguage;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public void setHistoryType(int historyType) {
        this.historyType = historyType;
    }


}
