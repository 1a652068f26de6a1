package com.ixlatra.urduchinesetranslator.database;

/**
 * Plain data holder for a course; level stays 0 until it is set.
 */
public class Course {
    private String title;
    private String author;
    private String imageUrl;
    private int level;

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public int getLevel() {
        return level;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


}
