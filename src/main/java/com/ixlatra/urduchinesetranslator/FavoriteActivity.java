/*
 * Shows the saved favorite entries (the history rows the database keeps under type 2) in a paged
 * RecyclerView, 15 rows per page, and lets the user search, sort, delete with undo, clear all, and
 * move entries into lessons. onCreate loads the first page and wires up the search view, the sort
 * spinner and a scroll listener. Each of these reloads the same way: it clears the favorites list,
 * fetches page one again from TranslatorDatabase, recounts the matches into favoriteCount and
 * resets page to 1. Reaching the last row appends further pages through loadMoreFavorites, guarded
 * by the loading flag. Swipes and delete taps remove rows through the adapter and offer undo, and
 * the lifecycle callbacks toggle a shared preference flag and close the adapter and database.
 */
package com.ixlatra.urduchinesetranslator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ixlatra.urduchinesetranslator.database.Course;
import com.ixlatra.urduchinesetranslator.database.Flashcard;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TitledItem;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.dialog.SearchDialog;
import com.ixlatra.urduchinesetranslator.callback.ItemActionListener;
import com.ixlatra.urduchinesetranslator.callback.SwipeCallback;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;

import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat;
import ir.mirrajabi.searchdialog.core.SearchResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the swipe listener, delete listener and item action listener for its own HistoryAdapter,
 * so every row gesture ends in one of the callbacks below.
 */
public class FavoriteActivity extends BaseActivity implements SwipeCallback.SwipeListener, HistoryAdapter.OnHistoryItemDeleteListener, ItemActionListener {
    private SharedPreferences preferences;
    private TranslatorDatabase database;
    /**
     * Holds the rows currently shown, possibly ending with a null placeholder while a page loads.
     * This list object is given to the adapter, so every change here is followed by an adapter
     * notify call.
     */
    private ArrayList<Flashcard> favorites;

    private CustomSearchView searchView;

    private TextView favoriteTitle;
    private ImageView favoriteIcon, deleteButton;
    private RecyclerView favoriteList;
    private TextView counterText;
    private LinearLayout favoriteContainer;

    private HistoryAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Filled once by populateSortOptions in onCreate. The spinner, search and paging code all read
     * the current option from it through sortIndex.
     */
    public ArrayList<Course> sortOptions = new ArrayList<>();
    /**
     * Index of the chosen entry in sortOptions. It starts at 0, the date newest-first option.
     */
    private int sortIndex;
    /**
     * Number of the last page loaded. It becomes 1 after the first 15 rows load, and the scroll
     * listener pre-increments it, so the second page asks for offset (2 - 1) * 15 = 15.
     */
    private int page = 0;
    /**
     * Set once a page load is scheduled and cleared when its delayed task runs, so repeated scroll
     * events at the list end start only one load.
     */
    boolean loading = false;
    /**
     * Total of matching rows as counted by the database, kept in step by hand on delete, undo and
     * move. It stays 0 until a reload handler sets it, and while it is 0 the scroll listener loads
     * no further pages.
     */
    private int favoriteCount;
    private View backButton;

    private Dialog typeDialog;
    private ListView typeListView;
    private List<Phrase> lessons;

    /**
     * Returns to MainActivity. FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
     * MainActivity instance instead of stacking a new one.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    /**
     * Turns each lesson into a TitledItem for the search dialog. The id is set separately because
     * the constructor takes only the name and icon file. It queries the database on every call, so
     * the picker lists the lessons that exist at that moment.
     */
    private ArrayList<TitledItem> buildLessonChoices() {
        ArrayList<Phrase> allLessons = database.getAllLessons();
        ArrayList<TitledItem> choices = new ArrayList<>();
        for (Phrase lesson : allLessons) {
            TitledItem item = new TitledItem(lesson.getName(), lesson.getIconFile());
            item.setId(lesson.getId());
            choices.add(item);
        }
        return choices;
    }

