/*
 * Runs a flip-card review of one lesson's words, taken from the database with memorized value 0
 * for the lesson id passed in the intent. Tapping either text flips the card with a pair of
 * animator sets. A left swipe on the card area marks the word memorized in the database and counts
 * it as known. A right swipe only counts it as still being learned. Both advance through
 * showNextCard and open the finished dialog at the last card. The card list, current index, both
 * counters and the flip flag are shared by every handler, and all but the flip flag survive
 * recreation through the saved-state bundle; speech runs through SpeechManager's two engines and
 * banner ads come from one of two providers chosen by AdManager.
 */
package com.ixlatra.urduchinesetranslator;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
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
 * A simple memory card to help user learns a new word
 * and keep tracking
 */
public class MemoryCardActivity extends BaseActivity {

    /**
     * Cards for this session; after a left swipe the list keeps the word memorized in the
     * database, so that word drops out only on the next reload.
     */
    private ArrayList<Word> wordCards;
    private TranslatorDatabase wordDatabase;
    private Banner startAppBanner;
    private AnimatorSet outAnimator;
    private AnimatorSet inAnimator;
    /**
     * True while the back (definition) face is showing. It is not put in the saved-state bundle,
     * so a recreated activity starts on the front face.
     */
    private boolean isFlipped = false;
    /**
     * Index into wordCards of the shown card; it is only meaningful while the list is non-empty.
     */
    private int currentIndex = 0;
    private TextView counterText;
    private SeekBar progressSeekBar;
    private FrameLayout cardContainer;
    private View frontCard;
    private View backCard;
    private int lessonId;
    /**
     * Session tallies of left and right swipes; reloadCards and shuffleCards reset both to zero,
     * and the finished dialog compares knownCount with the list size.
     */
    private int knownCount = 0;
    private int notKnownCount = 0;
    private TextView wordText;
    private TextView definitionText;
    private TextView notKnownCountText;
    private TextView knownCountText;
    private LinearLayout mainContent;
    private Button helpOkButton;
    private RelativeLayout cardLayout;
    private ImageView closeButton;
    private ImageView normalSpeakButton;
    private ImageView shuffleButton;
    private ImageView slowSpeakButton;
    private ImageView helpButton;
    private AppPreferences preferences;
    private com.google.android.material.bottomsheet.BottomSheetDialog helpSheet;
    //google
    private AdView adView;

    /**
     * Utterance ids handed to speak so each engine's progress listener gets callbacks; the
     * listeners here ignore the id's value.
     */
    private String firstLanguageUtteranceId = "6871";
    private String secondLanguageUtteranceId = "6872";

