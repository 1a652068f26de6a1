/*
 * Shows the translation history as a paged, searchable and sortable list. Rows can be deleted by
 * swipe or button, cleared all at once, or moved into a lesson. onCreate loads the first 15 rows.
 * After that, typing, submitting or closing the search and picking a sort each clear historyItems
 * and refill it with the first page from the database, then reset currentPage and totalCount.
 * Scrolling to the last row fetches the next page of 15 through loadNextPage. The Course at
 * sortIndex in sortOptions supplies the field and order for every query, so loadSortOptions must
 * fill sortOptions before any search, sort or page load runs.
 */
package com.ixlatra.urduchinesetranslator;

import android.app.Dialog;
import android.content.Context;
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
 * Acts as three listeners wired in onCreate: swipes from SwipeCallback, plus delete requests and
 * item actions from HistoryAdapter.
 */
public class HistoryActivity extends BaseActivity implements SwipeCallback.SwipeListener, HistoryAdapter.OnHistoryItemDeleteListener, ItemActionListener {
    /**
     * Sort options shown in the spinner.
     */
    public ArrayList<Course> sortOptions = new ArrayList<>();
    /**
     * Rows shown by the list and handed to HistoryAdapter. While a page loads, a null entry marks
     * the loading row.
     */
    ArrayList<Flashcard> historyItems;

    /**
     * Spinner for choosing the sort order.
     */
    private Spinner sortSpinner;

    /**
     * Adapter for RecyclerView.
     */
    private HistoryAdapter adapter;

    /**
     * The General RecyclerView.
     */
    private RecyclerView historyRecycler;
    /**
     * Number of the last loaded page.
     */
    private int currentPage = 0;
    /**
     * Whether the next page is being loaded.
     */
    boolean isLoadingMore = false;
    /**
     * Position in sortOptions of the chosen sort. It starts at 0, the date newest-first option,
     * which is the same order the first load uses.
     */
    private int sortIndex;
    /**
     * LayoutManager of historyRecycler.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Back button.
     */
    private View backButton;
    /**
     * The icon of delete.
     */
    private ImageView deleteButton;
    /**
     * The search bar.
     */
    private CustomSearchView searchView;
    /**
     * The history icon.
     */
    private ImageView historyIcon;
    /**
     * The history title.
     */
    private TextView historyTitle;
    /**
     * The counter of history.
     */
    private TextView counterText;
    /**
     * Number of matching history rows shown in counterText. Paging stops once historyItems reaches
     * it. Reloads set it from countHistoryType1, and removals, moves and undos change it by one.
     */
    private int totalCount;
    /**
     * Holds the preference_active flag: onStart and onResume set it true, and onStop sets it
     * false.
     */
    private SharedPreferences preferences;
    /**
     * Built by setupTypeDialog. onStop and onDestroy dismiss it if it is showing.
     */
    private Dialog typeDialog;
    /**
     * List inside typeDialog that holds one add_to label per lesson.
     */
    private ListView typeListView;
    /**
     * Lessons read once in setupTypeDialog. onItemAction uses their count to choose between the
     * lesson picker and the no-lesson alert.
     */
    private List<Phrase> lessonList;

    /**
     * Root layout of the activity, used as the Snackbar anchor.
     */
    private LinearLayout rootLayout;
    /**
     * Opened in onCreate and closed in onDestroy. It supplies history rows, counts and lessons.
     */
    private TranslatorDatabase database;


