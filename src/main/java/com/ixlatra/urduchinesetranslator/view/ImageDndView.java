/*
 * Shows a word with two pictures, one of that word and one of another word from the same lesson
 * and language; the user answers by dragging a picture onto a target image. setQuestion loads the
 * candidates through the TranslatorDatabase, picks one distractor, shuffles the pair and loads the
 * images with Glide. A touch starts a platform drag that carries the slot index as text. The drop
 * on the target parses that index, records the word, shows its picture in the target and, when
 * enabled, grades it and sends a TranslationPair to the OnAnswerListener. Speech works through
 * SpeechManager, and the host Context must be an Activity.
 */
package com.ixlatra.urduchinesetranslator.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.ixlatra.urduchinesetranslator.util.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Drag-and-drop quiz item that keeps its state across a round and resets it in setQuestion; it
 * needs the four-argument constructor for the database.
 */
public class ImageDndView extends LinearLayout {

    /**
     * Public so the host can assign it; answers are reported only while it is non-null and
     * dropEnabled is true.
     */
    public OnAnswerListener listener;

    private ImageView image1View;
    private ImageView image2View;
    private ImageView resultView;

    /**
     * Set to the dragged slot, 0 or 1, each time a drag starts.
     */
    private int selectedIndex;
    /**
     * Controls two things: hiding the dragged picture while it moves, and grading and reporting
     * the drop. Only the four-argument constructor sets it.
     */
    private boolean dropEnabled = false;

    /**
     * Replaced with a fresh Word by setQuestion and with the dropped choice by DropListener.
     */
    private Word droppedWord = new Word();

    /**
     * Holds the question word plus at most one distractor, in shuffled order; the slot index
     * carried by a drag points into this list.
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
    private String firstUtteranceId = "6877";
    private String secondUtteranceId = "6878";

    /**
     * TextToSpeech may call these off the UI thread, so each callback posts the button change with
     * runOnUiThread. The button stays disabled while an utterance plays.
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
     * Placeholder image for the empty target, loaded once and put back at the start of every
     * question.
     */
    private Drawable targetDrawable;
    /**
     * Drop target; a drop replaces its image with the dropped picture.
     */
    private ImageView targetView;

    /**
     * Compares the dropped word's text to the target's exactly and shows the matching icon in the
     * single result view. For example, dropping the picture of "cat" when the term is "cat" shows
     * the correct icon.
     */
    private void showResult(){

        if (droppedWord!= null && droppedWord.getText().contentEquals(targetWord.getText())){
            resultView.setImageResource(R.drawable.correct);
        }
        else{
            resultView.setImageResource(R.drawable.error);
        }
        resultView.setVisibility(VISIBLE);
    }

