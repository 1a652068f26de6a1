/*
 * Builds spinner rows from a list of Course objects, using the same row layout for the closed
 * spinner and for its dropdown. Both getView and getDropDownView go through getCustomView, which
 * inflates a new row on each call and sets the course title and, when present, its icon.
 */
package com.ixlatra.urduchinesetranslator;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatra.urduchinesetranslator.database.Course;

import java.util.ArrayList;

/**
 * Spinner adapter whose items are Course objects: the title is the label and the icon is a
 * drawable resource id.
 */
public class SortByAdapter extends ArrayAdapter<String> {
    private Activity activity;
    /**
     * Raw list whose elements must be Course objects; any other type fails the cast in
     * getCustomView with a ClassCastException.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    /**
     * Overwritten on each row built, so it only ever holds the course of the last row drawn.
     */
    private Course course = null;

    public SortByAdapter(Activity activity, int textViewResourceId, ArrayList objects, Resources resLocal) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        this.data = objects;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent);
    }

    private View getCustomView(int position, ViewGroup parent) {
        // convertView is not reused, so each call inflates a fresh row.
        View row = this.inflater.inflate(R.layout.sortby_spinner_item, parent, false);
        this.course = (Course) this.data.get(position);
        TextView label = (TextView) row.findViewById(R.id.sort_by);
        ImageView sortImage = (ImageView) row.findViewById(R.id.sort_image);
        label.setText(this.course.getTitle());

        // An icon of 0 means none, so the image view keeps whatever its layout sets.
        if (this.course.getIcon() != 0) {
            sortImage.setImageResource(this.course.getIcon());
        }
        return row;
    }
}
