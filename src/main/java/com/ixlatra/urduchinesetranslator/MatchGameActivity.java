/*
 * Runs a timed matching game: up to six lesson words that have a translation value become twelve
 * shuffled cards, one showing the word text and one its translation, and the player taps two cards
 * to pair them. onCreate either deals a fresh board from the database or rebuilds it from the saved
 * bundle, then gives every card a click listener that shares the pick indices and pairMap. A
 * ClockTicker posted every 10 ms advances a seconds-and-hundredths counter in the action bar until
 * all pairs are matched; then the ticker is removed and showFinishDialog compares the time with the
 * stored best. onSaveInstanceState writes the board to the bundle so a recreated activity resumes
 * the same game, and resetGame redeals from the same word list.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MatchGameActivity extends BaseActivity {
    /**
     * Twelve card views; an index here is the same index used in cardActive and shuffledTexts.
     */
    private Button[] cardButtons;
    private Toolbar toolbar;

    /**
     * The six dealt words, padded with empty Word objects when fewer than six words in the lesson
     * have a translation.
     */
    private ArrayList<Word> boardWords;
    /**
     * Indices of the first and second tapped card; -1 means no card is picked yet, and both return
     * to -1 after the delayed flip runs.
     */
    private int firstPick = -1;
    private int secondPick = -1;

    private Handler flipHandler = new Handler();
    private TranslatorDatabase database;
    /**
     * Maps each dealt word's text to its translation. It is not saved in the bundle, so every path
     * that deals or restores a board fills it again from boardWords.
     */
    private HashMap<String, String> pairMap = new HashMap<>();

    private Handler timerHandler = new Handler();
    /**
     * Whole seconds of elapsed time; subSeconds holds hundredths, so 12 and 34 are shown as "12,34
     * s".
     */
    private int seconds = 0;
    private int subSeconds = 0;

    /**
     * Number of real pairs on the board, from 0 to 6. The game ends when matchedCount reaches this
     * value.
     */
    private int pairCount = 0;
    private int matchedCount = 0;
    /**
     * True while a card can still be played. Matched cards are set to false at the moment of the
     * match, before their views are cleared.
     */
    private boolean[] cardActive = new boolean[12];
    /**
     * The twelve card texts in dealt order. An empty string marks a blank slot from a padding
     * word, and that card stays hidden and disabled.
     */
    private ArrayList<String> shuffledTexts = new ArrayList<>();

    private AppPreferences scores;
    private int lessonId;
    /**
     * Built while fields initialize, so every post and removeCallbacks call in the activity refers
     * to this one ticker instance.
     */
    private ClockTicker clockTicker = new ClockTicker(this);
    /**
     * The lesson's full word list, kept so resetGame can reshuffle and deal again without another
     * database query.
     */
    private ArrayList<Word> allWords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_game);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        scores = new AppPreferences(this);
        database = new TranslatorDatabase(this);
        cardButtons = new Button[12];
        cardButtons[0] = findViewById(R.id.btn_card_1);
        cardButtons[1] = findViewById(R.id.btn_card_2);
        cardButtons[2] = findViewById(R.id.btn_card_3);
        cardButtons[3] = findViewById(R.id.btn_card_4);
        cardButtons[4] = findViewById(R.id.btn_card_5);
        cardButtons[5] = findViewById(R.id.btn_card_6);
        cardButtons[6] = findViewById(R.id.btn_card_7);
        cardButtons[7] = findViewById(R.id.btn_card_8);
        cardButtons[8] = findViewById(R.id.btn_card_9);
        cardButtons[9] = findViewById(R.id.btn_card_10);
        cardButtons[10] = findViewById(R.id.btn_card_11);
        cardButtons[11] = findViewById(R.id.btn_card_12);

        // A fresh game starts with every card playable; the saved-state branch below replaces this
        // array.
        for (int i = 0; i < cardActive.length; i++)
            cardActive[i] = true;
        if (savedInstanceState != null) {

            //the second part of timer
            seconds = savedInstanceState.getInt("SECOND", 0);
            subSeconds = savedInstanceState.getInt("REMAIN_SECOND", 0);
            getSupportActionBar().setTitle(String.format("%d,%02d s", seconds, subSeconds));

            //the board
            cardActive = savedInstanceState.getBooleanArray("MATCH_GAME_BOARDS");
            // Restores only which cards are visible; card texts are set further down, after the
            // new-game check.
            for (int i = 0; i < cardActive.length; i++) {
                if (!cardActive[i]) {
                    cardButtons[i].setBackgroundResource(R.drawable.match_grid_invisible);
                    cardButtons[i].setEnabled(false);
                    cardButtons[i].setText("");
                } else cardButtons[i].setBackgroundResource(R.drawable.lesson_corner);
            }

            //the board text data
            boardWords = savedInstanceState.getParcelableArrayList("MATCH_GAME_DATAS");

            //the randoms
            shuffledTexts = savedInstanceState.getStringArrayList("MATCH_GAME_RANDOM_DATAS");

            //Question counters
            matchedCount = savedInstanceState.getInt("MATCH_GAME_N_OF_CORRECT");
            pairCount = savedInstanceState.getInt("MATCH_GAME_N_OF_QUESTIONS");
            allWords = savedInstanceState.getParcelableArrayList("MATCH_ALL_QUESTIONS");
        } else
            getSupportActionBar().setTitle("0,0 s");

        for (int i = 0; i < cardButtons.length; i++) {

            final int cardIndex = i;

            cardButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The tapped card is highlighted first, whichever pick it turns out to be.
                    v.setBackgroundResource(R.drawable.grid_selected_corner);
                    if (firstPick == -1)
                        firstPick = cardIndex;
                    else if (secondPick == -1) {
                        secondPick = cardIndex;
                        final String textA = cardButtons[firstPick].getText().toString();
                        final String textB = cardButtons[secondPick].getText().toString();

                        // The pair is checked in both directions because either the word text or
                        // its translation may be picked first. If the same card is tapped twice,
                        // both picks hold one index and match only when pairMap maps that text to
                        // itself.
                        if (pairMap.containsKey(textA) && pairMap.get(textA).contentEquals(textB) ||
                                pairMap.containsKey(textB) && pairMap.get(textB).contentEquals(textA)) {
                            matchedCount++;
                            cardActive[firstPick] = false;
                            cardActive[secondPick] = false;
                            // Example: with four real pairs dealt, the fourth match makes
                            // matchedCount equal pairCount at 4. The clock stops before the dialog
                            // opens, so the time it shows does not keep running.
                            if (matchedCount == pairCount) {
                                timerHandler.removeCallbacks(clockTicker);
                                showFinishDialog();
                            }

                        } else {
                            // Only the second card is marked wrong; the first keeps its selected
                            // look until the delayed reset.
                            cardButtons[secondPick].setBackgroundResource(R.drawable.grid_incorrect_corner);
                        }
                        // The delayed step uses textA and textB captured at tap time. Cards are
                        // cleared or restored 10 ms later, and both picks return to -1 so the next
                        // tap starts a new pair.
                        flipHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pairMap.containsKey(textA) && pairMap.get(textA).contentEquals(textB) ||
                                        pairMap.containsKey(textB) && pairMap.get(textB).contentEquals(textA)) {
                                    cardButtons[firstPick].setBackgroundResource(R.drawable.match_grid_invisible);
                                    cardButtons[secondPick].setBackgroundResource(R.drawable.match_grid_invisible);
                                    cardButtons[firstPick].setEnabled(false);
                                    cardButtons[firstPick].setText("");
                                    cardButtons[secondPick].setEnabled(false);
                                    cardButtons[secondPick].setText("");
                                } else {
                                    cardButtons[firstPick].setBackgroundResource(R.drawable.lesson_corner);
                                    cardButtons[secondPick].setBackgroundResource(R.drawable.lesson_corner);
                                }
                                firstPick = -1;
                                secondPick = -1;
                            }
                        }, 10l);
                    }
                }
            });
        }
        // The lesson comes from the launching intent; 0 is used when the extra is absent.
        lessonId = getIntent().getIntExtra("LESSON_ID", 0);
        // An empty or missing boardWords means there is no saved game, so a new board is dealt.
        if (boardWords == null || boardWords.size() == 0) {
            // initialize the match game;
            allWords = database.searchWordsInLesson("", lessonId, "ASC");
            // Shuffling first makes the six words with a translation a random choice from the
            // lesson. Words without a translation are skipped, because they would have no partner
            // card.
            Collections.shuffle(allWords);
            boardWords = new ArrayList<>();
            int counter = 0;
            for (Word w : allWords) {
                if (w.getTranslation() != null && !"".contentEquals(w.getTranslation())) {
                    boardWords.add(w);
                    pairCount++;
                    pairMap.put(w.getText(), w.getTranslation());
                    counter++;
                    if (counter == 6)
                        break;
                }
            }
            // The board always has six words, giving twelve texts for the twelve buttons. Example:
            // three usable words leave three padding Words, six blank slots and pairCount 3.
            while (boardWords.size() < 6) {
                boardWords.add(new Word());
            }
            shuffledTexts = new ArrayList<>();
            // A null text or translation is stored as "" so the list always holds twelve entries,
            // one per button.
            for (Word w : boardWords) {
                if (w.getText() != null) {
                    shuffledTexts.add(w.getText());
                } else shuffledTexts.add("");

                if (w.getTranslation() != null) {
                    shuffledTexts.add(w.getTranslation());
                } else shuffledTexts.add("");
            }
            // Shuffling the flat list splits each word from its translation. The loop then shows
            // non-empty texts and hides the blanks.
            Collections.shuffle(shuffledTexts);
            for (int i = 0; i < shuffledTexts.size(); i++) {
                if (!"".contentEquals(shuffledTexts.get(i))) {
                    cardButtons[i].setText(shuffledTexts.get(i));
                } else {
                    cardButtons[i].setBackgroundResource(R.drawable.match_grid_invisible);
                    cardButtons[i].setText("");
                    cardButtons[i].setEnabled(false);
                }
            }
        } else {
            // Rebuilds pairMap for the restored board, with the same translation filter as a new
            // deal.
            for (Word w : boardWords) {
                if (w.getTranslation() != null && !"".contentEquals(w.getTranslation())) {
                    pairMap.put(w.getText(), w.getTranslation());
                }
            }
            for (int i = 0; i < shuffledTexts.size(); i++) {
                if (!"".contentEquals(shuffledTexts.get(i))) {
                    // If no card states came back, every non-blank card is shown as playable.
                    if (cardActive == null || cardActive.length <= 0 || cardActive[i]) {
                        cardButtons[i].setText(shuffledTexts.get(i));
                        cardButtons[i].setBackgroundResource(R.drawable.lesson_corner);
                    } else {
                        cardButtons[i].setBackgroundResource(R.drawable.match_grid_invisible);
                        cardButtons[i].setText("");
                        cardButtons[i].setEnabled(false);
                    }
                } else {
                    cardButtons[i].setBackgroundResource(R.drawable.match_grid_invisible);
                    cardButtons[i].setText("");
                    cardButtons[i].setEnabled(false);
                }
            }

        }
        // Starts the clock on both paths. A restored game continues from the saved seconds and
        // hundredths.
        timerHandler.postDelayed(clockTicker, 10l);
    }

    @Override
    public void onDestroy() {
        // Closes the database helper opened in onCreate.
        if (database != null)
            database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs after onCreate and reads the same keys again. It only resets fields and does not redraw
     * the cards.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //the second part of timer
        seconds = savedInstanceState.getInt("SECOND", 0);
        subSeconds = savedInstanceState.getInt("REMAIN_SECOND", 0);

        //the board
        cardActive = savedInstanceState.getBooleanArray("MATCH_GAME_BOARDS");

        //the board text data
        boardWords = savedInstanceState.getParcelableArrayList("MATCH_GAME_DATAS");

        //the randoms
        shuffledTexts = savedInstanceState.getStringArrayList("MATCH_GAME_RANDOM_DATAS");

        //Question counters
        matchedCount = savedInstanceState.getInt("MATCH_GAME_N_OF_CORRECT");
        pairCount = savedInstanceState.getInt("MATCH_GAME_N_OF_QUESTIONS");
        allWords = savedInstanceState.getParcelableArrayList("MATCH_ALL_QUESTIONS");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SECOND", seconds);
        outState.putInt("REMAIN_SECOND", subSeconds);

        // Saves everything needed to redraw the board and continue the timer. pairMap and the two
        // picks are left out and start over after recreation.
        outState.putBooleanArray("MATCH_GAME_BOARDS", cardActive);
        outState.putParcelableArrayList("MATCH_GAME_DATAS", boardWords);
        outState.putStringArrayList("MATCH_GAME_RANDOM_DATAS", shuffledTexts);
        outState.putInt("MATCH_GAME_N_OF_CORRECT", matchedCount);
        outState.putInt("MATCH_GAME_N_OF_QUESTIONS", pairCount);
        outState.putParcelableArrayList("MATCH_ALL_QUESTIONS", allWords);
    }


    @Override
    protected void onStop() {
        // Stops the tick loop while the activity is not visible, so no updates stay queued;
        // onRestart starts it again.
        if (clockTicker != null && timerHandler != null) {
            timerHandler.removeCallbacks(clockTicker);
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Starts the tick loop again unless the game was finished, where the clock stays stopped.
        if (matchedCount < pairCount)
            timerHandler.postDelayed(clockTicker, 10l);
    }

    /**
     * Deals a new board in place and restarts the clock from zero. It is called from the finish
     * dialog, after the previous ticker was already removed, so only one tick loop runs.
     */
    private void resetGame() {
        matchedCount = 0;
        pairCount = 0;
        seconds = 0;
        subSeconds = 0;
        Collections.shuffle(allWords);
        boardWords.clear();
        for (int i = 0; i < cardActive.length; i++)
            cardActive[i] = true;
        // Every button is enabled first, and the loop below disables only the new blank slots.
        for (Button btn : cardButtons)
            btn.setEnabled(true);
        int counter = 0;
        for (Word w : allWords) {
            if (w.getTranslation() != null && !"".contentEquals(w.getTranslation())) {
                boardWords.add(w);
                pairCount++;
                // pairMap is added to rather than cleared, so entries from earlier deals stay in
                // it.
                pairMap.put(w.getText(), w.getTranslation());
                counter++;
                if (counter == 6)
                    break;
            }
        }
        while (boardWords.size() < 6) {
            boardWords.add(new Word());
        }

        shuffledTexts.clear();
        for (Word w : boardWords) {
            if (w.getText() != null) {
                shuffledTexts.add(w.getText());
            } else shuffledTexts.add("");

            if (w.getTranslation() != null) {
                shuffledTexts.add(w.getTranslation());
            } else shuffledTexts.add("");
        }
        Collections.shuffle(shuffledTexts);
        for (int i = 0; i < shuffledTexts.size(); i++) {
            if (!"".contentEquals(shuffledTexts.get(i))) {
                cardButtons[i].setText(shuffledTexts.get(i));
                cardButtons[i].setBackgroundResource(R.drawable.lesson_corner);
            } else {
                cardButtons[i].setBackgroundResource(R.drawable.match_grid_invisible);
                cardButtons[i].setText("");
                cardButtons[i].setEnabled(false);
            }
        }

        firstPick = -1;
        secondPick = -1;
        timerHandler.postDelayed(clockTicker, 10);
    }

    private void showFinishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MatchGameActivity.this);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // The content view is passed as the parent only for layout parameters; with false, the
        // dialog view is not attached to it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.finish_match_game_dialog, viewGroup, false);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // The dialog can only be left through its buttons or by cancelling, which leaves the
        // screen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        Button btnRestart = (Button) dialogView.findViewById(R.id.btn_restart);
        Button btnExit = (Button) dialogView.findViewById(R.id.btn_exit);
        TextView tvCongrats = (TextView) dialogView.findViewById(R.id.tv_congratulation);

        // The time is scored in hundredths, for example 12,34 s gives 1234. Only a strictly lower
        // value than the stored best is saved and gets the congratulation text.
        if (seconds * 100 + subSeconds < scores.getMatchGameHighScore()) {
            tvCongrats.setText(String.format(getString(R.string.finish_learning_match_game), seconds, subSeconds));
            scores.setMatchGameHighScore(seconds * 100 + subSeconds);
        } else
            tvCongrats.setText(String.format(getString(R.string.tryharder_learning_match_game), seconds, subSeconds));

        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before dealing again, so the new board and clock are visible at once.
                dialog.dismiss();
                resetGame();
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Cancelling, such as with the back key, counts as choosing exit.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
                onBackPressed();
            }
        });
    }

    /**
     * Static with a weak reference, so a tick still queued in the handler does not keep a
     * destroyed activity reachable. Once the activity is gone, the loop stops after one more run.
     */
    private static class ClockTicker implements Runnable {
        private WeakReference<MatchGameActivity> activityRef;

        public ClockTicker(MatchGameActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final MatchGameActivity activity = activityRef.get();
            if (activity != null) {
                // Shows the current time before advancing it, so the first tick shows "0,00 s".
                activity.getSupportActionBar().setTitle(String.format("%d,%02d s", activity.seconds, activity.subSeconds));
                activity.subSeconds++;
                // Every 100 hundredths carry into seconds; example: 5,99 becomes 6,00.
                if (activity.subSeconds == 100) {
                    activity.subSeconds = 0;
                    activity.seconds++;
                }
                // Each tick schedules the next about 10 ms later. The loop stops only through
                // removeCallbacks or when the activity is no longer reachable.
                activity.timerHandler.postDelayed(activity.clockTicker, 10);
            }
        }
    }
}
