/*
 * Mutable holder that pairs a display title and an icon resource with a sort field and a sort
 * order; every value is set through setters after the implicit constructor.
 */
package com.ixlatra.urduchinesetranslator.database;

/**
 * Plain data holder for a sort option; icon stays 0 until it is set.
 */
public class Course {
    private String title;
    /**
     * Both sort values are kept as the strings given; nothing here checks what they contain.
     */
    private String sortField;
    private String sortOrder;
    private int icon;

    public String getTitle() {
        return title;
    }

    public String getSortField() {
        return sortField;
    }

    public int getIcon() {
        return icon;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }


}