    /**
     * Handed to SpeechManager.init with the speech listeners; it makes the speak button clickable
     * again.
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

    public ImageDndView() {
        this(null);
    }

    public ImageDndView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout into this view, wires both pictures as drag sources with fixed slots 0
     * and 1, makes the target the only drop listener, then registers speech.
     */
    public ImageDndView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.image_dnd_view, this, true);
        termView = view.findViewById(R.id.txt_term);
        targetView = view.findViewById(R.id.iv_target);
        image1View = view.findViewById(R.id.iv_image_1);
        image2View = view.findViewById(R.id.iv_image_2);
        speakButton = view.findViewById(R.id.iv_speak);
        resultView = view.findViewById(R.id.iv_result);

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rate of 1 is the engine's normal speaking speed.
                speak(1f);
                AppUtils.fadeIn(((Activity)context).getApplicationContext(), speakButton);
            }
        });

        image1View.setOnTouchListener(new DragTouchListener(0));
        image2View.setOnTouchListener(new DragTouchListener(1));
        targetView.setOnDragListener(new DropListener());

        targetDrawable = context.getResources().getDrawable(R.drawable.target);

        initSpeech();
    }

    private void initSpeech() {
        // Passes the application context and both pairs of listeners so the manager can report
        // progress and readiness for each engine.
        SpeechManager.getInstance().init(((Activity)getContext()).getApplicationContext(), firstSpeechListener, secondSpeechListener, firstClickableListener, secondClickableListener);
    }

    /**
     * Chooses the engine by matching the target word's fromLanguage against the two language ids
     * in the resources. It returns quietly if that engine is not ready yet, and it checks that
     * language's Locale before speaking.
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
                    // QUEUE_FLUSH drops anything still queued, so repeated taps restart the word.
                    // The id form needs API 21; older releases use the three-argument call without
                    // an id.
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
     * Packs the target word as source and the dropped word as target, under the same mode number
     * as the tap version.
     */
    public TranslationPair getAnswer(){

        TranslationPair answer = new TranslationPair();
        answer.setSource(targetWord);
        answer.setTarget(droppedWord);
        answer.setCorrect(isCorrect());
        answer.setMode(3);
        return answer;
    }

    /**
     * Trims only the dropped word's text; the target's text must match exactly.
     */
    public boolean isCorrect(){
        return droppedWord.getText().trim().contentEquals(targetWord.getText());
    }

    /**
     * A null question is ignored. Otherwise it clears the previous drop, restores the placeholder
     * and hides the result for the new round.
     */
    public void setQuestion(Word question) {

        if (question!= null){
            targetWord = question;
            termView.setText(question.getText());

            droppedWord = new Word();
            targetView.setImageDrawable(targetDrawable);

            resultView.setVisibility(View.GONE);
            // A drop switches the target to FIT_XY to fill it with the picture, so each new
            // question switches it back to FIT_CENTER for the placeholder.
            targetView.setScaleType(ImageView.ScaleType.FIT_CENTER);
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
            // count starts at 1 for the question word. The loop stops once one distractor is
            // added. It skips words with null text, words in another language, and words with the
            // same text as the question.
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
     * flag are set. The attrs argument is not passed on.
     */
    public ImageDndView(Context context, AttributeSet attrs, TranslatorDatabase helper, boolean dropEnabled) {
        this(context, null);
        wordDao = helper;
        this.dropEnabled = dropEnabled;
    }

    /**
     * Returns true for every event, including the drag start, so the platform keeps sending this
     * target events up to the drop and the drag end.
     */
    private final class DropListener implements OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {

                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    // The clip's first item holds the slot index that DragTouchListener wrote as
                    // text, so "1" selects choices.get(1).
                    int index = Integer.parseInt(event.getClipData().getItemAt(0).getText().toString());
                    // A slot with no choice (no distractor was found) answers nothing.
                    if (index >= choices.size()){
                        break;
                    }
                    File droppedImage = new File( getContext().getFilesDir() + "/" + choices.get(index).getImageFile());
                    droppedWord = choices.get(index);
                    // The picture is shown only when the word names an image file and that file
                    // exists; otherwise the placeholder stays, but the word is still recorded as
                    // the answer.
                    if (!TextUtils2.isEmpty(droppedWord.getImageFile()) && droppedImage.exists()){
                        targetView.setScaleType(ImageView.ScaleType.FIT_XY);
                        Glide.with(getContext()).load(Uri.fromFile(droppedImage)).into(targetView);
                    }
                    // Without dropEnabled or a listener, a drop only records the word and shows
                    // its picture; nothing is graded or reported.
                    if (dropEnabled){
                        if (listener != null){

                            // Disabling both pictures stops a new drag until the next setQuestion
                            // enables them again.
                            image1View.setEnabled(false);
                            image2View.setEnabled(false);

                            // The result icon appears 200 ms after the drop and the answer is
                            // reported at 500 ms, about 300 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showResult();
                                }
                            }, 200);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the public field can be cleared during
                                    // the delay.
                                    if (listener != null){
                                        listener.onAnswer(getAnswer());
                                    }
                                }
                            }, 500);
                        }
                    }

                    break;
                // Drag end arrives whether or not the picture landed on the target, so it undoes
                // the hiding done when the drag started. It then falls through to the default
                // break.
                case DragEvent.ACTION_DRAG_ENDED:
                    if (dropEnabled){
                        // The local state is the source picture that DragTouchListener passed to
                        // startDrag.
                        final View draggedView = (View) event.getLocalState();
                        draggedView.setVisibility(View.VISIBLE);
                    }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Starts a drag from one of the two pictures and remembers the slot index it was built with.
     */
    private final class DragTouchListener implements OnTouchListener {

        private int index;

        public DragTouchListener(int index) {
            this.index = index;
        }

        /**
         * Only ACTION_DOWN starts a drag and consumes the event; every other action returns false.
         */
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // The slot index travels as plain text in the clip data, and DropListener parses
                // it back.
                ClipData data = ClipData.newPlainText("IMAGE_DRAG_TAG", String.valueOf(index));
                DragShadowBuilder shadowBuilder = new DragShadowBuilder(v);
                // The touched view itself is both the shadow source and the local state, so the
                // drag-end handler can make it visible again.
                v.startDrag(data, shadowBuilder, v, 0);
                if (dropEnabled){
                    // Hides the source picture while it is dragged, so only the shadow shows.
                    v.setVisibility(View.INVISIBLE);
                }


                selectedIndex = index;
                return true;
            } else {
                return false;
            }
        }
    }
}
