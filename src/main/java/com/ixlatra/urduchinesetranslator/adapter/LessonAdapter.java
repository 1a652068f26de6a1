/*
 * Shows a list of Phrase objects as lesson rows by name, reusing row views through a holder kept
 * in each view's tag. getView inflates lesson_item_layout only when no view is offered for reuse;
 * otherwise it reads the stored holder and just sets the text again.
 */
package com.ixlatra.urduchinesetranslator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.database.Phrase;

import java.util.List;

/**
 * ListView adapter that shows each lesson's name.
 */
public class LessonAdapter extends BaseAdapter {
    private List<Phrase> lessons;
    private LayoutInflater inflater;

    static class LessonViewHolder {

        TextView lessonName;

        public LessonViewHolder(View itemView) {
            lessonName = (TextView) itemView.findViewById(R.id.txt_lesson_name);
        }
    }

    public LessonAdapter(Context context, List<Phrase> lessons) {
        this.lessons = lessons;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The caller's list is held by reference, so its current size is read on each call.
        return lessons.size();
    }

    @Override
    public Object getItem(int position) {
        return lessons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LessonViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lesson_item_layout, null);
            holder = new LessonViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A reused view carries the holder stored when it was first inflated.
            holder = (LessonViewHolder) convertView.getTag();
        }

        Phrase lesson = lessons.get(position);
        holder.lessonName.setText(lesson.getName());

        return convertView;
    }
}
