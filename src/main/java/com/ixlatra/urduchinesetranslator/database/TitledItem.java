package com.ixlatra.urduchinesetranslator.database;

import ir.mirrajabi.searchdialog.core.Searchable;

/**
 * Both getName() and getTitle() return the same title; id starts at 0 until setId is called.
 */
public class TitledItem implements Searchable {
    public int getId() {
        return id;
    }

    public String getIconFile() {
        return iconFile;
    }

    private int id;
    private String title;
    private String iconFile;


    public TitledItem(String title, String iconFile) {
        this.title = title;
        this.iconFile = iconFile;
    }
    @Override
    public String getTitle() {
        return title;
    }
    public String getName() {
        return title;
    }
    public void setId(int id) { this.id = id;}
}
