/*
 * Shows a swipeable list of downloadable word packages and installs the selected one into the
 * local translator database. On create, PackageListTask fetches a JSON array of package
 * descriptors, maps each into a WordRecord and gives the list to a PackageAdapter on the pager.
 * Tapping the download row starts PackageContentTask with the current package's content URL. That
 * task saves lessons and new words, then starts one thread per lesson icon and per new word image.
 * The threads share the wordInstalled array: each marks its own slot, and whichever finds every
 * slot set re-enables the controls and hides the progress bar.
 */
package com.ixlatra.urduchinesetranslator;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixlatra.urduchinesetranslator.adapter.PackageAdapter;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.WordRecord;

public class YourPackagesActivity extends BaseActivity {

    private Toolbar toolbar;

    private ViewPager2 packagesViewPager;

    /**
     * Filled from the package list JSON; the pager's current position indexes into it when a
     * download starts, so its order must match the adapter's.
     */
    private List<WordRecord> packages = new ArrayList<>();
    /**
     * Both task references are kept only so onDestroy can cancel them.
     */
    private PackageListTask packageListTask;
    private PackageContentTask packageContentTask;

    private LinearLayout downloadLayout;
    private ProgressBar progressBar;

    /**
     * One flag per lesson icon slot and per word slot of the package being installed; it is null
     * until PackageContentTask parses the lesson list, then written by download threads and read
     * by isAllInstalled.
     */
    private boolean[] wordInstalled;

    private TranslatorDatabase database;

    /**
     * Streams the resource at urlStr into a new file under the app's files directory and returns
     * the generated name, or null after posting a low-storage toast when any step throws. A random
     * UUID name is drawn again while a file with that name exists, so an existing file is never
     * overwritten.
     */
    private String downloadFile(String urlStr) {
        try {
            java.net.URL url = new java.net.URL(urlStr);

            InputStream in = url.openConnection().getInputStream();
            BufferedInputStream bin = new BufferedInputStream(in);

            String fileName = UUID.randomUUID().toString();
            File file = new File(getFilesDir() + "/" + fileName);
            while (file.exists()) {
                fileName = UUID.randomUUID().toString();
                file = new File(getFilesDir() + "/" + fileName);
            }

            FileOutputStream fos = new FileOutputStream(file);
            // Copies in 16 KB chunks; the last read can return fewer bytes, so only count bytes
            // are written each time.
            int bufferSize = 16 * 1024;
            byte[] fileBuffer = new byte[bufferSize];

            int count;

            try {
                while ((count = bin.read(fileBuffer, 0, bufferSize)) != -1) {
                    fos.write(fileBuffer, 0, count);
                }
            } finally {
                fos.close();
                bin.close();
            }
            return fileName;
        } catch (Exception e) {
            // Called from worker threads, so the toast has to be shown on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(YourPackagesActivity.this, getString(R.string.low_storage_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;
    }

    /**
     * True only when every slot is set; an empty array also yields true, and the array must
     * already be allocated by PackageContentTask. Synchronized, so the thread that checks last
     * sees the slots every other thread set before its own check.
     */
    public synchronized boolean isAllInstalled() {
        for (int i = 0; i < wordInstalled.length; i++) {
            if (!wordInstalled[i]) return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_your_packages);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.your_packages));

        // This one handle is used both on the UI thread by PackageContentTask and from its
        // download threads.
        database = new TranslatorDatabase(this);