    /**
     * Builds the lesson dialog with one "add to" line per lesson and stores the lesson list in
     * lessons, which onItemAction checks later. That list is read only here, during onCreate.
     */
    private void setupTypeDialog() {
        typeDialog = new Dialog(FavoriteActivity.this);
        typeDialog.setContentView(R.layout.history_type_dialog);
        typeDialog.setTitle(getString(R.string.select_history_type));

        typeListView = typeDialog.findViewById(R.id.lv_type_selection);

        lessons = database.getAllLessons();
        String[] choices = new String[lessons.size()];
        for (int i = 0; i < lessons.size(); i++) {
            String lessonName = lessons.get(i).getName();
            choices[i] = String.format(getString(R.string.add_to), lessonName);
        }

        ArrayList<String> choiceList = new ArrayList<>();
        for (String option : choices) {
            choiceList.add(option);
        }

        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, choiceList);

        typeListView.setAdapter(listAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        backButton = findViewById(R.id.img_back);
        deleteButton = findViewById(R.id.img_delete);
        searchView = findViewById(R.id.sv_search_favorite);
        favoriteIcon = findViewById(R.id.img_favorite);
        favoriteTitle = findViewById(R.id.txt_favorite);
        favoriteList = findViewById(R.id.rv_favorite);
        counterText = findViewById(R.id.txt_favorite_counter);
        favoriteContainer = findViewById(R.id.activity_favorite);

        backButton.setOnClickListener(backClickListener);

        // The preference file opened here is written by the lifecycle methods below.
        preferences = getSharedPreferences("preference_translator_key", MODE_PRIVATE);
        database = new TranslatorDatabase(this);

        // Runs after the database is created, because it reads all lessons from it.
        setupTypeDialog();

        /* History List rendering block */
        favorites = database.searchHistoryType2("", "created_date",
                "DESC", 0, 15);
        // The first page above uses empty text, newest first, offset 0 and 15 rows, which matches
        // sortIndex 0.
        adapter = new HistoryAdapter(getApplicationContext(), favorites, counterText);
        layoutManager = new LinearLayoutManager(this);
        adapter.actionListener = this;
        adapter.itemDeleteListener = this;
        favoriteList.setLayoutManager(layoutManager);
        favoriteList.setAdapter(adapter);
        // Marks page one as loaded, so the next scroll load asks for page 2.
        page++;

        // Only left swipes are handled and there are no drag directions; each swipe is reported to
        // onSwiped.
        SwipeCallback swipeCallback = new SwipeCallback(0, ItemTouchHelper.LEFT, this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(favoriteList);

        // Both search callbacks reload page one for the typed text under the current sort option.
        // They return false, which leaves the search view's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // sortOptions is filled later in onCreate, before any user typing can fire this
                // callback.
                Course currentOption = sortOptions.get(sortIndex);
                String sortedBy = currentOption.getSortField();
                String sortDirection = currentOption.getSortOrder();

                favorites.clear();
                favorites.addAll(database.searchHistoryType2(query, sortedBy,
                        sortDirection, 0, 15));

                adapter.notifyDataSetChanged();
                favoriteCount = database.countHistoryType2(query, sortedBy, sortDirection);
                counterText.setText(getResources().getString(R.string.counter, favoriteCount));
                // Resets paging because the list now holds only the first page of the new result.
                page = 1;
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Course currentOption = sortOptions.get(sortIndex);
                String sortedBy = currentOption.getSortField();
                String sortDirection = currentOption.getSortOrder();

                favorites.clear();
                favorites.addAll(database.searchHistoryType2(query, sortedBy,
                        sortDirection, 0, 15));

                adapter.notifyDataSetChanged();
                favoriteCount = database.countHistoryType2(query, sortedBy, sortDirection);
                counterText.setText(getResources().getString(R.string.counter, favoriteCount));
                page = 1;
                return false;
            }
        });

        // Hides the header while the search field is open; onClose shows it again.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteIcon.setVisibility(View.GONE);
                favoriteTitle.setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                favoriteIcon.setVisibility(View.VISIBLE);
                favoriteTitle.setVisibility(View.VISIBLE);

                // Closing the search reloads with empty text, so the full list returns under the
                // current sort.
                Course currentOption = sortOptions.get(sortIndex);
                String sortedBy = currentOption.getSortField();
                String sortDirection = currentOption.getSortOrder();

                favorites.clear();
                favorites.addAll(database.searchHistoryType2("", sortedBy,
                        sortDirection, 0, 15));

                adapter.notifyDataSetChanged();
                favoriteCount = database.countHistoryType2("", sortedBy, sortDirection);
                counterText.setText(getResources().getString(R.string.counter, favoriteCount));
                page = 1;
                return false;
            }
        });
        /*END History List rendering block */

        counterText.setText(getResources().getString(R.string.counter, favorites.size()));
        // Clears all favorites after the user confirms in an alert dialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteActivity.this);
                builder.setMessage(getResources().getString(R.string.clear_all_data));
                builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The image file names are read before the rows are deleted, since they
                        // can no longer be looked up once deleteHistoryType2 has run.
                        List<Flashcard> historyList = database.searchHistoryByType("", 2);
                        List<String> filesToDelete = new ArrayList<>();
                        for (Flashcard history : historyList) {
                            if (!TextUtils2.isEmpty(history.getImageFile())) {
                                filesToDelete.add(history.getImageFile());
                            }
                        }

                        database.deleteHistoryType2();

                        // remove files
                        for (String path : filesToDelete) {
                            // Stored paths are relative to the app's files directory.
                            File file = new File(getFilesDir() + "/" + path);
                            if (file.exists())
                                file.delete();
                        }

                        // Reloads the first page with empty text, newest first.
                        favorites.clear();
                        favorites.addAll(database.searchHistoryType2("", "created_date",
                                "DESC", 0, 15));
                        adapter.notifyDataSetChanged();
                        favoriteCount = database.countHistoryType2("", "created_date",
                                "DESC");
                        counterText.setText(getResources().getString(R.string.counter, favoriteCount));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        Spinner sortBySpinner = findViewById(R.id.spinner_sort_by);
        // Must run before the adapter is built, because SortByAdapter is given the sortOptions
        // list.
        populateSortOptions();
        SortByAdapter sortByAdapter = new SortByAdapter(this, R.layout.sortby_spinner_item,
                sortOptions, getResources());

        sortBySpinner.setAdapter(sortByAdapter);

        sortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored so that search, close and paging reuse the chosen order. The search
                // view's current text is passed again, so a sort change keeps the active filter.
                sortIndex = position;
                Course option = sortOptions.get(position);
                String sortedBy = option.getSortField();
                String sortDirection = option.getSortOrder();

                favorites.clear();
                favorites.addAll(database.searchHistoryType2(searchView.getQuery().toString(), sortedBy,
                        sortDirection, 0, 15));

                adapter.notifyDataSetChanged();
                favoriteCount = database.countHistoryType2(searchView.getQuery().toString(),
                        sortedBy, sortDirection);
                counterText.setText(getResources().getString(R.string.counter, favoriteCount));
                page = 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        favoriteList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page only when the last row is fully visible and fewer rows are
                // shown than favoriteCount. For example, with 15 rows shown and a count of 40,
                // reaching row 14 loads page 2. The null placeholder counts in favorites.size(),
                // but loading stays true until it is removed.
                if (!loading && layoutManager != null && ((LinearLayoutManager) layoutManager)
                        .findLastCompletelyVisibleItemPosition() == favorites.size() - 1 && favorites.size() < favoriteCount) {
                    loadMoreFavorites(++page);
                    loading = true;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismisses any open dialog before the window goes away, then closes the adapter and the
        // database.
        if (typeDialog != null && typeDialog.isShowing()) {
            typeDialog.dismiss();
        }

        if (adapter != null)
            adapter.close();

        if (database != null)
            database.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart and onResume both set preference_active to true and onStop sets it to false, so
        // the flag is true while this screen is started.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_active", true);
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_active", true);
        editor.apply();
    }

    @Override
    protected void onStop() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_active", false);
        editor.apply();
        if (typeDialog != null && typeDialog.isShowing())
            typeDialog.dismiss();
        super.onStop();
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof HistoryAdapter.HistoryViewHolder) {
            Flashcard item = favorites.get(viewHolder.getAdapterPosition());
            int deletedIndex = viewHolder.getAdapterPosition();
            adapter.removeItem(viewHolder.getAdapterPosition());
            favoriteCount--;
            counterText.setText(getResources().getString(R.string.counter, favoriteCount));

            String message = String.format(getString(R.string.remove_favorite), item.getText());
            Snackbar snackbar = Snackbar.make(favoriteContainer, message, Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.restoreItem(item, deletedIndex);
                    favoriteCount++;
                    counterText.setText(getResources().getString(R.string.counter, favoriteCount));
                }
            });

            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {

                    // the sound file is removed on every dismissal but undo
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        // Any other dismissal, such as a timeout or a swipe away, deletes the file
                        // that getImageFile names from the files directory.
                        String soundPath = item.getImageFile();
                        if (!TextUtils2.isEmpty(soundPath)) {
                            File file = new File(getFilesDir() + "/" + soundPath);
                            if (file.exists())
                                file.delete();
                        }
                    }
                }
            });

            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    @Override
    public void onDeleteRequested(int deletedIndex) {
        Flashcard item = favorites.get(deletedIndex);
        adapter.removeItem(deletedIndex);
        favoriteCount--;
        counterText.setText(getResources().getString(R.string.counter, favoriteCount));

        String message = String.format(getString(R.string.remove_favorite), item.getText());
        Snackbar snackbar = Snackbar.make(favoriteContainer, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.restoreItem(item, deletedIndex);
                favoriteCount++;
                counterText.setText(getResources().getString(R.string.counter, favoriteCount));
            }
        });

        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * Lets the user pick a lesson for the entry. On selection the entry is saved to that lesson
     * through the database, then dropped from this list and from the count.
     */
    private void showLessonPicker(final Flashcard entry) {
        // Open search dialog
        String title = getString(R.string.select_history_type);
        String searchText = getString(R.string.select_history_type_search_text);

        SearchDialog<TitledItem> searchDialog = new SearchDialog<TitledItem>(
                FavoriteActivity.this, title, searchText, null, buildLessonChoices(),
                new SearchResultListener<TitledItem>() {
                    @Override
                    public void onSelected(BaseSearchDialogCompat dialog, TitledItem item, int position) {
                        // Rebuilds the chosen lesson from the choice fields: id holds the id,
                        // name the name and iconFile the icon file.
                        Phrase selectedLesson = new Phrase();
                        selectedLesson.setId(item.getId());
                        selectedLesson.setName(item.getName());
                        selectedLesson.setIconFile(item.getIconFile());

                        // Save it now
                        database.saveHistoryToLesson(entry, selectedLesson);
                        // Removes the entry by object rather than by position, so the index it had
                        // when the picker opened does not matter.
                        favorites.remove(entry);
                        adapter.notifyDataSetChanged();
                        favoriteCount--;
                        counterText.setText(getResources().getString(R.string.counter, favoriteCount));

                        dialog.dismiss();
                    }
                });

        searchDialog.show();
    }

    @Override
    public void onItemAction(Flashcard entry) {
        if (lessons.size() > 0) {
            showLessonPicker(entry);
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(getString(R.string.do_not_have_lesson));
            // With this set, only the two buttons close the dialog.
            alertBuilder.setCancelable(false);

            alertBuilder.setPositiveButton(getString(R.string.cancel_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertBuilder.setNegativeButton(getString(R.string.goto_lesson_menu), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(FavoriteActivity.this, YourLessonsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            alertBuilder.create().show();
        }
    }

    /**
     * Each spinner position maps to one entry here: 0 is date newest first, 1 is date oldest first,
     * 2 is name A to Z, 3 is name Z to A. sortIndex starts at 0, which matches the created_date
     * DESC query used in onCreate. The sortField field holds the column and the sortOrder field
     * holds the order clause that goes to the database.
     */
    public void populateSortOptions() {
        Course dateDesc = new Course();
        dateDesc.setTitle(getResources().getString(R.string.date));
        dateDesc.setSortField("created_date");
        dateDesc.setSortOrder("DESC");
        dateDesc.setIcon(R.drawable.down);
        sortOptions.add(dateDesc);

        Course dateAsc = new Course();
        dateAsc.setTitle(getResources().getString(R.string.date));
        dateAsc.setSortField("created_date");
        dateAsc.setSortOrder("ASC");
        dateAsc.setIcon(R.drawable.up);
        sortOptions.add(dateAsc);

        Course nameAsc = new Course();
        nameAsc.setTitle(getResources().getString(R.string.nameAtoZ));
        nameAsc.setSortField("input_text");
        // COLLATE NOCASE makes SQLite compare names without regard to ASCII letter case, so
        // "apple" and "Apple" sort next to each other.
        nameAsc.setSortOrder("COLLATE NOCASE ASC");
        nameAsc.setIcon(R.drawable.up);
        sortOptions.add(nameAsc);

        Course nameDesc = new Course();
        nameDesc.setTitle(getResources().getString(R.string.nameZtoA));
        nameDesc.setSortField("input_text");
        nameDesc.setSortOrder("COLLATE NOCASE DESC");
        nameDesc.setIcon(R.drawable.down);
        sortOptions.add(nameDesc);
    }

    /**
     * Appends page pageNumber after a fixed 2000 ms delay, posted through a Handler on the thread
     * that runs the scroll listener. The offset is (pageNumber - 1) * 15, so page 3 reads rows 30
     * to 44.
     */
    private void loadMoreFavorites(final int pageNumber) {
        Course option = sortOptions.get(sortIndex);
        final String sortedBy = option.getSortField();
        final String sortDirection = option.getSortOrder();

        // a null entry shows the loading row until the next page arrives
        favorites.add(null);
        // Tells the adapter about the placeholder row so it can draw the loading row at the end.
        adapter.notifyItemInserted(favorites.size() - 1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Finds the placeholder by searching for null, because rows may have been removed
                // or restored since it was added.
                int loadingRow = favorites.indexOf(null);
                if (loadingRow < 0) {
                    // A search or sort reloaded the list meanwhile, so this page's offset no
                    // longer fits it.
                    loading = false;
                    return;
                }
                favorites.remove(loadingRow);
                adapter.notifyItemRemoved(loadingRow);
                // Every search change reloads the list and so drops this page; the live query
                // text is therefore the one the page was asked for.
                List<Flashcard> results = database.searchHistoryType2(searchView.getQuery().toString(),
                        sortedBy, sortDirection, (pageNumber - 1) * 15,
                        15);
                for (int i = 0; i < results.size(); i++) {
                    // Each result is copied field by field into a new Flashcard before it is
                    // appended.
                    Flashcard item = new Flashcard();
                    item.setText(results.get(i).getText());
                    item.setFromLanguage(results.get(i).getFromLanguage());
                    item.setToLanguage(results.get(i).getToLanguage());
                    item.setTranslation(results.get(i).getTranslation());
                    item.setHistoryType(results.get(i).getHistoryType());
                    item.setId(results.get(i).getId());
                    item.setTimestamp(results.get(i).getTimestamp());
                    item.setImageFile(results.get(i).getImageFile());
                    item.setPronunciation(results.get(i).getPronunciation());
                    favorites.add(item);
                }
                // Clearing loading lets the next scroll to the end load page pageNumber + 1.
                adapter.notifyDataSetChanged();
                loading = false;
            }
        }, 2000);
    }
}
