/*
 * Shows one lesson's name, icon and word count, plus a set of tiles that each start an exercise
 * screen for the lesson currently shown. The header also works as a lesson picker: tapping it
 * swaps the title for a search field and a list, typing reloads the first 15 matches, scrolling to
 * the bottom fetches the next 15, and picking a row hands off to showLesson. The shared lessons
 * list is changed in place by the text watcher and by loadNextPage, and currentPage and isLoading
 * coordinate the paging between onScroll and the delayed load. Every tile reads the lessonId field
 * when it is clicked, so after showLesson switches lessons, all tiles and the edit actions act on
 * the new lesson.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import android.graphics.Bitmap;

import de.hdodenhof.circleimageview.CircleImageView;

import com.ixlatra.urduchinesetranslator.adapter.LessonAdapter;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * onCreate builds the whole screen and wires every listener, onResume rechecks the listening tile,
 * onStop hides the keyboard, and onDestroy closes the database opened in onCreate.
 */
public class LessonDetailActivity extends BaseActivity {

    /**
     * Starts from the LESSON_ID extra, or 0 when it is absent, and is overwritten by showLesson
     * when another lesson is picked; the click handlers read it at click time, not when they are
     * created.
     */
    private int lessonId;
    /**
     * Read from the DIRECTION extra with a default of 0; only the value 2 changes what the back
     * button does.
     */
    private int direction;

    private LinearLayout flashCardLayout;
    private LinearLayout learningLayout;
    private LinearLayout memoryCardLayout;
    private LinearLayout matchGameLayout;
    private LinearLayout testLayout;
    private LinearLayout writeLayout;
    private LinearLayout listeningLayout;
    private LinearLayout imageChoiceLayout;
    private LinearLayout dragNDropLayout;
    private LinearLayout imageMatchingLayout;

    private TextView lessonNameView;
    private TextView lessonDescView;
    private CircleImageView lessonIconView;
    private ImageView homeButton;
    private ImageView editButton;
    private CustomBackIcon backButton;

    /**
     * Every query on this screen goes through this instance, and onDestroy closes it.
     */
    private TranslatorDatabase database;
    private LinearLayout lessonDetailLayout;

    private LinearLayout spinnerLayout;
    private ListView lessonListView;

    private TextView lessonTitleText;
    private EditText searchEdit;
    private ImageView arrowSpinnerView;
    private ProgressBar loadingBar;

    /**
     * Backs the picker list and is only ever changed in place (clear, addAll, add), each time
     * followed by notifyDataSetChanged, so the reference handed to the adapter stays the one being
     * filled.
     */
    private List<Phrase> lessons;
    private LessonAdapter lessonAdapter;

    /**
     * The lesson shown in the header; it can be null when getLesson finds nothing for the starting
     * id, which onCreate checks before using it.
     */
    private Phrase currentLesson;

    /**
     * Number of 15-row pages loaded for the current search text; it is set to 1 after the list is
     * filled and raised by one just before each loadNextPage call.
     */
    private int currentPage = 0;
    /**
     * True from the moment a page load is scheduled until its rows are appended, so repeated
     * onScroll calls at the bottom do not schedule overlapping loads.
     */
    private boolean isLoading = false;
    /**
     * Computed once in onCreate for the starting lesson and read again in onResume.
     */
    private boolean hasListeningWords;


