/*
 * Shows the words of one lesson as flash cards, each with the word, its meaning, an optional
 * pronunciation between slashes and a picture, and speaks the word at normal or slow rate.
 * onCreate loads the lesson's words and the full lesson list from TranslatorDatabase and wires a
 * searchable, paged lesson list that can swap the word set. showCurrentWord draws
 * words.get(currentIndex) every time the index moves, whether from a swipe, the auto-advance timer
 * or a lesson change. When a word has no stored picture file name, ImageSearchTask fetches a
 * search results page in the background, loads the first image URL into the card, saves it as a
 * JPEG in the app's files directory and records the file name on the word. Lifecycle methods start
 * and stop the self-reposting auto-advance runnable, stop the shared SpeechManager, and
 * manage the two banner ad views.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdView;
import com.ixlatra.urduchinesetranslator.adapter.LessonAdapter;
import com.ixlatra.urduchinesetranslator.callback.DoneListener;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.ImageSearch;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;
import com.startapp.sdk.ads.banner.Banner;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ImageFlashCardActivity extends BaseActivity {

    private TranslatorDatabase database;
    /**
     * Words of the selected lesson in ascending order, indexed by currentIndex; a lesson change
     * replaces the whole list rather than editing it.
     */
    private ArrayList<Word> words;
    /**
     * Backing list handed to lessonAdapter in onCreate; it is only changed in place (clear,
     * addAll, add) and never reassigned, so the adapter keeps seeing the same object after each
     * notifyDataSetChanged.
     */
    private List<Phrase> lessons;
    private AppPreferences prefs;
    /**
     * Set true in initTts right after SpeechManager.init; it only gates auto speaking in
     * showCurrentWord, while engine readiness is checked separately through SpeechManager.
     */
    private boolean ttsReady;
    private LessonAdapter lessonAdapter;
    /**
     * Count of 15-row lesson pages already in lessons: 1 after the first load or any search, and
     * pre-incremented before each loadMoreLessons call.
     */
    private int pageNumber;
    /**
     * Keeps the scroll listener from requesting another page while a delayed page load is pending.
     */
    private boolean loadingMore;
    /**
     * Position of the selected lesson in lessons, used to scroll the lesson list to it.
     */
    private int lessonIndex;
    private ProgressBar footerProgress;
    private Phrase currentLesson;

    /**
     * Stays within 0..words.size()-1 while words is not empty; nextWord and previousWord wrap
     * around instead of running past either end.
     */
    private int currentIndex = 0;
    private Switch autoSwitch;
    private Handler handler;
    private LinearLayout detailLayout;
    private LinearLayout lessonSpinner;
    private ImageView spinnerArrow;
    private TextView lessonNameText;
    private EditText searchEdit;
    private ListView lessonList;
    private CustomBackIcon backButton;
    private ImageView settingsButton;
    private ImageView homeButton;
    /**
     * Reposts itself on every run, so once it is posted it keeps firing until
     * handler.removeCallbacks is called with it.
     */
    private Runnable autoAdvanceRunnable = null;
    /**
     * Built once in onCreate and applied to every downloaded picture request in
     * ImageSearchTask.onPostExecute.
     */
    private RequestOptions requestOptions;

    /**
     * Only the most recently started search is kept here, and it is the one onStop cancels.
     */
    private ImageSearchTask fetchTask;
    /**
     * Utterance ids passed to speak: the first with the first-language engine, the second with the
     * other engine.
     */
    private String firstUtteranceId = "6869";
    private String secondUtteranceId = "6870";
    private TextView wordText;
    private TextView meaningText;
    private ImageView normalSpeakButton;
    private ImageView slowSpeakButton;
    private TextView pronunciationText;
    private ImageView wordImage;

    private AdView adView;
    private Banner startAppBanner;
    private AdManager adManager = null;

    private LinearLayout contentView;

    // Passed to the speech manager; disables the speak buttons while an utterance plays.
    private UtteranceProgressListener firstSpeechListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            // UtteranceProgressListener callbacks do not arrive on the main thread, so the button
            // changes are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    normalSpeakButton.setEnabled(false);
                    slowSpeakButton.setEnabled(false);
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    normalSpeakButton.setEnabled(true);
                    slowSpeakButton.setEnabled(true);
                }
            });
        }

        // Errors re-enable the buttons too; otherwise a failed utterance would leave both speak
        // buttons disabled.
        @Override
        public void onError(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    normalSpeakButton.setEnabled(true);
                    slowSpeakButton.setEnabled(true);
                }
            });
        }
    };

    // Passed to the speech manager; disables the speak buttons while an utterance plays.
    private UtteranceProgressListener secondSpeechListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    normalSpeakButton.setEnabled(false);
                    slowSpeakButton.setEnabled(false);
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    normalSpeakButton.setEnabled(true);
                    slowSpeakButton.setEnabled(true);
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    normalSpeakButton.setEnabled(true);
                    slowSpeakButton.setEnabled(true);
                }
            });
        }
    };

    /**
     * Handed to SpeechManager in initTts; it restores clickability, which is a separate switch
     * from the enabled state the listeners above toggle.
     */
    private DoneListener firstReadyCallback = new DoneListener() {
        @Override
        public void onDone() {
            normalSpeakButton.setClickable(true);
            slowSpeakButton.setClickable(true);
        }
    };

    private DoneListener secondReadyCallback = new DoneListener() {
        @Override
        public void onDone() {
            normalSpeakButton.setClickable(true);
            slowSpeakButton.setClickable(true);
        }
    };

    /**
     * Builds the screen in a fixed order: ads, image options and the auto-advance runnable first,
     * then the views, speech, the lesson's words, the lesson list and finally all listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_flash_card);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        database = new TranslatorDatabase(getApplicationContext());
        prefs = new AppPreferences(this);

        setupAds();

        // The chain runs once and the result is reused for every downloaded picture; the
        // placeholder drawable icn_imageunavailable is passed to it twice.
        requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.icn_imageunavailable)
                .error(R.drawable.icn_imageunavailable);


        autoAdvanceRunnable = new Runnable() {
            @Override
            public void run() {
                // The interval is read on every tick, so a changed setting applies from the next
                // reschedule; for example an interval of 5 posts the next tick 5000 ms later.
                int interval = prefs.getFlashcardInterval();
                boolean speaking = SpeechManager.getInstance()
                        .isSpeaking();
                // While an utterance is playing the card is not advanced, but the runnable still
                // reschedules, so the word stays until a tick finds the engine idle.
                if (!speaking) {
                    nextWord();
                }
                handler.postDelayed(autoAdvanceRunnable, interval * 1000);
            }
        };

        // Created on the main thread, so every posted auto-advance tick runs there and may touch
        // views directly.
        handler = new Handler();

        wordImage = (ImageView) findViewById(R.id.word_image);
        wordText = (TextView) findViewById(R.id.word);
        meaningText = (TextView) findViewById(R.id.word_meaning);
        normalSpeakButton = (ImageView) findViewById(R.id.iv_normal_speak);
        slowSpeakButton = (ImageView) findViewById(R.id.iv_slow_speak);
        detailLayout = (LinearLayout) findViewById(R.id.ll_flashcard_detail);
        pronunciationText = (TextView) findViewById(R.id.word_pronunciation);
        lessonSpinner = (LinearLayout) findViewById(R.id.lesson_type_spinner);
        spinnerArrow = (ImageView) findViewById(R.id.img_arrow_spinner);
        lessonNameText = (TextView) findViewById(R.id.tv_lesson_name);
        searchEdit = (EditText) findViewById(R.id.edt_lesson_name);
        lessonList = (ListView) findViewById(R.id.lv_lessons);
        backButton = (CustomBackIcon) findViewById(R.id.img_back);
        settingsButton = (ImageView) findViewById(R.id.img_settings);
        homeButton = (ImageView) findViewById(R.id.img_home);

        // Runs after the speak buttons are found, because the listeners handed to SpeechManager
        // here enable and disable them.
        initTts();

        Intent intent = getIntent();
        // With no LESSON_ID extra the lesson id is 0.
        int lessonId = intent.getIntExtra("LESSON_ID", 0);
        currentIndex = 0;
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("CURRENT_INDEX", 0);
        }
        // An empty search string with this lesson id returns all of the lesson's words, sorted
        // ascending.
        words = database.searchWordsInLesson("", lessonId, "ASC");

        String wordToFetch = savedInstanceState == null ? getIntent().getStringExtra("WORD") : null; // find the position of this word if given, otherwise use saved position
        // The first word whose text equals the WORD extra wins; a null extra (always so when the
        // screen is recreated) never matches, so the index keeps its earlier value.
        for (int n = 0; n < words.size(); n++) {
            if (wordToFetch != null && words.get(n)
                    .getText()
                    .contentEquals(wordToFetch)) {
                currentIndex = n;
                break;
            }
        }

        autoSwitch = (Switch) findViewById(R.id.icon_switch);

        lessons = database.getAllLessons();
        String[] labels = new String[lessons.size()];
        // A lesson's getId value serves as its id here; if no lesson matches, currentLesson
        // stays null and lessonIndex stays 0.
        for (int k = 0; k < lessons.size(); k++) {
            labels[k] = lessons.get(k)
                    .getName();
            if (lessons.get(k)
                    .getId() == lessonId) {
                lessonIndex = k;
                currentLesson = lessons.get(k);
            }
        }

        if (currentLesson != null) {
            lessonNameText.setText(currentLesson.getName());
        }
        // Besides drawing the card, showCurrentWord attaches the home, back and settings click
        // listeners, so this first call is what wires those buttons.
        showCurrentWord();

        lessonAdapter = new LessonAdapter(this, lessons);
        lessonList.setAdapter(lessonAdapter);
        lessonSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLessonList();
            }
        });

        lessonList.setSelection(lessonIndex);
        // Picking the lesson already shown keeps the current word list and index, while picking
        // another reloads its words and starts at index 0; an empty lesson hides the card.
        lessonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                lessonIndex = position;
                boolean sameLesson = false;
                if (words != null && currentLesson != null && currentLesson.getId() == lessons.get(position)
                        .getId()) {
                    sameLesson = true;
                }
                if (!sameLesson) {
                    words = database.searchWordsInLesson("", lessons.get(position)
                            .getId(), "ASC");
                    currentIndex = 0;
                }
                currentLesson = lessons.get(position);
                if (words.size() > 0) {
                    showCurrentWord();
                } else {
                    detailLayout.setVisibility(View.GONE);
                }
                lessonNameText.setText(lessons.get(position)
                        .getName());
                closeLessonList(view);
                // Clearing the search text fires afterTextChanged, which reloads the first 15
                // lessons and resets pageNumber to 1.
                searchEdit.setText("");

            }
        });
        // Footer spinner tinted red with MULTIPLY; it is shown in the list only while
        // loadMoreLessons waits.
        footerProgress = new ProgressBar(this);
        footerProgress.getIndeterminateDrawable()
                .setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        if (lessons.size() > 0) {
            pageNumber = 1; // the first page of lessons is already loaded into the lessons object
        }

        lessonList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // bottom reached and more lessons are available
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore
                        && (totalItemCount < database.countLessonsByName(searchEdit.getText()
                        .toString()))) {
                    loadingMore = true;
                    loadMoreLessons(++pageNumber);
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Replaces the list with the first 15 matches (offset 0, limit 15), the same page
                // size loadMoreLessons uses, so paging restarts at page 1.
                lessons.clear();
                lessons.addAll(database.searchLessons(s.toString(), 0, 15));
                lessonAdapter.notifyDataSetChanged();
                pageNumber = 1;

            }
        });

        slowSpeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(ImageFlashCardActivity.this, slowSpeakButton);
                // 0.2 is handed to setSpeechRate for slow playback, against 1 for normal playback.
                speakCurrent(0.2f);

            }
        });

        normalSpeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(ImageFlashCardActivity.this, normalSpeakButton);
                speakCurrent(1f);
            }
        });

        // Turning the switch off removes any pending tick; turning it on posts the first tick one
        // interval later. Both store the choice, which onStart and onResume read back.
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    handler.removeCallbacks(autoAdvanceRunnable);
                    prefs.setAutoSlide(false);

                } else {
                    int interval = prefs.getFlashcardInterval();
                    handler.postDelayed(autoAdvanceRunnable, interval * 1000);
                    prefs.setAutoSlide(true);
                }
            }
        });

        // A right swipe moves to the next word and a left swipe to the previous one; every touch
        // on the card also closes the lesson list and clears the search, which reloads the first
        // page.
        detailLayout.setOnTouchListener(new MenuGestureHandler(this) {
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                nextWord();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                previousWord();
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                closeLessonList(view);
                searchEdit.setText("");
                return super.onTouch(view, event);
            }
        });
    }

    /**
     * The parameter shadows the pageNumber field. Offset is (page - 1) * 15, so page 2 reads rows
     * 15 to 29; the query runs on the main thread 100 ms after the footer spinner is added.
     */
    private void loadMoreLessons(int pageNumber) {
        lessonList.addFooterView(footerProgress);
        int limitCount = 15;
        int offset = (pageNumber - 1) * limitCount; // page number starts from 1, but here offset is 0 based.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lessonList.removeFooterView(footerProgress);
                List<Phrase> moreLessons = database.searchLessons(searchEdit.getText()
                        .toString(), offset, limitCount);
                for (int k = 0; k < moreLessons.size(); k++) {
                    // Each matched lesson is copied into a new Phrase carrying only id, name and
                    // iconFile.
                    Phrase lesson = new Phrase();
                    lesson.setId(moreLessons.get(k)
                            .getId());
                    lesson.setName(moreLessons.get(k)
                            .getName());
                    lesson.setIconFile(moreLessons.get(k)
                            .getIconFile());
                    lessons.add(lesson);
                }
                lessonAdapter.notifyDataSetChanged();
                // Cleared only after the new rows are in the adapter, so the scroll listener can
                // ask for the next page.
                loadingMore = false;
            }
        }, 100);
    }

    /**
     * Draws the word at currentIndex: getPronunciation is shown as the pronunciation,
     * getTranslation as the meaning and getText as the word, while getImageFile is used as the
     * picture's file name in
     * getFilesDir(). An empty list hides the card instead.
     */
    private void showCurrentWord() {

        pronunciationText.setText("");
        if (words.size() > 0) {
            detailLayout.setVisibility(View.VISIBLE);
            Word word = words.get(currentIndex);
            final String pronunciation = word.getPronunciation();

            // Resets to the placeholder first, so the previous word's picture is not left showing
            // while the new one loads or is searched.
            wordImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            wordImage.setImageResource(R.drawable.icn_imageunavailable);

            // A null or empty pronunciation leaves the pronunciation line blank.
            if (pronunciation != null && !"".contentEquals(pronunciation)) {
                pronunciationText.setText("/" + pronunciation + "/");
            } else {
                pronunciationText.setText("");
            }
            meaningText.setText(word.getTranslation());

            if (!TextUtils2.isEmpty(word.getImageFile())) {
                File imgFile = new File(getFilesDir() + "/" + word.getImageFile());
                // A stored name whose file is missing only shows the placeholder; no new search is
                // started for that word.
                if (imgFile.exists()) {
                    RequestBuilder requestBuilder;
                    requestBuilder = Glide.with(this)
                            .asBitmap();
                    requestBuilder.load(Uri.fromFile(imgFile));
                    ((RequestBuilder) requestBuilder.placeholder(R.drawable.icn_imageunavailable)).into(wordImage);
                    // Real pictures are stretched to fill the view, while the placeholder stays
                    // centred.
                    wordImage.setScaleType(ImageView.ScaleType.FIT_XY);

                } else {
                    wordImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    wordImage.setImageResource(R.drawable.icn_imageunavailable);
                }
            } else {
                wordImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                wordImage.setImageResource(R.drawable.icn_imageunavailable);
                // With no stored file name, a background search starts with the word text, its
                // getId value as the id and getFromLanguage as the language code, in that order.
                // The new task replaces fetchTask without cancelling an earlier one.
                fetchTask = new ImageSearchTask(this);
                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {word.getText(),
                        String.valueOf(word.getId()), word.getFromLanguage()});
            }
            wordText.setText(word.getText());

            // Auto speaking needs at least one engine ready, ttsReady set and the auto speak
            // preference on; it always uses the normal rate.
            if ((SpeechManager.isFirstReady() || SpeechManager.isSecondReady()) && ttsReady && prefs.isAutoSpeak()) {
                autoSpeak(1.0f);
            }
        } else {
            detailLayout.setVisibility(View.GONE);

        }

        // These listeners are set again on every call, each time replacing the previous one.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainScreen();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adManager.showAd() runs before the keyboard is hidden and the activity goes
                // back.
                adManager.showAd();
                hideKeyboard(searchEdit);
                onBackPressed();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
    }

    /**
     * CLEAR_TOP finishes any activities above an existing MainActivity in the stack and brings
     * that instance forward instead of stacking a new one.
     */
    private void openMainScreen() {
        hideKeyboard(searchEdit);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openSettings() {
        hideKeyboard(searchEdit);
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reverses openLessonList: the name label returns, the search field and list hide, the arrow
     * points down and the keyboard closes.
     */
    private void closeLessonList(View view) {
        lessonNameText.setVisibility(View.VISIBLE);
        searchEdit.setVisibility(View.GONE);
        spinnerArrow.setImageResource(R.drawable.ic_baseline_arrow_drop_down_white_72);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        lessonList.setVisibility(View.GONE);
    }

    /**
     * Only one banner is used: adManager.isStartApp picks the StartApp banner or the AdView, and
     * the other is hidden and removed from contentView so it takes no space. Each view is
     * null-checked, so a layout without either still works.
     */
    private void setupAds() {

        adManager = new AdManager(this);
        adView = (AdView) findViewById(R.id.adView);
        startAppBanner = (Banner) findViewById(R.id.startappAdView);
        contentView = (LinearLayout) findViewById(R.id.ll_content_view);

        if (adManager.isStartApp()) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
                if (contentView != null) {
                    contentView.removeView(adView);
                }
            }

            if (startAppBanner != null) {
                startAppBanner.setVisibility(View.VISIBLE);
            }
        } else {
            if (adView != null) {
                // The AdView only receives adManager.getAdRequest() when it is the chosen banner.
                adView.loadAd(adManager.getAdRequest());
                adView.setVisibility(View.VISIBLE);
            }
            if (startAppBanner != null) {
                startAppBanner.setVisibility(View.GONE);
                if (contentView != null) {
                    contentView.removeView(startAppBanner);
                }
            }
        }
    }

    /**
     * The application context is passed so the shared SpeechManager does not hold this activity.
     */
    private void initTts() {

        SpeechManager.getInstance()
                .init(getApplicationContext(), firstSpeechListener, secondSpeechListener, firstReadyCallback, secondReadyCallback);

        ttsReady = true;
    }

    private void nextWord() {
        if (words.size() > 0) {
            // Wraps to the first word after the last; for example with 3 words, index 2 becomes (2
            // + 1) % 3 = 0.
            currentIndex = (currentIndex + 1) % words.size();
            showCurrentWord();
        }
    }

    /**
     * Wraps backwards from the first word to the last; for example with 3 words, index 0 becomes
     * 2.
     */
    private void previousWord() {
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = words.size() - 1;
        }
        showCurrentWord();
    }

    private void openLessonList() {
        // Does nothing when there are no lessons to show.
        if (lessons.size() == 0) {
            return;
        }
        spinnerArrow.setImageResource(R.drawable.ic_baseline_arrow_drop_up_white_72);
        lessonNameText.setVisibility(View.GONE);
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open so the user can type a lesson search at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        lessonList.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses an engine by comparing the word's getFromLanguage code with the first_language_id and
     * second_language_id strings, and returns without speaking if that engine is not ready or the
     * code matches neither. The locale is built from the same code and checked for support; the
     * user gets a toast when the language is missing or the device is silent.
     */
    private void speakCurrent(float rate) {
        Word word = words.get(currentIndex);
        Locale locale = new Locale(word.getFromLanguage());
        TextToSpeech tts = null;
        String utteranceId = "";
        boolean ready = false;
        if (word.getFromLanguage()
                .contentEquals(getResources().getString(R.string.first_language_id))) {
            tts = SpeechManager.getFirstTts();
            utteranceId = firstUtteranceId;
            ready = SpeechManager.isFirstReady();
            if (!ready) {
                return;
            }
        } else if (word.getFromLanguage()
                .contentEquals(getResources().getString(R.string.second_language_id))) {
            tts = SpeechManager.getSecondTts();
            utteranceId = secondUtteranceId;
            ready = SpeechManager.isSecondReady();
            if (!ready) {
                return;
            }
        }
        if (tts == null) {
            return;
        }

        if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA || tts.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG)
                    .show();
        } else {
            tts.setSpeechRate(rate);
            boolean silent = AppUtils.isSilentMode(this);
            if (silent) {
                Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops anything still queued or playing, so repeated taps restart the
                // word. From Lollipop on, the Bundle overload takes the utterance id directly;
                // older versions pass it through the params map.
                tts.speak(word.getText(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                tts.speak(word.getText(), TextToSpeech.QUEUE_FLUSH, params);
            }

        }
    }

    /**
     * Same engine choice as speakCurrent, but for automatic playback: it also checks that
     * currentIndex is in range, and returns quietly in silent mode without a toast.
     */
    private void autoSpeak(float rate) {

        if (currentIndex <= words.size() - 1 && currentIndex >= 0) {
            Word word = words.get(currentIndex);
            TextToSpeech tts = null;
            String utteranceId = "";
            boolean ready = false;
            if (word.getFromLanguage()
                    .contentEquals(getResources().getString(R.string.first_language_id))) {
                tts = SpeechManager.getFirstTts();
                utteranceId = firstUtteranceId;
                ready = SpeechManager.isFirstReady();
                if (!ready) {
                    return;
                }
            } else if (word.getFromLanguage()
                    .contentEquals(getResources().getString(R.string.second_language_id))) {
                tts = SpeechManager.getSecondTts();
                utteranceId = secondUtteranceId;
                ready = SpeechManager.isSecondReady();
                if (!ready) {
                    return;
                }
            }
            if (tts == null) {
                return;
            }
            Locale locale = new Locale(word.getFromLanguage());
            if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA || tts.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG)
                        .show();
            } else {
                tts.setSpeechRate(rate);
                boolean silent = AppUtils.isSilentMode(this);
                if (silent) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tts.speak(word.getText(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                    tts.speak(word.getText(), TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved under CURRENT_INDEX; onCreate and onRestoreInstanceState both read it back with a
        // default of 0.
        state.putInt("CURRENT_INDEX", currentIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // onRestoreInstanceState runs after onStart and only sets the index; the card is not
        // redrawn here, as onCreate has already drawn the word at this saved index.
        currentIndex = state.getInt("CURRENT_INDEX", 0);
    }

    /**
     * Closes the database and detaches and removes both ad views before adManager.release(); the
     * other lifecycle methods null-check adView, but this one calls adManager unconditionally.
     */
    @Override
    protected void onDestroy() {
        if (database != null) {
            database.close();
        }

        if (adView != null) {
            adView.setAdListener(null);
            if (contentView != null) {
                contentView.removeView(adView);
            }
            adView.destroy();
        }

        if (startAppBanner != null) {
            startAppBanner.setBannerListener(null);
            if (contentView != null) {
                contentView.removeView(startAppBanner);
            }
        }
        adManager.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Speech is stopped whenever the screen leaves the foreground (TTS cannot pause).
        SpeechManager.getInstance()
                .stop();

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (prefs.isAutoSlide()) {
            // onStart has already posted a tick, so removing first keeps just one self-reposting
            // chain running instead of two.
            handler.removeCallbacks(autoAdvanceRunnable);
            int interval = prefs.getFlashcardInterval();
            handler.postDelayed(autoAdvanceRunnable, interval * 1000);
        }

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // setChecked fires the switch listener only when the state actually changes, so this
        // mainly syncs the switch with the stored setting.
        if (prefs.isAutoSlide()) {
            autoSwitch.setChecked(true);
        } else {
            autoSwitch.setChecked(false);
        }
        if (prefs.isAutoSlide()) {
            handler.removeCallbacks(autoAdvanceRunnable);
            int interval = prefs.getFlashcardInterval(); // in seconds
            handler.postDelayed(autoAdvanceRunnable, interval * 1000);
        }
    }

    @Override
    protected void onStop() {

        // Stopping the repost chain here means the timer never advances cards while the screen is
        // not visible.
        if (handler != null) {
            handler.removeCallbacks(autoAdvanceRunnable);
        }

        if (fetchTask != null) {
            // cancel(true) also interrupts the background download; doInBackground and
            // onPostExecute both check isCancelled before using the result.
            fetchTask.cancel(true);
        }

        SpeechManager.getInstance()
                .stop();

        hideKeyboard(searchEdit);
        super.onStop();

    }

    /**
     * Holds the activity through a WeakReference and checks it for null before use. The params
     * order is word text, word id, then language code.
     */
    private class ImageSearchTask extends AsyncTask<String, String, Void> {

        java.lang.ref.WeakReference<ImageFlashCardActivity> activityRef;
        String query;
        String imageUrl = "";
        String wordId = "";
        String languageCode = "";

        public ImageSearchTask(ImageFlashCardActivity activity) {
            activityRef = new java.lang.ref.WeakReference<ImageFlashCardActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Builds the search URL by putting the language code into the lr parameter and appending
         * the URL-encoded word text, then passes the downloaded page to ImageSearch.firstImageUrl.
         */
        @Override
        protected Void doInBackground(String... params) {
            query = params[0];
            wordId = params[1];
            languageCode = params[2];
            ImageFlashCardActivity activity = activityRef.get();
            if (activity == null || isCancelled()) {
                return null;
            }
            try {
                String pageUrlTemplate = "https://www.google.com/search?tbm=isch&source=lnms&" + "tbm=isch&sa=X&lr=lang_{1}&q=";
                String pageUrl = pageUrlTemplate.replace("{1}", languageCode) + URLEncoder.encode(query, "UTF-8");
                imageUrl = ImageSearch.downloadPage(pageUrl);
                imageUrl = ImageSearch.firstImageUrl(imageUrl);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            return null;
        }


        /**
         * Runs on the UI thread. An empty imageUrl means no result, so the card keeps its
         * placeholder; a cancelled task or a collected activity also stops here.
         */
        @Override
        protected void onPostExecute(Void result) {

            if ("".contentEquals(imageUrl)) {
                return;
            }
            ImageFlashCardActivity activity = activityRef.get();
            if (activity == null || isCancelled()) {
                return;
            }
            try {
                RequestBuilder requestBuilder;
                requestBuilder = Glide.with(activity)
                        .load(Uri.parse(imageUrl))
                        .apply(requestOptions);
                requestBuilder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The loaded drawable is cast to BitmapDrawable to get its pixels for
                        // saving.
                        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();

                        // Random UUID names are retried until one does not already exist in the
                        // files directory, so an existing picture is never overwritten.
                        String imageFileName = UUID.randomUUID()
                                .toString();
                        File imgFile = new File(getFilesDir() + "/" + imageFileName);
                        while (imgFile.exists()) {
                            imageFileName = UUID.randomUUID()
                                    .toString();
                            imgFile = new File(getFilesDir() + "/" + imageFileName);
                        }

                        try {
                            FileOutputStream out = new FileOutputStream(imgFile);
                            // Saved as JPEG at quality 100 under that UUID name.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                            // The word is read before updateWordImage so that storedWord still
                            // carries the old file name, which is deleted below once the new one is
                            // recorded.
                            Word storedWord = database.getWord(Integer.parseInt(wordId));
                            activity.database.updateWordImage(Integer.parseInt(wordId), imageFileName);

                            if (storedWord != null && storedWord.getId() != 0) {
                                File previousFile = new File(getFilesDir() + "/" + storedWord.getImageFile());
                                if (previousFile.exists()) {
                                    previousFile.delete();
                                }
                                // The in-memory word is updated only if it is still the card on
                                // screen, so the next showCurrentWord loads the saved file instead
                                // of searching again.
                                if (storedWord.getId() == activity.words.get(currentIndex)
                                        .getId()) {
                                    activity.words.get(currentIndex)
                                            .setImageFile(imageFileName);
                                }
                            }
                        } catch (IOException e) {
                            // A failed write shows the low storage toast; any file name already
                            // recorded in the database is left as it is.
                            Toast.makeText(ImageFlashCardActivity.this, getString(R.string.low_storage_error), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        return false;
                    }
                });
                // Loads the downloaded picture into the activity's word image view.
                requestBuilder.into(activity.wordImage);

            } catch (final Exception e) {
            }

        }

    }
}
