/*
 * Generic RecyclerView adapter for searchable items shown with a title and an optional thumbnail,
 * working with the search dialog library's result listener. Each bind first calls the optional
 * bind listener, then fills the views with ids text and image in the given layout, highlights the
 * title against the query when one is set, and wires a click that reports the click tag, item and
 * position. Items must also be TitledItem, because bindItem casts them to it. setItems refreshes
 * every row, while a new query shows only on rows bound afterwards.
 */
package com.ixlatra.urduchinesetranslator.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.database.TitledItem;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.mirrajabi.searchdialog.StringsHelper;
import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat;
import ir.mirrajabi.searchdialog.core.SearchResultListener;
import ir.mirrajabi.searchdialog.core.Searchable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TitledListAdapter<T extends Searchable> extends RecyclerView.Adapter<TitledListAdapter.GenericViewHolder> {

    public static class GenericViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        public GenericViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        public View getRootView() {
            return rootView;
        }

        /**
         * Unchecked cast to whatever type the caller assigns the result to, so a wrong type throws
         * ClassCastException at that assignment, and a missing id gives null.
         */
        public <T> T findView(int viewId) {
            return (T) rootView.findViewById(viewId);
        }
    }

    /**
     * Hook for extra per-row binding; it runs before the title and thumbnail are set, so anything
     * it puts in the text or image views is replaced.
     */
    public interface OnItemBindListener<T> {
        void onBind(GenericViewHolder holder, T item, int position);
    }

    private SearchResultListener clickListener;
    /**
     * Passed back as the first argument of onSelected and read when a row is clicked, so a later
     * setClickTag also applies to rows already bound.
     */
    private BaseSearchDialogCompat clickTag;
    protected Context context;
    /**
     * Set true in the constructor and never changed here, so highlighting depends only on whether
     * a query is set.
     */
    private boolean highlightEnabled;
    /**
     * An ARGB hex string parsed by Color.parseColor each time a title is highlighted.
     */
    private String highlightColor;
    private List<T> items;
    private LayoutInflater inflater;
    private int layoutResId;
    private OnItemBindListener<T> bindListener;
    /**
     * Null means titles are shown plain.
     */
    private String query;

    public TitledListAdapter(Context context, int layoutResId, List<T> items) {
        this(context, layoutResId, null, items);
    }

    private void bindItem(final T item, GenericViewHolder holder, final int position) {
        if (bindListener != null) {
            bindListener.onBind(holder, item, position);
        }

        LinearLayout rootLayout = holder.findView(R.id.root);
        TextView titleView = holder.findView(R.id.text);
        CircleImageView thumbnailView = holder.findView(R.id.image);

        // Every item must also be a TitledItem, or this cast throws ClassCastException.
        TitledItem titledItem = (TitledItem) item;
        // The icon file is a file name in the files directory; the thumbnail loads only when the
        // file exists, so a recycled image view is cleared of its previous picture first.
        Glide.with(context).clear(thumbnailView);
        if (!TextUtils2.isEmpty(titledItem.getIconFile())) {
            File file = new File(context.getFilesDir() + "/" + titledItem.getIconFile());
            if (file.exists()) {
                Glide.with(context).load(Uri.fromFile(file)).into(thumbnailView);
            }
        }
        if (query == null || !highlightEnabled) {
            titleView.setText(item.getTitle());
        } else {
            // The library's highlightLCS marks the title against the query in highlightColor.
            titleView.setText(StringsHelper.highlightLCS(item.getTitle(), getQuery(), Color.parseColor(highlightColor)));
        }

        // A listener set after a row is bound is not attached to that row until it is bound again.
        if (clickListener != null) {
            holder.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one captured at bind time, not read again at click.
                    clickListener.onSelected(clickTag, item, position);
                }
            });
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list changes.
        return position;
    }

    public String getQuery() {
        return this.query;
    }

    @Override
    public void onBindViewHolder(GenericViewHolder holder, int position) {
        T item = getItem(position);
        bindItem(item, holder, position);
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(layoutResId, parent, false);
        // The holder is stored in the view's tag, then read back and returned.
        itemView.setTag(new GenericViewHolder(itemView));
        return (GenericViewHolder) itemView.getTag();
    }

    public void setItems(List<T> items) {
        this.items = items;
        // notifyDataSetChanged rebinds every row, which also applies the current query.
        notifyDataSetChanged();
    }

    public TitledListAdapter setClickTag(BaseSearchDialogCompat clickTag) {
        this.clickTag = clickTag;
        return this;
    }

    public void setOnItemClickListener(SearchResultListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Does not notify the adapter; rows show the new highlight only once rebound, for example
     * through setItems.
     */
    public TitledListAdapter setQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public int getItemCount() {
        // items must not be null, since its size is read directly.
        return this.items.size();
    }

    public TitledListAdapter(Context context, int layoutResId, OnItemBindListener<T> listener, List<T> items) {
        // This empty list is replaced below by the argument, so a null argument leaves items null.
        this.items = new ArrayList<>();
        this.highlightEnabled = true;
        this.highlightColor = "#FFED2E47";
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.layoutResId = layoutResId;
        this.bindListener = listener;
    }
}
