/*
 * Shows a word with two pictures, one of that word and one of another word from the same lesson
 * and language, and grades the picture the user taps. setQuestion loads the lesson's words through
 * the TranslatorDatabase, picks one distractor, shuffles the pair and loads both images with
 * Glide. A tap disables both pictures, marks the tapped one with a correct or error icon and then
 * hands a TranslationPair to the OnAnswerListener. The speak button reads the target word through
 * the TextToSpeech engines kept by SpeechManager, and the progress listeners disable the button
 * while it plays. The host Context must be an Activity, since the code casts to one.
 */
package com.ixlatra.urduchinesetranslator.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.callback.DoneListener;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Quiz item whose state is reset by each setQuestion call; setQuestion reads wordDao, so this view
 * only works when built with the four-argument constructor.
 */
public class ImageChoiceView extends LinearLayout {

    /**
     * Public so the host can assign it; answers are reported only while it is non-null and enabled
     * is true.
     */
    public OnAnswerListener listener;

    private ImageView image1View;
    private ImageView image2View;
    private ImageView result1View;
    private ImageView result2View;

    /**
     * Set to the tapped slot, 0 or 1, on every tap, including taps that are otherwise ignored.
     */
    private int selectedIndex;
    /**
     * Stays false unless the four-argument constructor passes true; while false, taps grade
     * nothing.
     */
    private boolean enabled = false;

    /**
     * Replaced with a fresh Word by setQuestion and with the tapped choice by showResult, so
     * getAnswer reports whichever was set last.
     */
    private Word currentAnswer = new Word();

    /**
     * Holds the question word plus at most one distractor, in shuffled order; index 0 drives
     * image1View and index 1 drives image2View.
     */
    ArrayList<Word> choices = new ArrayList<>();
    private TextView termView;
    /**
     * Null until setQuestion receives a non-null word; speak, showResult, isCorrect and getAnswer
     * all read it.
     */
    private Word targetWord = null;
    private ImageView speakButton;

    /**
     * Utterance ids passed with each speak call on Lollipop and later; each engine has its own id.
     */
    private String firstUtteranceId = "6879";
    private String secondUtteranceId = "6880";

