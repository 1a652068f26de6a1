package com.ixlatra.urduchinesetranslator.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.adapter.TitledListAdapter;

import e.a.a.c.b_2;
import e.a.a.c.c_2;
import e.a.a.c.e_2;
import e.a.a.c.f_2;

import java.util.ArrayList;

/**
 * A search dialog that shows its items in a TitledListAdapter and reports clicks to the given
 * listener.
 */
public class SearchDialog<T extends f_2> extends b_2<T> {
    private String title;
    private String hint;
    private e_2<T> filterListener;
    public SearchDialog(
            Context context,
            String title,
            String hint,
            Filter filter,
            ArrayList<T> items,
            e_2<T> listener) {
        // The two nulls go to the parent; title, hint and listener are stored by init() instead.
        super(context, items, filter, null, null);
        init(title, hint, listener);
    }

    private void init(String title, String hint, e_2<T> listener) {
        this.title = title;
        this.hint = hint;
        this.filterListener = listener;
    }

    @Override
    protected int i() {
        return R.id.rv_items;
    }

    @Override
    protected int g() {
        return R.layout.search_dialog_compat;
    }

    @Override
    protected int j() {
        return R.id.txt_search;
    }

    @Override
    protected void k(View view) {
        setContentView(view);
        // The transparent window shows the layout's own background in place of the default dialog
        // frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(true);

        TextView txtTitle = view.findViewById(R.id.txt_title);
        EditText editText = view.findViewById(j());
        txtTitle.setText(title);
        editText.setHint(hint);

        // A tap on this backdrop view closes the dialog, in addition to the cancel that
        // setCancelable allows.
        View dummyBackground = view.findViewById(R.id.dummy_background);
        dummyBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final TitledListAdapter<T> adapter = new TitledListAdapter<>(getContext(),
                R.layout.image_adapter_item, f());
        adapter.setOnItemClickListener(filterListener);
        // The dialog is set as the click tag, so the click listener can tell which dialog the
        // click came from.
        adapter.setClickTag(this);
        // Each filter result reads the current search text, so the adapter's query always matches
        // the list it shows.
        o(new c_2<T>() {
            @Override
            public void a(ArrayList<T> items) {
                // The cast holds only while the adapter passed to n() below is a
                // TitledListAdapter.
                TitledListAdapter<T> adpt = (TitledListAdapter<T>) e();
                adpt.setQuery(editText.getText().toString());
                adpt.setItems(items);
            }
        });
        n(adapter);
    }
}
