/*
 * Shows the lessons stored in a TranslatorDatabase as a paged, searchable list, in one column in
 * portrait and a two-column grid in landscape. Each query reads 15 rows. A search, closing the
 * search box or reloadLessons replaces the list with the first page, and scrolling to the last row
 * appends the next page after a short delay. Lessons selected through the adapter can be deleted
 * together with their icon and word picture files. On first start, loadPresampleData runs on an
 * executor thread to insert bundled lessons, words and pictures, then marks the data as installed
 * and reloads the list.
 */
package com.ixlatra.urduchinesetranslator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlatra.urduchinesetranslator.adapter.LessonAdapter2;
import com.ixlatra.urduchinesetranslator.callback.ToggleListener;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives selection toggles from LessonAdapter2 through ToggleListener; they show or hide the
 * bottom delete bar.
 */
public class YourLessonsActivity extends BaseActivity implements ToggleListener {
    private ImageView packagesButton;
    private CustomBackIcon backButton;
    RecyclerView lessonList;
    /**
     * Built over the lessons list, so every change to that list here is followed by a notify call.
     */
    LessonAdapter2 lessonAdapter;

    private ProgressBar progressBar;

    private FloatingActionButton addLessonButton;
    private TranslatorDatabase lessonDatabase;
    private Dialog installDialog;

    /**
     * Rows shown by the adapter; a null entry is the loading placeholder added by loadMoreLessons.
     */
    ArrayList<Phrase> lessons = new ArrayList<>();
    /**
     * Runs the remote package check and the sample-data seeding off the UI thread; shutdownNow is
     * called on it in onDestroy.
     */
    ExecutorService executor = Executors.newFixedThreadPool(4);
    private LinearLayout deleteButton;
    private Dialog deleteDialog;
    private LinearLayout cancelBar;
    private LinearLayout bottomBar;
    private RecyclerView.LayoutManager linearLayoutManager;
    private RecyclerView.LayoutManager gridLayoutManager;
    private CustomSearchView searchView;
    private AppPreferences preferences;
    /**
     * Number of 15-row pages now in the list, set to 1 whenever a first page is loaded.
     */
    private int currentPage = 0;
    /**
     * True while a page load is pending, so the scroll listener does not start a second one.
     */
    boolean loadingMore = false;
    /**
     * Number of lessons matching the current query; paging stops once the list holds this many.
     */
    private int totalCount;
    /**
     * Read from the DIRECTION extra, defaulting to 0; decides where the back button goes.
     */
    private int direction;
    /**
     * Set to true when onStart hands seeding to the executor.
     */
    private boolean seeding = false;

