/*
 * Shows one word and up to four answer slots: the word's own translation plus up to three other
 * translations drawn from a shuffled list of words in the same lesson. setQuestion resets all
 * per-question state, queries the database and fills the slots; the shared click listener marks
 * the tapped slot, maps its text back to a Word, and then either schedules the move on after 300
 * ms or, for a wrong answer, shows a dialog with the correct translation. Both paths call
 * nextListener before answerListener, passing getAnswer(). setQuestion reads from database, which
 * only the four-argument constructor sets.
 */
package com.ixlatra.urduchinesetranslator.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A multiple choice test view showing a word and up to four possible answers.
 */
public class ChoiceTestView extends LinearLayout
{
    /**
     * Backgrounds for unselected and tapped slots; each one is loaded once and the same instance
     * is applied to all four slots.
     */
    private Drawable normalBackground;
    private Drawable selectedBackground;
    private ImageView answerIcon1;
    private ImageView answerIcon2;
    private ImageView answerIcon3;
    private ImageView answerIcon4;
    private TextView wordText;
    private TextView answerText1;
    private TextView answerText2;
    private TextView answerText3;
    private TextView answerText4;
    private TranslatorDatabase database;
    /**
     * Text of the tapped slot; empty until a tap and cleared again by every setQuestion call.
     */
    private String selectedAnswer = "";
    /**
     * When false, a tap only marks the choice: no icon change to wrong, no dialog, no listener
     * calls, and answered stays false.
     */
    private boolean autoAdvance = true;
    /** Set once a choice has started the move on; further taps wait for the next question. */
    private boolean answered = false;
    /**
     * Word behind the tapped choice; it stays an empty Word when nothing has been tapped or no
     * choice text matched.
     */
    private Word selectedQuestion = new Word();
    /**
     * Null until the first setQuestion; getAnswer, isCorrect and the click listener all
     * dereference it.
     */
    private Word currentQuestion;

    /** The possible answers that are to be shuffled. */
    ArrayList<String> choiceTexts = new ArrayList<>();
    /**
     * Words behind the choices in insertion order, with the question itself first; unlike
     * choiceTexts it is never shuffled.
     */
    ArrayList<Word> choiceQuestions = new ArrayList<>();
    /**
     * Reused across questions and cleared at the start of each setQuestion.
     */
    private ArrayList<Word> candidates = new ArrayList<>();

    public OnNextListener nextListener;
    public OnAnswerListener answerListener;