    /**
     * The action when clicking on the back button.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in the
            // task, so the app returns to that instance instead of stacking a new one.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    private ArrayList<TitledItem> getTypeItems() {
        // Lessons are read again on every call, so the picker lists what the database holds when
        // it opens, not what onCreate saw.
        List<Phrase> lessonList = database.getAllLessons();
        ArrayList<TitledItem> items = new ArrayList<>();
        for (Phrase phrase : lessonList) {
            TitledItem item = new TitledItem(phrase.getName(), phrase.getIconFile());
            // The id is kept on each item so the chosen entry can later be rebuilt into the target
            // Phrase.
            item.setId(phrase.getId());
            items.add(item);
        }

        return items;
    }

    private void setupTypeDialog() {
        typeDialog = new Dialog(this);
        typeDialog.setContentView(R.layout.history_type_dialog);
        typeDialog.setTitle(getString(R.string.select_history_type));
        // A transparent window background means only the layout's own drawing shows around the
        // content.
        typeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        typeListView = typeDialog.findViewById(R.id.lv_type_selection);

        // The lessons are also kept in the lessonList field, which onItemAction checks later. For
        // this reason setupTypeDialog must run after database is opened.
        lessonList = database.getAllLessons();
        String[] lessonToAdd = new String[lessonList.size()];

        for (int i = 0; i < lessonList.size(); i++) {
            String lesson = lessonList.get(i).getName();
            // Each label is the add_to format string with the lesson name filled into its
            // placeholder.
            lessonToAdd[i] = String.format(getString(R.string.add_to), lesson);
        }

        ArrayList<String> lessonLabels = new ArrayList<>();
        for (String label : lessonToAdd) {
            lessonLabels.add(label);
        }
        // simple_list_item_1 draws each label as a single line of text.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lessonLabels);
        typeListView.setAdapter(arrayAdapter);
    }

    /**
     * Loads the given page of history after a delay, showing a loading row meanwhile.
     */
    private void loadNextPage(final int page) {
        // Sort field and order are captured now, so the delayed load uses the sort that was in
        // force when the page was requested.
        Course currentSort = sortOptions.get(sortIndex);
        final String sort = currentSort.getSortField();
        final String order = currentSort.getSortOrder();
        // A null entry is appended and announced as the loading row. run later finds it again with
        // indexOf(null).
        historyItems.add(null);
        adapter.notifyItemInserted(historyItems.size() - 1);

        // The next page is loaded after a fixed delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loading row is looked up by value rather than taken as the last row, because
                // removals or restores during the delay can shift its position.
                int loadingRow = historyItems.indexOf(null);
                if (loadingRow < 0) {
                    // A search or sort reloaded the list meanwhile, so this page's offset no
                    // longer fits it.
                    isLoadingMore = false;
                    return;
                }
                historyItems.remove(loadingRow);
                adapter.notifyItemRemoved(loadingRow);
                // The offset is (page - 1) * 15, so page 2 reads rows 15 to 29 and page 3 reads
                // rows 30 to 44. The search text is read when the delay ends, not when the page
                // was requested.
                List<Flashcard> items = database.searchHistoryType1(searchView.getQuery().toString(),
                        sort, order, ((page - 1) * 15), 15);
                for (int i = 0; i < items.size(); i++) {
                    // The texts, id, languages, type, date, image name and pronunciation are copied
                    // into each new Flashcard, so an undo restores the row with its type.
                    Flashcard item = new Flashcard();
                    item.setText(items.get(i).getText());
                    item.setId(items.get(i).getId());
                    item.setTranslation(items.get(i).getTranslation());
                    item.setFromLanguage(items.get(i).getFromLanguage());
                    item.setToLanguage(items.get(i).getToLanguage());
                    item.setHistoryType(items.get(i).getHistoryType());
                    item.setTimestamp(items.get(i).getTimestamp());
                    item.setImageFile(items.get(i).getImageFile());
                    item.setPronunciation(items.get(i).getPronunciation());
                    historyItems.add(item);
                }

                // isLoadingMore is cleared only after the rows are appended and redrawn, so
                // onScrolled cannot start another page while this one is still pending.
                adapter.notifyDataSetChanged();
                isLoadingMore = false;
            }
        }, 2000);
    }

    /**
     * Opens a searchable picker of lessons. Choosing one saves the flashcard to that lesson,
     * removes its row from the list and lowers the counter by one.
     */
    private void showAddToLessonDialog(final Flashcard flashcard) {
        SearchDialog<TitledItem> dialog = new SearchDialog<>(this,
                getString(R.string.select_history_type),
                getString(R.string.select_history_type_search_text),
                null,
                getTypeItems(), new SearchResultListener<TitledItem>() {
            @Override
            public void onSelected(BaseSearchDialogCompat dialog, TitledItem item, int position) {
                // A Phrase is rebuilt from the chosen item's title, icon file and id to serve as
                // the target lesson.
                Phrase lesson = new Phrase();
                lesson.setIconFile(item.getIconFile());
                lesson.setName(item.getTitle());
                lesson.setId(item.getId());
                database.saveHistoryToLesson(flashcard, lesson);
                // remove(Object) drops the first entry equal to this flashcard. Because no
                // position is known, notifyDataSetChanged redraws the whole list.
                historyItems.remove(flashcard);
                adapter.notifyDataSetChanged();
                totalCount--;
                counterText.setText(getResources().getString(R.string.counter, totalCount));
                // The picker closes only after the move; dismissing it without a choice leaves the
                // row and count unchanged.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Removes the swiped history item; it can be restored from the Snackbar,
     * and its file is deleted once the Snackbar times out.
     *
     * @param viewHolder the swiped view holder.
     * @param direction  the swipe direction.
     * @param swipedPos  the swiped position.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int swipedPos) {
        // Only history rows respond to a swipe; a swipe on any other holder type changes nothing.
        if (viewHolder instanceof HistoryAdapter.HistoryViewHolder) {
            // The item and its position are read before removeItem so the undo can put the same
            // object back at the same index.
            final Flashcard item = historyItems.get(viewHolder.getAdapterPosition());
            final int position = viewHolder.getAdapterPosition();
            adapter.removeItem(viewHolder.getAdapterPosition());
            totalCount--;
            counterText.setText(getResources().getString(R.string.counter, totalCount));
            // The remove_history format string receives the item's text, so the message names the
            // removed phrase.
            String removeHistory = String.format(getString(R.string.remove_history), item.getText());
            // The Snackbar is anchored to rootLayout and lasts LENGTH_LONG. Undo only works while
            // it is visible.
            Snackbar snackbar = Snackbar.make(rootLayout, removeHistory, Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item goes back at the index it was swiped from, even if other rows have
                    // moved since.
                    adapter.restoreItem(item, position);
                    totalCount++;
                    counterText.setText(getResources().getString(R.string.counter, totalCount));
                }
            });

            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // The file is deleted on every dismissal but undo, so a restored item still
                    // has its file.
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        String fileToDelete = item.getImageFile();
                        if (!TextUtils2.isEmpty(fileToDelete)) {
                            // The stored name is resolved against the app's private files
                            // directory.
                            File file = new File(getFilesDir() + "/" + fileToDelete);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            });

            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour.
        super.onBackPressed();
    }

    /**
     * Sets up the history list, search, clear-all and sort controls, and paging.
     * The list is first sorted by date, newest first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        backButton = findViewById(R.id.img_back);
        deleteButton = findViewById(R.id.img_delete);
        searchView = findViewById(R.id.sv_search);
        historyIcon = findViewById(R.id.img_history);
        historyTitle = findViewById(R.id.txt_history);
        sortSpinner = findViewById(R.id.spinner_sort_by);
        counterText = findViewById(R.id.txt_history_counter);
        historyRecycler = findViewById(R.id.rv_history);
        rootLayout = findViewById(R.id.activity_history);
        backButton.setOnClickListener(backClickListener);
        preferences = getSharedPreferences("preference_translator_key", Context.MODE_PRIVATE);
        // The database must exist before setupTypeDialog and the first query below use it.
        database = new TranslatorDatabase(getApplicationContext());
        setupTypeDialog();

        // First page: empty query, created_date DESC, offset 0, limit 15, matching sortOptions
        // index 0. currentPage then becomes 1.
        historyItems = database.searchHistoryType1("", "created_date", "DESC", 0, 15);
        currentPage += 1;
        layoutManager = new LinearLayoutManager(this);
        historyRecycler.setLayoutManager(layoutManager);
        // The adapter is given historyItems. Later code clears and refills that list in place
        // rather than replacing it, and calls notify after each change.
        adapter = new HistoryAdapter(getApplicationContext(), historyItems, counterText);
        // Row actions and delete requests from the adapter come back to this activity.
        adapter.actionListener = this;
        adapter.itemDeleteListener = this;
        historyRecycler.setAdapter(adapter);

        // Items can be swiped only to the left and cannot be dragged.
        SwipeCallback callback = new SwipeCallback(0, ItemTouchHelper.LEFT, this);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(historyRecycler);

        // Every submit and every text change reruns the search from offset 0 with the current
        // sort. Each one replaces the list, recounts the rows and resets currentPage to 1.
        searchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Course sort = sortOptions.get(sortIndex);
                String sortField = sort.getSortField();
                String sortOrder = sort.getSortOrder();

                historyItems.clear();
                historyItems.addAll(database.searchHistoryType1(query, sortField, sortOrder, 0, 15));
                adapter.notifyDataSetChanged();
                totalCount = database.countHistoryType1(query, sortField, sortOrder);
                counterText.setText(getResources().getString(R.string.counter, totalCount));
                currentPage = 1;
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Course sort = sortOptions.get(sortIndex);
                String sortField = sort.getSortField();
                String sortOrder = sort.getSortOrder();

                historyItems.clear();
                historyItems.addAll(database.searchHistoryType1(newText, sortField, sortOrder, 0, 15));
                adapter.notifyDataSetChanged();
                // Scrolls back to the top so the new first page is in view; submit does not do
                // this.
                historyRecycler.scrollToPosition(0);
                totalCount = database.countHistoryType1(newText, sortField, sortOrder);
                counterText.setText(getResources().getString(R.string.counter, totalCount));
                currentPage = 1;
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the search field is open, the history icon and title are hidden to make
                // room.
                historyIcon.setVisibility(View.GONE);
                historyTitle.setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new android.widget.SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search brings back the header and reloads the list with an empty
                // query under the current sort.
                historyIcon.setVisibility(View.VISIBLE);
                historyTitle.setVisibility(View.VISIBLE);
                Course currentSort = sortOptions.get(sortIndex);
                String sortField = currentSort.getSortField();
                String sortOrder = currentSort.getSortOrder();
                historyItems.clear();
                historyItems.addAll(database.searchHistoryType1("", sortField, sortOrder, 0, 15));
                adapter.notifyDataSetChanged();
                totalCount = database.countHistoryType1("", sortField, sortOrder);
                counterText.setText(getResources().getString(R.string.counter, totalCount));
                currentPage = 1;
                // Returning false lets the SearchView clear and collapse as usual.
                return false;
            }
        });

        // The counter starts at the size of the first page, at most 15. Every later reload sets it
        // from countHistoryType1 instead.
        totalCount = historyItems.size();
        counterText.setText(getResources().getString(R.string.counter, historyItems.size()));
        /*
         Asks for confirmation, then deletes all history and the files it refers to.
         */
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
                builder.setMessage(getResources().getString(R.string.clear_all_data));
                builder.setPositiveButton(getResources().getString(R.string.ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // File names are collected before deleteHistoryType1 removes the
                                // rows, because after that they can no longer be read.
                                List<Flashcard> rows = database.searchHistoryByType("", 1);
                                List<String> filesToDelete = new ArrayList<>();
                                for (Flashcard row : rows) {
                                    if (!TextUtils2.isEmpty(row.getImageFile())) {
                                        filesToDelete.add(row.getImageFile());
                                    }
                                }
                                database.deleteHistoryType1();
                                for (String fileName : filesToDelete) {
                                    // Each name is resolved under getFilesDir, and only files that
                                    // exist are deleted.
                                    File file = new File(getFilesDir() + "/" + fileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }

                                historyItems.clear();
                                // After clearing, the list reloads with the default date
                                // newest-first query, not the spinner's sort or the search text.
                                historyItems.addAll(database.searchHistoryType1("", "created_date", "DESC", 0, 15));
                                totalCount = database.countHistoryType1("", "created_date", "DESC");
                                counterText.setText(getResources().getString(R.string.counter, totalCount));
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });

        /*
        Sort options
        */
        loadSortOptions();
        // SortByAdapter is built from sortOptions, so loadSortOptions has to run first.
        SortByAdapter sortByAdapter = new SortByAdapter(this, R.layout.sortby_spinner_item, sortOptions, getResources());
        sortSpinner.setAdapter(sortByAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // sortIndex is updated first, so later searches, search closes and page loads all
                // use the new sort.
                sortIndex = position;
                Course currentSort = sortOptions.get(position);
                String sortField = currentSort.getSortField();
                String sortOrder = currentSort.getSortOrder();
                historyItems.clear();
                // The current search text is kept; only the order changes, and the list restarts
                // from offset 0.
                historyItems.addAll(database.searchHistoryType1(searchView.getQuery().toString(), sortField, sortOrder, 0, 15));
                adapter.notifyDataSetChanged();
                totalCount = database.countHistoryType1(searchView.getQuery().toString(), sortField, sortOrder);
                counterText.setText(getResources().getString(R.string.counter, totalCount));
                currentPage = 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /*
            Paging
         */
        historyRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // isLoadingMore blocks a second request while a page's two-second delay is
                // running.
                if (!isLoadingMore) {
                    // This fires when the last list row is fully visible; with 15 rows, that is
                    // position 14.
                    if (layoutManager != null && ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() == historyItems.size() - 1) {
                        // Loading stops once every counted row is present. For example, with 30 of
                        // 40 rows loaded page 3 is fetched, and with 40 of 40 nothing is fetched.
                        if (historyItems.size() < totalCount) {
                            // currentPage is raised before the call, so the first scroll after the
                            // initial load asks for page 2 at offset 15.
                            loadNextPage(++currentPage);
                            isLoadingMore = true;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is dismissed before the activity goes away, so no window stays
        // attached to it.
        if (typeDialog != null && typeDialog.isShowing()) {
            typeDialog.dismiss();
        }

        if (adapter != null) {
            // The adapter and then the database are closed before super.onDestroy runs.
            adapter.close();
        }

        if (database != null) {
            database.close();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences.Editor editor = preferences.edit();
        // The flag is set in both onStart and onResume, so it reads true whenever the activity is
        // visible.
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
        // The flag is cleared and any open typeDialog is dismissed before super.onStop runs.
        editor.putBoolean("preference_active", false);
        editor.apply();
        if (typeDialog != null && typeDialog.isShowing()) {
            typeDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onDeleteRequested(int position) {
        // This follows the same removal, count and undo flow as onSwiped. Unlike that flow, no
        // image file is deleted when the Snackbar closes.
        final Flashcard item = historyItems.get(position);
        adapter.removeItem(position);
        totalCount--;
        counterText.setText(getResources().getString(R.string.counter, totalCount));
        String removeHistory = String.format(getString(R.string.remove_history), item.getText());
        Snackbar snackbar = Snackbar.make(rootLayout, removeHistory, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo puts the saved object back at its old position and raises the count by one.
                adapter.restoreItem(item, position);
                totalCount++;
                counterText.setText(getResources().getString(R.string.counter, totalCount));
            }
        });

        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }

    @Override
    public void onItemAction(Flashcard item) {
        // The check counts lessonList as read in onCreate, while the picker itself reads the
        // lessons again.
        if (lessonList.size() > 0) {
            showAddToLessonDialog(item);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.do_not_have_lesson));
            // Back presses and outside taps cannot close the alert; one of its two buttons must be
            // chosen.
            builder.setCancelable(false);
            // The positive button, labelled cancel, only closes the alert. The negative button
            // opens YourLessonsActivity.
            builder.setPositiveButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setNegativeButton(getString(R.string.goto_lesson_menu), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent yourLessonIntent = new Intent(HistoryActivity.this, YourLessonsActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP returns to an existing YourLessonsActivity in the
                    // task rather than stacking a new one.
                    yourLessonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(yourLessonIntent);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Fills the list of sort options shown in the spinner.
     */
    public void loadSortOptions() {
        // The order of the additions fixes the spinner positions: 0 is date newest first, 1 is
        // date oldest first, 2 is name A to Z, and 3 is name Z to A.
        Course sortDateDesc = new Course();
        sortDateDesc.setTitle(getResources().getString(R.string.date));
        sortDateDesc.setSortField("created_date");
        sortDateDesc.setSortOrder("DESC");
        // The down icon marks descending orders and the up icon marks ascending ones.
        sortDateDesc.setIcon(R.drawable.down);
        sortOptions.add(sortDateDesc);
        Course sortDateAsc = new Course();
        sortDateAsc.setTitle(getResources().getString(R.string.date));
        sortDateAsc.setSortField("created_date");
        sortDateAsc.setSortOrder("ASC");
        sortDateAsc.setIcon(R.drawable.up);
        sortOptions.add(sortDateAsc);
        Course sortNameAsc = new Course();
        sortNameAsc.setTitle(getResources().getString(R.string.nameAtoZ));
        sortNameAsc.setSortField("input_text");
        // The order text puts a NOCASE collation before the direction. In SQLite this compares
        // ASCII letters without regard to case, so lowercase and uppercase names sort together.
        sortNameAsc.setSortOrder("COLLATE NOCASE ASC");
        sortNameAsc.setIcon(R.drawable.up);
        sortOptions.add(sortNameAsc);
        Course sortNameDesc = new Course();
        sortNameDesc.setTitle(getResources().getString(R.string.nameZtoA));
        sortNameDesc.setSortField("input_text");
        sortNameDesc.setSortOrder("COLLATE NOCASE DESC");
        sortNameDesc.setIcon(R.drawable.down);
        // Called once from onCreate. Calling it again would append a second set of four options.
        sortOptions.add(sortNameDesc);
    }
}
