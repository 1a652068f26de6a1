package com.ixlatra.urduchinesetranslator.database;

/**
 * Plain data holder; every field keeps its Java default until its setter is called.
 */
public class Flashcard {

    public long getTimestamp() {
        return timestamp;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public int getPosition() {
        return position;
    }

    public String getExample() {
        return example;
    }

    public String getUrdu() {
        return urdu;
    }

    private String audioPath;

    private int position;

    private String example;

    private String urdu;

    public String getNotes() {
        return notes;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getChinese() {
        return chinese;
    }

    public int getScore() {
        return score;
    }

    public boolean isLearned() {
        return learned;
    }

    /**
     * Unlike the other fields, notes is package-private, so code in this package can write it
     * directly.
     */
    String notes;

    private String imagePath;

    private String chinese;

    private int score;

    private boolean learned;

    private long timestamp;
    /**
     * Stored as given; no unit or clock is enforced here.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public void setUrdu(String urdu) {
        this.urdu = urdu;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setLearned(boolean learned) {
        this.learned = learned;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setChinese(String chinese) {
        this.chinese = chinese;
    }

    public void setScore(int score) {
        this.score = score;
    }


}
