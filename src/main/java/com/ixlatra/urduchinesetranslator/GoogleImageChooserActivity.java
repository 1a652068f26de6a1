/*
 * Lets the user pick one image for a piece of text. It searches Google Images for the text passed
 * in the launching intent, or for a query typed into the search view, shows at most 16 results in
 * a grid of cards, and returns the tapped image's URL to the caller as the "IMAGE_URL" extra.
 * onCreate either redraws URLs saved across recreation or starts an ImageSearchTask. The task
 * downloads and parses the results page off the main thread, then fills the cards and hands each
 * URL to Glide. imageUrls is kept in the same order as the image slots, and searchTask and
 * searchQuery let onStop cancel a search and onStart repeat it.
 */
package com.ixlatra.urduchinesetranslator;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SearchView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.ImageSearch;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GoogleImageChooserActivity extends BaseActivity {

    /**
     * Text from the "INPUT_TEXT" extra. The first search uses it, and so does every retry from the
     * no-internet layout.
     */
    private String inputText;
    /**
     * Value of the "FROM_LANGUAGE" extra, placed after "lang_" in the search URL's lr parameter.
     */
    private String fromLanguage;
    private ScrollView imageScroll;
    private ProgressBar progressBar;
    private View backButton;
    /**
     * Parallel to imageViews: slot i of each array belongs to the same result, and both hold the
     * 16 fixed cells found in onCreate.
     */
    private CardView[] cardViews = new CardView[16];
    private ImageView[] imageViews = new ImageView[16];
    private CustomSearchView searchView;
    private LinearLayout noInternetLayout;
    /**
     * Result URLs in slot order, so imageUrls.get(i) is the URL drawn in imageViews[i]. The click
     * listener relies on that match, and the list is saved in and restored from the instance state
     * bundle under "IMAGE_DATA".
     */
    private ArrayList<String> imageUrls;
    private RequestOptions glideRequestOptions;
    private ImageSearchTask searchTask;
    /**
     * Query of the most recently started search, so onStart can run it again after onStop
     * cancelled it.
     */
    private String searchQuery;

    /**
     * One listener shared by all 16 image views. It finds which slot was tapped and ends the
     * activity with that slot's URL.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.fadeIn(GoogleImageChooserActivity.this, v);

            Bitmap image =((BitmapDrawable)((ImageView) v).getDrawable()).getBitmap();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
            byte[] byteArray = byteStream.toByteArray();

            Intent intent = new Intent();

            // Compares view identity to find the tapped slot. Because URLs were added in slot
            // order, the same index in imageUrls gives its URL. For example, tapping imageViews[3]
            // returns imageUrls.get(3).
            for (int i = 0; i < imageViews.length; i++) {
                if (imageViews[i] == v) {
                    intent.putExtra("IMAGE_URL", imageUrls.get(i));
                }
            }

            // The result must be set before finish() for the caller to receive RESULT_OK with the
            // URL extra.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_image_chooser);

        // Both extras are read once here; the search task reads fromLanguage from this field.
        inputText = getIntent().getStringExtra("INPUT_TEXT");
        fromLanguage = getIntent().getStringExtra("FROM_LANGUAGE");

        noInternetLayout = findViewById(R.id.ll_internet_not_available);
        imageScroll = findViewById(R.id.sv_image_list);
        progressBar =  findViewById(R.id.pb_image_searching);
        cardViews[0] = findViewById(R.id.cv_image_1);
        cardViews[1] = findViewById(R.id.cv_image_2);
        cardViews[2] = findViewById(R.id.cv_image_3);
        cardViews[3] = findViewById(R.id.cv_image_4);
        cardViews[4] = findViewById(R.id.cv_image_5);
        cardViews[5] = findViewById(R.id.cv_image_6);
        cardViews[6] = findViewById(R.id.cv_image_7);
        cardViews[7] = findViewById(R.id.cv_image_8);
        cardViews[8] = findViewById(R.id.cv_image_9);
        cardViews[9] = findViewById(R.id.cv_image_10);
        cardViews[10] = findViewById(R.id.cv_image_11);
        cardViews[11] = findViewById(R.id.cv_image_12);
        cardViews[12] = findViewById(R.id.cv_image_13);
        cardViews[13] = findViewById(R.id.cv_image_14);
        cardViews[14] = findViewById(R.id.cv_image_15);
        cardViews[15] = findViewById(R.id.cv_image_16);
        imageViews[0] = findViewById(R.id.iv_google_image_1);
        imageViews[1] = findViewById(R.id.iv_google_image_2);
        imageViews[2] = findViewById(R.id.iv_google_image_3);
        imageViews[3] = findViewById(R.id.iv_google_image_4);
        imageViews[4] = findViewById(R.id.iv_google_image_5);
        imageViews[5] = findViewById(R.id.iv_google_image_6);
        imageViews[6] = findViewById(R.id.iv_google_image_7);
        imageViews[7] = findViewById(R.id.iv_google_image_8);
        imageViews[8] = findViewById(R.id.iv_google_image_9);
        imageViews[9] = findViewById(R.id.iv_google_image_10);
        imageViews[10] = findViewById(R.id.iv_google_image_11);
        imageViews[11] = findViewById(R.id.iv_google_image_12);
        imageViews[12] = findViewById(R.id.iv_google_image_13);
        imageViews[13] = findViewById(R.id.iv_google_image_14);
        imageViews[14] = findViewById(R.id.iv_google_image_15);
        imageViews[15] = findViewById(R.id.iv_google_image_16);

        // All 16 slots get the listener up front. Slots left GONE take no clicks, so only drawn
        // results can be chosen.
        for (int i=0; i<16;i++) {
            imageViews[i].setOnClickListener(imageClickListener);
        }

        backButton = findViewById(R.id.img_back);
        // Going back sets no result, so the caller gets the default RESULT_CANCELED.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchView = findViewById(R.id.sv_search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each submit cancels the earlier search and starts a new task, so older results
                // never replace the new ones and onStop cancels the only running search.
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                searchQuery = query;
                searchTask = new ImageSearchTask(GoogleImageChooserActivity.this);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
                // Returning false leaves the SearchView free to run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // fitCenter scales each image to fit its cell. The same icon is shown while loading and
        // when a load fails, so a bad URL still fills its cell.
        glideRequestOptions = new RequestOptions().fitCenter().placeholder(R.drawable.icn_imageunavailable).error(R.drawable.icn_imageunavailable);

        // After recreation, such as a rotation, the saved URL list lets the grid be redrawn
        // without a new network search.
        if (savedInstanceState != null) {
            imageUrls = savedInstanceState.getStringArrayList("IMAGE_DATA");
        }

        // A non-empty restored list is redrawn straight from its URLs; otherwise a fresh search
        // starts below.
        if (imageUrls != null && imageUrls.size() > 0) {
            if (imageUrls.size() == 0) {
                progressBar.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
                imageScroll.setVisibility(View.GONE);
            } else {
                int count = 0;

                // Every cell is first set GONE so that only slots with a URL are shown. The x <
                // length guards stop the loop after index 15.
                for (int x = 0; x < 18; x++)//hide all cards
                {
                    if (x < cardViews.length && cardViews[x] != null)
                        cardViews[x].setVisibility(View.GONE);
                    if (x < cardViews.length && imageViews[x] != null)
                        imageViews[x].setVisibility(View.GONE);
                }
                try {
                    imageScroll.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.GONE);

                    // Same drawing steps as onPostExecute, but from the restored list. A list
                    // longer than 16 would throw on cardViews[16], and the inner catch would skip
                    // that entry.
                    for (int i = 0; i < imageUrls.size(); i++) {
                        try {

                            String url = imageUrls.get(i);

                            cardViews[i].setVisibility(View.VISIBLE);
                            imageViews[i].setVisibility(View.VISIBLE);

                            count++;
                            // Glide loads each URL asynchronously into slot i. Both listener
                            // callbacks return false, so Glide still sets the image or the error
                            // icon itself.
                            RequestBuilder<Drawable> requestBuilder = Glide.with(GoogleImageChooserActivity.this)
                                    .load(Uri.parse(url)).apply(glideRequestOptions);
                            requestBuilder.listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            });
                            requestBuilder.into(imageViews[i]);

                        } catch (Exception exception) {
                        }
                    }



                    // leave the trailing cells of an incomplete row invisible so the grid stays aligned
                    switch (getResources().getConfiguration().orientation) {
                        // Portrait rows hold two cells. For example, count 5 leaves a half row, so
                        // cell 5 is made INVISIBLE: it keeps its space, unlike GONE, and the last
                        // image stays in the left column.
                        case Configuration.ORIENTATION_PORTRAIT:
                            if (count % 2 == 1) {
                                if (count < cardViews.length && cardViews[count] != null)
                                    cardViews[count].setVisibility(View.INVISIBLE);
                                if (count < cardViews.length && imageViews[count] != null)
                                    imageViews[count].setVisibility(View.INVISIBLE);
                            }
                            break;
                        // Landscape rows hold three cells. Count 7 (7 % 3 == 1) blanks cells 7 and
                        // 8, and count 8 blanks cell 8. With count 16, 16 % 3 == 1, but the length
                        // guards skip cells 16 and 17.
                        case Configuration.ORIENTATION_LANDSCAPE:
                            if (count % 3 == 1) {
                                if (count < cardViews.length && cardViews[count] != null)
                                    cardViews[count].setVisibility(View.INVISIBLE);
                                if (count < cardViews.length && imageViews[count] != null)
                                    imageViews[count].setVisibility(View.INVISIBLE);
                                if (count + 1 < cardViews.length && cardViews[count + 1] != null)
                                    cardViews[count + 1].setVisibility(View.INVISIBLE);
                                if (count + 1 < cardViews.length && imageViews[count + 1] != null)
                                    imageViews[count + 1].setVisibility(View.INVISIBLE);
                            } else if (count % 3 == 2) {
                                if (count < cardViews.length && cardViews[count] != null)
                                    cardViews[count].setVisibility(View.INVISIBLE);
                                if (count < cardViews.length && imageViews[count] != null)
                                    imageViews[count].setVisibility(View.INVISIBLE);

                            }
                            break;
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // Searches only while a network is reported available. Otherwise the no-internet
            // layout is shown, and tapping it retries.
            if (AppUtils.isNetworkAvailable(this)) {
                noInternetLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // searchQuery is set with every task start so that onStart repeats the same text.
                searchQuery = inputText;
                searchTask = new ImageSearchTask(this);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputText);
            } else {
                noInternetLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
        // The no-internet layout acts as a retry button. It re-checks the network and searches for
        // inputText again, not for the last typed query.
        noInternetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(GoogleImageChooserActivity.this)) {
                    noInternetLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    searchQuery = inputText;
                    searchTask = new ImageSearchTask(GoogleImageChooserActivity.this);
                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputText);
                } else {
                    noInternetLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The action-bar home button behaves like the back button and returns no result.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same "IMAGE_DATA" key that onCreate reads, keeping the field in step with the
        // saved state.
        imageUrls=savedInstanceState.getStringArrayList("IMAGE_DATA");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the URLs shown so far. Before any search has finished this is null, and onCreate
        // then starts a new search.
        savedInstanceState.putStringArrayList("IMAGE_DATA", imageUrls);
    }

    /**
     * A search that onStop cancelled before its results were shown runs again with the same query.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Only a task that onStop cancelled still sits in searchTask in a cancelled state, because
        // a new submit replaces the field with a fresh task after cancelling the old one.
        if (searchTask != null && searchTask.isCancelled()) {
            searchTask = new ImageSearchTask(this);
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchQuery);
        }
    }

    /**
     * Cancelling here makes the callbacks in the running task bail out on isCancelled(), so a
     * search that finishes after the screen stops does not touch its views; onStart runs it again.
     */
    @Override
    protected void onStop() {
        // A FINISHED task is left alone, so it never reads as cancelled and onStart does not
        // repeat a search whose results are already shown.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Takes the query as its only parameter. doInBackground fills results on a worker thread, and
     * onPostExecute reads them on the main thread to draw the grid.
     */
    private class ImageSearchTask extends AsyncTask<String, String, Void> {

        /**
         * Each callback fetches the activity through this reference and skips its work when it
         * returns null.
         */
        WeakReference<GoogleImageChooserActivity> activityRef;
        /**
         * Stays null until doInBackground has parsed a page; onPostExecute reads it.
         */
        ArrayList<String> results=null;

        public ImageSearchTask(GoogleImageChooserActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... inputParams) {
            String inputText = inputParams[0];
            GoogleImageChooserActivity activity = activityRef.get();
            // Returning early leaves results null; a cancelled task does not reach onPostExecute,
            // since AsyncTask calls onCancelled instead.
            if (activity == null || isCancelled())
                return null;
            try {
                // Template whose {1} marker is replaced by fromLanguage. For fromLanguage "en" the
                // parameter becomes lr=lang_en, and the encoded query is appended after q=.
                String imageSearchUrl="https://www.google.com/search?tbm=isch&source=lnms&tbm=isch&sa=X&lr=lang_{1}&q=";

                imageSearchUrl=imageSearchUrl.replace("{1}",fromLanguage);

                // URLEncoder turns the query into form encoding, so "red apple" becomes
                // "red+apple". ImageSearch downloads the page and extracts the image URLs in page
                // order.
                String content = ImageSearch.downloadPage(imageSearchUrl + URLEncoder.encode(inputText, "UTF-8"));
                this.results = ImageSearch.imageUrls(content);
            } catch (UnsupportedEncodingException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void input) {
            GoogleImageChooserActivity activity = activityRef.get();
            if (activity == null || isCancelled())
                return;
            // An empty result reuses the no-internet layout, so the user can tap it to search
            // again for inputText.
            if (results.size() == 0) {
                activity.progressBar.setVisibility(View.GONE);
                activity.noInternetLayout.setVisibility(View.VISIBLE);
                activity.imageScroll.setVisibility(View.GONE);
            } else {
                int count = 0;

                for (int x = 0; x < 18; x++)//hide all cards
                {
                    if (x < activity.cardViews.length && activity.cardViews[x] != null)
                        activity.cardViews[x].setVisibility(View.GONE);
                    if (x < activity.cardViews.length && activity.imageViews[x] != null)
                        activity.imageViews[x].setVisibility(View.GONE);
                }
                try {
                    activity.imageScroll.setVisibility(View.VISIBLE);
                    activity.progressBar.setVisibility(View.GONE);
                    activity.noInternetLayout.setVisibility(View.GONE);

                    // The existing list is emptied or created so that its indexes restart at 0 in
                    // step with the slots being filled.
                    if (activity.imageUrls != null) {
                        activity.imageUrls.clear();
                    } else {
                        activity.imageUrls = new ArrayList<>();
                    }

                    // Slots are filled in result order. From the 17th result on, cardViews[i]
                    // throws before the URL is added, the inner catch swallows it, and so at most
                    // 16 URLs are shown and kept in imageUrls.
                    for (int i = 0; i < results.size(); i++) {
                        try {

                            String url = results.get(i);
                            // The activity and the cancel flag are checked again for each result,
                            // so a screen that goes away partway through is not touched further.
                            activity = activityRef.get();
                            if (activity != null && !isCancelled()) {
                                activity.cardViews[i].setVisibility(View.VISIBLE);
                                activity.imageViews[i].setVisibility(View.VISIBLE);

                                // The URL is added only after its slot has been made visible,
                                // which keeps imageUrls index-aligned with imageViews.
                                activity.imageUrls.add(url);

                                count++;
                                RequestBuilder<Drawable> requestBuilder = Glide.with(activity)
                                        .load(Uri.parse(url)).apply(activity.glideRequestOptions);
                                requestBuilder.listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                });
                                requestBuilder.into(activity.imageViews[i]);

                            }
                        } catch (Exception exception) {
                        }
                    }
                    // leave the trailing cells of an incomplete row invisible so the grid stays aligned
                    switch (activity.getResources().getConfiguration().orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            if (count % 2 == 1) {
                                if (count < activity.cardViews.length && activity.cardViews[count] != null)
                                    activity.cardViews[count].setVisibility(View.INVISIBLE);
                                if (count < activity.cardViews.length && activity.imageViews[count] != null)
                                    activity.imageViews[count].setVisibility(View.INVISIBLE);
                            }
                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            if (count % 3 == 1) {
                                if (count < activity.cardViews.length && activity.cardViews[count] != null)
                                    activity.cardViews[count].setVisibility(View.INVISIBLE);
                                if (count < activity.cardViews.length && activity.imageViews[count] != null)
                                    activity.imageViews[count].setVisibility(View.INVISIBLE);
                                if (count + 1 < activity.cardViews.length && activity.cardViews[count + 1] != null)
                                    activity.cardViews[count + 1].setVisibility(View.INVISIBLE);
                                if (count + 1 < activity.cardViews.length && activity.imageViews[count + 1] != null)
                                    activity.imageViews[count + 1].setVisibility(View.INVISIBLE);
                            } else if (count % 3 == 2) {
                                if (count < activity.cardViews.length && activity.cardViews[count] != null)
                                    activity.cardViews[count].setVisibility(View.INVISIBLE);
                                if (count < activity.cardViews.length && activity.imageViews[count] != null)
                                    activity.imageViews[count].setVisibility(View.INVISIBLE);
                            }
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground. It shows the spinner and hides the
            // old grid while the new search runs.
            GoogleImageChooserActivity activity = activityRef.get();
            if (activity == null || isCancelled())
                return;
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.imageScroll.setVisibility(View.GONE);
        }
    }
}
