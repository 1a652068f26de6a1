/*
 * Runs a listening quiz over one lesson: it loads the lesson's words in the languages the speech
 * engines report as available, deals them out in shuffled rounds of up to six, speaks each word and
 * checks the typed answer on every keystroke. Round state lives in allWords, remainingWords,
 * currentWords, currentIndex and the counters. startNextRound and restartGame refill currentWords,
 * showCurrentWord presents and speaks the word at currentIndex, and showResults swaps the game
 * panel for a dashboard. Two mutually exclusive switches set languageMode, which picks getText or
 * getTranslation as the answer, and getFromLanguage or getToLanguage as the language code used for
 * speech. Speech goes through the SpeechManager singleton, one of two ad banners is chosen at
 * startup, and ads, database and speech listeners are released in onDestroy.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Context;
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.callback.DoneListener;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ListeningActivity extends BaseActivity {
    /**
     * Set once the hint is revealed for the current word. While it is true, further reveals add no
     * mistake and a correct answer adds no point. It is reset when advancing to a new word or
     * starting a round.
     */
    private boolean hintUsed = false;
    /**
     * Utterance IDs passed with each speak call, one per engine. Both progress listeners react the
     * same way whatever ID they receive.
     */
    private String firstLanguageUtteranceId = "6875";
    private String secondLanguageUtteranceId = "6876";
    // 1: term, 2: definition
    private int languageMode = 1;
    /**
     * Opened in onCreate to load the lesson and closed in onDestroy.
     */
    private TranslatorDatabase dbHelper;
    private TextView wordText;
    private TextView showHintText;
    private EditText wordInput;
    private ImageView closeButton;
    private ImageView speakButton;
    private ImageView mistakeIcon;
    private ImageView correctIcon;
    private TextView currentCorrectText;
    private TextView currentMistakeText;
    private LinearLayout dashboardLayout;
    /**
     * Lives in the settings sheet, not the activity layout. Each switch's listener sets the other
     * to the opposite state, so exactly one of them drives languageMode.
     */
    private Switch termSwitch;
    private Switch definitionSwitch;
    private ImageView settingsIcon;
    private BottomSheetDialog settingsDialog;
    private Button nextButton;
    private TextView correctAnswerText;
    private TextView incorrectAnswerText;
    private Button restartButton;
    private ProgressBar progressBar;
    private TextView progressPercentText;
    private TextView progressText;

    /**
     * Full word list for the lesson. restartGame copies it back into remainingWords.
     */
    private ArrayList<Word> allWords;
    /**
     * Words not yet dealt into a round. Each deal removes up to six of them.
     */
    private ArrayList<Word> remainingWords; // Danh sách từ chưa ôn tập
    /**
     * Words of the round in progress, indexed by currentIndex.
     */
    private ArrayList<Word> currentWords;
    private int currentIndex;
    /**
     * Per-round tallies, reset by startNextRound and restartGame. A hint adds to incorrectCount
     * even if the word is later typed correctly.
     */
    private int correctCount;
    private int incorrectCount;
    private int lessonId;
    /**
     * Running sum of roundSize over finished rounds. showResults compares it with totalWordCount
     * to decide whether to offer restart instead of next.
     */
    private int completedCount; // Số từ đã hoàn thành trong bài học
    /**
     * Counted by a separate database query with the same lesson and language filter as allWords.
     */
    private int totalWordCount; // Tổng số từ trong bài học
    private LinearLayout focusableLayout;
    private AdView adView;
    private Banner startAppBanner;
    private RelativeLayout listeningLayout;
    // Số từ trong mỗi vòng chơi
    private int roundSize;
    private ImageView showHintIcon;
    private LinearLayout gameContentLayout;
    /**
     * Created in setupAds, which onCreate always calls, and released in onDestroy.
     */
    private AdManager adHelper = null;

    /**
     * Progress callbacks can arrive off the main thread, so each one posts to the UI thread before
     * touching speakButton. Disabling the button on start blocks repeated taps during speech.
     * onError re-enables it so a failed utterance does not leave the button dead.
     */
    private final UtteranceProgressListener firstSpeechListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            // Speech started, disable speak button
            runOnUiThread(() -> speakButton.setEnabled(false));
           
        }

        @Override
        public void onDone(String utteranceId) {
            // Speech finished, enable speak button
            runOnUiThread(() -> speakButton.setEnabled(true));
            
        }

        @Override
        public void onError(String utteranceId) {
            // Speech failed, enable speak button
            runOnUiThread(() -> speakButton.setEnabled(true));

        }
    };
    /**
     * Same behaviour as firstSpeechListener, registered for the second engine.
     */
    private final UtteranceProgressListener secondSpeechListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            // Speech started, disable speak button
            runOnUiThread(() -> speakButton.setEnabled(false));

        }

        @Override
        public void onDone(String utteranceId) {
            // Speech finished, enable speak button
            runOnUiThread(() -> speakButton.setEnabled(true));
            
        }

        @Override
        public void onError(String utteranceId) {
            // Speech failed, enable speak button
            runOnUiThread(() -> speakButton.setEnabled(true));

        }
    };
    /**
     * Called by SpeechManager once the first engine is ready. It sets the clickable flag, which is
     * separate from the enabled flag toggled by the progress listeners.
     */
    private final DoneListener firstReadyCallback = new DoneListener() {
        @Override
        public void onDone() {
            speakButton.setClickable(true); // Enable button when TTS is ready
           
        }
    };

    /**
     * Ready callback for the second engine, with the same effect as firstReadyCallback.
     */
    private final DoneListener secondReadyCallback = new DoneListener() {
        @Override
        public void onDone() {
            speakButton.setClickable(true);
            
        }
    };
    /**
     * Speaks the current word with no feedback when the device is silent. The language code comes
     * from getFromLanguage in mode 1 or getToLanguage in mode 2. It is matched against the
     * first_language_id and second_language_id resources to pick an engine and utterance ID. It
     * returns early if the chosen engine is not ready or the code matches neither. It then checks
     * language availability, sets the rate and speaks getText or getTranslation with QUEUE_FLUSH,
     * which cuts off any speech still playing.
     */
    private void speakCurrentWord(float speed) {
        if (currentIndex >=0 && currentIndex < currentWords.size()) {
            Word word = currentWords.get(currentIndex);
            TextToSpeech tts = null;
            String utteranceId = "";
            // The Locale is built directly from the stored language code, so the availability
            // check below asks the engine about that code.
            Locale language = languageMode == 1
                    ? new Locale(word.getFromLanguage())
                    : new Locale(word.getToLanguage());

            if ((languageMode == 1 && word.getFromLanguage()
                    .contentEquals(getResources().getString(R.string.first_language_id)))
                    || (languageMode == 2 && word.getToLanguage()
                    .contentEquals(getResources().getString(R.string.first_language_id)))) {

                tts = SpeechManager.getFirstTts();
                utteranceId = firstLanguageUtteranceId;
                if (!SpeechManager.isFirstReady())
                    return;
            } else if ((languageMode == 1 && word.getFromLanguage()
                    .contentEquals(getResources().getString(R.string.second_language_id)))
                    || (languageMode == 2 && word.getToLanguage()
                    .contentEquals(getResources().getString(R.string.second_language_id)))) {

                tts = SpeechManager.getSecondTts();
                utteranceId = secondLanguageUtteranceId;
                if (!SpeechManager.isSecondReady())
                    return;
            }

            // tts stays null when the code matches neither resource ID.
            if (tts == null)
                return;

            int status = tts.isLanguageAvailable(language);
            // Any available result, whether language only or language with country or variant,
            // passes. Only missing data and unsupported language lead to the toast.
            if (status != TextToSpeech.LANG_MISSING_DATA && status != TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setSpeechRate(speed);
                if (!AppUtils.isSilentMode(ListeningActivity.this)) {
                    String text = languageMode == 1
                            ? word.getText()
                            : word.getTranslation();
                    // From Lollipop on, speak takes a Bundle and an explicit utterance ID. The
                    // older overload carries the ID in the params map so the progress listener
                    // still receives callbacks.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);

                    } else {
                        HashMap<String, String> params = new HashMap<>();
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);

                    }
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.language_not_supported),Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Refreshes the hidden answer text after a mode switch. It reads termSwitch rather than
     * languageMode; the switch listeners set both before calling here. It does nothing while the
     * dashboard is shown, because the round is finished.
     */
    private void updateWordText() {
        // Sử dụng index đang giữ
        if (dashboardLayout.getVisibility() == View.VISIBLE) {
            // Bỏ qua cập nhật khi dashboard đang hiển thị (đã xong vòng)
            return;
        }
        // Dashboard không hiển thị => chúng ta vẫn đang ở giữa vòng
        if (termSwitch.isChecked()) {
            // Lấy currentWord từ currentWords
            if (currentWords.size() > 0 && currentIndex >= 0 && currentIndex < currentWords.size()) {
                Word word = currentWords.get(currentIndex);
                wordText.setText(word.getText());
            }
        } else {
            if (currentWords.size() > 0 && currentIndex >= 0 && currentIndex < currentWords.size()) {
                Word word = currentWords.get(currentIndex);
                wordText.setText(word.getTranslation());
            }

        }
    }
    /**
     * Accuracy is correct answers over all counted answers, where hints count as incorrect.
     * Example: 4 correct and 2 incorrect give 400.0 / 6 = 66.67, truncated by the int cast to 66,
     * shown as "66 %". With nothing counted, it stays 0 instead of dividing by zero. Focus then
     * moves to focusableLayout and the keyboard is hidden so typing stops on the dashboard.
     */
    private void updateProgress() {
        // Compute accuracy percentage and update the progress bar accordingly
        int totalWords = correctCount + incorrectCount;
        int percentage = 0;
        if (totalWords > 0) {
            percentage = (int) ((correctCount * 100.0) / totalWords);
        }
        progressBar.setProgress(percentage);
        progressPercentText.setText(String.format("%d %%", percentage));
        wordInput.clearFocus();
        focusableLayout.requestFocus();
        hideKeyboard();
    }
    /**
     * Puts the answer form of the current word into wordText but keeps it GONE, so it appears only
     * as a hint. It shows the 1-based position, for example "3" of "6". It auto-speaks only if at
     * least one engine is ready and refreshes the live tallies. It does nothing when the round is
     * empty or currentIndex is out of range.
     */
    private void showCurrentWord() {
        if (currentWords.size() > 0 && currentIndex >= 0 && currentIndex < currentWords.size()) {
            Word word = currentWords.get(currentIndex);
            if (languageMode == 1) {
                wordText.setText(word.getText());
            } else {
                wordText.setText(word.getTranslation());
            }
            wordText.setVisibility(View.GONE);
            showHintText.setVisibility(View.VISIBLE);
            // Hiển thị progress
            progressText.setText(String.format(
                    getString(R.string.learning_listening_progress),
                    currentIndex + 1, currentWords.size()));
            // tự động nói từ
            if(SpeechManager.isFirstReady()||SpeechManager.isSecondReady()){
                speakCurrentWord(1);
            }

            // Cập nhật số lượt đúng sai trên các TextView
            currentCorrectText.setText(String.valueOf(correctCount));
            currentMistakeText.setText(String.valueOf(incorrectCount));
        }
    }

    /**
     * Runs when the last word of a round is answered. Each call adds roundSize, so it must run
     * exactly once per round for the sum to reach totalWordCount. Example: 14 words deal as rounds
     * of 6, 6 and 2, so completedCount goes 6, 12, 14. At 14 the next button is replaced by
     * restart.
     */
    private void showResults() {

        // Hiển thị dashboard, ẩn phần nhập
        gameContentLayout.setVisibility(View.GONE);
        dashboardLayout.setVisibility(View.VISIBLE);

        // Hiển thị kết quả
        correctAnswerText.setText(String.format(getString(R.string.correct_answer_count), correctCount));
        incorrectAnswerText.setText(String.format(getString(R.string.incorrect_answer_count), incorrectCount));

        // Kiểm tra xem đã hoàn thành toàn bộ bài học chưa
        completedCount += roundSize;
        // Exact equality: restart appears only when the dealt sizes add up to the separately
        // counted total.
        if (completedCount == totalWordCount) {
            nextButton.setVisibility(View.GONE);
            restartButton.setVisibility(View.VISIBLE);
        }
        // Ẩn các thành phần không cần trong dashboard
        showHintText.setVisibility(View.GONE);
        showHintIcon.setVisibility(View.GONE);
        correctIcon.setVisibility(View.GONE);
        mistakeIcon.setVisibility(View.GONE);
        currentCorrectText.setVisibility(View.GONE);
        currentMistakeText.setVisibility(View.GONE);
        updateProgress();
    }
    /**
     * Uses the focused view's window token. Nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Keeps one banner network, chosen by adHelper.isStartApp(), and hides and detaches the other
     * from rl_listening. The banner listeners change gameContentLayout's layout params, so
     * onCreate finds gameContentLayout before calling this.
     */
    private void setupAds() {
        adHelper =new AdManager(this);
        adView = findViewById(R.id.adView);
        startAppBanner = findViewById(R.id.startappAdView);
        listeningLayout=findViewById(R.id.rl_listening);
        if (adHelper.isStartApp()) {
            if (adView != null) {
            adView.setVisibility(View.GONE);
            if (listeningLayout != null) {
                listeningLayout.removeView(adView);
            }
        }
        if (startAppBanner != null) {
            startAppBanner.setBannerListener(new BannerListener() {
                @Override
                public void onReceiveAd(View adView) {
                    // Place the game content above the banner when it loads
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gameContentLayout.getLayoutParams();
                    // Anchoring the game content above the loaded banner keeps the banner from
                    // covering it. Any earlier ABOVE rule is cleared first.
                    params.removeRule(RelativeLayout.ABOVE);
                    params.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                    startAppBanner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailedToReceiveAd(View adView) {
                    // Release the game content from the banner when it fails to load
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gameContentLayout.getLayoutParams();
                    // With the ABOVE rule gone, the game content lays out as if there were no
                    // banner.
                    params.removeRule(RelativeLayout.ABOVE);
                    startAppBanner.setVisibility(View.GONE);
                }


                @Override
                public void onClick(View view) {


                }

                @Override
                public void onImpression(View view) {
                }
            });
        }
        } else {

            adView.loadAd(adHelper.getAdRequest());
            if (adView != null) {
                // Mirrors the StartApp listener: one override shows the view and anchors
                // gameContentLayout above R.id.adView, the other clears that anchor and hides the
                // view.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Place the game content above the ad when it loads
                       adView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gameContentLayout.getLayoutParams();
                        params.removeRule(RelativeLayout.ABOVE);

                        params.addRule(RelativeLayout.ABOVE, R.id.adView);


                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Release the game content from the ad when it fails to load
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gameContentLayout.getLayoutParams();
                        params.removeRule(RelativeLayout.ABOVE);
                       adView.setVisibility(View.GONE);
                    }
                });
            }
            // In this branch the StartApp banner is hidden and detached so only one banner
            // remains.
            if (startAppBanner != null) {
                startAppBanner.setVisibility(View.GONE);
                if (listeningLayout != null) {
                    listeningLayout.removeView(startAppBanner);
                }
            }
        }


    }
    /**
     * Hands the application context, both progress listeners and both ready callbacks to the
     * SpeechManager singleton. onCreate calls it after speakButton is found, since the callbacks
     * use that field, and before the language list is built from SpeechManager's availability
     * checks.
     */
    private void initSpeechService() {
        SpeechManager.getInstance().init(
                getApplicationContext(),
                firstSpeechListener,
                secondSpeechListener,
                firstReadyCallback,
                secondReadyCallback
        );
    }

    /**
     * Resets the per-round state, shuffles remainingWords and moves its first six or fewer words
     * into currentWords. Example: with 8 remaining, 6 are dealt and 2 are left for the next round,
     * which then has roundSize 2. With none remaining, currentWords is empty, roundSize is 0, no
     * word is shown and the progress text is formatted with 1 and 0.
     */
    private void startNextRound() {
        // Reset các biến cho vòng mới
        hintUsed = false;
        currentIndex = 0;
        correctCount = 0;
        incorrectCount = 0;

        // Lấy 6 từ mới
        currentWords.clear();
        Collections.shuffle(remainingWords);

        int count = 0;
        for (Word word : remainingWords) {
            currentWords.add(word);
            count++;
            if (count == 6)
                break;
        }
        // Xóa các từ đã chọn khỏi danh sách chưa ôn tập
        for (Word word : currentWords) {
            // Runs after the copy loop because removing from remainingWords while iterating it
            // would fail.
            remainingWords.remove(word);
        }
        roundSize = currentWords.size();

        // Hiển thị từ đầu tiên và ẩn dashboard
        if (currentWords.size() > 0) {
            showCurrentWord();
        }
        // Runs after showCurrentWord, so the visibility resets and the progress text below
        // overwrite what it set.
        gameContentLayout.setVisibility(View.VISIBLE);
        dashboardLayout.setVisibility(View.GONE);
        wordText.setVisibility(View.GONE);
        showHintIcon.setVisibility(View.VISIBLE);
        correctIcon.setVisibility(View.VISIBLE);
        mistakeIcon.setVisibility(View.VISIBLE);
        currentCorrectText.setVisibility(View.VISIBLE);
        currentMistakeText.setVisibility(View.VISIBLE);
        progressText.setText(String.format(
                getString(R.string.learning_listening_progress),
                1, currentWords.size()));
    }

    /**
     * Only moves forward within the round. The caller sends the last word to showResults instead.
     * hintUsed is cleared after the new word is shown.
     */
    private void advanceToNextWord() {
        if (currentIndex < currentWords.size() - 1) {
            currentIndex++;
            showCurrentWord();
            hintUsed = false;
        }
    }

    /**
     * Same dealing as startNextRound, but it also clears completedCount, swaps restart back to
     * next and refills remainingWords from allWords, so every word is dealt again. Here
     * showCurrentWord runs last, after the visibility resets.
     */
    private void restartGame() {
        // Bắt đầu lại game từ đầu
        hintUsed = false;
        currentIndex = 0;
        correctCount = 0;
        incorrectCount = 0;
        completedCount = 0;
        nextButton.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.GONE);

        // Reset danh sách từ
        currentWords.clear();
        remainingWords.clear();
        remainingWords.addAll(allWords);

        // Lấy 6 từ mới cho vòng đầu tiên
        Collections.shuffle(remainingWords);
        int count = 0;
        for (Word word : remainingWords) {
            currentWords.add(word);
            count++;
            if (count == 6)
                break;
        }
        // Xóa các từ đã chọn khỏi danh sách chưa ôn tập
        for (Word word : currentWords) {
            remainingWords.remove(word);
        }
        roundSize = currentWords.size();

        // Hiển thị lại từ và phần nhập, ẩn dashboard
        gameContentLayout.setVisibility(View.VISIBLE);
        dashboardLayout.setVisibility(View.GONE);
        wordText.setVisibility(View.GONE);
        showHintIcon.setVisibility(View.VISIBLE);
        correctIcon.setVisibility(View.VISIBLE);
        mistakeIcon.setVisibility(View.VISIBLE);
        currentCorrectText.setVisibility(View.VISIBLE);
        currentMistakeText.setVisibility(View.VISIBLE);
        progressText.setText(String.format(
                getString(R.string.learning_listening_progress),
                1, currentWords.size()));
        // Hiển thị từ đầu tiên
        if (currentWords.size() > 0) {
            showCurrentWord();
        }
    }

    /**
     * Phát âm từ hiện tại nếu chế độ âm thanh được bật.
     *
     * @param speed Tốc độ nói
     */
    private void speakCurrentWordIfEnabled(float speed) {
        // Used by the speak button. Engine choice, early returns and availability check are the
        // same as in speakCurrentWord. It differs in showing a volume_is_off toast when the device
        // is silent, and its pre-Lollipop call passes no params map.
        if (currentIndex >=0&& currentIndex < currentWords.size()) {
            Word word = currentWords.get(currentIndex);
            Locale language = languageMode == 1
                    ? new Locale(word.getFromLanguage())
                    : new Locale(word.getToLanguage());

            TextToSpeech tts = null;
            String utteranceId = "";

            if ((languageMode == 1 && word.getFromLanguage()
                    .contentEquals(getResources().getString(R.string.first_language_id)))
                    || (languageMode == 2 && word.getToLanguage()
                    .contentEquals(getResources().getString(R.string.first_language_id)))) {

                tts = SpeechManager.getFirstTts();
                utteranceId = firstLanguageUtteranceId;
                if (!SpeechManager.isFirstReady())
                    return;

            } else if ((languageMode == 1 && word.getFromLanguage()
                    .contentEquals(getResources().getString(R.string.second_language_id)))
                    || (languageMode == 2 && word.getToLanguage()
                    .contentEquals(getResources().getString(R.string.second_language_id)))) {

                tts = SpeechManager.getSecondTts();
                utteranceId = secondLanguageUtteranceId;
                if (!SpeechManager.isSecondReady())
                    return;
            }

            if (tts == null)
                return;

            int status = tts.isLanguageAvailable(language);
            if (status != TextToSpeech.LANG_MISSING_DATA && status != TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setSpeechRate(speed);

                if (!AppUtils.isSilentMode(ListeningActivity.this)) {
                    String text = languageMode == 1
                            ? word.getText()
                            : word.getTranslation();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                    } else {
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    }
                } else {
                    Toast.makeText(ListeningActivity.this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.language_not_supported),Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The order matters: gameContentLayout is found before setupAds, speech is initialised before
     * languages are queried, and words are dealt before the remaining views are found.
     * showCurrentWord runs only at the end, once every view it touches is assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening);

        gameContentLayout= findViewById(R.id.rl_game_content);
        setupAds();
        dbHelper = new TranslatorDatabase(this);


        closeButton = findViewById(R.id.iv_close);
        speakButton = findViewById(R.id.iv_speak);
        currentCorrectText = findViewById(R.id.tv_current_correct);
        currentMistakeText = findViewById(R.id.tv_current_mistake);
        showHintIcon = findViewById(R.id.iv_show_hint);
        correctIcon = findViewById(R.id.iv_correct);
        mistakeIcon = findViewById(R.id.iv_mistake);
        progressBar = findViewById(R.id.progress_bar);
        progressPercentText = findViewById(R.id.text_view_progress);
        settingsIcon = findViewById(R.id.iv_setting);
        focusableLayout = findViewById(R.id.focusableLayout);

        initSpeechService();

        settingsDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        settingsDialog.setContentView(R.layout.listening_setting_dialog);

        termSwitch = settingsDialog.findViewById(R.id.sw_term);
        definitionSwitch = settingsDialog.findViewById(R.id.sw_definition);

        // Setting the other switch fires its listener, which sets languageMode to the same value
        // and calls setChecked on this switch with its current state, so the chain stops there.
        // Both listeners request speech, and QUEUE_FLUSH makes the later request replace the
        // earlier one.
        termSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            definitionSwitch.setChecked(!isChecked); // Đảm bảo chỉ một công tắc được chọn
            // Dòng này xử lý công tắc termSwitch
            if (isChecked) {
                languageMode = 1;
            } else {
                languageMode = 2;
            }
            updateWordText();
            if(dashboardLayout.getVisibility() != View.VISIBLE){
                speakCurrentWord(1);
            }
        });
        // Mirror of the termSwitch listener, with mode 2 meaning definition.
        definitionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            termSwitch.setChecked(!isChecked);
            // Dòng này xử lý công tắc definitionSwitch
            if (isChecked) {
                languageMode = 2;
            } else {
                languageMode = 1;
            }
            updateWordText();
            if(dashboardLayout.getVisibility() != View.VISIBLE){
                speakCurrentWord(1);
            }
        });

        // A fresh activity starts with no finished rounds.
        completedCount = 0;
        // Lấy lessonId từ intent
        lessonId = getIntent().getIntExtra("LESSON_ID", 0);

        // Only languages SpeechManager reports as available are queried. Words in other languages
        // never enter allWords or totalWordCount.
        List<String> runTimeLanguage= new ArrayList<>();
        if(SpeechManager.getInstance().isFirstLanguageAvailable()){
            runTimeLanguage.add(getString(R.string.first_language_id));
        }
        if(SpeechManager.getInstance().isSecondLanguageAvailable()){
            runTimeLanguage.add(getString(R.string.second_language_id));
        }
        // Lấy tất cả từ trong bài học
        allWords = dbHelper.searchWordsByLanguages("", lessonId, "ASC",runTimeLanguage);

        remainingWords = new ArrayList<>();
        currentWords = new ArrayList<>();


        // Khởi tạo danh sách từ chưa ôn tập
        remainingWords.addAll(allWords);

        // Lấy ngẫu nhiên 6 từ cho vòng đầu tiên
        Collections.shuffle(remainingWords); // Xáo trộn
        // The same deal of up to six shuffled words that startNextRound performs.
        int count = 0;
        for (Word word : remainingWords) {
            currentWords.add(word);
            count++;
            if (count == 6)
                break;
        }
        // Xóa các từ đã chọn khỏi danh sách chưa ôn tập
        for (Word word : currentWords) {
            remainingWords.remove(word);
        }
        roundSize = currentWords.size();

        // Uses the same language list as the word query so the total matches what can be dealt.
        totalWordCount = dbHelper.countWordsInLessonByLanguage(lessonId,runTimeLanguage);

        // Initialize views
        wordText = findViewById(R.id.tv_word);
        showHintText = findViewById(R.id.tv_show_hint);
        wordInput = findViewById(R.id.edt_word);

        dashboardLayout = findViewById(R.id.ll_dashboard);
        nextButton = findViewById(R.id.btn_next);
        correctAnswerText = findViewById(R.id.tv_correct_answer);
        incorrectAnswerText = findViewById(R.id.tv_incorrect_answer);
        restartButton = findViewById(R.id.btn_restart);
        progressText = findViewById(R.id.tv_learning_progress);

        currentIndex = 0;
        correctCount = 0;
        incorrectCount = 0;


        // Xử lý các sự kiện nhấn nút
        closeButton.setOnClickListener(v -> onBackPressed());

        // Shows the answer for 2000 ms in place of the input field, using a Handler on the main
        // thread. The first reveal for a word counts as a mistake, and later reveals of the same
        // word add nothing. The delayed task runs even if the word has changed in the meantime.
        showHintText.setOnClickListener(v -> {
            wordText.setVisibility(View.VISIBLE);
            wordInput.setVisibility(View.GONE);
            // Sau 2 giây, ẩn lại từ
            new Handler().postDelayed(() -> {
                wordText.setVisibility(View.GONE);
                wordInput.setVisibility(View.VISIBLE);
            }, 2000);
            if (!hintUsed) {
                incorrectCount++;
            }

            hintUsed = true;

        });
        // Same reveal and penalty as tapping the hint text, with a fade on the icon.
        showHintIcon.setOnClickListener(v -> {
            AppUtils.fadeIn(getApplicationContext(),showHintIcon);
            wordText.setVisibility(View.VISIBLE);
            wordInput.setVisibility(View.GONE);
            // Sau 2 giây, ẩn lại từ
            new Handler().postDelayed(() -> {
                wordText.setVisibility(View.GONE);
                wordInput.setVisibility(View.VISIBLE);
            }, 2000);
            if (!hintUsed) {
                incorrectCount++;
            }

            hintUsed = true;

        });
        // Opens the settings sheet holding the two mode switches.
        settingsIcon.setOnClickListener(v -> {
            if (settingsDialog != null) {
                settingsDialog.show();
                settingsDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The answer is checked on every text change, not on submit. The typed text and the answer
        // are both lowercased and trimmed. Because && binds tighter than ||, the
        // condition reads as (matches getText and mode 1) or (matches getTranslation and mode 2).
        // Example: in mode 1 with answer "ni hao", typing "Ni hao " becomes "ni hao" and matches.
        wordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (currentIndex >= 0 && currentIndex < currentWords.size()) {
                    Word word = currentWords.get(currentIndex);

                    if (s.toString().toLowerCase().trim().contentEquals(word.getText().toLowerCase().trim())
                            && languageMode == 1
                            || s.toString().toLowerCase().trim().contentEquals(word.getTranslation().toLowerCase().trim())
                            && languageMode == 2) {
                        // A word answered after its hint was revealed earns no point; the hint
                        // already counted against it.
                        if (!hintUsed) {
                            correctCount++;
                        }

                        // Move to next word or show results
                        if (currentIndex < currentWords.size() - 1) {
                            advanceToNextWord();
                        } else {
                            showResults();
                        }
                        // Clearing the field re-enters this listener with empty text. By then
                        // currentIndex points at the next word, so the empty string is compared
                        // against that word.
                        wordInput.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Deals the next round from the words not yet used.
        nextButton.setOnClickListener(v -> {
            startNextRound();
        });

        // Starts again with the full lesson.
        restartButton.setOnClickListener(v -> {
            AppUtils.fadeIn(ListeningActivity.this,restartButton);
            restartGame();
        });
        // Manual replay of the current word at normal speed.
        speakButton.setOnClickListener(v -> {
            speakCurrentWordIfEnabled(1);
            AppUtils.fadeIn(getApplicationContext(),speakButton);
        });

        // Shows and, if an engine is already ready, speaks the first word once all views and
        // listeners are in place.
        showCurrentWord(); // Show first word on activity start
    }


    /**
     * Closes the database, dismisses the sheet if it is showing so its window does not outlive the
     * activity, and detaches both banners and their listeners. It then releases adHelper and the
     * speech listeners before calling super.
     */
    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
        if (adView != null) {
            adView.setAdListener(null);
            if (listeningLayout != null) {
                listeningLayout.removeView(adView);
            }
            adView.destroy();
        }
        if (startAppBanner != null) {
            startAppBanner.setBannerListener(null); // Clear listener only, no destroy()
            if (listeningLayout != null) {
                listeningLayout.removeView(startAppBanner);
            }
        }
        adHelper.release();
        // Pairs with initSpeechService, which registered this activity's listeners and callbacks
        // with the SpeechManager singleton.
        SpeechManager.getInstance().releaseListeners();

        super.onDestroy();
    }
    /**
     * Only adView receives pause and resume calls; the StartApp banner gets none in this activity.
     */
    @Override
    protected void onPause() {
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
     * Speech is stopped through SpeechManager on every stop, not only on destroy, so a word being
     * read does not continue after the activity leaves the screen.
     */
    @Override
    protected void onStop() {
        SpeechManager.getInstance().stop();
        super.onStop();
    }
}