    /**
     * Appends page number page of the current search. Page n starts at row (n - 1) * 15, so page 2
     * reads rows 15 to 29 and page 3 starts at row 30. The null row is added first so the adapter
     * has a last row to show while the query waits.
     */
    private void loadMoreLessons(int page) {
        lessons.add(null);
        lessonAdapter.notifyItemInserted(lessons.size() - 1);
        // new Handler() binds to the calling thread's looper; the only caller is the scroll
        // listener on the UI thread, so the runnable can touch the views.
        final Handler handler = new Handler();
        // The query runs after a 2-second delay on this Handler's thread. The placeholder is
        // removed before real rows are added, so it is never counted as a lesson. When a search or
        // reload has replaced the list meanwhile, the placeholder is gone and this page is dropped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int placeholder = lessons.indexOf(null);
                if (placeholder < 0) {
                    loadingMore = false;
                    return;
                }
                lessons.remove(placeholder);
                lessonAdapter.notifyItemRemoved(placeholder);
                // The search text is read when the runnable runs, not when the load was requested,
                // so text typed during the delay decides which rows come back.
                List<Phrase> nextLessons = lessonDatabase.searchLessons(searchView.getQuery().toString(), (page - 1) * 15, 15);
                for (int i = 0; i < nextLessons.size(); i++) {
                    // Only id, name and icon file are carried into the Phrase objects added to the
                    // list.
                    Phrase lesson = new Phrase();
                    lesson.setId(nextLessons.get(i).getId());
                    lesson.setName(nextLessons.get(i).getName());
                    lesson.setIconFile(nextLessons.get(i).getIconFile());

                    lessons.add(lesson);
                }
                // One notifyDataSetChanged covers all rows appended by the loop.
                lessonAdapter.notifyDataSetChanged();
                loadingMore = false;
            }
        }, 2000);
    }

    /**
     * Resets the list to the first 15 lessons with no filter, recounts all lessons, shows the list
     * and leaves selection mode. The work is posted to the UI thread, so it can be called from the
     * seeding thread as well as from onResume and the delete dialog.
     */
    private void reloadLessons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<Phrase> lessonsDB = lessonDatabase.searchLessons("", 0, 15);
                // Restarting the page counter at 1 makes the next scroll load ask for page 2.
                currentPage = 1;
                totalCount = lessonDatabase.countLessonsByName("");
                // The list is refilled in place, since it is the object handed to the adapter in
                // onCreate.
                lessons.clear();
                lessons.addAll(lessonsDB);
                lessonAdapter.notifyDataSetChanged();
                lessonList.setVisibility(View.VISIBLE);
                addLessonButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Leaving selection mode and hiding the bottom bar here means the bar is gone
                // after every reload, including the one after a delete.
                lessonAdapter.setSelectionMode(false);
                updateBottomBar(false);
            }
        });
    }

    /**
     * Swaps the add button for the bottom bar while lessons are selected, and back again. The
     * ABOVE rule on the list's RelativeLayout params keeps the last rows from sitting behind the
     * bar; removing it lets the list reach the bottom again.
     */
    private void updateBottomBar(boolean show) {
        if (show) {
            bottomBar.setVisibility(View.VISIBLE);
            addLessonButton.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) lessonList.getLayoutParams()).addRule(RelativeLayout.ABOVE, bottomBar.getId());
        } else {
            bottomBar.setVisibility(View.GONE);
            addLessonButton.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) lessonList.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
        }
    }

    @Override
    public void onToggle(boolean isChecked) {
        // true shows the delete bar and hides the add button.
        updateBottomBar(isChecked);
    }

    /**
     * Looks up the views, builds the adapter and both layout managers and registers every
     * listener; the rows themselves are loaded later, by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_lessons);
        direction = getIntent().getIntExtra("DIRECTION", 0);
        preferences = new AppPreferences(this);

        lessonList = findViewById(R.id.lesson_list);
        addLessonButton = findViewById(R.id.fab_add_lesson);
        progressBar = findViewById(R.id.pb_installing);
        backButton = findViewById(R.id.img_back);
        searchView = findViewById(R.id.sv_search);
        packagesButton = findViewById(R.id.img_packages);
        deleteButton = findViewById(R.id.ll_delete);
        RelativeLayout rlMainContainer = findViewById(R.id.rl_your_lessons);
        cancelBar = findViewById(R.id.ll_cancel);
        deleteDialog = new Dialog(this);
        bottomBar = findViewById(R.id.ll_bottom_bar);

        // Opened once here and closed in onDestroy; every query in this activity goes through this
        // instance.
        lessonDatabase = new TranslatorDatabase(this);

        addLessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(YourLessonsActivity.this, AddLessonActivity.class);
                // With CLEAR_TOP, an AddLessonActivity already in the task is brought forward with
                // the activities above it closed, rather than a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Hidden until the first page is loaded; the progress bar covers the wait, which can
        // include seeding on first start.
        lessonList.setVisibility(View.GONE);
        addLessonButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        lessonAdapter = new LessonAdapter2(this, lessons);

        linearLayoutManager = new LinearLayoutManager(this);
        // Two columns in landscape; both managers are kept so the scroll listener can query the
        // one matching the orientation.
        gridLayoutManager = new GridLayoutManager(this, 2);
        if (AppUtils.isLandscape(this)) {
            lessonList.setLayoutManager(gridLayoutManager);
        } else {
            lessonList.setLayoutManager(linearLayoutManager);
        }
        lessonAdapter.setSelectionListener(this);
        lessonList.setAdapter(lessonAdapter);
        // An empty remote package URL resource hides the packages button at once; the executor
        // check at the end of onCreate can also hide it later.
        if ("".equals(getString(R.string.remote_package_url))) {
            packagesButton.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // direction 0 returns to the previous screen, otherwise open the main screen
                if (direction == 0) {
                    YourLessonsActivity.this.onBackPressed();
                } else {
                    // Otherwise MainActivity is opened, with CLEAR_TOP closing any screens above
                    // it if it is already in the task.
                    Intent intent = new Intent(YourLessonsActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        packagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentToPackages = new Intent(YourLessonsActivity.this, YourPackagesActivity.class);
                intentToPackages.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToPackages.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentToPackages);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Replaces the list with the first 15 matches on every change of the text and scrolls
            // to the top, so paging starts over for the new query. Returning false leaves the
            // SearchView's default handling in place.
            @Override
            public boolean onQueryTextChange(String s) {
                lessons.clear();
                lessons.addAll(lessonDatabase.searchLessons(s, 0, 15));
                totalCount = lessonDatabase.countLessonsByName(s);
                lessonAdapter.notifyDataSetChanged();
                lessonList.scrollToPosition(0);
                currentPage = 1;
                return false;
            }

            // Same reset as a text change, without the scroll to the top.
            @Override
            public boolean onQueryTextSubmit(String s) {
                lessons.clear();
                lessons.addAll(lessonDatabase.searchLessons(s, 0, 15));
                totalCount = lessonDatabase.countLessonsByName(s);
                lessonAdapter.notifyDataSetChanged();
                currentPage = 1;
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Closing the search box restores the unfiltered first page and the count of all lessons.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                lessons.clear();
                lessons.addAll(lessonDatabase.searchLessons("", 0, 15));
                totalCount = lessonDatabase.countLessonsByName("");
                lessonAdapter.notifyDataSetChanged();
                currentPage = 1;
                return false;
            }
        });

        lessonList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A page is requested only when no load is pending, the last row is fully visible
                // and fewer rows are shown than totalCount. With 15 rows and totalCount 40,
                // reaching row index 14 asks for page 2; with 40 of 40 shown, nothing happens.
                if (!loadingMore) {
                    if (AppUtils.isLandscape(YourLessonsActivity.this)) {
                        // GridLayoutManager extends LinearLayoutManager, so the cast gives
                        // findLastCompletelyVisibleItemPosition for the grid as well.
                        if ((gridLayoutManager != null && ((LinearLayoutManager) gridLayoutManager).findLastCompletelyVisibleItemPosition() == lessons.size() - 1)) {
                            if (lessons.size() < totalCount) {
                                // currentPage is incremented before the call, so the page passed
                                // is the one after those already shown.
                                loadMoreLessons(++currentPage);
                                loadingMore = true;
                            }
                        }
                    } else {
                        if ((linearLayoutManager != null && ((LinearLayoutManager) linearLayoutManager).findLastCompletelyVisibleItemPosition() == lessons.size() - 1)) {
                            if (lessons.size() < totalCount) {
                                loadMoreLessons(++currentPage);
                                loadingMore = true;
                            }
                        }
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dialog is shown once the activity is finishing, since its window is being
                // torn down.
                if (!isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(YourLessonsActivity.this);
                    builder.setMessage(getResources().getString(R.string.remove_selected_lessons));
                    builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            List<Phrase> selectedLessons = lessonAdapter.getSelectedLessons();
                            // Ids are taken from getId, which is used as the lesson id
                            // throughout this screen.
                            Integer[] ids = new Integer[selectedLessons.size()];
                            // collect the words' files so they are deleted too
                            List<String> wordImageFiles = new ArrayList<>();
                            // Word pictures are gathered before deleteLessons runs, while the
                            // lessons' words can still be looked up by lesson id.
                            List<Word> wordsFromLesson;
                            for (int i = 0; i < selectedLessons.size(); i++) {
                                ids[i] = selectedLessons.get(i).getId();
                                wordsFromLesson = lessonDatabase.searchWordsInLesson("", selectedLessons.get(i).getId(), "ASC");
                                for (Word word : wordsFromLesson) {
                                    if (!TextUtils2.isEmpty(word.getImageFile())) {
                                        wordImageFiles.add(word.getImageFile());
                                    }
                                }
                            }
                            // Rows are removed first and files after; a file that is already gone
                            // is skipped by the exists checks below.
                            lessonDatabase.deleteLessons(ids);
                            for (int i = 0; i < selectedLessons.size(); i++) {
                                // The lesson's iconFile field holds its icon file name in app
                                // storage, as set by updateLessonIcon during seeding.
                                String lessonIconName = selectedLessons.get(i).getIconFile();
                                // Paths are rebuilt under getFilesDir, the directory
                                // loadPresampleData writes the pictures into.
                                File local = new File(getFilesDir() + "/" + lessonIconName);
                                if (local.exists()) {
                                    local.delete();
                                }
                            }
                            for (String file : wordImageFiles) {
                                File localImage = new File(getFilesDir() + "/" + file);
                                if (localImage.exists()) {
                                    localImage.delete();
                                }
                            }
                            // reloadLessons also clears selection mode and hides the bottom bar.
                            reloadLessons();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Kept so onDestroy can dismiss the dialog if it is still showing.
                    deleteDialog = builder.show();
                }
            }
        });

        cancelBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the selection without deleting anything and brings back the add button.
                lessonAdapter.clearSelection();
                addLessonButton.setVisibility(View.VISIBLE);
                updateBottomBar(false);
            }
        });

        // The availability check runs on the executor; only the view change is posted back to the
        // UI thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!AppUtils.isRemotePackageAvailable(YourLessonsActivity.this)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            packagesButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Releases the adapter and the database and dismisses any open dialog so no window outlives
     * the activity. shutdownNow then interrupts tasks still running on the executor.
     */
    @Override
    protected void onDestroy() {
        if (lessonAdapter != null) {
            lessonAdapter.release();
        }
        if (lessonDatabase != null) {
            lessonDatabase.close();
        }
        if (installDialog != null && installDialog.isShowing()) {
            installDialog.dismiss();
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Reloads the first page each time the screen comes back, so lessons added in
     * AddLessonActivity show up. onStart runs before this, so on first launch this reload can run
     * while seeding is still filling the database; seeding reloads again when it ends.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadLessons();
    }

    /**
     * Seeds the bundled sample data until the isInstallSampleData preference records it as done.
     * Afterwards, or at once when already installed, the install package dialog is offered only
     * while its preference is true, and that preference is set to false as soon as the dialog is
     * shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!preferences.isInstallSampleData()) {
            // A seeding started by an earlier onStart is still running; a second one would
            // insert its lessons, words and pictures again.
            if (seeding) {
                return;
            }
            seeding = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadPresampleData();
                    // The dialog is posted to the UI thread because this runnable runs on an
                    // executor thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (preferences.isShowInstallPackageDialog() && AppUtils.hasRemotePackageUrl(YourLessonsActivity.this)) {
                                showInstallPackageDialog();
                                preferences.setShowInstallPackageDialog(false);
                            }

                        }
                    });
                }
            });
        } else {
            lessonList.setVisibility(View.VISIBLE);
            addLessonButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (preferences.isShowInstallPackageDialog() && AppUtils.hasRemotePackageUrl(this)) {
                showInstallPackageDialog();
                preferences.setShowInstallPackageDialog(false);
            }
        }
    }

    /**
     * Inserts the lessons and words described in the bundled JSON asset, then copies their
     * pictures from the bundled zip asset into app storage. Lessons are matched by name and words
     * by lesson id and term, so existing rows are reused rather than inserted again. Each early
     * exit still sets the installed flag and reloads, so a missing asset does not make onStart
     * retry seeding. Runs on an executor thread; reloadLessons posts its own UI work.
     */
    public void loadPresampleData() {
        // read the bundled JSON file with the lessons and their words
        String fileJsonName = getString(R.string.presample_local_json_file);
        if ("".equals(fileJsonName)) {
            preferences.setInstallSampleData(true);
            reloadLessons();
            return;
        }
        String json = readAssetText(fileJsonName);
        if (json == null) {
            preferences.setInstallSampleData(true);
            reloadLessons();
            return;
        }

        // key is the lesson icon
        final Map<String, Integer> lessonIDs = new HashMap<>();
        // key is lesson name/word icon
        final Map<String, Long> wordIDs = new HashMap<>();
        Phrase lesson;
        Word word;
        try {
            // Expects an array of objects with lessonName, lessonIcon and a words array whose
            // items have term, definition, fromLanguage, toLanguage, icon and pronunciation. A
            // missing key throws JSONException, which ends the whole parse and leaves the
            // remaining lessons out.
            final JSONArray lessonsJsonArray = new JSONArray(json);
            for (int i = 0; i < lessonsJsonArray.length(); i++) {
                JSONObject obj = lessonsJsonArray.getJSONObject(i);
                String lessonName = obj.getString("lessonName");
                String lessonIcon = obj.getString("lessonIcon");
                int lessonID;
                lesson = lessonDatabase.findLessonByName(lessonName);
                if (lesson == null) {
                    Phrase insertedLesson = lessonDatabase.insertLesson(lessonName);
                    lessonID = insertedLesson.getId();
                    lessonIDs.put(lessonIcon, insertedLesson.getId());
                } else {
                    lessonID = lesson.getId();
                    lessonIDs.put(lessonIcon, lesson.getId());
                }
                JSONArray words = obj.getJSONArray("words");
                for (int j = 0; j < words.length(); j++) {
                    JSONObject objW = words.getJSONObject(j);
                    String wordTerm = objW.getString("term");
                    String wordDefinition = objW.getString("definition");
                    String fromLanguage = objW.getString("fromLanguage");
                    String toLanguage = objW.getString("toLanguage");
                    // The key joins lesson name and icon: lessonName Animals with icon cat.png
                    // gives Animals/cat.png, which is later compared with zip entry names.
                    String key = lessonName + "/" + objW.getString("icon");
                    String wordPronunciation = objW.getString("pronunciation");
                    word = lessonDatabase.findWord(lessonID, wordTerm);
                    // A Word with id 0 is treated as not found; only then is a new word saved with
                    // id 0 and the current time, and the id saveWord returns is stored under the
                    // key.
                    if (word.getId() == 0) {
                        wordIDs.put(key, lessonDatabase.saveWord(lessonID, 0, wordTerm, wordDefinition, fromLanguage, toLanguage, new Date().getTime(), wordPronunciation, null));
                    } else {
                        wordIDs.put(key, Long.valueOf(word.getId()));
                    }
                }
            }
        } catch (JSONException e) {
        }
        String zipFileName = getString(R.string.presample_local_data_file);
        if ("".equals(zipFileName)) {
            preferences.setInstallSampleData(true);
            reloadLessons();
            return;
        }
        // try-with-resources closes both streams; each entry's name is looked up in both maps to
        // decide whether it is a lesson icon, a word picture, or ignored.
        try (InputStream is = getAssets().open(zipFileName);
             ZipInputStream zipIs = new ZipInputStream(is)) {
            ZipEntry zEntry = null;
            while ((zEntry = zipIs.getNextEntry()) != null) {
                if (!zEntry.isDirectory()) {
                    int lessonID = 0;
                    if (lessonIDs.containsKey(zEntry.getName())) {
                        lessonID = lessonIDs.get(zEntry.getName());
                        // A new random UUID name is drawn until no file with that name exists in
                        // getFilesDir, so the copy does not overwrite an existing file.
                        String fileName = UUID.randomUUID().toString();
                        File local = new File(getFilesDir() + "/" + fileName);
                        while (local.exists()) {
                            fileName = UUID.randomUUID().toString();
                            local = new File(getFilesDir() + "/" + fileName);
                        }

                        FileOutputStream fout = new FileOutputStream(local);

                        // Copies in 16 KB chunks; read returns -1 at the end of the current entry,
                        // not of the whole zip.
                        byte[] buffer = new byte[16384];
                        int read;
                        try {
                            while ((read = zipIs.read(buffer)) != -1) {
                                fout.write(buffer, 0, read);
                            }
                        } catch (IOException e) {
                            // A write failure is reported with a low storage toast on the UI
                            // thread; the file is still closed and its name still recorded below.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(YourLessonsActivity.this, getString(R.string.low_storage_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        fout.close();
                        // Only the file name is stored; the delete handler rebuilds the full path
                        // under getFilesDir.
                        lessonDatabase.updateLessonIcon(lessonID, fileName);
                        zipIs.closeEntry();
                    }
                    // Word pictures are matched on the lessonName/icon key built while parsing the
                    // JSON.
                    long wordID = 0;
                    if (wordIDs.containsKey(zEntry.getName())) {
                        wordID = wordIDs.get(zEntry.getName());
                        String fileName = UUID.randomUUID().toString();
                        File local = new File(getFilesDir() + "/" + fileName);
                        while (local.exists()) {
                            fileName = UUID.randomUUID().toString();
                            local = new File(getFilesDir() + "/" + fileName);
                        }
                        FileOutputStream fout = new FileOutputStream(local);

                        byte[] buffer = new byte[16384];
                        int read;
                        try {
                            while ((read = zipIs.read(buffer)) != -1) {
                                fout.write(buffer, 0, read);
                            }
                        } catch (IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(YourLessonsActivity.this, getString(R.string.low_storage_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        fout.close();
                        // saveWord ids are held as long and narrowed to int for updateWordImage.
                        lessonDatabase.updateWordImage((int) wordID, fileName);
                        zipIs.closeEntry();
                    }
                }
            }
        } catch (IOException e) {
        }
        // Reached once both assets are handled, even when parsing or copying threw, so seeding
        // runs only until this flag is saved.
        preferences.setInstallSampleData(true);
        reloadLessons();
    }

    /**
     * Reads a whole asset as UTF-8 text in a single read into a buffer sized by available().
     * Returns null on IOException, which loadPresampleData treats as having no sample data.
     */
    public String readAssetText(String filename) {
        try {
            InputStream is = getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Offers to open the packages screen. The dialog is kept in installDialog so onDestroy can
     * dismiss it, and nothing is shown while the activity is finishing.
     */
    public void showInstallPackageDialog() {
        if (!isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(YourLessonsActivity.this);
            builder.setMessage(getResources().getString(R.string.install_package_content));
            builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intentToPackages = new Intent(YourLessonsActivity.this, YourPackagesActivity.class);
                    intentToPackages.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToPackages.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentToPackages);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            installDialog = builder.show();
        }
    }
}
