/*
 * Shows one flashcard at a time, either from a lesson's words or from one of two fixed history
 * lists. The user can mark cards as remembered, swipe between the remaining ones, hear a card read
 * by one of two speech engines, and switch lists from a searchable, paged dropdown.
 * currentLessonId sets the mode: -1 and -2 select the two fixed entries backed by flashCards, and
 * any other value is a lesson id backed by cards, so nearly every method branches on it. showCard
 * renders the card at currentIndex; when that card has no stored image it starts an
 * ImageSearchTask, whose result passes through ImageLoadRunnable and ImageSaveListener back into
 * the database and the in-memory lists. On first start, installSamples runs on the executor to
 * import bundled lessons before anything else is shown.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.ixlatra.urduchinesetranslator.adapter.LessonAdapter;
import com.ixlatra.urduchinesetranslator.callback.DoneListener;
import com.ixlatra.urduchinesetranslator.database.Flashcard;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.ImageSearch;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.util.TextUtils2;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashCardActivity extends BaseActivity {
    /**
     * Clickable header that opens the lesson search dropdown.
     */
    private LinearLayout historySpinner;
    private ListView historyList;
    private LinearLayout detailLayout;
    TranslatorDatabase database;
    private AppPreferences preferences;
    /**
     * Words of the selected lesson, used only when currentLessonId is a lesson id; isRemembered
     * marks a word as remembered, and navigation skips remembered words.
     */
    ArrayList<Word> cards = new ArrayList<>();
    /**
     * Rows of the two fixed lists: searchHistoryByType type 1 fills it for id -1 and type 2 for id
     * -2; isLearned plays the role that isRemembered plays for cards.
     */
    ArrayList<Flashcard> flashCards = new ArrayList<>();
    /**
     * Position of the shown card in whichever list the mode selects; it is saved and restored
     * under CURRENT_INDEX.
     */
    int currentIndex = 0;
    /**
     * DIRECTION intent extra; a nonzero value lets the back button open the lesson detail screen
     * once lessonLoaded is set.
     */
    private int direction;
    private AdView adView;
    private CustomBackIcon backButton;
    private ImageView settingsButton, homeButton, spinnerArrow;
    private ImageView normalSpeakButton, slowSpeakButton;
    ImageView wordImage;
    private TextView wordText, pronunciationText, meaningText;

    private TextView lessonNameText;
    private EditText lessonNameEdit;
    private LinearLayout contentView;
    private CardView noDataCard;
    private TextView noDataText;
    private MaterialButton installButton;
    private MaterialButton manualCreateButton;
    private ProgressBar installProgress, footerProgress;
    private LessonAdapter historyAdapter;
    private MaterialButton rememberButton;
    private LinearLayout flashCardItem, resetLayout;
    private MaterialButton resetButton;


    /**
     * List chosen during onCreate before it is copied into currentLessonId; it starts at -1, so
     * the first fixed list is the default.
     */
    private int lessonId = -1;
    private int selectedIndex;
    /**
     * Holds only the most recently started search, so onStop can cancel only that one.
     */
    private ImageSearchTask imageSearchTask;
    /**
     * Built once in onCreate and applied to every image request made by ImageLoadRunnable.
     */
    RequestOptions glideOptions;
    private SwitchMaterial autoPlaySwitch;
    /**
     * Created on the main thread in onCreate, so autoPlayRunnable and the auto-slide posts run on
     * that thread.
     */
    private Handler handler;
    private Runnable autoPlayRunnable = null;
    private HashMap<String, Integer> imagesResources = new HashMap<>();
    /**
     * Mode selector: -1 and -2 are the fixed lists, anything else is a lesson id.
     * ImageSaveListener also reads it to decide which table gets the new image.
     */
    int currentLessonId = -1;
    private Banner startAppBanner;

    /**
     * Used for the first-language engine, while secondUtteranceId is used for the second engine, so
     * the ids follow the engine and not the speech rate.
     */
    private String firstUtteranceId = "6867";
    private String secondUtteranceId = "6868";

    /**
     * Backing list of the lesson dropdown: the fixed entries that match the search text come
     * first, followed by lessons fetched 15 at a time.
     */
    private List<Phrase> historyItems = new ArrayList<>();
    /**
     * Set while a page load is pending so that further scroll events do not start another one.
     */
    private boolean loadingMore;
    /**
     * Last page of lessons loaded into historyItems; page n starts at offset (n - 1) * 15.
     */
    private int pageNumber;
    /**
     * Fixed dropdown entries with positions -1 and -2; their labels are the first two entries of
     * history_type_arrays.
     */
    private Phrase allWordsItem, otherWordsItem;
    /**
     * Number of fixed entries at the head of historyItems (0 to 2); it is subtracted from the row
     * count to find how many lessons are already listed.
     */
    private int fixedItemCount;
    /**
     * Runs installSamples off the main thread.
     */
    ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Set only when installSamples selects a lesson; it gates the back button's jump to
     * LessonDetailActivity.
     */
    private boolean lessonLoaded = false;
    /**
     * Created in initAds and released in onDestroy; the back button also asks it to show an ad.
     */
    private AdManager adManager = null;

    /**
     * Passed to SpeechManager.init together with secondSpeechListener. It disables both speak
     * buttons while an utterance plays and re-enables them when the utterance ends or fails, so
     * taps cannot overlap speech. Each change is posted with runOnUiThread because speech progress
     * callbacks do not arrive on the main thread.
     */
    private UtteranceProgressListener firstSpeechListener = new UtteranceProgressListener() {
        public void onDone(String utteranceId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    normalSpeakButton.setEnabled(true);
                    slowSpeakButton.setEnabled(true);
                }
            });
        }

        public void onError(String utteranceId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    normalSpeakButton.setEnabled(true);
                    slowSpeakButton.setEnabled(true);
                }
            });
        }

        public void onStart(String utteranceId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    normalSpeakButton.setEnabled(false);
                    slowSpeakButton.setEnabled(false);
                }
            });
        }
    };

    /**
     * Same button handling as firstSpeechListener; it is passed to SpeechManager.init as the
     * second listener.
     */
    private UtteranceProgressListener secondSpeechListener = new UtteranceProgressListener() {
        public void onDone(String utteranceId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    normalSpeakButton.setEnabled(true);
                    slowSpeakButton.setEnabled(true);
                }
            });
        }

        public void onError(String utteranceId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    normalSpeakButton.setEnabled(true);
                    slowSpeakButton.setEnabled(true);
                }
            });
        }

        public void onStart(String utteranceId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    normalSpeakButton.setEnabled(false);
                    slowSpeakButton.setEnabled(false);
                }
            });
        }
    };

    /**
     * Chooses between two banner providers with adManager.isStartApp and hides the provider that
     * is not used. In the non-StartApp case the StartApp banner is also removed from
     * ll_content_view. Each shown banner's visibility then follows what its listener reports.
     */
    private void initAds() {
        adManager = new AdManager(this);
        adView = findViewById(R.id.adView);
        startAppBanner = findViewById(R.id.startappAdView);
        if(adManager.isStartApp()){
            if(adView  != null) adView.setVisibility(View.GONE);

            if(startAppBanner != null) startAppBanner.setBannerListener(new BannerListener() {
                @Override
                public void onReceiveAd(View view) {
                    startAppBanner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailedToReceiveAd(View view) {
                    startAppBanner.setVisibility(View.GONE);
                }

                @Override
                public void onImpression(View view) {

                }

                @Override
                public void onClick(View view) {

                }
            });
        }else{

            if(adView != null) {
                // Passes adManager's request to adView.loadAd before the listener is attached; the
                // onAdLoaded override makes the view visible and the onAdFailedToLoad override hides it.
                adView.loadAd(adManager.getAdRequest());
                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }

            if(startAppBanner != null){
                startAppBanner.setVisibility(View.GONE);
                // Looked up here because initAds runs before onCreate assigns contentView.
                contentView = findViewById(R.id.ll_content_view);
                contentView.removeView(startAppBanner);
            }
        }
    }

    /**
     * Hands both progress listeners and both done callbacks to the SpeechManager singleton, using
     * the application context rather than the activity.
     */
    private void initSpeech() {
        SpeechManager
                .getInstance()
                .init(getApplicationContext(), firstSpeechListener, secondSpeechListener, firstReadyCallback, secondReadyCallback);
    }

    /**
     * Used by the speak buttons; rate is the speech rate, 1.0 for normal and 0.2 for slow. A
     * lesson word is wrapped in a temporary Flashcard so one path serves both modes:
     * getFromLanguage supplies the language id, getText the spoken text and getTranslation the
     * meaning. It relies on
     * currentIndex being valid for the active list, and it tells the user with a toast when the
     * device is in silent mode.
     */
    private void speakCardAloud(float rate) {
        Flashcard card;
        if(currentLessonId != -1 && currentLessonId != -2){
            card = new Flashcard();
            Word item = cards.get(currentIndex);
            card.setFromLanguage(item.getFromLanguage());
            card.setText(item.getText());
            card.setTranslation(item.getTranslation());
        }else{
            card = flashCards.get(currentIndex);
        }

        // The language id string itself serves as the Locale tag for the availability check.
        Locale loc = new Locale(card.getFromLanguage());

        TextToSpeech tts = null;
        String utteranceId = "";
        // The card's language id picks the engine: first_language_id uses the first engine and
        // second_language_id the second. If that engine is not ready, or the id matches neither,
        // the call returns without speaking.
        if (card.getFromLanguage().contentEquals(getResources().getString(R.string.first_language_id))) {
            tts = SpeechManager.getFirstTts();
            utteranceId = firstUtteranceId;
            if (!SpeechManager.isFirstReady()) return;
        } else if (card.getFromLanguage().contentEquals(getResources().getString(R.string.second_language_id))) {
            tts = SpeechManager.getSecondTts();
            utteranceId = secondUtteranceId;
            if (!SpeechManager.isSecondReady()) return;
        }
        if (tts == null) return;
        // Speaks only when the engine reports the locale as neither missing data nor unsupported;
        // otherwise a long toast explains why nothing is heard.
        if (tts.isLanguageAvailable(loc) != TextToSpeech.LANG_MISSING_DATA && tts.isLanguageAvailable(loc) != TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setSpeechRate(rate);
            if (AppUtils.isSilentMode(this)) {
                Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
                return;
            }
            // API 21 and later take the utterance id as its own argument; older releases need it
            // in a params map under KEY_PARAM_UTTERANCE_ID so the progress listener still receives
            // it. QUEUE_FLUSH drops anything still queued, so a new request replaces the previous
            // utterance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(card.getText(), android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                tts.speak(card.getText(), android.speech.tts.TextToSpeech.QUEUE_FLUSH, params);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Automatic variant called from showCard. It returns quietly on an out-of-range index, an
     * unready or unmatched engine, or silent mode, and shows a toast only when the language is
     * unavailable.
     */
    private void speakCard(float rate) {
        if(currentLessonId != -1 && currentLessonId != -2){
            if (currentIndex > cards.size() -1|| currentIndex < 0) return;
        }else {
            if (currentIndex > flashCards.size() -1|| currentIndex < 0) return;
        }
        Flashcard card;
        if(currentLessonId != -1 && currentLessonId != -2){
            card = new Flashcard();
            Word item = cards.get(currentIndex);
            card.setFromLanguage(item.getFromLanguage());
            card.setText(item.getText());
            card.setTranslation(item.getTranslation());
        }else{
            card = flashCards.get(currentIndex);
        }
        TextToSpeech tts = null;
        String utteranceId = "";
        if (card.getFromLanguage().contentEquals(getResources().getString(R.string.first_language_id))) {
            tts = SpeechManager.getFirstTts();
            utteranceId = firstUtteranceId;
            if (!SpeechManager.isFirstReady()) return;
        } else if (card.getFromLanguage().contentEquals(getResources().getString(R.string.second_language_id))) {
            tts = SpeechManager.getSecondTts();
            utteranceId = secondUtteranceId;
            if (!SpeechManager.isSecondReady()) return;
        }
        // A language id that matches neither resource leaves tts null, and the call ends here.
        if (tts == null) return;
        Locale locale = new Locale(card.getFromLanguage());

        if (tts.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA
                && tts.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setSpeechRate(rate);
            if (AppUtils.isSilentMode(this)) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(card.getText(), android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                tts.speak(card.getText(), android.speech.tts.TextToSpeech.QUEUE_FLUSH, params);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Walks backwards from currentIndex with wraparound, skipping remembered cards (isRemembered
     * for lesson words, isLearned for fixed lists), and returns the first unmarked one. It returns
     * currentIndex itself when only the current card is unmarked, and -1 when every card is marked.
     * Example with four cards, currentIndex 0 and card 3 marked: previous becomes 4, drops to 3
     * (skipped), then to 2, which is returned.
     */
    private int previousIndex() {
        int previous = currentIndex;
        if(currentLessonId != -1 && currentLessonId != -2) {
            // Starting from the list size makes the first decrement land on the last card when
            // currentIndex is 0.
            if (previous <= 0) {
                previous = cards.size();
            }

            while (true) {
                previous--;
                if (previous == currentIndex || !cards.get(previous).isRemembered()) {
                    break;
                }
                // After index 0 has been checked, the walk wraps to the end of the list; the loop
                // stops once it comes back round to currentIndex.
                if(previous > 0){
                    continue;
                }
                previous = cards.size();
            }
            // Coming back to currentIndex with the current card marked means every card is marked.
            if (previous == currentIndex && cards.get(previous).isRemembered()) {
                previous = -1;
            }
        }else{
            if(previous <= 0) {
                previous = flashCards.size();
            }

            while (true) {
                previous--;
                if (previous == currentIndex || !flashCards.get(previous).isLearned()) {
                    break;
                }

                if(previous > 0){
                    continue;
                }
                previous = flashCards.size();
            }
            if (previous == currentIndex && flashCards.get(previous).isLearned()) {
                previous = -1;
            }
        }
        return previous;
    }

    /**
     * Steps forward modulo the list size, skipping remembered cards, until it finds an unmarked
     * card or returns to currentIndex. It returns the found index, currentIndex when only the
     * current card is unmarked, -1 when all cards are marked, and -2 when the list is empty.
     * Example: with five cards, currentIndex 4 and cards 0 and 1 marked, next visits 0 and 1 and
     * stops at 2.
     */
    private int nextIndex() {
        int next = currentIndex;

        if(currentLessonId != -1 && currentLessonId != -2) {
            if (cards.size() > 0) {
                while (true) {
                    next++;
                    next = next % cards.size();
                    if (next == currentIndex) {
                        break;
                    }
                    if (!cards.get(next).isRemembered()) {
                        break;
                    }
                }
                if (next == currentIndex && cards.get(next).isRemembered()) {
                    next = -1;
                }
            } else {
                next = -2;
            }
        } else {
            if(flashCards.size() > 0){
                while(true){
                    next++;
                    next = next % flashCards.size();
                    if(next == currentIndex) {
                        break;
                    }
                    if(!flashCards.get(next).isLearned()){
                        break;
                    }
                }
                if(next == currentIndex && flashCards.get(next).isLearned()){
                    next = -1;
                }
            } else {
                next = -2;
            }
        }
        return next;
    }

    /**
     * Renders the card at currentIndex in the active list; callers must keep currentIndex inside
     * that list when the list is non-empty. The placeholder image is set first. It is replaced by
     * the stored file when the card names one that exists under getFilesDir. A card with no image
     * name starts an ImageSearchTask instead, while a named but missing file just keeps the
     * placeholder. With an empty list, only detailLayout is hidden.
     */
    private void showCard() {
        wordText.setText("");
        if(currentLessonId != -1 && currentLessonId != -2) {
            if (cards.size() > 0) {
                detailLayout.setVisibility(View.VISIBLE);
                noDataCard.setVisibility(View.GONE);
                rememberButton.setVisibility(View.VISIBLE);
                Word card = cards.get(currentIndex);
                // For lesson words, getPronunciation holds the pronunciation, which is shown
                // between slashes: a pronunciation of abc is displayed as /abc/.
                String pronunciation = card.getPronunciation();

                wordImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                wordImage.setImageResource(R.drawable.icn_imageunavailable);
                if (pronunciation != null && !"".contentEquals(pronunciation)) {
                    pronunciationText.setText("/" + pronunciation + "/");
                } else {
                    pronunciationText.setText("");
                }
                meaningText.setText(card.getTranslation());
                // For a word, getImageFile holds the stored image file name, relative to
                // getFilesDir.
                if (!TextUtils2.isEmpty(card.getImageFile())) {
                    /*
                    If the word image exists, set the image imageView to the image associated with the word.
                    */
                    final File file = new File(getFilesDir() + "/" + card.getImageFile());
                    if (file.exists()) {
                        // The image calls receive this activity, so they are made only while it is
                        // not destroyed.
                        if (!isDestroyed()) {
                            Glide.with(this).clear(wordImage);
                            RequestBuilder builder = Glide.with(this).asBitmap();
                            builder.load(Uri.fromFile(file));
                            ((RequestBuilder) builder.placeholder(R.drawable.icn_imageunavailable)).into(wordImage);
                        }
                        wordImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    } else {
                        wordImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        wordImage.setImageResource(R.drawable.icn_imageunavailable);
                    }
                } else {
                    wordImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    wordImage.setImageResource(R.drawable.icn_imageunavailable);

                    // Parameters go in the order doInBackground reads them: keyword, item id
                    // (getId), language id (getFromLanguage) and item type (getLessonId).
                    // ImageSaveListener later compares that type with the stored word before
                    // saving.
                    imageSearchTask = new ImageSearchTask(this);
                    imageSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            card.getText(), String.valueOf(card.getId()), card.getFromLanguage(), String.valueOf(card.getLessonId()));
                }
                wordText.setText(card.getText());
                // Speaks automatically only when the preference is on and the engine for this
                // card's language is already ready, so a card shown before the engines initialise
                // stays silent.
                if (((card.getFromLanguage().equals(getString(R.string.first_language_id)) && SpeechManager.isFirstReady()) || (card.getFromLanguage().equals(getString(R.string.second_language_id)) && SpeechManager.isSecondReady())) && preferences.isAutoSpeak()) {
                    speakCard(1.0F);
                }
            } else {
                detailLayout.setVisibility(View.GONE);
            }
        }else{
            if(flashCards.size() > 0){
                detailLayout.setVisibility(View.VISIBLE);
                rememberButton.setVisibility(View.VISIBLE);
                noDataCard.setVisibility(View.GONE);
                Flashcard card = flashCards.get(currentIndex);
                // For fixed-list cards, getPronunciation holds the pronunciation, getTranslation
                // the meaning and getImageFile the stored image name.
                String pronunciation = card.getPronunciation();
                wordImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                wordImage.setImageResource(R.drawable.icn_imageunavailable);

                if(pronunciation != null && !"".contentEquals(pronunciation)) {
                    pronunciationText.setText("/"+pronunciation+"/");
                }else{
                    pronunciationText.setText("");
                }
                meaningText.setText(card.getTranslation());

                if (!TextUtils2.isEmpty(card.getImageFile())) {
                    /*
                    If the word image exists, set the image imageView to the image associated with the word.
                    */
                    final File file = new File(getFilesDir() + "/" + card.getImageFile());
                    if (file.exists()) {
                        if(!isDestroyed()){
                            Glide.with(this).clear(wordImage);
                            RequestBuilder builder = Glide.with(this).asBitmap();
                            builder.load(Uri.fromFile(file));
                            ((RequestBuilder) builder.placeholder(R.drawable.icn_imageunavailable)).into(wordImage);
                        }
                        wordImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }else{
                        wordImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        wordImage.setImageResource(R.drawable.icn_imageunavailable);
                    }
                } else {
                    wordImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    wordImage.setImageResource(R.drawable.icn_imageunavailable);


                    try{
                        Uri uri = Uri.parse("http://images.example/api/v1/search?q="+
                                URLEncoder.encode(card.getText(), "UTF-8"));
                    }catch(UnsupportedEncodingException e){

                    }

                    // do download asynchronous
                    String cardType = String.valueOf(card.getHistoryType() == 1? -1:-2);

                    // The fourth parameter is "-1" for history type 1 and "-2" for any other type.
                    // ImageSaveListener maps it back to 1 or 2 and saves only when it equals the
                    // stored history type.
                    imageSearchTask = new ImageSearchTask(this);
                    imageSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            card.getText(), String.valueOf(card.getId()), card.getFromLanguage(), cardType);
                }
                wordText.setText(card.getText());
                if (((card.getFromLanguage().equals(getString(R.string.first_language_id)) && SpeechManager.isFirstReady()) || (card.getFromLanguage().equals(getString(R.string.second_language_id)) && SpeechManager.isSecondReady())) && preferences.isAutoSpeak()) {
                    speakCard(1.0F);
                }
            }else{
                detailLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Final no-data state after an import finds nothing: the progress bar is hidden, and the
     * install button returns only if presample data is bundled.
     */
    private void showNoData() {
        installProgress.setVisibility(View.GONE);
        if(AppUtils.hasPresampleData(this))
            installButton.setVisibility(View.VISIBLE);
        noDataText.setVisibility(View.VISIBLE);
        manualCreateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard first because the search field may still hold focus. CLEAR_TOP returns to
     * an existing MainActivity instead of stacking another one.
     */
    private void openMainActivity() {
        hideKeyboard(lessonNameEdit);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Collapses the dropdown back to the lesson label; view supplies the window token used to hide
     * the keyboard.
     */
    private void closeLessonSearch(View view) {
        lessonNameText.setVisibility(View.VISIBLE);
        lessonNameEdit.setVisibility(View.GONE);
        spinnerArrow.setImageResource(R.drawable.ic_baseline_arrow_drop_down_white_72);
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        historyList.setVisibility(View.GONE);
    }

    /**
     * Swaps the label for the editable search field, focuses it, forces the keyboard up and shows
     * the lesson list.
     */
    private void openLessonSearch() {
        spinnerArrow.setImageResource(R.drawable.ic_baseline_arrow_drop_up_white_72);
        lessonNameText.setVisibility(View.GONE);
        lessonNameEdit.setVisibility(View.VISIBLE);
        lessonNameEdit.setFocusable(true);
        lessonNameEdit.setFocusableInTouchMode(true);
        lessonNameEdit.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        historyList.setVisibility(View.VISIBLE);
    }

    /**
     * A negative result from nextIndex (-1 when all cards are remembered, -2 when the list is
     * empty) replaces the card with the reset layout and hides the remember button; otherwise the
     * new index is shown.
     */
    private void showNextCard() {
        int next = nextIndex();
        if(next >= 0 ){
            currentIndex = next;

            flashCardItem.setVisibility(View.VISIBLE);
            resetLayout.setVisibility(View.GONE);
            showCard();
        }else{
            flashCardItem.setVisibility(View.GONE);
            resetLayout.setVisibility(View.VISIBLE);
            rememberButton.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of showNextCard driven by previousIndex, which yields -1 when every card is
     * remembered.
     */
    private void showPreviousCard() {
        int previous = previousIndex();
        if(previous >= 0){
            currentIndex = previous;
            flashCardItem.setVisibility(View.VISIBLE);
            resetLayout.setVisibility(View.GONE);
            showCard();
        }else{
            flashCardItem.setVisibility(View.GONE);
            resetLayout.setVisibility(View.VISIBLE);
            rememberButton.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs on the executor. It first reads the JSON index asset, creates each lesson and word that
     * is not yet stored, and records which zip entry name belongs to which lesson icon or word
     * image. It then copies each matching entry of the zip asset into a new file under getFilesDir
     * and stores that file name on the record. Every exit path sets the install-sample flag so
     * onStart does not start the import again, and all UI work is posted with runOnUiThread. An
     * empty resource name for either asset counts as no samples and ends in showNoData.
     */
    public void installSamples() {
        String indexFile = getString(R.string.presample_local_json_file);
        if("".equals(indexFile)) {
            preferences.setInstallSampleData(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoData();
                }
            });
            return;
        }
        String index = readAssetText(indexFile);
        if(index == null){
            preferences.setInstallSampleData(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoData();
                }
            });
            return;
        }

        // Both maps are keyed by zip entry path. Lessons use their lessonIcon value, and words use
        // the lesson name joined to the word's icon with a slash, for example Food/apple.png for
        // lesson Food and icon apple.png.
        HashMap<String, Integer> lessonIconIndexes = new HashMap<>();
        HashMap<String, Long> wordImageIndexes = new HashMap<>();
        try{
            JSONArray jsonArray = new JSONArray(index);
            for(int i = 0; i< jsonArray.length(); i++){
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                String lessonName = jsonObj.getString("lessonName");
                String lessonIcon = jsonObj.getString("lessonIcon");
                Phrase lesson = database.findLessonByName(lessonName);
                int lessonId;
                // Existing lessons are reused by name, so a repeated import does not duplicate
                // them.
                if(lesson == null){
                    lesson = database.insertLesson(lessonName);
                    lessonId = lesson.getId();
                    lessonIconIndexes.put(lessonIcon, lessonId);
                }else{
                    lessonId = lesson.getId();
                    lessonIconIndexes.put(lessonIcon, lessonId);
                }

                JSONArray words = jsonObj.getJSONArray("words");
                for(int j=0; j < words.length(); j++){
                    JSONObject jsonWordObj = words.getJSONObject(j);
                    String term = jsonWordObj.getString("term");
                    String definition = jsonWordObj.getString("definition");
                    String fromLanguage = jsonWordObj.getString("fromLanguage");
                    String toLanguage = jsonWordObj.getString("toLanguage");
                    String icon = lessonName + "/" + jsonWordObj.getString("icon");
                    String tag = jsonWordObj.getString("pronunciation");
                    long wordId = 0;
                    Word word = database.findWord(lessonId, term);
                    // An index of 0 is treated as not stored, and only then is a new row saved;
                    // otherwise the existing id is mapped to the image.
                    if(word.getId() == 0){
                        wordId = database.saveWord(lessonId, 0, term, definition,
                                fromLanguage, toLanguage, new java.util.Date().getTime(), tag, null);
                        wordImageIndexes.put(icon, wordId);
                    }else {
                        wordId = word.getId();
                        wordImageIndexes.put(icon, wordId);
                    }
                }
            }
        }catch(JSONException ignored){

        }

        // A malformed index only stops the parsing. Entries mapped before the error still receive
        // their images from the data asset below.
        String dataFile = getString(R.string.presample_local_data_file);
        if("".equals(dataFile)) {
            preferences.setInstallSampleData(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoData();
                }
            });
            return;
        }

        try {
            // Entries are read in order. An entry whose name is in neither map is skipped by the
            // next getNextEntry call.
            ZipInputStream zis = new ZipInputStream(getAssets().open(dataFile));
            ZipEntry zipEntry;
            // while there are entries I process them
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    continue;
                }
                if(lessonIconIndexes.containsKey(zipEntry.getName())) {
                    int lessonIconPosition = lessonIconIndexes.get(zipEntry.getName());
                    // Random names are drawn until one does not collide with an existing file, so
                    // earlier images are never overwritten.
                    String lastImage = UUID.randomUUID().toString();
                    File file = new File(getFilesDir() + "/" + lastImage);
                    while(file.exists()){
                        lastImage = UUID.randomUUID().toString();
                        file = new File(getFilesDir() + "/" + lastImage);
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buffer = new byte[16 * 1024];
                    try {
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }catch(IOException ioe){
                        runOnUiThread(() -> Toast.makeText(this, getString(R.string.low_storage_error), Toast.LENGTH_SHORT).show());
                    }finally{
                        fos.close();
                    }
                    database.updateLessonIcon(lessonIconPosition, lastImage);
                    //close this ZipEntry
                    zis.closeEntry();
                }
                if(wordImageIndexes.containsKey(zipEntry.getName())) {
                    long wordImageIndex = wordImageIndexes.get(zipEntry.getName());
                    String lastImage = UUID.randomUUID().toString();
                    File file = new File(getFilesDir() + "/" + lastImage);
                    while(file.exists()){
                        lastImage = UUID.randomUUID().toString();
                        file = new File(getFilesDir() + "/" + lastImage);
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buffer = new byte[16 * 1024];
                    try {
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }catch(IOException ioe){
                        runOnUiThread(() -> Toast.makeText(this, getString(R.string.low_storage_error), Toast.LENGTH_SHORT).show());
                    }finally{
                        fos.close();
                    }
                    database.updateWordImage((int)wordImageIndex, lastImage);
                    //close this ZipEntry
                    zis.closeEntry();
                }
            }
            //we completed to extract the zip in destination folder
        } catch (IOException ignored) {
        }
        // Reached even when the zip could not be read, which marks the import as done either way.
        preferences.setInstallSampleData(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                installProgress.setVisibility(View.GONE);
                // Selects the first lesson returned and loads its words in ascending order. It
                // then locates that lesson in historyItems to set the header label and the list
                // selection. With no lessons, the no-data state is shown instead.
                currentIndex = 0;

                // Up to 15 lessons are appended after whatever historyItems already holds.
                List<Phrase> result = database.searchLessons("", 0, 15);
                historyItems.addAll(result);
                historyAdapter.notifyDataSetChanged();

                int lessonPosition = 0;
                if(result.size() > 0) {
                    lessonLoaded = true;
                    currentLessonId = result.get(lessonPosition).getId();
                    if(cards != null){
                        cards.clear();
                    }
                    else{
                        cards = new ArrayList<>();
                    }
                    cards.addAll(database.searchWordsInLesson("", currentLessonId, "ASC"));

                    resetLayout.setVisibility(View.GONE);
                    detailLayout.setVisibility(View.VISIBLE);

                    for (int i = 0; i < historyItems.size(); i++) {
                        if(historyItems.get(i).getId() == currentLessonId){
                            lessonPosition = i;
                            break;
                        }
                    }
                    // getPronunciation carries the lesson name shown in the header.
                    lessonNameText.setText(historyItems.get(lessonPosition).getName());
                    historyList.setSelection(lessonPosition);

                    showCard();
                }else{
                    showNoData();
                }
            }
        });
    }

    /**
     * Reads a whole asset into a UTF-8 string, sizing the buffer from available(). Any IOException
     * yields null, which installSamples treats as having no samples.
     */
    public String readAssetText(String path){
        String text = null;
        try {
            InputStream is = getAssets().open(path);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, "UTF-8");
        } catch (IOException ignored) {
            return null;
        }
        return text;
    }

    /**
     * Shows a progress footer, then after 100 ms fetches the page for the current search text at
     * offset (page - 1) * 15 (page 3 starts at 30). It appends copies holding name, position and
     * translation to historyItems, then clears loadingMore so the next scroll can load again.
     */
    private void loadMoreLessons(final int page) {
        historyList.addFooterView(footerProgress);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                historyList.removeFooterView(footerProgress);

                List<Phrase> lessons = database.searchLessons(lessonNameEdit.getText().toString(), (page - 1) * 15, 15);

                for (int i = 0; i < lessons.size(); i++) {
                    Phrase item = new Phrase();
                    item.setName(lessons.get(i).getName());
                    item.setId(lessons.get(i).getId());
                    item.setIconFile(lessons.get(i).getIconFile());
                    historyItems.add(item);
                }
                historyAdapter.notifyDataSetChanged();
                loadingMore = false;
            }
        }, 100);
    }

    /**
     * Binds the views and listeners, then decides which list to open. The LESSON_ID extra wins,
     * then the last viewed choice from preferences, and saved state overrides both. If the chosen
     * list has nothing to show, the first listed lesson that has words is opened and remembered
     * instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_card);

        Intent intent = getIntent();
        direction = intent.getIntExtra("DIRECTION", 0);

        database = new TranslatorDatabase(this);
        preferences = new AppPreferences(this);

        initAds();

        // Built from RequestOptions with icn_imageunavailable passed to placeholder and error.
        glideOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.icn_imageunavailable)
                .error(R.drawable.icn_imageunavailable);

        wordImage = findViewById(R.id.word_image);
        wordText = findViewById(R.id.word);
        meaningText = findViewById(R.id.word_meaning);

        normalSpeakButton = findViewById(R.id.iv_normal_speak);
        slowSpeakButton = findViewById(R.id.iv_slow_speak);

        detailLayout = findViewById(R.id.ll_flashcard_detail);

        pronunciationText = findViewById(R.id.word_pronunciation);
        historySpinner = findViewById(R.id.history_type_spinner);
        spinnerArrow = findViewById(R.id.img_arrow_spinner);

        lessonNameText = findViewById(R.id.tv_lesson_name);
        lessonNameEdit = findViewById(R.id.edt_lesson_name);
        contentView = findViewById(R.id.ll_content_view);

        historyList = findViewById(R.id.lv_histories);

        backButton = findViewById(R.id.img_back);
        settingsButton = findViewById(R.id.img_settings);
        homeButton = findViewById(R.id.img_home);

        noDataCard = findViewById(R.id.cv_no_data);
        installButton = findViewById(R.id.btn_install_sample_packages);
        manualCreateButton = findViewById(R.id.btn_manual_create_flashcard);
        installProgress = findViewById(R.id.pb_installing);

        rememberButton = findViewById(R.id.btn_remember_it);
        flashCardItem = findViewById(R.id.ll_flashcard_item);
        resetLayout = findViewById(R.id.ll_flashcard_reset);
        resetButton = findViewById(R.id.btn_reset_flashcard);

        noDataText = findViewById(R.id.txt_no_data_desc);

        // The install button starts hidden; onStart and showNoData reveal it only when presample
        // data is bundled.
        if(installButton != null) installButton.setVisibility(View.GONE);
        // Clears the remembered flags on every loaded card of the active list and restarts at
        // index 0. With auto slide on, showCard is not called here, and the card is left for
        // autoPlayRunnable's next tick.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentLessonId != -1 && currentLessonId != -2){
                    for (Word card : cards) {
                        card.setRemembered(false);
                    }
                }else{
                    for (Flashcard card : flashCards) {
                        card.setLearned(false);
                    }
                }
                currentIndex = 0;
                rememberButton.setVisibility(View.VISIBLE);

                resetLayout.setVisibility(View.GONE);
                flashCardItem.setVisibility(View.VISIBLE);
                if(!preferences.isAutoSlide()) {
                    showCard();
                }
            }
        });

        // Marks the shown card as remembered, guarding the index against the list size, then
        // advances. When nothing unmarked remains, showNextCard brings in the reset layout.
        rememberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentLessonId != -1 && currentLessonId != -2){
                    if(currentIndex < cards.size()) {
                        cards.get(currentIndex).setRemembered(true);
                    }
                }else{
                    if(currentIndex < flashCards.size()) {
                        flashCards.get(currentIndex).setLearned(true);
                    }
                }
                showNextCard();
            }
        });

        // Opens AddLessonActivity with the BUSINESS_DIRECTION extra set to 4.
        manualCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addLessonIntent = new Intent(FlashCardActivity.this, AddLessonActivity.class);
                addLessonIntent.putExtra("BUSINESS_DIRECTION", 4);
                addLessonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                addLessonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(addLessonIntent);
            }
        });

        // Hides both buttons and shows the progress bar before handing installSamples to the
        // executor, so a second tap cannot start another import.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installButton.setVisibility(View.GONE);
                manualCreateButton.setVisibility(View.GONE);
                installProgress.setVisibility(View.VISIBLE);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        installSamples();
                    }
                });
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });
        initSpeech();

        // One auto-slide step: it advances to the next card unless SpeechManager reports speech in
        // progress, then reposts itself after the configured interval in seconds (an interval of 5
        // gives 5000 ms). It keeps rescheduling until onPause or the switch removes it.
        autoPlayRunnable = new Runnable() {

            @Override
            public void run() {

                // Read on every tick, so a changed interval takes effect from the next post.
                int interval = preferences.getFlashcardInterval();

                if (!SpeechManager.getInstance().isSpeaking()){

                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            showNextCard();
                        }
                    });
                }
                handler.postDelayed(this, (interval * 1000));
            }
        };

        handler = new Handler();

        // A LESSON_ID of 0 means no lesson was passed. The last viewed choice is then used, but a
        // lesson id is taken only if that lesson still exists.
        int currentLesson = getIntent().getIntExtra("LESSON_ID", 0);
        if(currentLesson == 0){
            int lesson = preferences.getLastViewFlashcardType();
            if(lesson == -1 || lesson == -2) {
                lessonId = preferences.getLastViewFlashcardType();
            }else{
                currentLesson = lesson;
                if(database.getLesson(currentLesson) != null){
                    lessonId = preferences.getLastViewFlashcardType();
                }
            }
        }else{
            lessonId = currentLesson;
        }
        autoPlaySwitch = (SwitchMaterial)findViewById(R.id.icon_switch);
        currentIndex =0;
        // The fixed entries use positions -1 and -2, the same values currentLessonId uses for the
        // fixed lists.
        allWordsItem = new Phrase();
        allWordsItem.setId(-1);
        String[] choices = getResources().getStringArray(R.array.history_type_arrays);
        allWordsItem.setName(choices[0]);
        allWordsItem.setIconFile("");
        otherWordsItem = new Phrase();
        otherWordsItem.setId(-2);
        otherWordsItem.setName(choices[1]);
        otherWordsItem.setIconFile("");
        historyItems.add(allWordsItem);
        historyItems.add(otherWordsItem);
        // Captured before any lessons are appended, so it counts only the fixed entries.
        fixedItemCount = historyItems.size();
        // First page of up to 15 lessons, with no search text.
        List<Phrase> result = database.searchLessons("", 0, 15);
        historyItems.addAll(result);

        // Restored state overrides the choice made from extras and preferences; the defaults are
        // index 0 and mode -1.
        if(savedInstanceState != null){
            currentIndex = savedInstanceState.getInt("CURRENT_INDEX", 0);
            lessonId = savedInstanceState.getInt("CURRENT_TYPE", -1);
            currentLessonId = lessonId;
            if(currentLessonId != -1 && currentLessonId != -2){
                cards.clear();
                cards.addAll(database.searchWordsInLesson("", currentLessonId, "ASC"));
            } else {
                flashCards.clear();
                if(currentLessonId == -1){
                    flashCards.addAll(database.searchHistoryByType("", 1));
                }else{
                    flashCards.addAll(database.searchHistoryByType("", 2));
                }
            }
        }

        String[] items = new String[historyItems.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = historyItems.get(i).getName();
        }
        // If the chosen list has nothing to show, fall back to the first listed lesson that has
        // words and persist that choice. The scan starts at index 2 to skip the two fixed entries.
        // If no listed lesson has words, the original choice stays.
        if(lessonId == -1 || lessonId == -2){
            boolean hasCards = true;
            if(lessonId == -1){
                if(database.countHistoryType1("", "created_date", "DESC") <= 0){
                    hasCards = false;
                }
            }else if(lessonId == -2){
                if(database.countHistoryType2("", "created_date", "DESC") <= 0){
                    hasCards = false;
                }
            }
            if(!hasCards){
                for(int i = 2; i< historyItems.size(); i++){
                    int countCards = database.countWordsInLesson(historyItems.get(i).getId());
                    if (countCards > 0) {
                        lessonId = historyItems.get(i).getId();
                        preferences.setLastViewFlashcardType(lessonId);
                        break;
                    }
                }
            }

        }else{

            int cardCount = database.countWordsInLesson(lessonId);
            if(cardCount == 0){
                for(int i = 2 ; i<historyItems.size();i ++){
                    int countCards = database.countWordsInLesson(historyItems.get(i).getId());
                    if(countCards > 0){
                        lessonId = historyItems.get(i).getId();
                        preferences.setLastViewFlashcardType(lessonId);
                        break;
                    }
                }
            }
        }
        // Loads the chosen list, sets the header label from the lesson record or the fixed entry's
        // label, and renders the card at currentIndex.
        if(lessonId != -1 && lessonId != -2){
            cards.clear();
            cards.addAll(database.searchWordsInLesson("", lessonId, "ASC"));
            currentLessonId = lessonId;
            lessonNameText.setText(database.getLesson(currentLessonId).getName());
            showCard();

        }else{
            currentLessonId = lessonId;
            if(currentLessonId == -1){
                flashCards.clear();
                flashCards.addAll(database.searchHistoryByType("", 1));
                lessonNameText.setText(choices[0]);
            }else{
                flashCards.clear();
                flashCards.addAll(database.searchHistoryByType("", 2));
                lessonNameText.setText(choices[1]);
            }
            showCard();
        }

        // Slow playback uses rate 0.2 and normal playback 1.0, both through speakCardAloud.
        slowSpeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.fadeIn(FlashCardActivity.this, slowSpeakButton);
                speakCardAloud(0.2f);
            }
        });

        normalSpeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.fadeIn(FlashCardActivity.this, normalSpeakButton);
                speakCardAloud(1.0f);
            }
        });

        // Acts only when the new state differs from the stored preference, so the setChecked call
        // in onResume does not post a second runnable.
        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked != preferences.isAutoSlide()) {
                    if (!isChecked) {
                        // Turning the switch off removes the pending step; turning it on schedules
                        // the first step after one interval.
                        handler.removeCallbacks(autoPlayRunnable);
                        preferences.setAutoSlide(false);
                    } else {
                        handler.postDelayed(autoPlayRunnable, preferences.getFlashcardInterval() * 1000);
                        preferences.setAutoSlide(true);
                    }
                }
            }
        });
        // Swiping right advances and swiping left goes back. Any touch on the card also collapses
        // the lesson search and clears its text, which rebuilds the dropdown through
        // afterTextChanged.
        detailLayout.setOnTouchListener(new MenuGestureHandler(this) {
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                showNextCard();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                showPreviousCard();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeLessonSearch(v);
                lessonNameEdit.setText("");
                return super.onTouch(v, event);
            }
        });


        historyAdapter = new LessonAdapter(this, historyItems);
        historyList.setAdapter(historyAdapter);
        historySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLessonSearch();
            }
        });

        // Persists the choice and reloads the backing list only when a different entry is picked,
        // resetting to the first card. Picking the current entry again keeps the position.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;

                preferences.setLastViewFlashcardType(historyItems.get(position).getId());

                if(historyItems.get(position).getId() == -1 || historyItems.get(position).getId() == -2){
                    if(historyItems.get(position).getId() == -1){
                        if(currentLessonId != historyItems.get(position).getId()) {
                            flashCards.clear();
                            flashCards.addAll(database.searchHistoryByType("", 1));
                            currentIndex = 0;
                        }
                    }else {
                        if(currentLessonId != historyItems.get(position).getId()) {
                            flashCards.clear();
                            flashCards.addAll(database.searchHistoryByType("", 2));
                            currentIndex = 0;
                        }
                    }
                }else{
                    if(currentLessonId != historyItems.get(position).getId()) {
                        cards.clear();
                        cards.addAll(database.searchWordsInLesson("", historyItems.get(position).getId(), "ASC"));
                        currentIndex = 0;
                    }
                }

                // The mode is switched only after the reload, so the checks above compare against
                // the previous selection.
                currentLessonId =  historyItems.get(position).getId();
                if(historyItems.get(position).getId() == -1 || historyItems.get(position).getId() == -2){
                    if(flashCards.size() > 0){
                        showCard();
                    }else{
                        detailLayout.setVisibility(View.GONE);
                    }
                }else{
                    if(cards.size() > 0){
                        showCard();
                    }else{
                        detailLayout.setVisibility(View.GONE);
                    }
                }
                // The label shows the entry's getPronunciation, which holds the lesson name or the
                // fixed entry's label.
                lessonNameText.setText(historyItems.get(position).getName());
                closeLessonSearch(view);
                lessonNameEdit.setText("");
            }
        });


        footerProgress = new ProgressBar(this);
        footerProgress.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        // The first page is already loaded, so the first scroll load requests page 2.
        if(historyItems.size() >0){
            pageNumber = 1;
        }
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads another page when the last row is visible, no load is pending, and fewer
                // lessons are listed than match the search text. Example: with 2 fixed entries and
                // 17 rows, 15 lessons are listed; if 40 match, page 2 is requested.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !loadingMore
                        && totalItemCount - fixedItemCount < database.countLessonsByName(lessonNameEdit.getText().toString())) {
                    loadingMore = true;
                    pageNumber++;
                    loadMoreLessons(pageNumber);
                }
            }
        });

        lessonNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the dropdown for the new text. An empty query keeps both fixed entries;
                // otherwise each is kept only if its label contains the query ignoring case, so
                // fixedItemCount ends at 0, 1 or 2. The first page of matching lessons follows,
                // and pageNumber returns to 1.
                int fixedCount = 0;
                historyItems.clear();
                if("".equals(s.toString())){
                    historyItems.add(allWordsItem);
                    historyItems.add(otherWordsItem);
                    fixedCount = 2;
                }else {
                    String label = allWordsItem.getName().toUpperCase();
                    String input = s.toString().toUpperCase();
                    if (label.contains(input)) {
                        historyItems.add(allWordsItem);
                        fixedCount += 1;
                    }
                    label = otherWordsItem.getName().toUpperCase();
                    if (label.contains(input)) {
                        historyItems.add(otherWordsItem);
                        fixedCount += 1;
                    }
                }
                fixedItemCount = fixedCount;
                historyItems.addAll(database.searchLessons(s.toString(), 0, 15));
                historyAdapter.notifyDataSetChanged();

                pageNumber = 1;
            }
        });

        // A tap outside the card collapses the lesson search.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLessonSearch(v);
            }
        });

        // Shows an ad first. For a lesson opened with a nonzero DIRECTION after installSamples set
        // lessonLoaded, it opens LessonDetailActivity for that lesson with DIRECTION 2; otherwise
        // it behaves as the system back.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adManager.showAd();
                hideKeyboard(lessonNameEdit);
                if(currentLessonId != -1 && currentLessonId != -2) {
                    if(direction != 0 && lessonLoaded){
                        Intent intent = new Intent(FlashCardActivity.this, LessonDetailActivity.class);
                        intent.putExtra("LESSON_ID", currentLessonId);
                        intent.putExtra("DIRECTION", 2);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else{
                        onBackPressed();
                    }
                } else {
                    onBackPressed();
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FlashCardActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Closes the database and detaches both banners from their listeners and from contentView
     * before calling adView.destroy and adManager.release.
     */
    @Override
    protected void onDestroy() {
        if(database != null) database.close();
        if(adView != null){adView.setAdListener(null); if(contentView != null) contentView.removeView(adView);adView.destroy();}
        if(startAppBanner != null) {startAppBanner.setBannerListener(null);if(contentView != null) contentView.removeView(startAppBanner);}

        adManager.release();
        super.onDestroy();
    }

    /**
     * Stops speech and removes the pending auto-slide step so nothing advances while the screen is
     * hidden; onResume reposts the step.
     */
    @Override
    protected void onPause() {
        SpeechManager.getInstance().stop();

        if(handler != null) {
            handler.removeCallbacks(autoPlayRunnable);
        }

        if(adView != null) adView.pause();
        super.onPause();
    }

    /**
     * Runs after onCreate and reapplies the saved index and mode under the same keys that
     * onSaveInstanceState writes; the lists themselves were already reloaded in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentIndex = savedInstanceState.getInt("CURRENT_INDEX", 0);
        currentLessonId = savedInstanceState.getInt("CURRENT_TYPE", -1);
    }

    /**
     * Syncs the switch with the stored auto-slide preference. When auto slide is on, it removes
     * any pending step before posting a fresh one, so exactly one step is scheduled.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(preferences.isAutoSlide()){
            autoPlaySwitch.setChecked(true);
        }else {
            autoPlaySwitch.setChecked(false);
        }
        if(preferences.isAutoSlide()) {
            handler.removeCallbacks(autoPlayRunnable);
            handler.postDelayed(autoPlayRunnable, preferences.getFlashcardInterval() * 1000);
        }
        if(adView != null) adView.resume();
    }

    /**
     * CURRENT_TYPE stores currentLessonId, which carries both the mode and the lesson id.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("CURRENT_INDEX", currentIndex);
        savedInstanceState.putInt("CURRENT_TYPE", currentLessonId);
    }

    /**
     * Until the install flag is set, shows the no-data card with only a progress bar and runs
     * installSamples in the background. After that, if the database has neither lessons nor
     * history rows, it shows the no-data card with the manual create button and, when presample
     * data is bundled, the install button.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // installSamples sets this flag on every exit path, so the import runs only until it has
        // completed once.
        if(!preferences.isInstallSampleData()){
            detailLayout.setVisibility(View.GONE);
            noDataCard.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
            installButton.setVisibility(View.GONE);
            manualCreateButton.setVisibility(View.GONE);
            installProgress.setVisibility(View.VISIBLE);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    installSamples();
                }
            });
        }else {
            boolean hasLessons = false;
            // History rows count too, because the fixed lists can be shown without any lesson.
            if (database.countLessonsByName("") > 0) {
                hasLessons = true;
            }
            if (database.countAllHistory() > 0) {
                hasLessons = true;
            }

            if (!hasLessons) {
                detailLayout.setVisibility(View.GONE);
                noDataCard.setVisibility(View.VISIBLE);
                installProgress.setVisibility(View.GONE);
                if(AppUtils.hasPresampleData(this))
                    installButton.setVisibility(View.VISIBLE);
                manualCreateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels the latest image search, drops the speech listeners held by SpeechManager and hides
     * the keyboard.
     */
    @Override
    protected void onStop() {
        if(imageSearchTask != null) imageSearchTask.cancel(true);
        SpeechManager.getInstance().releaseListeners();
        hideKeyboard(lessonNameEdit);
        super.onStop();
    }

    /**
     * Background image lookup for one card. doInBackground expects four strings: keyword, item id,
     * language id and item type. It downloads a web image search results page for the keyword in
     * that language and keeps the first image URL extracted from it. If a URL was found and the
     * activity is still alive, onPostExecute then posts an ImageLoadRunnable. The activity is read
     * through a WeakReference and checked for null, cancellation and destruction before use.
     */
    class ImageSearchTask extends AsyncTask<String, String, Void> {
        WeakReference<FlashCardActivity> activityRef;
        int itemType;
        /**
         * First holds the downloaded page, then the first image URL taken from it; an empty string
         * means there is nothing to load. ImageLoadRunnable and ImageSaveListener read this field
         * together with itemId and itemType.
         */
        String pageHtml = "";
        String itemId = "";
        public ImageSearchTask(FlashCardActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        protected void onPreExecute() { }
        @Override
        protected Void doInBackground(String... params) {
            String keyword = params[0];
            itemId = params[1];
            String locale = params[2];
            itemType = Integer.parseInt(params[3]);
            FlashCardActivity activity = activityRef.get();
            // Returns early with pageHtml still empty, so onPostExecute does nothing.
            if (activity == null || isCancelled()) {
                return null;
            }

            try {
                // The language id replaces {1} in the lr parameter, and the URL-encoded keyword is
                // appended as the query.
                String url = "https://www.google.com/search?tbm=isch&source=lnms&tbm=isch&sa=X&lr=lang_{1}&q=".replace("{1}", locale);

                pageHtml = ImageSearch.downloadPage(url + URLEncoder.encode(keyword, "UTF-8"));

                pageHtml = ImageSearch.firstImageUrl(pageHtml);

            } catch (UnsupportedEncodingException ignore) {

            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if ("".contentEquals(pageHtml)) return;

            FlashCardActivity activity = activityRef.get();
            if (activity == null || isCancelled() || activity.isDestroyed()) return;

            try {
                Glide.with(activity).clear(activity.wordImage);
                // ImageLoadRunnable reads pageHtml, and later itemId and itemType, from this task.
                runOnUiThread(new ImageLoadRunnable(ImageSearchTask.this, activity));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Done callbacks passed to SpeechManager.init. They restore clickability of both speak
     * buttons, which is separate from the enabled state that the progress listeners manage.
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
}
