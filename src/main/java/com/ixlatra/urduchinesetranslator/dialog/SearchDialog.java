/*
 * Search dialog for Searchable items, built on BaseSearchDialogCompat. It supplies the layout,
 * list and search-box ids. In getView it sets the title and hint, makes a tap on the background
 * view dismiss the dialog, and installs a TitledListAdapter over the items. Each filter result
 * passes the current search text and the filtered list to that adapter. Item clicks go to the
 * listener given to the constructor, and the dialog itself is set as the adapter's click tag.
 */
package com.ixlatra.urduchinesetranslator.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.adapter.TitledListAdapter;

import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat;
import ir.mirrajabi.searchdialog.core.FilterResultListener;
import ir.mirrajabi.searchdialog.core.SearchResultListener;
import ir.mirrajabi.searchdialog.core.Searchable;

import java.util.ArrayList;

public class SearchDialog<T extends Searchable> extends BaseSearchDialogCompat<T> {
    private String title;
    private String hint;
    private SearchResultListener<T> itemClickListener;
    public SearchDialog(
            Context context,
            String title,
            String hint,
            Filter filter,
            ArrayList<T> items,
            SearchResultListener<T> listener) {
        // The two nulls fill the base class's remaining arguments; title, hint and the click
        // listener are kept in fields here instead, for getView to apply.
        super(context, items, filter, null, null);
        init(title, hint, listener);
    }

    private void init(String title, String hint, SearchResultListener<T> listener) {
        this.title = title;
        this.hint = hint;
        this.itemClickListener = listener;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.rv_items;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_dialog_compat;
    }

    @Override
    protected int getSearchBoxId() {
        return R.id.txt_search;
    }

    @Override
    protected void getView(View view) {
        setContentView(view);
        // A transparent window background means only the layout's own views are drawn.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(true);

        TextView txtTitle = view.findViewById(R.id.txt_title);
        EditText editText = view.findViewById(getSearchBoxId());
        txtTitle.setText(title);
        editText.setHint(hint);

        View dummyBackground = view.findViewById(R.id.dummy_background);
        // A tap on this background view closes the dialog, separately from setCancelable(true) for
        // the back key.
        dummyBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final TitledListAdapter<T> adapter = new TitledListAdapter<>(getContext(),
                R.layout.image_adapter_item, getItems());
        // Clicks in the list reach the listener passed to the constructor.
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setClickTag(this);
        setFilterResultListener(new FilterResultListener<T>() {
            @Override
            public void onFilter(ArrayList<T> items) {
                // The cast holds only while the adapter passed to setAdapter() below is a
                // TitledListAdapter.
                TitledListAdapter<T> adpt = (TitledListAdapter<T>) getAdapter();
                // The query is read from the search box when each result arrives and is handed
                // over together with the filtered items.
                adpt.setQuery(editText.getText().toString());
                adpt.setItems(items);
            }
        });
        setAdapter(adapter);
    }
}