    /**
     * TextToSpeech may call these off the UI thread, so each callback moves the button change onto
     * it with runOnUiThread. The button is off from the start of an utterance until it finishes or
     * fails.
     */
    private UtteranceProgressListener firstSpeechListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {

            ((Activity)(getContext())).runOnUiThread(new Runnable() {
                public void run() {
                    speakButton.setEnabled(false);
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {
            ((Activity)(getContext())).runOnUiThread(new Runnable() {
                public void run() {
                    speakButton.setEnabled(true);
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            ((Activity)(getContext())).runOnUiThread(new Runnable() {
                public void run() {
                    speakButton.setEnabled(true);
                }
            });
        }
    };

    /**
     * Same handling for utterances on the second engine.
     */
    private UtteranceProgressListener secondSpeechListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {

            ((Activity)(getContext())).runOnUiThread(new Runnable() {
                public void run() {
                    speakButton.setEnabled(false);
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {
            ((Activity)(getContext())).runOnUiThread(new Runnable() {
                public void run() {
                    speakButton.setEnabled(true);
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            ((Activity)(getContext())).runOnUiThread(new Runnable() {
                public void run() {
                    speakButton.setEnabled(true);
                }
            });
        }
    };

    /**
     * Stores the tapped choice as the answer, then compares its text to the target's exactly. For
     * example, with target "cat", tapping the slot that holds "cat" puts the correct icon on that
     * slot. Index 0 marks result1View; any other index marks result2View.
     */
    private void showResult(int index){

        Word selected = choices.get(index);
        currentAnswer = selected;

        if (index == 0){
            if (selected!= null && selected.getText().contentEquals(targetWord.getText())){
                result1View.setImageResource(R.drawable.correct);
            }
            else{
                result1View.setImageResource(R.drawable.error);
            }
            result1View.setVisibility(VISIBLE);
        }
        else{
            if (selected!= null && selected.getText().contentEquals(targetWord.getText())){
                result2View.setImageResource(R.drawable.correct);
            }
            else{
                result2View.setImageResource(R.drawable.error);
            }
            result2View.setVisibility(VISIBLE);
        }
    }

    /**
     * Handed to SpeechManager.init together with the speech listeners; it makes the speak button
     * clickable again.
     */
    private DoneListener firstClickableListener = new DoneListener() {
        @Override
        public void onDone() {
            speakButton.setClickable(true);
        }
    };
    private DoneListener secondClickableListener = new DoneListener() {
        @Override
        public void onDone() {
            speakButton.setClickable(true);
        }
    };
    private TranslatorDatabase wordDao;
    /**
     * Refilled on every setQuestion with the lesson's words that have images; it is the source of
     * distractors.
     */
    private ArrayList<Word> pool = new ArrayList<>();

    public ImageChoiceView() {
        this(null);
    }

    public ImageChoiceView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout into this view itself. It then wires the two pictures to slots 0 and 1,
     * hooks up the speak button and registers the speech listeners.
     */
    public ImageChoiceView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.image_choice_view, this, true);
        termView = view.findViewById(R.id.txt_term);
        image1View = view.findViewById(R.id.iv_image_1);
        image2View = view.findViewById(R.id.iv_image_2);
        speakButton = view.findViewById(R.id.iv_speak);
        result1View = view.findViewById(R.id.iv_result_1);
        result2View = view.findViewById(R.id.iv_result_2);

        image1View.setOnClickListener(new ChoiceClickListener(0));
        image2View.setOnClickListener(new ChoiceClickListener(1));
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rate of 1 is the engine's normal speaking speed.
                speak(1f);
                AppUtils.fadeIn(((Activity)context).getApplicationContext(), speakButton);
            }
        });

        initSpeech();
    }

    private void initSpeech() {
        // Passes the application context and both pairs of listeners so the manager can report
        // progress and readiness for each engine.
        SpeechManager.getInstance().init(((Activity)getContext()).getApplicationContext(), firstSpeechListener, secondSpeechListener, firstClickableListener, secondClickableListener);
    }

    /**
     * Chooses the engine by matching the target word's fromLanguage against the two language ids
     * in the resources. It returns quietly if that engine is not ready yet. The same language code
     * builds the Locale that is checked before speaking.
     */
    private void speak(float speed) {

        String utteranceId = "";
        TextToSpeech tts = null;
        Locale currentLocale = new Locale(targetWord.getFromLanguage());
        if (targetWord.getFromLanguage().contentEquals(getResources().getString(R.string.first_language_id))){
            tts = SpeechManager.getFirstTts();
            utteranceId = firstUtteranceId;
            if (!SpeechManager.isFirstReady()){
                return;
            }

        }
        else if (targetWord.getFromLanguage().contentEquals(getResources().getString(R.string.second_language_id))){
            tts = SpeechManager.getSecondTts();
            utteranceId = secondUtteranceId;
            if (!SpeechManager.isSecondReady()){
                return;
            }
        }



        // LANG_MISSING_DATA and LANG_NOT_SUPPORTED are the TextToSpeech codes for missing language
        // data and unsupported language.
        if (tts.isLanguageAvailable(currentLocale)!=TextToSpeech.LANG_MISSING_DATA && tts.isLanguageAvailable(currentLocale)!=TextToSpeech.LANG_NOT_SUPPORTED){
            tts.setSpeechRate(speed);

            // With the device in silent mode, a toast is shown instead of speech.
            if (AppUtils.isSilentMode(getContext())){
                Toast.makeText(getContext(),getContext().getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
            }
            else{
                String target = targetWord.getText();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops anything still queued on the engine, so repeated taps
                    // restart the word rather than stacking. The id form needs API 21; older
                    // releases use the three-argument call without an id.
                    tts.speak(target, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                } else {
                    tts.speak(target, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
        else{
            Toast.makeText(getContext(), getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Packs the target word as source and the chosen word as target.
     */
    public TranslationPair getAnswer(){

        TranslationPair answer = new TranslationPair();
        answer.setSource(targetWord);
        answer.setTarget(currentAnswer);
        // The correct flag carries whether the answer was correct; the mode value 3 is shared with
        // ImageDndView.
        answer.setCorrect(isCorrect());
        answer.setMode(3);
        return answer;
    }

    /**
     * Trims only the chosen word's text. For example, " cat" matches target "cat", but a target
     * stored as "cat " never matches "cat".
     */
    public boolean isCorrect(){
        return currentAnswer.getText().trim().contentEquals(targetWord.getText());
    }

    /**
     * A null question is ignored and leaves the previous question on screen. Otherwise it clears
     * the old answer, hides both result icons and re-enables both pictures for the new round.
     */
    public void setQuestion(Word question) {

        if (question!= null){
            targetWord = question;
            termView.setText(question.getText());

            choices.clear();
            currentAnswer = new Word();

            result1View.setVisibility(View.GONE);
            result2View.setVisibility(View.GONE);
            image1View.setEnabled(true);
            image2View.setEnabled(true);
            pool.clear();
            // Fetches the lesson's words that have images; shuffling gives a different distractor
            // each round.
            pool.addAll(wordDao.searchWordsWithImages("", question.getLessonId(), "ASC"));
            Collections.shuffle(pool);

            // Build the multiple-choice set randomly
            choices.clear();
            choices.add(question);
            // count starts at 1 for the question word. The loop stops as soon as one distractor is
            // added. It skips words with null text, words in another language, and words with the
            // same text as the question, so the right answer never shows twice.
            int count = 1;

            for(Word item : pool){

                if (item.getText() != null && question.getText() != null){
                    if (item.getFromLanguage().contentEquals(question.getFromLanguage())
                            && !question.getText().contentEquals(item.getText())){
                        choices.add(item);
                        count++;
                    }
                }
                if (count == 2){
                    break;
                }
            }

            // Shuffling puts the right answer in either slot with equal chance.
            Collections.shuffle(choices);


            if (choices.size()>0){
                // The image path comes from the word's image file field inside the app's files
                // directory. A missing file shows the image-unavailable icon.
                File image1 = new File( getContext().getFilesDir() + "/" + choices.get(0).getImageFile());
                if (image1.exists()){
                    Glide.with(getContext()).load(Uri.fromFile(image1)).into(image1View);
                }
                else{
                    Glide.with(getContext()).load(R.drawable.icn_imageunavailable).into(image1View);
                }
            }
            // When no distractor was found, choices has one entry and image2View is not reloaded
            // here.
            if (choices.size()>1){
                File image2 = new File( getContext().getFilesDir() + "/" + choices.get(1).getImageFile());
                if (image2.exists()){
                    Glide.with(getContext()).load(Uri.fromFile(image2)).into(image2View);
                }
                else{
                    Glide.with(getContext()).load(R.drawable.icn_imageunavailable).into(image2View);
                }
            }
        }
    }

    /**
     * Runs the main constructor first, so speech is already initialized before the database and
     * enabled flag are set. The attrs argument is not passed on.
     */
    public ImageChoiceView(Context context, AttributeSet attrs, TranslatorDatabase helper, boolean enabled) {
        this(context, null);
        wordDao = helper;
        this.enabled = enabled;
    }

    /**
     * Remembers the fixed slot index of the picture it is attached to.
     */
    private final class ChoiceClickListener implements OnClickListener {

        private int index;

        public ChoiceClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {

            selectedIndex = index;

            // When disabled, without a listener, or on a slot with no choice (no distractor was
            // found), a tap records the index only.
            if(enabled && listener!=null && index < choices.size()){

                // Disabling both pictures blocks a second answer until the next setQuestion
                // enables them again.
                image1View.setEnabled(false);
                image2View.setEnabled(false);

                // The result icon appears 200 ms after the tap and the answer is reported at 500
                // ms, so the icon is visible for about 300 ms first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showResult(index);
                    }
                }, 200);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the public field can be cleared during the delay.
                        if (listener != null){
                            listener.onAnswer(getAnswer());
                        }

                    }
                }, 500);
            }
        }
    }

}
