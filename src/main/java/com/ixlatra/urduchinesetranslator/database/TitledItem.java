package com.ixlatra.urduchinesetranslator.database;

import ir.mirrajabi.searchdialog.core.Searchable;

/**
 * Both getName() and getTitle() return the same title; count starts at 0 until setCount is called.
 */
public class TitledItem implements Searchable {
    public int getCount() {
        return count;
    }

    public String getSubtitle() {
        return subtitle;
    }

    private int count;
    private String title;
    private String subtitle;


    public TitledItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
    @Override
    public String getTitle() {
        return title;
    }
    public String getName() {
        return title;
    }
    public void setCount(int count) { this.count = count;}
}
