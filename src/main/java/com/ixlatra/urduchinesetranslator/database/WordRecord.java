package com.ixlatra.urduchinesetranslator.database;

/**
 * A plain holder with public fields; rating is a boxed Float and may be null.
 */
public class WordRecord {
    public String text;
    public Float rating;
    public String notes;
    public int rank;
    public String meaning;
}