    //Enable or disable speaking sound when showing new card
    private void speakIfEnabled(float rate) {
        // Select the correct TextToSpeech engine based on the word's language
        TextToSpeech engine = null;
        // Stays empty, and engine stays null, when the word's source language matches neither
        // configured language id; the null check below then returns without speaking.
        String utteranceId = "";
        // Only updateCard calls this, and only in its non-empty branch, so currentIndex always
        // names an existing word here.
        Word wordToSpeak = wordCards.get(currentIndex);
        Locale lang = new Locale(wordToSpeak.getFromLanguage());
        if (wordToSpeak.getFromLanguage().contentEquals(getResources().getString(R.string.first_language_id))) {
            engine = SpeechManager.getFirstTts();
            utteranceId = firstLanguageUtteranceId;
            // An engine that has not finished initialising is skipped silently, so auto-speak on a
            // new card does nothing until it is ready.
            if (!SpeechManager.isFirstReady()) return;
        } else if (wordToSpeak.getFromLanguage().contentEquals(getResources().getString(R.string.second_language_id))) {
            engine = SpeechManager.getSecondTts();
            utteranceId = secondLanguageUtteranceId;
            if (!SpeechManager.isSecondReady()) return;
        }

        if(engine == null) return;

        // A missing-data or unsupported result for the word's locale shows a toast instead of
        // speaking; any other result goes on to speak.
        if (engine.isLanguageAvailable(lang) == TextToSpeech.LANG_MISSING_DATA || engine.isLanguageAvailable(lang) == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
        } else {
            engine.setSpeechRate(rate);
            // Enable speaker output only if phone is not on silent mode
            if (!AppUtils.isSilentMode(this)) {
                // API 21 added the speak overload that takes the utterance id directly; older
                // versions pass it in the params map so the progress listener still receives it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops any utterance still queued, so moving quickly through
                    // cards speaks only the newest word.
                    engine.speak(wordToSpeak.getText(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                    engine.speak(wordToSpeak.getText(), TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        }
    }

    /**
     * A larger camera distance flattens the perspective of a 3D rotation during the flip. Scaling
     * by density keeps the look the same across screens, e.g. density 2.0 gives 8000 × 2.0 =
     * 16000.
     */
    private void setCardCameraDistance() {
        float density = getResources().getDisplayMetrics().density;
        float distance = 8000 * density;
        frontCard.setCameraDistance(distance);
        backCard.setCameraDistance(distance);
    }

    //Update the card content
    private void updateCard() {
        // An empty list leaves the counter and progress bar as the caller set them and only blanks
        // both faces.
        if (wordCards.size() > 0) {
            Word word = wordCards.get(currentIndex);
            wordText.setText(word.getText());
            definitionText.setText(word.getTranslation());
            // Shows a 1-based position, e.g. index 2 in a list of 10 gives "3/10", and the seek
            // bar gets the same 1-based value.
            String viewableProgress = String.format("%d/%d", (currentIndex + 1), wordCards.size());
            counterText.setText(viewableProgress);
            progressSeekBar.setProgress(currentIndex + 1);
            // This first gate only needs one engine ready; speakIfEnabled then checks the engine
            // that matches the word's language.
            if ((SpeechManager.isFirstReady() || SpeechManager.isSecondReady()) && preferences.isAutoSpeak()) {
                speakIfEnabled(1.0f);
            }
        } else {
            wordText.setText("");
            definitionText.setText("");
        }
    }

    //Setup advertisements
    private AdManager adManager = null;
    private void setupAds() {
        // AdManager decides which provider is used. The other provider's view is hidden and
        // removed from the layout, so only one banner occupies the bottom area.
        adManager = new AdManager(this);

        adView = (AdView) findViewById(R.id.adView);
        startAppBanner = (Banner) findViewById(R.id.startappAdView);
        cardLayout = ((RelativeLayout) findViewById(R.id.rl_memory_card));

        //StartApp ads
        if (adManager.isStartApp()) {
            //remove google ads if it's existed
            if (adView != null) {
                adView.setVisibility(View.GONE);
                if (cardLayout != null) {
                    cardLayout.removeView(adView);
                }
            }
            //fail to load Start App ads -> hide
            //Ad loaded successfully -> layout position need to change
            if (startAppBanner != null) {
                startAppBanner.setBannerListener(new BannerListener() {
                    @Override
                    public void onReceiveAd(View view) {
                        // Once the banner has an ad, the main content is re-anchored above it, so
                        // the banner does not cover the cards.
                        RelativeLayout.LayoutParams mainContentParams = (RelativeLayout.LayoutParams) mainContent.getLayoutParams();
                        mainContentParams.removeRule(RelativeLayout.ABOVE);
                        mainContentParams.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                        startAppBanner.setVisibility(View.VISIBLE);
                    }

                    // When no ad arrives, the ABOVE rule is dropped and the banner is hidden, so
                    // the content is no longer laid out relative to an empty banner.
                    @Override
                    public void onFailedToReceiveAd(View view) {
                        ((RelativeLayout.LayoutParams) mainContent.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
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
            //Google ads
            if (adView != null) {
                //Set up a listener that sends feedbacks when ad content related events occur.
                adView.loadAd(adManager.getAdRequest());
                // Same layout handling as the other provider: re-anchor above the banner on load,
                // drop the rule and hide the banner on failure.
                adView.setAdListener(new AdListener() {
                    /**
                     * Shows the ad and places the main content above it.
                     */
                    @Override
                    public void onAdLoaded() {
                        RelativeLayout.LayoutParams mainContentParams = (RelativeLayout.LayoutParams) mainContent.getLayoutParams();
                        mainContentParams.removeRule(RelativeLayout.ABOVE);
                        mainContentParams.addRule(RelativeLayout.ABOVE, R.id.adView);
                        adView.setVisibility(View.VISIBLE);
                    }

                    /**
                     * Called when the app fails to receive a new ad.
                     * @param errorCode the error that happened when the ad failed to load
                     */
                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        ((RelativeLayout.LayoutParams) mainContent.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
                        adView.setVisibility(View.GONE);
                    }
                });
            }
            //remove Start App Ads if it's existed
            if (startAppBanner != null) {
                // The unused provider's view is removed just as in the first branch, so it cannot
                // take space in the layout.
                startAppBanner.setVisibility(View.GONE);
                if (cardLayout != null) {
                    cardLayout.removeView(startAppBanner);
                }
            }
        }
    }

    /**
     * Disables both speak buttons while an utterance plays and re-enables them on completion or
     * error. Without the error case a failed utterance would leave them disabled. runOnUiThread
     * posts the view changes to the main thread, since these callbacks may arrive on another
     * thread.
     */
    private UtteranceProgressListener firstSpeechListener = new UtteranceProgressListener() {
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
     * Same button handling for the second language's engine; SpeechManager receives this as its
     * second listener.
     */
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
     * Passed to SpeechManager as the first engine's ready callback. It makes the normal-speed
     * button clickable.
     */
    private DoneListener firstReadyCallback = new DoneListener() {
        @Override
        public void onDone() {
            normalSpeakButton.setClickable(true);
            normalSpeakButton.setClickable(true);
        }
    };

    /**
     * Passed as the second engine's ready callback, with the same effect on the normal-speed
     * button.
     */
    private DoneListener secondReadyCallback = new DoneListener() {
        @Override
        public void onDone() {
            normalSpeakButton.setClickable(true);
            normalSpeakButton.setClickable(true);
        }
    };

    /**
     * The application context is used for the shared engines. This activity's listeners are handed
     * over here and released again in onStop and onDestroy.
     */
    private void initTextToSpeech() {
        SpeechManager.getInstance().init(getApplicationContext(), firstSpeechListener, secondSpeechListener, firstReadyCallback, secondReadyCallback);
    }

    /**
     * Move to the next card
     * If it's the end, remain the current card
     */
    private void showNextCard() {
        // On the last card nothing changes; the swipe handlers show the finished dialog
        // themselves. With an empty list the bound is -1, so the index never moves.
        if (currentIndex < wordCards.size() - 1) {
            currentIndex++;
            updateCard();
        }
    }

    /**
     * Reload cards data from the database and reset the known and not known counters
     */
    private void reloadCards() {
        // Re-queries the database, so words marked memorized by left swipes are missing from the
        // new session, and reset or right-swiped words come back.
        wordCards = wordDatabase.searchWordsByMemorized("", lessonId, 0);
        knownCount = 0;
        notKnownCount = 0;
        if (wordCards.size() > 0) {
            currentIndex = 0;
            // Progress and max are reset to the first of the new list before updateCard fills in
            // the card text.
            progressSeekBar.setProgress(currentIndex + 1);
            progressSeekBar.setMax(wordCards.size());
            String viewableProgress = String.format("%d/%d", (currentIndex + 1), wordCards.size());
            counterText.setText(viewableProgress);
        } else {
            counterText.setText("0/0");
            // With no cards left, counters are 0 and size is 0, so the dialog hides its continue
            // button and offers only reset; updateCard then blanks the faces.
            showFinishedDialog();
        }
        knownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_known), knownCount));
        notKnownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_keep_learning), notKnownCount));
        updateCard();
    }

    private void showFinishedDialog() {
        // The content view is passed only so the dialog layout gets proper layout params;
        // attachToRoot is false, so the view is added to the dialog alone.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        ViewGroup viewGroup = (ViewGroup) this.findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.start_memory_card_dialog, viewGroup, false);
        builder.setView(view);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        // A touch outside does not close the dialog, so the user has to choose continue or reset.
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout's own background define the
        // dialog's shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        final Button continueButton = (Button) view.findViewById(R.id.btn_continue);
        // Continue is hidden when every card in the list was swiped known, e.g. 5 known of 5.
        // Reset is then the only way to get cards back.
        if(knownCount == wordCards.size())
            continueButton.setVisibility(View.GONE);
        final Button resetButton = (Button) view.findViewById(R.id.btn_reset);
        TextView congratulationText = (TextView) view.findViewById(R.id.tv_congratulation);
        // Shows the known count against the list size, e.g. 3 known of 8 cards.
        congratulationText.setText(String.format(getString(R.string.finish_learning_memory_card), knownCount, wordCards.size()));

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Continue starts a new session from the database with the words still not
                // memorized.
                reloadCards();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lesson's memorized flags are cleared before reloading, so the reload brings
                // back all of the lesson's words.
                wordDatabase.resetMemorizedInLesson(lessonId);
                dialog.dismiss();
                reloadCards();
            }
        });
    }

    private void shuffleCards() {
        // Shuffles the in-memory list without a database query. Words already swiped known this
        // session stay in it, while both counters and the position restart.
        Collections.shuffle(wordCards);
        knownCount = 0;
        notKnownCount = 0;
        if (wordCards.size() > 0) {
            currentIndex = 0;
            progressSeekBar.setProgress(currentIndex + 1);
            progressSeekBar.setMax(wordCards.size());
            String viewableProgress = String.format("%d/%d", (currentIndex + 1), wordCards.size());
            counterText.setText(viewableProgress);
        } else {
            counterText.setText("0/0");
            showFinishedDialog();
        }
        knownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_known), knownCount));
        notKnownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_keep_learning), notKnownCount));
        updateCard();
    }

    /**
     * Handles the speak buttons. Unlike speakIfEnabled, it guards against an empty list itself and
     * shows a toast when the phone is silent instead of staying quiet.
     */
    private void speakWithFeedback(float speakingRate) {
        // Select the correct TextToSpeech engine based on the word's language
        TextToSpeech engine = null;
        String utteranceId = "";
        // A lesson whose words are all memorized leaves no card to speak.
        if (wordCards.size() == 0) return;
        // The engine is chosen the same way as in speakIfEnabled: by matching the word's source
        // language against the two configured language ids.
        Word wordToSpeak = wordCards.get(currentIndex);
        Locale lang = new Locale(wordToSpeak.getFromLanguage());
        if (wordToSpeak.getFromLanguage().contentEquals(getResources().getString(R.string.first_language_id))) {
            engine = SpeechManager.getFirstTts();
            utteranceId = firstLanguageUtteranceId;
            if (!SpeechManager.isFirstReady()) return;
        } else if (wordToSpeak.getFromLanguage().contentEquals(getResources().getString(R.string.second_language_id))) {
            engine = SpeechManager.getSecondTts();
            utteranceId = secondLanguageUtteranceId;
            if (!SpeechManager.isSecondReady()) return;
        }

        if(engine == null) return;

        if (engine.isLanguageAvailable(lang) == TextToSpeech.LANG_MISSING_DATA || engine.isLanguageAvailable(lang) == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
        } else {
            // Rate 1.0 is normal speed; the slow button passes 0.2, one fifth of it.
            engine.setSpeechRate(speakingRate);
            // Enable speaker output only if phone is not on silent mode
            if (AppUtils.isSilentMode(this)) {
                Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    engine.speak(wordToSpeak.getText(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                } else {
                    // On versions before API 21 this call passes no utterance id, unlike the
                    // params map used in speakIfEnabled.
                    engine.speak(wordToSpeak.getText(), TextToSpeech.QUEUE_FLUSH, null);
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mainContent is looked up before setupAds because both ad providers' callbacks edit its
        // layout params.
        setContentView(R.layout.activity_memory_card);
        mainContent = (LinearLayout) findViewById(R.id.main_content);
        setupAds();

        // The help sheet is built once here, shown again on each help tap, and dismissed in
        // onDestroy.
        helpSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this, R.style.SheetDialog);
        helpSheet.setContentView(R.layout.memory_card_help_dialog);

        // The OK button lives in the sheet's own content view, so it is looked up on the sheet
        // rather than on the activity.
        helpOkButton = (Button) helpSheet.findViewById(R.id.btn_ok);
        wordText = (TextView) findViewById(R.id.word);
        definitionText = (TextView) findViewById(R.id.definition);
        outAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.out_animation);
        inAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.in_animation);
        frontCard = findViewById(R.id.card_front);
        backCard = findViewById(R.id.card_back);
        counterText = (TextView) findViewById(R.id.tv_current_item);
        progressSeekBar = (SeekBar) findViewById(R.id.sb_current_item);
        cardContainer = (FrameLayout) findViewById(R.id.fl_card);
        slowSpeakButton = (ImageView) findViewById(R.id.iv_speak_slow);
        normalSpeakButton = (ImageView) findViewById(R.id.iv_speak_normal);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        knownCountText = (TextView) findViewById(R.id.tv_known_word);
        notKnownCountText = (TextView) findViewById(R.id.tv_not_known_word);
        helpButton = (ImageView) findViewById(R.id.iv_help);
        shuffleButton = (ImageView) findViewById(R.id.iv_shuffle);
        preferences = new AppPreferences(this);

        // Retrieve data from intent
        lessonId = getIntent().getIntExtra("LESSON_ID", 0);

        // Instantiate the database
        wordDatabase = new TranslatorDatabase(getApplicationContext());

        // Set default current index
        currentIndex = 0;

        // Retrieve data instance
        if (savedInstanceState != null) {
            // Retrieve the current position from the bundle
            currentIndex = savedInstanceState.getInt("CURRENT_INDEX", 0);
            // After recreation, the list, position and counters come from the bundle instead of
            // the database, which keeps the shuffled order and this session's tallies.
            wordCards = savedInstanceState.getParcelableArrayList("MEMORY_CARD_DATAS");
            knownCount = savedInstanceState.getInt("KNOWN_WORD_COUNT");
            notKnownCount = savedInstanceState.getInt("NOT_KNOWN_WORD_COUNT");
            knownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_known), knownCount));
            notKnownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_keep_learning), notKnownCount));
        } else {
            //Start new flash card session
            wordCards = wordDatabase.searchWordsByMemorized("", lessonId, 0);
        }

        //Start at the selected card
        String selectedWord = getIntent().getStringExtra("WORD");
        // A "WORD" extra moves the position to the first card whose text matches, even when a
        // saved index was restored. E.g. list [a, b, c] with WORD "b" gives index 1; with no match
        // the index is left unchanged.
        for (int i = 0; i < wordCards.size(); i++) {
            if (selectedWord != null && wordCards.get(i).getText().contentEquals(selectedWord)) {
                currentIndex = i;
                break;
            }
        }

        //Set camera distance for the flip animation
        setCardCameraDistance();

        //Set starting card's status
        if (isFlipped) {
            // isFlipped is still false at this point, so the else branch runs: the back face is
            // animated out and the front face in, which sets the starting faces.
            outAnimator.setTarget(frontCard);
            inAnimator.setTarget(backCard);
            outAnimator.start();
            inAnimator.start();
        } else {
            outAnimator.setTarget(backCard);
            inAnimator.setTarget(frontCard);
            outAnimator.start();
            inAnimator.start();
        }

        //Set progress
        progressSeekBar.setProgress(currentIndex + 1);
        // The seek bar range equals the card count, matching the 1-based progress values set
        // everywhere else.
        progressSeekBar.setMax(wordCards.size());

        if (wordCards.size() > 0) {
            String viewableProgress = String.format("%d/%d", (currentIndex + 1), wordCards.size());
            counterText.setText(viewableProgress);
        }

        // Set up two-sided words click event
        wordText.setOnClickListener(new View.OnClickListener() {
            // Both faces share the same toggle, so tapping either text flips the card, and
            // isFlipped records which face is now showing.
            @Override
            public void onClick(View view) {
                if (!isFlipped) {
                    outAnimator.setTarget(frontCard);
                    inAnimator.setTarget(backCard);
                    outAnimator.start();
                    inAnimator.start();
                    isFlipped = true;
                } else {
                    outAnimator.setTarget(backCard);
                    inAnimator.setTarget(frontCard);
                    outAnimator.start();
                    inAnimator.start();
                    isFlipped = false;
                }
            }
        });

        definitionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFlipped) {
                    outAnimator.setTarget(frontCard);
                    inAnimator.setTarget(backCard);
                    outAnimator.start();
                    inAnimator.start();
                    isFlipped = true;
                } else {
                    outAnimator.setTarget(backCard);
                    inAnimator.setTarget(frontCard);
                    outAnimator.start();
                    inAnimator.start();
                    isFlipped = false;
                }
            }
        });

        // Handle Swipe rules
        cardContainer.setOnTouchListener(new MenuGestureHandler(MemoryCardActivity.this) {
            // Left swipe means "known". MenuGestureHandler's own handling runs first through
            // super.
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                // The database update reads wordCards at currentIndex before showNextCard
                // increments it. Swapping these steps would mark the next word instead of the
                // swiped one.
                if (currentIndex < wordCards.size() - 1) {
                    //mark removed word
                    wordDatabase.updateMemorized(wordCards.get(currentIndex), 1);
                    // The known tally is bumped after moving on; the count shown does not depend
                    // on which card is current.
                    showNextCard();
                    knownCount++;
                    knownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_known), knownCount));
                } else {
                    // With no card left (every word memorized) there is nothing to mark, only the
                    // finished dialog to show.
                    if (wordCards.size() > 0) {
                        //mark removed word
                        wordDatabase.updateMemorized(wordCards.get(currentIndex), 1);
                        knownCount++;
                        knownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_known), knownCount));
                    }
                    // The finished dialog opens on the last card whether or not the list is empty;
                    // currentIndex is left unchanged.
                    showFinishedDialog();
                }
            }

            // Right swipe means "keep learning". Nothing is written to the database, so the word
            // stays unmemorized and returns on the next reload.
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                if (currentIndex < wordCards.size() - 1) {
                    showNextCard();
                    notKnownCount++;
                    notKnownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_keep_learning), notKnownCount));
                } else {
                    // On the last card the tally is still counted before the finished dialog
                    // opens.
                    notKnownCount++;
                    notKnownCountText.setText(String.format(getString(R.string.learning_memory_card_mark_keep_learning), notKnownCount));
                    showFinishedDialog();
                }
            }
        });

        //Speaking
        normalSpeakButton.setOnClickListener(new View.OnClickListener() {
            // Speaks at normal rate, then plays the shared fade-in effect on the tapped button.
            @Override
            public void onClick(View view) {
                speakWithFeedback(1.0f);
                AppUtils.fadeIn(getApplicationContext(), normalSpeakButton);
            }
        });

        slowSpeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakWithFeedback(0.2f);
                AppUtils.fadeIn(getApplicationContext(), slowSpeakButton);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through the normal back handling, so any back behaviour of the
                // activity applies here too.
                onBackPressed();
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.fadeIn(getApplicationContext(), helpButton);
                if(helpSheet != null) {
                    helpSheet.show();
                    // The sheet is forced to the expanded state, so the whole help text shows
                    // without dragging it up.
                    helpSheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        helpOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses only while the sheet is showing, so repeated OK taps do nothing extra.
                if (helpSheet != null && helpSheet.isShowing()) {
                    helpSheet.dismiss();
                }
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shuffleCards();
                AppUtils.fadeIn(getApplicationContext(), shuffleButton);
            }
        });

        //Speaking
        initTextToSpeech();

        // Fills the first or restored card and may auto-speak it. At this point the engines may
        // not be ready, in which case nothing is spoken.
        updateCard();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so the sheet is
        // dismissed first.
        if(helpSheet != null && helpSheet.isShowing()) {
            helpSheet.dismiss();
        }
        //Clean up the database connections
        if (wordDatabase != null) {
            // Closes the database opened in onCreate; the dialog buttons and swipe handlers cannot
            // reach it after this.
            wordDatabase.close();
        }

        //Clean up the google ads
        if (adView != null) {
            //Set the ad listener to null
            adView.setAdListener(null);
            // The listener is cleared before the view is removed and destroyed, so a late ad
            // callback does not touch the layout of a finished activity.
            if (cardLayout != null) {
                cardLayout.removeView(adView);
            }
            adView.destroy();
        }

        //Clean up the Start App ads
        if (startAppBanner != null) {
            //Set the banner listener to be null
            startAppBanner.setBannerListener(null);
            if (cardLayout != null) {
                cardLayout.removeView(startAppBanner);
            }
        }
        // adManager is always set, because setupAds runs in onCreate before anything else can
        // destroy the activity.
        adManager.release();
        SpeechManager.getInstance().releaseListeners();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops any speech in progress when the screen leaves the foreground and pauses the Google
        // banner.
        SpeechManager.getInstance().stop();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        currentIndex = savedInstanceState.getInt("CURRENT_INDEX", 0);
        // Reads the same bundle keys onCreate already read, so the fields hold the saved list,
        // index and counters after this call.
        wordCards = savedInstanceState.getParcelableArrayList("MEMORY_CARD_DATAS");
        knownCount = savedInstanceState.getInt("KNOWN_WORD_COUNT");
        notKnownCount = savedInstanceState.getInt("NOT_KNOWN_WORD_COUNT");
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the current word list status
        savedInstanceState.putInt("CURRENT_INDEX", currentIndex);
        // The whole card list is stored as parcelables, so recreation keeps the session's order
        // and contents without a database query.
        savedInstanceState.putParcelableArrayList("MEMORY_CARD_DATAS", wordCards);
        savedInstanceState.putInt("KNOWN_WORD_COUNT", knownCount);
        savedInstanceState.putInt("NOT_KNOWN_WORD_COUNT", notKnownCount);
    }

    @Override
    protected void onStop() {
        // Stops speech and detaches this activity's listeners once it is no longer visible.
        SpeechManager.getInstance().stop();
        SpeechManager.getInstance().releaseListeners();
        super.onStop();
    }

}
