/*
 * Public-field record of a name, rating, content and image URLs, and a word count.
 */
package com.ixlatra.urduchinesetranslator.database;

public class WordRecord {
    public String name;
    /**
     * This is a boxed Float, so it may be null, unlike wordCount.
     */
    public Float rating;
    public String contentUrl;
    public int wordCount;
    public String imageUrl;
}