    /**
     * Inflates choice_test_view into this layout and caches the slot views; database and
     * autoAdvance keep their defaults here.
     */
    public ChoiceTestView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.choice_test_view, this, true);

        answerText1 = (TextView)view.findViewById(R.id.tv_answer_1);
        answerText2 = (TextView)view.findViewById(R.id.tv_answer_2);
        answerText3 = (TextView)view.findViewById(R.id.tv_answer_3);
        answerText4 = (TextView)view.findViewById(R.id.tv_answer_4);

        answerIcon1 = (ImageView)view.findViewById(R.id.iv_answer_1);
        answerIcon2 = (ImageView)view.findViewById(R.id.iv_answer_2);
        answerIcon3 = (ImageView)view.findViewById(R.id.iv_answer_3);
        answerIcon4 = (ImageView)view.findViewById(R.id.iv_answer_4);

        wordText = (TextView)view.findViewById(R.id.tv_word);

        normalBackground = context.getResources().getDrawable(R.drawable.choice_option_corners_normal);
        selectedBackground = context.getResources().getDrawable(R.drawable.choice_option_corners_selected);
    }

    /**
     * Resets the tapped answer, icons and highlights, then rebuilds the choices for this word; the
     * listeners are not called.
     */
    public void setQuestion(Word question)
    {
        wordText.setText(question.getText());
        currentQuestion = question;
        selectedAnswer = "";
        answered = false;
        selectedQuestion = new Word();
        choiceTexts.clear();

        answerIcon1.setVisibility(GONE);
        answerIcon2.setVisibility(GONE);
        answerIcon3.setVisibility(GONE);
        answerIcon4.setVisibility(GONE);

        answerText1.setBackground(normalBackground);
        answerText2.setBackground(normalBackground);
        answerText3.setBackground(normalBackground);
        answerText4.setBackground(normalBackground);
        answerText1.setTextColor(getResources().getColor(R.color.colorPrimary));
        answerText2.setTextColor(getResources().getColor(R.color.colorPrimary));
        answerText3.setTextColor(getResources().getColor(R.color.colorPrimary));
        answerText4.setTextColor(getResources().getColor(R.color.colorPrimary));

        candidates.clear();
        // Loads the words of the question's lesson and shuffles them, so each call may pick
        // different distractors from the same lesson.
        candidates.addAll(database.searchWordsInLesson("", question.getLessonId(), "ASC"));
        Collections.shuffle(candidates);

        // The correct translation goes in first, so at least one slot is always shown; if it is
        // null no distractor passes the test below.
        choiceTexts.add(question.getTranslation());
        choiceQuestions.clear();
        choiceQuestions.add(question);

        // Counts the correct answer too. For a lesson holding the question and two other words
        // with distinct translations, count ends at 3 and three slots are shown.
        int count = 1;
        for (Word candidate : candidates)
        {
            // A distractor must have the same fromLanguage as the question but a different
            // translation, and both translation values must be non-null; so at most three
            // distractors are added.
            if ((candidate.getTranslation() != null) && (question.getTranslation() != null) &&
                (candidate.getFromLanguage().contentEquals(question.getFromLanguage())) &&
                (!question.getTranslation().contentEquals(candidate.getTranslation())))
            {
                choiceTexts.add(candidate.getTranslation());
                choiceQuestions.add(candidate);
                count++;
            }

            // Checked after every candidate, so the loop stops as soon as four choices exist and
            // leaves the remaining candidates unused.
            if (count == 4) break;
        }

        // Shuffling only the texts leaves choiceQuestions in insertion order; the click handler
        // links them again by translation text.
        Collections.shuffle(choiceTexts);

        // All slots are hidden first, so slots beyond choiceTexts.size() stay hidden; with two
        // choices, slots 3 and 4 remain gone.
        answerText1.setVisibility(GONE);
        answerText2.setVisibility(GONE);
        answerText3.setVisibility(GONE);
        answerText4.setVisibility(GONE);

        for (int i = 0; i < choiceTexts.size(); i++)
        {
            if (i == 0) { answerText1.setVisibility(VISIBLE); answerText1.setText(choiceTexts.get(i)); }
            if (i == 1) { answerText2.setVisibility(VISIBLE); answerText2.setText(choiceTexts.get(i)); }
            if (i == 2) { answerText3.setVisibility(VISIBLE); answerText3.setText(choiceTexts.get(i)); }
            if (i == 3) { answerText4.setVisibility(VISIBLE); answerText4.setText(choiceTexts.get(i)); }
        }

        // The same listener instance is attached again on each question; it reads the current
        // fields when tapped.
        answerText1.setOnClickListener(choiceClickListener);
        answerText2.setOnClickListener(choiceClickListener);
        answerText3.setOnClickListener(choiceClickListener);
        answerText4.setOnClickListener(choiceClickListener);
    }

    private View.OnClickListener choiceClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // With auto advance the first choice decides; a second tap within the delay would post
            // the move on again.
            if (answered) return;
            // Left false when autoAdvance is off, so the user can keep changing the choice.
            answered = autoAdvance;

            /* First remove any checkboxes. */
            answerIcon1.setVisibility(GONE);
            answerIcon2.setVisibility(GONE);
            answerIcon3.setVisibility(GONE);
            answerIcon4.setVisibility(GONE);

            // Every icon goes back to the right image so a wrong mark from an earlier tap does not
            // carry over.
            answerIcon1.setImageResource(R.drawable.right);
            answerIcon2.setImageResource(R.drawable.right);
            answerIcon3.setImageResource(R.drawable.right);
            answerIcon4.setImageResource(R.drawable.right);

            /* Clear any highlights */
            answerText1.setBackground(normalBackground);
            answerText2.setBackground(normalBackground);
            answerText3.setBackground(normalBackground);
            answerText4.setBackground(normalBackground);
            answerText1.setTextColor(getResources().getColor(R.color.colorPrimary));
            answerText2.setTextColor(getResources().getColor(R.color.colorPrimary));
            answerText3.setTextColor(getResources().getColor(R.color.colorPrimary));
            answerText4.setTextColor(getResources().getColor(R.color.colorPrimary));

            /* Mark the answer */
            TextView choice = (TextView)view;
            // The displayed text is the only link back to the chosen Word and to correctness.
            selectedAnswer = choice.getText().toString();
            choice.setBackground(selectedBackground);
            // The chosen slot gets white text on its selected background; the others go back to the
            // normal text color.
            choice.setTextColor(getResources().getColor(R.color.white));
            choice.setCompoundDrawablePadding(10);

            for (Word question : choiceQuestions)
            {
                // Picks the first choice with this translation; a question with a null translation
                // matches none.
                if (selectedAnswer.equals(question.getTranslation()))
                {
                    selectedQuestion = question;
                    break;
                }
            }

            /* Also put some acknowledgment on here. */
            switch (view.getId())
            {
                // Only the icon beside the tapped slot becomes visible; the others were hidden
                // above.
                case R.id.tv_answer_1: answerIcon1.setVisibility(VISIBLE); break;
                case R.id.tv_answer_2: answerIcon2.setVisibility(VISIBLE); break;
                case R.id.tv_answer_3: answerIcon3.setVisibility(VISIBLE); break;
                case R.id.tv_answer_4: answerIcon4.setVisibility(VISIBLE); break;
            }

            // Correctness is judged by exact text; isCorrect instead trims both sides first. A
            // question with no translation is never correct.
            if (selectedAnswer.equals(currentQuestion.getTranslation()))
            {
                /* The answer is correct, so move on to the next question. */
                if (autoAdvance)
                {
                    // The callback runs after 300 ms so the user sees the mark first; next() runs
                    // before onAnswer, and getAnswer() is built only when the callback runs.
                    new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run()
                        {
                            if (nextListener != null) nextListener.next();
                            if (answerListener != null) answerListener.onAnswer(getAnswer());
                        }
                    }, 300);
                }
            }
            else
            {
                /* Mark the chosen answer as wrong, then show the correct one in a dialog. */
                if (autoAdvance)
                {
                    // Replaces the right image set above, on the tapped slot only.
                    switch (view.getId())
                    {
                        case R.id.tv_answer_1: answerIcon1.setImageResource(R.drawable.wrong); break;
                        case R.id.tv_answer_2: answerIcon2.setImageResource(R.drawable.wrong); break;
                        case R.id.tv_answer_3: answerIcon3.setImageResource(R.drawable.wrong); break;
                        case R.id.tv_answer_4: answerIcon4.setImageResource(R.drawable.wrong); break;
                    }

                    // The dialog opens after the same 300 ms delay; the listeners are then called
                    // from its Continue text instead of here.
                    new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            showIncorrectDialog();
                        }
                    }, 300);
                }
            }
        }
    };

    /**
     * Inflates the incorrect-answer layout into a dialog showing the word, its correct translation
     * and the tapped text.
     */
    private void showIncorrectDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.choice_test_incorrect_dialog, viewGroup, false);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        // Taps outside the dialog do not close it; only the Continue text dismisses it and calls
        // the listeners.
        alertDialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        TextView continueText = dialogView.findViewById(R.id.tv_continue);
        TextView correctAnswerText = dialogView.findViewById(R.id.tv_correct_answer);
        TextView yourAnswerText = dialogView.findViewById(R.id.tv_your_answer);
        TextView wordText = dialogView.findViewById(R.id.tv_word);

        wordText.setText(currentQuestion.getText());
        correctAnswerText.setText(currentQuestion.getTranslation());
        yourAnswerText.setText(selectedAnswer);

        continueText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Same order as the correct path: next() first, then onAnswer with the current
                // state.
                if (nextListener != null) nextListener.next();
                if (answerListener != null) answerListener.onAnswer(getAnswer());
            }
        });
    }

    public ChoiceTestView()
    {
        super(null);
    }

    /**
     * The attrs argument is ignored and null is passed on; this is the only constructor that sets
     * database and autoAdvance.
     */
    public ChoiceTestView(Context context, AttributeSet attrs, TranslatorDatabase database, boolean autoAdvance)
    {
        this(context, null);
        this.database = database;
        this.autoAdvance = autoAdvance;
    }

    /**
     * Packs the question and the chosen Word; the target is an empty Word when nothing matched or
     * was tapped.
     */
    public TranslationPair getAnswer()
    {
        TranslationPair pair = new TranslationPair();
        pair.setSource(currentQuestion);
        pair.setTarget(selectedQuestion);
        // The correct flag carries whether the answer was correct; mode 1 marks a multiple-choice
        // result.
        pair.setCorrect(isCorrect());
        pair.setMode(1);
        return pair;
    }

    /**
     * Both sides are trimmed, so a translation "ab " with a selected "ab" counts as correct here,
     * although the click handler's exact comparison treats it as wrong.
     */
    public boolean isCorrect() {
        return currentQuestion.getTranslation() != null && currentQuestion.getTranslation().trim().contentEquals(selectedAnswer.trim());
    }
}