        packagesViewPager = findViewById(R.id.packagesViewPager);
        downloadLayout = findViewById(R.id.ll_download_package);
        progressBar = findViewById(R.id.pb_installing);

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a tap before the list has arrived, when packages is empty and any
                // index is out of range.
                if (packagesViewPager.getCurrentItem() >= 0 && packagesViewPager.getCurrentItem() < packages.size()) {
                    WordRecord lessonPackage = packages.get(packagesViewPager.getCurrentItem());
                    packageContentTask = new PackageContentTask(YourPackagesActivity.this);
                    // The contentUrl field carries the package's content URL, copied from
                    // packageJson by PackageListTask.
                    packageContentTask.execute(lessonPackage.contentUrl);

                    // The controls stay locked until the last download thread sees every
                    // wordInstalled slot set, so a second install cannot start over the same
                    // array.
                    downloadLayout.setEnabled(false);
                    packagesViewPager.setEnabled(false);
                    packagesViewPager.setUserInputEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Turning off clipping and keeping 3 pages offscreen lets neighbouring cards show beside
        // the current one.
        packagesViewPager.setClipToPadding(false);
        packagesViewPager.setClipChildren(false);
        packagesViewPager.setOffscreenPageLimit(3);
        // ViewPager2's first child is its internal RecyclerView; turning off its overscroll
        // removes the edge glow.
        packagesViewPager.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(40));
        compositePageTransformer.addTransformer(new ViewPager2.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // position is the page's offset from the centre, so nearness is 1 for the centred
                // page and 0 one page away; the height scale runs from 1.0 down to 0.95, and
                // position = 0.5 gives 0.975.
                float nearness = 1 - Math.abs(position);
                view.setScaleY(0.95f + nearness * 0.05f);
            }
        });

        packagesViewPager.setPageTransformer(compositePageTransformer);

        String packageURL = getString(R.string.remote_package_url);
        // An empty URL resource skips the fetch, leaving the pager without an adapter.
        if (!"".equals(packageURL)) {
            packageListTask = new PackageListTask(this);
            packageListTask.execute(packageURL);
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask skips onPostExecute, so no parsing or UI update runs after
        // destruction; icon threads already started are not tracked here.
        if (packageListTask != null) packageListTask.cancel(true);
        if (packageContentTask != null) packageContentTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts as back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the package list in the background and, once it returns, turns each JSON entry into
     * a WordRecord for the pager.
     */
    private class PackageListTask extends AsyncTask<String, String, Void> {
        /**
         * Held weakly so a destroyed activity can be collected while the request is in flight;
         * each step returns early when it is gone.
         */
        WeakReference<YourPackagesActivity> activityRef;
        InputStream stream = null;
        /**
         * Stays empty when the request or read fails, which makes the JSON parse in onPostExecute
         * throw, leaving the list without an adapter.
         */
        String body = "";

        public PackageListTask(YourPackagesActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            final YourPackagesActivity activity = activityRef.get();
            if (activity == null) return;
            if (isCancelled()) return;
        }

        /**
         * strings[0] is the list URL; body is filled here and read in onPostExecute, which
         * AsyncTask runs after this returns.
         */
        @Override
        protected Void doInBackground(String... strings) {
            final YourPackagesActivity activity = activityRef.get();
            if (activity == null) return null;
            if (isCancelled()) return null;

            try {
                String str = strings[0];

                java.net.URL url = new java.net.URL(str);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

                con.setRequestMethod("GET");
                con.setDoInput(true);
                // Connect and read each time out after 10 seconds; the exception is swallowed and
                // stream stays null.
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);

                con.connect();
                stream = con.getInputStream();
            } catch (Exception e) {

            }
            try {
                // With stream null this throws and is swallowed, so body keeps its empty default;
                // the newline added per line does not affect JSON parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                stream.close();
                body = sb.toString();
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            final YourPackagesActivity activity = activityRef.get();
            if (activity == null) return;
            if (isCancelled()) return;

            try {
                // Each entry must have packageName, packageWordCount, packageRate, imageUrl and
                // packageJson; a missing key throws, keeping the entries parsed so far but setting
                // no adapter.
                JSONArray packages = new JSONArray(body);
                activity.packages.clear();
                for (int idx = 0; idx < packages.length(); idx++) {
                    JSONObject packageObj = packages.getJSONObject(idx);

                    // WordRecord fields carry package data here: name, word count, rating,
                    // image URL and content URL.
                    WordRecord lessonPackage = new WordRecord();
                    lessonPackage.name = packageObj.getString("packageName");
                    lessonPackage.wordCount = packageObj.getInt("packageWordCount");
                    lessonPackage.rating = (float) packageObj.getInt("packageRate");
                    lessonPackage.imageUrl = packageObj.getString("imageUrl");
                    lessonPackage.contentUrl = packageObj.getString("packageJson");
                    activity.packages.add(lessonPackage);
                }
                YourPackagesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter gets the activity's own list object.
                        activity.packagesViewPager.setAdapter(new PackageAdapter(activity.packages));
                    }
                });
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Downloads one package's lesson JSON and installs it, writing lessons and new words to the
     * database here and fetching icons and images on separate threads.
     */
    private class PackageContentTask extends AsyncTask<String, String, Void> {
        WeakReference<YourPackagesActivity> activityRef;
        InputStream stream = null;
        String body = "";

        public PackageContentTask(YourPackagesActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            final YourPackagesActivity activity = activityRef.get();
            if (activity == null) return;
            if (isCancelled()) return;
        }

        /**
         * Same fetch as PackageListTask: the whole response goes into body, which stays empty on
         * any failure.
         */
        @Override
        protected Void doInBackground(String... strings) {
            final YourPackagesActivity activity = activityRef.get();
            if (activity == null) return null;
            if (isCancelled()) return null;

            try {
                String str = strings[0];

                java.net.URL url = new java.net.URL(str);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);

                con.connect();
                stream = con.getInputStream();
            } catch (Exception e) {

            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                stream.close();
                body = sb.toString();
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            final YourPackagesActivity activity = activityRef.get();
            if (activity == null) return;
            if (isCancelled()) return;

            try {
                // Expects an array of lessons, each with lessonName, lessonIcon and a words array
                // whose items carry term, definition, fromLanguage, toLanguage, icon and
                // pronunciation.
                JSONArray lessons = new JSONArray(body);

                // One slot per lesson icon, followed by one slot per word of that lesson
                int slotCount = lessons.length();
                for (int i = 0; i < lessons.length(); i++) {
                    slotCount += lessons.getJSONObject(i).getJSONArray("words").length();
                }

                // Example: two lessons with 3 and 1 words give slotCount = 2 + 4 = 6; lesson 0 uses slot 0
                // and its words slots 1 to 3, lesson 1 uses slot 4 and its word slot 5, matching
                // the order in which idx advances below.
                wordInstalled = new boolean[slotCount];

                int idx = 0;

                for (int i = 0; i < lessons.length(); i++) {
                    JSONObject lesson = lessons.getJSONObject(i);
                    final JSONArray words = lesson.getJSONArray("words");
                    final String lessonName = lesson.getString("lessonName");
                    final String lessonIcon = lesson.getString("lessonIcon");

                    // A lesson with the same name is reused, so reinstalling adds to it instead of
                    // creating a second lesson; getId supplies the id used for the icon and
                    // the words.
                    Phrase foundLesson = activity.database.findLessonByName(lessonName);
                    final int lessonId = foundLesson == null ? activity.database.insertLesson(lessonName).getId() : foundLesson.getId();

                    // The lesson icon is downloaded again even when the lesson already existed.
                    wordInstalled[idx] = false;
                    // idx keeps changing while the loop runs, so each thread captures its own
                    // final copy of its slot.
                    final int lessonIdx = idx;
                    Runnable lessonIconRunnable = new Runnable() {
                        @Override
                        public void run() {
                            String iconFileName = downloadFile(lessonIcon);
                            activity.database.updateLessonIcon(lessonId, iconFileName);
                            wordInstalled[lessonIdx] = true;
                            // Every thread checks after marking its slot, so whichever finishes
                            // last unlocks the controls, posting the view changes to the main
                            // thread.
                            if (activity.isAllInstalled()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadLayout.setEnabled(true);
                                        packagesViewPager.setEnabled(true);
                                        packagesViewPager.setUserInputEnabled(true);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    };
                    new Thread(lessonIconRunnable).start();

                    idx++;

                    for (int j = 0; j < words.length(); j++) {
                        JSONObject word = words.getJSONObject(j);
                        // The term is also the key for the duplicate check below.
                        final String term = word.getString("term");
                        final String definition = word.getString("definition");
                        final String fromLanguage = word.getString("fromLanguage");
                        final String toLanguage = word.getString("toLanguage");
                        final String imageUrl = word.getString("icon");
                        final String pronunciation = word.getString("pronunciation");

                        // A word whose term already exists in this lesson is skipped and its slot
                        // set at once; the check after the loop keeps it from holding back the unlock.
                        if (activity.database.findWord(lessonId, term).getId() == 0) {

                            // Saved with the current time in milliseconds and a null last
                            // argument; the image is attached later by updateWordImage once its
                            // file is downloaded.
                            final long wordId = activity.database.saveWord(
                                    lessonId,
                                    0,
                                    term,
                                    definition,
                                    fromLanguage,
                                    toLanguage,
                                    new Date().getTime(),
                                    pronunciation,
                                    null
                            );

                            wordInstalled[idx] = false;
                            final int wordIdx = idx;
                            Runnable iconRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    String iconFileName = downloadFile(imageUrl);
                                    // saveWord returns a long but updateWordImage takes an int, so
                                    // the id is narrowed here.
                                    activity.database.updateWordImage((int) wordId, iconFileName);
                                    wordInstalled[wordIdx] = true;
                                    if (activity.isAllInstalled()) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadLayout.setEnabled(true);
                                                packagesViewPager.setEnabled(true);
                                                packagesViewPager.setUserInputEnabled(true);
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            };
                            new Thread(iconRunnable).start();
                        } else {
                            wordInstalled[idx] = true;
                        }
                        // Advances for new and existing words alike, keeping slot positions
                        // aligned with the count made above.
                        idx++;
                    }
                }
                // The downloads may all have finished before the loop set its own slots.
                if (activity.isAllInstalled()) {
                    downloadLayout.setEnabled(true);
                    packagesViewPager.setEnabled(true);
                    packagesViewPager.setUserInputEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // The download failed or the JSON is malformed: unlock the controls and say so.
                downloadLayout.setEnabled(true);
                packagesViewPager.setEnabled(true);
                packagesViewPager.setUserInputEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
