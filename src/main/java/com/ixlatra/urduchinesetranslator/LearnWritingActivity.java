/*
 * Runs a writing drill over one lesson's words. The words are shuffled and drawn in batches of up
 * to six, and each is shown in turn while the learner types its translation. After each batch a
 * dashboard reports the correct and mistaken answers with a percentage. Typing is checked on every
 * text change: a match moves to the next word or, after the batch's last word, to the dashboard,
 * whose next button draws another batch from the undrawn pool and whose restart button refills the
 * pool from the whole lesson. A per-word hint flag makes each answered word add to exactly one of
 * the two counters. Speech comes from SpeechManager, which is initialized in onCreate and
 * onRestart and shut down in onStop and onDestroy, and one of two banner ad providers is set up
 * around the content.
 */
package com.ixlatra.urduchinesetranslator;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixlatra.urduchinesetranslator.callback.DoneListener;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Game state lives in the fields below; the hint flag, index and counters are reset per word or
 * per batch by nextWord, startNextBatch and restartGame.
 */
public class LearnWritingActivity extends BaseActivity {

    private TranslatorDatabase dbHelper;
    /**
     * Every word of the lesson, loaded once in onCreate; restartGame refills the pool from this
     * list instead of querying again.
     */
    private ArrayList<Word> allWords;
    /**
     * Pool of words not yet drawn into a batch; each draw removes its words, so next-batch clicks
     * never repeat a word until a restart refills it.
     */
    private ArrayList<Word> remainingWords;
    /**
     * Position in currentBatch of the word on screen; nextWord only advances it while it is below
     * the last index.
     */
    private int currentIndex;
    private int correctCount;
    private int mistakeCount;
    private int lessonId;
    /**
     * Running total of words covered by finished batches, compared with lessonWordCount on the
     * dashboard to choose between the next and restart buttons.
     */
    private int completedWords;
    private int lessonWordCount;
    /**
     * Set once a hint is shown for the current word; while set, further hints add no mistakes and
     * a correct answer adds nothing to correctCount. Cleared when the next word or batch starts.
     */
    private boolean hintUsed = false;

    private LinearLayout contentLayout;
    private RelativeLayout adContainer;
    private TextView wordText;
    private TextView definitionText;
    private TextView showHintText;
    private ImageView closeIcon;
    private ImageView speakIcon;
    private TextView currentCorrectText;
    private TextView currentMistakeText;
    private ImageView hintIcon;
    private ImageView correctIcon;
    private ImageView mistakeIcon;
    private EditText answerInput;
    private LinearLayout dashboardLayout;
    private Button nextButton;
    private TextView correctAnswerText;
    private TextView incorrectAnswerText;
    private Button restartButton;
    private TextView learningProgressText;
    private ArrayList<Word> currentBatch;
    /**
     * Size of the batch as drawn, added to completedWords when that batch's dashboard appears.
     */
    private int batchSize;
    private ProgressBar progressBar;
    private TextView progressPercentText;

    /**
     * Utterance ids passed to speak for the first-language and second-language engines
     * respectively.
     */
    private String firstUtteranceId = "6873";
    private String secondUtteranceId = "6874";

    private AdManager adManager = null;
    private AdView adView;
    private Banner startAppBanner;