    /**
     * Reads the extras, finds the views, fills the header for the starting lesson, loads every
     * lesson into the picker, and then attaches the picker, paging, search, tile and navigation
     * listeners; the views must be found before any listener or setter touches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_detail);

        // init direction
        direction = getIntent().getIntExtra("DIRECTION", 0);
        database = new TranslatorDatabase(LessonDetailActivity.this);
        // The speech manager is set up here, before the language availability checks further down
        // in this method.
        SpeechManager.getInstance().init(getApplicationContext(), null, null, null, null);
        database = new TranslatorDatabase(LessonDetailActivity.this);
        learningLayout = (LinearLayout) findViewById(R.id.ll_learning);
        memoryCardLayout = (LinearLayout) findViewById(R.id.ll_memorycard);
        matchGameLayout = (LinearLayout) findViewById(R.id.ll_matchgame);
        testLayout = (LinearLayout) findViewById(R.id.ll_test);
        writeLayout = (LinearLayout) findViewById(R.id.ll_write);
        listeningLayout = (LinearLayout) findViewById(R.id.ll_listening);
        flashCardLayout = (LinearLayout) findViewById(R.id.ll_flashcard);
        dragNDropLayout = (LinearLayout) findViewById(R.id.ll_dragndrop);
        imageChoiceLayout = (LinearLayout) findViewById(R.id.ll_imagechoice);
        imageMatchingLayout = (LinearLayout) findViewById(R.id.ll_imagematchinggame);

        lessonNameView = (TextView) findViewById(R.id.tv_lesson_name);
        lessonDescView = (TextView) findViewById(R.id.tv_lesson_desc);
        lessonIconView = (CircleImageView) findViewById(R.id.img_lesson_icon);
        homeButton = (ImageView) findViewById(R.id.img_home);
        editButton = (ImageView) findViewById(R.id.img_edit);
        backButton = (CustomBackIcon) findViewById(R.id.img_back);
        spinnerLayout = (LinearLayout) findViewById(R.id.lesson_spinner);
        lessonListView = (ListView) findViewById(R.id.lv_lessons);
        lessonTitleText = (TextView) findViewById(R.id.tv_lesson_title);
        searchEdit = (EditText) findViewById(R.id.edt_lesson_name);
        arrowSpinnerView = (ImageView) findViewById(R.id.img_arrow_spinner);

        lessonDetailLayout = (LinearLayout) findViewById(R.id.ll_lesson_detail);
        // Tapping anywhere in the detail area collapses an open picker back to the plain title.
        lessonDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTitleView(view);
            }
        });

        //------------------Spinner-----------------
        lessonId = getIntent().getIntExtra("LESSON_ID", 0);
        // Lessons come back as Phrase objects. Here name holds the lesson name, iconFile holds an
        // icon file name inside the app's files directory, and id is the lesson id.
        currentLesson = database.getLesson(lessonId);
        // Defaults to an empty name, so the title and name views show blank text when the lesson
        // id is not found.
        String lessonName = "";
        if (currentLesson != null) {
            lessonName = currentLesson.getName();
        }

        lessonTitleText.setText(lessonName);
        // An icon is loaded only when the lesson has a non-empty icon file name and that file
        // exists in the app's files directory; otherwise the view keeps the image from the layout,
        // and Glide shows the placeholder while loading.
        if (currentLesson != null && !TextUtils2.isEmpty(currentLesson.getIconFile())) {
            File iconFile = new File(getFilesDir() + "/" + currentLesson.getIconFile());
            if (iconFile.exists()) {
                RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(this).asBitmap();
                builder.load(Uri.fromFile(iconFile));
                builder.placeholder(R.drawable.icn_imageunavailable).into(lessonIconView);
            }
        }

        // The picker first holds every lesson, but a search replaces it with pages of 15.
        lessons = database.getAllLessons();

        String[] lessonNames = new String[lessons.size()];
        for (int i = 0; i < lessons.size(); i++) {
            lessonNames[i] = lessons.get(i).getName();
            if (lessons.get(i).getId() == lessonId) {
            }
        }
        lessonAdapter = new LessonAdapter(
                LessonDetailActivity.this,
                lessons);
        lessonListView.setAdapter(lessonAdapter);
        // Tapping the header opens the search field and the list.
        spinnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchField();
            }
        });

        // init loadingBar
        loadingBar = new ProgressBar(LessonDetailActivity.this);
        loadingBar.getIndeterminateDrawable().
                setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);

        // With an empty list currentPage stays 0, so the first load triggered by scrolling asks
        // for page 1 at offset 0.
        if (lessons.size() > 0) {
            currentPage = 1;
        }

        // lesson click
        lessonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                showTitleView(view);
                // The clicked position indexes the same lessons list the adapter shows.
                currentLesson = lessons.get(index);
                lessonTitleText.setText(currentLesson.getName());
                // When the picked lesson has no usable icon, nothing is loaded and the view keeps
                // whatever image it had.
                if (!TextUtils2.isEmpty(currentLesson.getIconFile())) {
                    File iconFile = new File(getFilesDir() + "/" + currentLesson.getIconFile());
                    if (iconFile.exists()) {
                        RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(LessonDetailActivity.this).asBitmap();
                        builder.load(Uri.fromFile(iconFile));
                        builder.placeholder(R.drawable.icn_imageunavailable).into(lessonIconView);
                    }
                }
                // Switching through showLesson rewrites lessonId, which retargets every tile and
                // the edit actions.
                showLesson(currentLesson.getId());
            }
        });

        //------------- on scroll
        lessonListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is on screen when first visible plus visible count equals the
                // total, e.g. 5 + 10 == 15.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (!isLoading) {
                        // The count is taken again on every hit at the bottom. Example with 40
                        // matches: 15 rows loads page 2 at offset 15, 30 rows loads page 3 at
                        // offset 30, and at 40 rows nothing more is requested.
                        int matchingLessonCount = database.countLessonsByName(searchEdit.getText().toString());
                        if (totalItemCount < matchingLessonCount) {
                            // Set before scheduling, so the onScroll calls during the 100 ms delay
                            // skip loading.
                            isLoading = true;
                            currentPage++;
                            loadNextPage(currentPage);
                        } else {
                            isLoading = false;
                        }
                    }
                }
            }
        });

        //------------- on text change
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit replaces the list with the first 15 matches at offset 0 and resets
                // currentPage to 1, so the next scroll load asks for page 2 at offset 15.
                lessons.clear();
                lessons.addAll(database.searchLessons(editable.toString(), 0, 15));
                lessonAdapter.notifyDataSetChanged();
                currentPage = 1;
            }
        });
        //------------------Spinner-----------------

        // display lesson stats
        int wordCount = database.countWordsInLesson(lessonId);
        // The word count of the starting lesson is filled into the description format string.
        String fullDesc = String.format(
                getString(R.string.learning_title_definition),
                wordCount
        );
        lessonDescView.setText(fullDesc);
        lessonNameView.setText(String.format("%s", lessonName));

        // The empty search text with this lesson id is used here only to test whether the lesson
        // has any words; if it has none, five exercise tiles are hidden.
        List<Word> lessonWords = database.searchWordsInLesson("", lessonId, "ASC");
        if (lessonWords.size() == 0) {
            learningLayout.setVisibility(View.GONE);
            memoryCardLayout.setVisibility(View.GONE);
            writeLayout.setVisibility(View.GONE);
            matchGameLayout.setVisibility(View.GONE);
            testLayout.setVisibility(View.GONE);
        }

        // learning
        learningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), learningLayout);

                Intent intent = new Intent(LessonDetailActivity.this, LearningActivity.class);
                intent.putExtra("LESSON_ID", lessonId);

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        // memory card
        memoryCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), memoryCardLayout);

                Intent intent = new Intent(LessonDetailActivity.this, MemoryCardActivity.class);
                intent.putExtra("LESSON_ID", lessonId);

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        // match game
        matchGameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), matchGameLayout);

                Intent intent = new Intent(LessonDetailActivity.this, MatchGameActivity.class);
                intent.putExtra("LESSON_ID", lessonId);

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        // Test
        testLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), testLayout);

                Intent intent = new Intent(LessonDetailActivity.this, TestSettingActivity.class);
                intent.putExtra("LESSON_ID", lessonId);
                // The word count is queried again at click time, so it matches the lesson chosen
                // last rather than the one counted in onCreate.
                intent.putExtra("LESSON_WORD_COUNT", database.countWordsInLesson(lessonId));

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });


        // Learn Writing
        writeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), writeLayout);

                Intent intent = new Intent(LessonDetailActivity.this, LearnWritingActivity.class);
                intent.putExtra("LESSON_ID", lessonId);

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });


        // Listening Activity
        listeningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), listeningLayout);

                Intent intent = new Intent(LessonDetailActivity.this, ListeningActivity.class);
                intent.putExtra("LESSON_ID", lessonId);

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        // Unlike the other tiles, the flash card tile starts its screen without the fade
        // animation.
        flashCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LessonDetailActivity.this, FlashCardActivity.class);
                intent.putExtra("LESSON_ID", lessonId);

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        // DragnDrop Game
        dragNDropLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), dragNDropLayout);

                Intent intent = new Intent(LessonDetailActivity.this, DragnDropGameActivity.class);
                intent.putExtra("LESSON_ID", lessonId);

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        // Image Choice Game
        imageChoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), imageChoiceLayout);

                Intent intent = new Intent(LessonDetailActivity.this, ImageChoiceGameActivity.class);
                intent.putExtra("LESSON_ID", lessonId);

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });
        // Image Matching Game
        imageMatchingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), imageMatchingLayout);

                Intent intent = new Intent(LessonDetailActivity.this, ImageMatchingGameActivity.class);
                intent.putExtra("LESSON_ID", lessonId);

                // clear backstack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        // Only the language codes the speech manager reports as available are collected, and the
        // lesson's words in those languages are then counted.
        List<String> languageCodeList = new ArrayList<>();
        if (SpeechManager.getInstance().isFirstLanguageAvailable()) {
            languageCodeList.add(getString(R.string.first_language_id));
        }
        if (SpeechManager.getInstance().isSecondLanguageAvailable()){
            languageCodeList.add(getString(R.string.second_language_id));
        }
        int playableWordCount = database.countWordsInLessonByLanguage(lessonId, languageCodeList);
        // A count above zero keeps the listening tile enabled; zero or less disables it.
        hasListeningWords = playableWordCount > 0;
        if (playableWordCount <= 0) {
            listeningLayout.setEnabled(false);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(searchEdit);
                // Direction 0 and any value other than 2 both fall back to onBackPressed; 2 opens
                // YourLessonsActivity with DIRECTION 1 and CLEAR_TOP.
                if (direction == 0) {
                    onBackPressed();

                } else if (direction == 2) {
                    Intent intent = new Intent(LessonDetailActivity.this, YourLessonsActivity.class);
                    intent.putExtra("DIRECTION", 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    onBackPressed();
                }
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(searchEdit);
                goHome();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(searchEdit);
                openEditLesson();
            }
        });
    }


    /**
     * Inflates the lesson menu and returns true so it is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lesson_detail, menu);
        return true;
    }

    /**
     * Closes the database opened in onCreate before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * The home and edit menu items repeat what goHome and openEditLesson do; the action bar up
     * button is treated as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            // go main ac
            Intent homeIntent = new Intent(LessonDetailActivity.this, MainActivity.class);

            // clear backstack
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
            return true;
        } else if (id == R.id.action_edit) {
            Intent editIntent = new Intent(LessonDetailActivity.this, UpdateLessonActivity.class);
            editIntent.putExtra("LESSON_ID", lessonId);

            // clear backstack
            editIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(editIntent);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to MainActivity with CLEAR_TOP and NEW_TASK.
     */
    private void goHome() {
        Intent homeIntent = new Intent(LessonDetailActivity.this, MainActivity.class);

        // clear backstack
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    /**
     * Opens UpdateLessonActivity for lessonId as it is when the call runs, which may be a lesson
     * picked from the list.
     */
    private void openEditLesson() {
        Intent editIntent = new Intent(LessonDetailActivity.this, UpdateLessonActivity.class);
        editIntent.putExtra("LESSON_ID", lessonId);

        // clear backstack
        editIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(editIntent);
    }

    /**
     * Hides the soft keyboard using the window token of the given view, with no flags.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Collapses the picker, doing the reverse of showSearchField: title shown, search field and
     * list hidden, arrow pointing down, keyboard hidden using the clicked view's token.
     */
    private void showTitleView(View view) {
        lessonTitleText.setVisibility(View.VISIBLE);
        searchEdit.setVisibility(View.GONE);

        arrowSpinnerView.setImageResource(R.drawable.ic_baseline_arrow_drop_down_white_72);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        lessonListView.setVisibility(View.GONE);
    }

    /**
     * This appends the page of search results to the shared lessons list after a short delay,
     * with a loading footer shown meanwhile.
     */
    private void loadNextPage(final int page) {
        // show loading footer
        lessonListView.addFooterView(loadingBar);

        // The no-argument Handler posts to the looper of the creating thread, here the main
        // thread, so run can change the list views directly after the 100 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The footer is removed before rows are appended, so the loading bar does not stay
                // under the new rows.
                lessonListView.removeFooterView(loadingBar);
                // get the next 15 matching lessons
                int offset = (page - 1) * 15;
                // The search text is read when the delayed task runs, not when it was scheduled.
                List<Phrase> foundLessons = database.searchLessons(searchEdit.getText().toString(), offset, 15);
                for (int i = 0; i < foundLessons.size(); i++) {
                    // Only the id, name and iconFile are copied into the new Phrase, which are the
                    // fields this screen and the list read for a lesson.
                    Phrase l = new Phrase();
                    l.setId(foundLessons.get(i).getId());
                    l.setName(foundLessons.get(i).getName());
                    l.setIconFile(foundLessons.get(i).getIconFile());
                    lessons.add(l);
                }
                lessonAdapter.notifyDataSetChanged();
                // Cleared only after the rows are appended and the adapter is notified, which lets
                // the next bottom hit load another page.
                isLoading = false;
            }
        }, 100);
    }

    /**
     * Refreshes the name, the description and the tile visibility for the picked lesson. Unlike
     * onCreate, it shows the tiles again when the lesson has words and includes the listening
     * tile; it does not change whether that tile is enabled.
     */
    private void showLesson(int lessonID) {
        // Every tile handler and the edit actions read this field, so they now use the picked
        // lesson.
        lessonId = lessonID;

        // get lesson name
        String lessonName = currentLesson.getName();

        int wordCount = database.countWordsInLesson(lessonId);

        String fullDesc = String.format(
                getString(R.string.learning_title_definition),
                wordCount
        );
        lessonDescView.setText(fullDesc);
        lessonNameView.setText(String.format("%s", lessonName));
        List<Word> lessonWords = database.searchWordsInLesson("", lessonId, "ASC");
        if (lessonWords.size() == 0) {
            learningLayout.setVisibility(View.GONE);
            memoryCardLayout.setVisibility(View.GONE);
            writeLayout.setVisibility(View.GONE);
            matchGameLayout.setVisibility(View.GONE);
            testLayout.setVisibility(View.GONE);
            listeningLayout.setVisibility(View.GONE);
        } else {
            learningLayout.setVisibility(View.VISIBLE);
            memoryCardLayout.setVisibility(View.VISIBLE);
            writeLayout.setVisibility(View.VISIBLE);
            matchGameLayout.setVisibility(View.VISIBLE);
            testLayout.setVisibility(View.VISIBLE);
            listeningLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the picker: the field is made focusable before requestFocus, SHOW_FORCED raises the
     * keyboard, and then the list is shown.
     */
    private void showSearchField() {
        arrowSpinnerView.setImageResource(R.drawable.ic_baseline_arrow_drop_up_white_72);
        lessonTitleText.setVisibility(View.GONE);
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        lessonListView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after onCreate and on every return to this screen. hasListeningWords reflects the
     * lesson counted in onCreate, not a lesson picked later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // check listen, keeping onCreate's check of the lesson's words
        if (!SpeechManager.getInstance().isFirstLanguageAvailable() && !SpeechManager.isSecondReady()) {
            listeningLayout.setEnabled(false);
        } else {
            listeningLayout.setEnabled(hasListeningWords);
        }
    }

    /**
     * Dismisses any keyboard that showSearchField opened before the screen stops.
     */
    @Override
    protected void onStop() {
        hideKeyboard(searchEdit);
        super.onStop();
    }
}
