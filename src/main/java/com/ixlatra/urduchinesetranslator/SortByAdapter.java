package com.ixlatra.urduchinesetranslator;

import android.app.Activity;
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
    private ArrayList data;
    private LayoutInflater inflater = null;
    private Course tempValues = null;

    public SortByAdapter(Activity a, int textViewResourceId, ArrayList objects, Resources resLocal) {
        super(a, textViewResourceId, objects);
        this.activity = a;
        this.data = objects;
        this.inflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, prnt);
    }

    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, prnt);
    }

    /**
     * A new row is inflated on every call and recycled views are ignored.
     */
    private View getCustomView(int position, ViewGroup parent) {
        View row = this.inflater.inflate(R.layout.sortby_spinner_item, parent, false);
        this.tempValues = null;
        this.tempValues = (Course) this.data.get(position);
        TextView label = (TextView) row.findViewById(R.id.sort_by);
        ImageView sort_image = (ImageView) row.findViewById(R.id.sort_image);
        label.setText(this.tempValues.getTitle());

        // An icon of 0 means none, so the image view keeps whatever its layout sets.
        if (this.tempValues.getIcon() != 0) {
            sort_image.setImageResource(this.tempValues.getIcon());
        }
        return row;
    }
}