    /**
     * Disables the speak icon while an utterance plays and enables it again on finish or error, so
     * it cannot be tapped mid-utterance. Progress callbacks may arrive off the main thread, so
     * each view change is posted with runOnUiThread.
     */
    private UtteranceProgressListener firstSpeechListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speakIcon.setEnabled(false);
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speakIcon.setEnabled(true);
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speakIcon.setEnabled(true);
                }
            });
        }
    };

    /**
     * Same enable and disable handling as firstSpeechListener, passed to SpeechManager.init in the
     * second listener slot.
     */
    private UtteranceProgressListener secondSpeechListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speakIcon.setEnabled(false);
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speakIcon.setEnabled(true);
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speakIcon.setEnabled(true);
                }
            });
        }
    };

    /**
     * Passed to SpeechManager.init as the first ready callback, and the one below as the second;
     * when invoked, each makes the speak icon clickable again.
     */
    private DoneListener firstReadyCallback = new DoneListener() {
        @Override
        public void onDone() {
            speakIcon.setClickable(true);
        }
    };

    private DoneListener secondReadyCallback = new DoneListener() {
        @Override
        public void onDone() {
            speakIcon.setClickable(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_writing);

        // Assigned before setupAds because both banner listeners rewrite this layout's ABOVE rule
        // when an ad loads or fails.
        contentLayout = (LinearLayout) findViewById(R.id.rl_game_content);
        setupAds();

        dbHelper = new TranslatorDatabase(getApplicationContext());

        closeIcon = (ImageView) findViewById(R.id.iv_close);
        speakIcon = (ImageView) findViewById(R.id.iv_speak);
        currentCorrectText = (TextView) findViewById(R.id.tv_current_correct);
        currentMistakeText = (TextView) findViewById(R.id.tv_current_mistake);
        hintIcon = (ImageView) findViewById(R.id.iv_show_hint);
        correctIcon = (ImageView) findViewById(R.id.iv_correct);
        mistakeIcon = (ImageView) findViewById(R.id.iv_mistake);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressPercentText = (TextView) findViewById(R.id.text_view_progress);

        completedWords = 0;

        // The lesson to drill comes from the launching intent, falling back to lesson 1 when the
        // extra is absent.
        lessonId = getIntent().getIntExtra("LESSON_ID", 1);

        allWords = dbHelper.searchWordsInLesson("", lessonId, "ASC");

        remainingWords = new ArrayList<>();
        currentBatch = new ArrayList<>();
        // The pool is a separate list holding the same words, so shuffling and removing from it
        // leaves allWords intact for restarts.
        remainingWords.addAll(allWords);
        Collections.shuffle(remainingWords);

        // take up to six shuffled words for the current batch
        int selected = 0;

        // With fewer than six words in the pool the loop takes them all; a 14-word lesson yields
        // batches of 6, 6 and 2.
        for (Word word : remainingWords) {
            currentBatch.add(word);
            selected++;
            if (selected == 6) {
                break;
            }
        }

        // Drawn words are removed in a second pass because removing inside the for-each over
        // remainingWords would throw ConcurrentModificationException.
        for (Word word : currentBatch) {
            remainingWords.remove(word);
        }
        batchSize = currentBatch.size();

        // Counted separately from allWords; showDashboard compares completedWords against this
        // number to decide when the lesson is exhausted.
        lessonWordCount = dbHelper.countWordsInLesson(lessonId);

        wordText = (TextView) findViewById(R.id.tv_word);
        definitionText = (TextView) findViewById(R.id.tv_definition);
        showHintText = (TextView) findViewById(R.id.tv_show_hint);
        answerInput = (EditText) findViewById(R.id.edt_definition);
        dashboardLayout = (LinearLayout) findViewById(R.id.ll_dashboard);
        nextButton = (Button) findViewById(R.id.btn_next);
        correctAnswerText = (TextView) findViewById(R.id.tv_correct_answer);
        incorrectAnswerText = (TextView) findViewById(R.id.tv_incorrect_answer);
        restartButton = (Button) findViewById(R.id.btn_restart);
        learningProgressText = (TextView) findViewById(R.id.tv_learning_progress);

        currentIndex = 0;
        correctCount = 0;
        mistakeCount = 0;

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        showHintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                definitionText.setVisibility(View.VISIBLE);
                answerInput.setVisibility(View.GONE);
                // The translation stays visible for 2000 ms and then the input returns. A second
                // tap before that posts another delay, and each delay restores the input when it
                // runs.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        definitionText.setVisibility(View.GONE);
                        answerInput.setVisibility(View.VISIBLE);
                    }
                }, 2000);

                // Only the first hint on a word costs a mistake; tapping twice on the same word
                // still adds one.
                if (!hintUsed) {
                    mistakeCount++;
                }
                hintUsed = true;
            }
        });

        // Behaves like the show-hint text, adding a fade on the icon, and shares the same hintUsed
        // flag, so using both on one word still counts a single mistake.
        hintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.fadeIn(getApplicationContext(), hintIcon);
                definitionText.setVisibility(View.VISIBLE);
                answerInput.setVisibility(View.GONE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        definitionText.setVisibility(View.GONE);
                        answerInput.setVisibility(View.VISIBLE);
                    }
                }, 2000);

                if (!hintUsed) {
                    mistakeCount++;
                }
                hintUsed = true;
            }
        });

        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The word under test is read at the current index on every change, so once
                // nextWord advances the index, the next change is checked against the new word.
                Word currentWord = currentBatch.get(currentIndex);
                // The input and the stored translation are lower-cased and trimmed before
                // comparing. The check runs on every keystroke, so the word counts as answered the
                // moment the text matches, with no submit step.
                if (s.toString().toLowerCase().trim().contentEquals(currentWord.getTranslation().toLowerCase().trim())) {
                    // A word that had a hint shown still advances but adds nothing here, since its
                    // mistake was already counted.
                    if (!hintUsed) {
                        correctCount++;
                    }
                    // Before the last word the batch continues; on the last one the index stays
                    // put and the dashboard takes over.
                    if (currentIndex < currentBatch.size() - 1) {
                        nextWord();
                    } else {
                        showDashboard();
                    }
                    // Clearing the field fires onTextChanged again, and that new text is checked
                    // against whichever word is now current.
                    answerInput.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNextBatch();
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartGame();
            }
        });

        speakIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual playback at normal speed; unlike the automatic path, it reports a muted
                // device with a toast.
                speakWord(1f);
                AppUtils.fadeIn(getApplicationContext(), speakIcon);
            }
        });

        // Speech engines are set up before the first word is shown, because showCurrentWord tries
        // to speak the word at once when an engine reports ready.
        initSpeech();

        showCurrentWord();
    }

    /**
     * Refills the pool from the full word list and draws a fresh batch of up to six. The
     * completed-words total starts again and next replaces restart, as in a new game.
     */
    private void restartGame() {
        hintUsed = false;

        currentIndex = 0;
        correctCount = 0;
        mistakeCount = 0;
        completedWords = 0;
        nextButton.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.GONE);
        currentBatch.clear();
        remainingWords.clear();
        remainingWords.addAll(allWords);
        Collections.shuffle(remainingWords);
        int selected = 0;
        for (Word word : remainingWords) {
            currentBatch.add(word);
            selected++;
            if (selected == 6) {
                break;
            }
        }

        for (Word word : currentBatch) {
            remainingWords.remove(word);
        }
        batchSize = currentBatch.size();

        contentLayout.setVisibility(View.VISIBLE);
        dashboardLayout.setVisibility(View.GONE);
        definitionText.setVisibility(View.GONE);

        hintIcon.setVisibility(View.VISIBLE);
        correctIcon.setVisibility(View.VISIBLE);
        mistakeIcon.setVisibility(View.VISIBLE);
        currentCorrectText.setVisibility(View.VISIBLE);
        currentMistakeText.setVisibility(View.VISIBLE);

        // Shows position 1 of the new batch size; showCurrentWord below sets the same label again
        // when the batch is not empty.
        learningProgressText.setText(String.format(getString(R.string.learning_writing_progress), 1, currentBatch.size()));

        if (currentBatch.size() > 0) {
            showCurrentWord();
        }
    }

    /**
     * Plays the current word on the engine matching its source language at the given rate. It
     * returns quietly when that engine is not ready or no language id matches, shows a toast when
     * the locale is missing or unsupported, and otherwise flushes any queued speech before
     * speaking.
     */
    private void speakWord(float speed) {
        Word word = currentBatch.get(currentIndex);

        TextToSpeech textToSpeech = null;
        String utteranceId = "";

        // The source language string is used directly as the locale's language code when checking
        // engine support.
        Locale locale = new Locale(word.getFromLanguage());

        // The TTS engine is chosen by matching the word's getFromLanguage value against the two
        // language id strings. If neither matches, textToSpeech stays null and nothing is spoken.
        if (word.getFromLanguage().contentEquals(getResources().getString(R.string.first_language_id))) {
            textToSpeech = SpeechManager.getFirstTts();
            utteranceId = firstUtteranceId;

            if (!SpeechManager.isFirstReady()){
                return;
            }

        } else if (word.getFromLanguage().contentEquals(getResources().getString(R.string.second_language_id))) {
            textToSpeech = SpeechManager.getSecondTts();
            utteranceId = secondUtteranceId;

            if (!SpeechManager.isSecondReady()){
                return;
            }
        }

        if (textToSpeech == null) {
            return;
        }

        // isLanguageAvailable is asked once per failure code; any other result, including partial
        // country or variant support, counts as speakable.
        if (textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA || textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
        } else {
            textToSpeech.setSpeechRate(speed);
            if (AppUtils.isSilentMode(this)) {
                Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak(word.getText(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                textToSpeech.speak(word.getText(), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * Automatic variant used when a word appears: same engine selection and support checks as
     * speakWord, but a muted device gets no toast.
     */
    private void autoSpeakWord(float speed) {
        Word word = currentBatch.get(currentIndex);

        TextToSpeech textToSpeech = null;
        String utteranceId = "";

        Locale locale = new Locale(word.getFromLanguage());

        if (word.getFromLanguage().contentEquals(getResources().getString(R.string.first_language_id))) {
            textToSpeech = SpeechManager.getFirstTts();
            utteranceId = firstUtteranceId;

            if (!SpeechManager.isFirstReady()){
                return;
            }

        } else if (word.getFromLanguage().contentEquals(getResources().getString(R.string.second_language_id))) {
            textToSpeech = SpeechManager.getSecondTts();
            utteranceId = secondUtteranceId;

            if (!SpeechManager.isSecondReady()){
                return;
            }
        }

        if (textToSpeech == null) {
            return;
        }

        if (textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA || textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
        } else {
            textToSpeech.setSpeechRate(speed);
            // speak automatically only when the device is not muted
            if (!AppUtils.isSilentMode(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textToSpeech.speak(word.getText(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                } else {
                    // Before Lollipop the utterance id goes in the params map under
                    // KEY_PARAM_UTTERANCE_ID, so the utterance is still tagged with its id.
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                    textToSpeech.speak(word.getText(), TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        }
    }

    /**
     * Percentage of correct answers among all counted answers in the batch, truncated toward zero.
     * Example: 4 correct and 2 mistakes give 400.0 / 6 = 66.67, shown as 66 %. With both counts
     * zero the division yields NaN, which the int cast turns into 0.
     */
    private void updateProgress() {
        int progress = (int) (((double) correctCount * 100) / (correctCount + mistakeCount));
        progressBar.setProgress(progress);
        // The doubled percent sign prints a literal percent after the number.
        progressPercentText.setText(String.format("%d %%", progress));

        // Focus leaves the answer field before the keyboard is hidden, since the dashboard has
        // nothing to type into.
        answerInput.clearFocus();
        hideKeyboard();
    }

    /**
     * Puts the word at currentIndex on screen, hides its translation, updates the position label
     * and the counters, and tries automatic speech. Does nothing for an empty batch.
     */
    private void showCurrentWord() {
        if (currentBatch.size() > 0) {
            Word word = currentBatch.get(currentIndex);
            wordText.setText(word.getText());
            definitionText.setText(word.getTranslation());
            definitionText.setVisibility(View.GONE);
            showHintText.setVisibility(View.VISIBLE);
            // Position is passed one-based: index 0 of a six-word batch is formatted as 1 and 6.
            learningProgressText.setText(String.format(getString(R.string.learning_writing_progress), currentIndex + 1, currentBatch.size()));

            // Automatic speech is tried when either engine is ready; autoSpeakWord then checks the
            // engine for this word's own language.
            if (SpeechManager.isFirstReady() || SpeechManager.isSecondReady())
                autoSpeakWord(1f);

            currentCorrectText.setText(String.valueOf(correctCount));
            currentMistakeText.setText(String.valueOf(mistakeCount));
        }
    }

    /**
     * Shows the batch result and hides the per-word controls. It adds the batch size to
     * completedWords and swaps next for restart once the total equals lessonWordCount; for
     * example, a 14-word lesson reaches 6, 12 and then 14 on its third dashboard.
     */
    private void showDashboard() {
        contentLayout.setVisibility(View.GONE);
        dashboardLayout.setVisibility(View.VISIBLE);
        correctAnswerText.setText(String.format(getString(R.string.correct_answer_count), correctCount));
        incorrectAnswerText.setText(String.format(getString(R.string.incorrect_answer_count), mistakeCount));

        // once every word of the lesson was shown, only restarting is offered
        completedWords += batchSize;
        if (completedWords == lessonWordCount) {
            nextButton.setVisibility(View.GONE);
            restartButton.setVisibility(View.VISIBLE);
        }

        showHintText.setVisibility(View.GONE);
        hintIcon.setVisibility(View.GONE);
        correctIcon.setVisibility(View.GONE);
        mistakeIcon.setVisibility(View.GONE);
        currentCorrectText.setVisibility(View.GONE);
        currentMistakeText.setVisibility(View.GONE);

        // Progress is refreshed last so the percentage reflects the counts of the batch just
        // finished.
        updateProgress();
    }

    /**
     * Uses the window token of whichever view holds focus; with no focused view the keyboard is
     * left as is.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Picks one banner provider through AdManager. The unused banner is hidden and detached from
     * the container, and the chosen one anchors the content above itself when an ad arrives.
     */
    private void setupAds() {

        adManager = new AdManager(this);
        adView = (AdView) findViewById(R.id.adView);
        startAppBanner = (com.startapp.sdk.ads.banner.Banner) findViewById(R.id.startappAdView);
        adContainer = (RelativeLayout) findViewById(R.id.rl_learn_writing);

        //if uses startap Ad
        if (adManager.isStartApp()) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
                if (adContainer != null) {
                    adContainer.removeView(adView);
                }
            }
            if (startAppBanner != null) {
                startAppBanner.setBannerListener(new BannerListener() {
                    @Override
                    public void onReceiveAd(android.view.View view) {
                        // The old ABOVE rule is removed first so the content keeps a single
                        // anchor, now the banner that just loaded.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                        params.removeRule(RelativeLayout.ABOVE);
                        params.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                        startAppBanner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailedToReceiveAd(android.view.View view) {
                        // On failure the ABOVE rule is dropped and the banner hidden, so the
                        // content is no longer laid out above it.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                        params.removeRule(RelativeLayout.ABOVE);
                        startAppBanner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onImpression(android.view.View view) {
                    }

                    @Override
                    public void onClick(android.view.View view) {
                    }
                });
            }

            //if uses AdMob
        } else {
            // The AdMob request comes from AdManager; the listener below applies the same
            // anchoring as the StartApp branch, against the AdMob view.
            adView.loadAd(adManager.getAdRequest());
            if (adView != null) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                        params.removeRule(RelativeLayout.ABOVE);
                        params.addRule(RelativeLayout.ABOVE, R.id.adView);
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                        params.removeRule(RelativeLayout.ABOVE);
                        adView.setVisibility(View.GONE);
                    }
                });
            }
            if (startAppBanner != null) {
                startAppBanner.setVisibility(View.GONE);
                if (adContainer != null) {
                    adContainer.removeView(startAppBanner);
                }
            }
        }

    }

    /**
     * Hands both progress listeners and both ready callbacks to the shared SpeechManager instance;
     * called from onCreate and again from onRestart after onStop has shut the engines down.
     */
    private void initSpeech(){

        SpeechManager.getInstance().init(getApplicationContext(),
                firstSpeechListener, secondSpeechListener, firstReadyCallback, secondReadyCallback);
    }

    /**
     * Draws the next batch of up to six from what remains in the pool without refilling it, so
     * words already drilled are skipped. Counters and the hint flag start over for the batch,
     * while completedWords keeps growing across batches.
     */
    private void startNextBatch() {

        hintUsed = false;

        currentIndex = 0;
        correctCount = 0;
        mistakeCount = 0;
        currentBatch.clear();
        Collections.shuffle(remainingWords);
        int selected = 0;
        for (Word word : remainingWords) {
            currentBatch.add(word);
            selected++;
            if (selected == 6) {
                break;
            }
        }

        for (Word word : currentBatch) {
            remainingWords.remove(word);
        }
        batchSize = currentBatch.size();

        // With an exhausted pool the batch is empty and no word is shown.
        if (currentBatch.size() > 0) {
            showCurrentWord();
        }
        contentLayout.setVisibility(View.VISIBLE);
        dashboardLayout.setVisibility(View.GONE);
        definitionText.setVisibility(View.GONE);
        learningProgressText.setText(String.format(getString(R.string.learning_writing_progress), 1, currentBatch.size()));
        hintIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Advances within the batch only; the bound check repeats the caller's, so the index never
     * moves past the last word.
     */
    private void nextWord() {

        if (currentIndex < currentBatch.size() - 1) {
            currentIndex++;
            showCurrentWord();
            // The flag is cleared after the new word is shown, giving that word a fresh chance at
            // a hint-free correct answer.
            hintUsed = false;
        }
    }

    /**
     * Releases, in order, the database, both banners with their listeners, the ad manager and the
     * speech engines before the base class finishes destruction.
     */
    @Override
    protected void onDestroy() {

        if (dbHelper != null) {
            dbHelper.close();
        }

        if (adView != null) {
            adView.setAdListener(null);
            if (adContainer != null) {
                adContainer.removeView(adView);
            }
            adView.destroy();
        }

        if (startAppBanner != null) {
            startAppBanner.setBannerListener(null);
            if (adContainer != null) {
                adContainer.removeView(startAppBanner);
            }
        }
        adManager.release();

        SpeechManager.getInstance().shutdown();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The AdMob view follows the activity lifecycle: paused here and resumed in onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Speech is stopped and the engines shut down whenever the screen is no longer visible.
     * onRestart builds them again when the screen returns from the background.
     */
    @Override
    protected void onStop() {
        SpeechManager.getInstance().stop();
        SpeechManager.getInstance().shutdown();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the engines that onStop shut down, reattaching this screen's listeners and
        // ready callbacks.
        initSpeech();
    }
}
