/*
 * Shows the answers of a finished test. It reads the TranslationPair list from the intent extra,
 * hands it to TestResultAdapter, and shows it in a vertical RecyclerView under a toolbar whose up
 * arrow goes back.
 */
package com.ixlatra.urduchinesetranslator;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlatra.urduchinesetranslator.adapter.TestResultAdapter;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;

import java.util.ArrayList;

/**
 * Lists the answers of a finished test, as handed over by TestActivity in LIST_TEST_RESULT.
 */
public class TestResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.activity_test_result));

        // getParcelableArrayListExtra returns null when the extra is absent, and the result is
        // passed to the adapter as is.
        ArrayList<TranslationPair> results = getIntent().getParcelableArrayListExtra("LIST_TEST_RESULT");
        RecyclerView resultList = findViewById(R.id.rv_test_result);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(new TestResultAdapter(this, results));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like back; every other menu item goes to the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
