/*
 * Shows a finished test as a list of cards, one per TranslationPair, with a loading row for each
 * null entry. Each card has three lines: the question with the source text, the user's answer from
 * the target, and the correct answer from the source translation. In each line, the part after the
 * label is in bold italics. The card's colours and icon follow isCorrect(). Pairs in modes 1 and 2
 * are drawn the same way except for the question label, and the bind sets no views for any other
 * mode.
 */
package com.ixlatra.urduchinesetranslator.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;

import java.util.ArrayList;

/**
 * Row type 0 is a result card and row type 1 is a loading row. The type comes from whether the
 * list entry is null.
 */
public class TestResultAdapter extends RecyclerView.Adapter {

    /**
     * Used to read the label strings and colours on each bind. It is not used for inflation, which
     * uses the parent's context.
     */
    private Context context;
    /**
     * A reference to the caller's list, not a copy. The adapter only reads it.
     */
    private ArrayList<TranslationPair> results;

    public TestResultAdapter(Context context, ArrayList<TranslationPair> results) {
        this.context = context;
        this.results = results;
    }

    /**
     * Holds the card and the three text lines of one recycle_test_result_item row, plus the right
     * or wrong icon.
     */
    public static class TestResultViewHolder extends RecyclerView.ViewHolder {

        public TextView questionView;
        public TextView answerView;
        public TextView correctAnswerView;
        public CardView cardView;
        public ImageView resultIcon;

        public TestResultViewHolder(View pView) {
            super(pView);
            ConstraintLayout resultItem = (ConstraintLayout)
                    pView.findViewById(R.id.cl_result_item);

            this.cardView = (CardView)
                    pView.findViewById(R.id.cv_result_item);
            this.questionView = (TextView)
                    pView.findViewById(R.id.tv_our_question);
            this.answerView = (TextView)
                    pView.findViewById(R.id.tv_your_answer);
            this.correctAnswerView = (TextView)
                    pView.findViewById(R.id.tv_correct_answer);
            this.resultIcon = (ImageView)
                    pView.findViewById(R.id.iv_right_wrong);
        }
    }

    /**
     * Made for null entries. Binding sets nothing on it.
     */
    private class TestResultLoadingViewHolder extends RecyclerView.ViewHolder {

        public TestResultLoadingViewHolder(View pView) {
            super(pView);

            ProgressBar progressBar = (ProgressBar)
                    pView.findViewById(R.id.progressBar);
        }
    }

    @Override
    public int getItemCount() {

        // A null list is treated as empty, so no positions are ever requested from it.
        return results == null ? 0 : results.size();
    }

    @Override
    public int getItemViewType(int position) {

        // For example, [pairA, null] gives 0 at position 0 (a result card) and 1 at position 1 (a
        // loading row).
        return (results.get(position) == null) ? 1 : 0;
    }

    /**
     * Each line is built as label, a space, then the value in double quotes. The span starts at
     * the label's length, so the space and the quoted value are styled and the label is not.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {

        if (pHolder instanceof TestResultViewHolder) {
            TestResultViewHolder holder = (TestResultViewHolder) pHolder;
            TranslationPair pair = results.get(pPosition);

            // 1: multiple choice question, 2: writing question
            if (pair.getMode() == 1) {
                // For example, with a 10-character label and the source text cat, the result is 16
                // characters long. The span then covers indices 10 to 16, which are the space,
                // both quotes and cat. A null text is formatted as the word null.
                String question = String.format(
                        "%s \"%s\"", context.getString(R.string.test_result_choice_type_question),
                        pair.getSource().getText()
                );

                SpannableStringBuilder sb = new SpannableStringBuilder(question);
                // This always holds, because the format adds a space and two quotes after the
                // label. The span therefore always has at least three characters.
                if (context.getString(R.string.test_result_choice_type_question).length() <
                        question.length()) {
                    StyleSpan bi = new StyleSpan(Typeface.BOLD_ITALIC);
                    sb.setSpan(bi,
                            context.getString(R.string.test_result_choice_type_question).length(),
                            question.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.questionView.setText(sb);

                // A missing target, or a target with no translation, shows as empty quotes instead
                // of the text "null".
                String answer = String.format(
                        "%s \"%s\"", context.getString(R.string.test_result_your_answer),
                        pair.getTarget() == null || pair.getTarget().getTranslation() == null ? "" :
                                pair.getTarget().getTranslation()
                );

                // The same builder variable is reused for a new string, so each text view gets its
                // own Spannable with its own span.
                sb = new SpannableStringBuilder(answer);
                if (context.getString(R.string.test_result_your_answer).length() <
                        answer.length()) {
                    StyleSpan bi = new StyleSpan(Typeface.BOLD_ITALIC);
                    sb.setSpan(bi,
                            context.getString(R.string.test_result_your_answer).length(),
                            answer.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The answer line reads the user's attempt from the target. The correct answer
                // below reads the source translation.
                holder.answerView.setText(sb);

                // Source translation is not null-checked here. A null value is formatted as the
                // text "null".
                String correctAnswer = String.format(
                        "%s \"%s\"", context.getString(R.string.test_result_correct_answer),
                        pair.getSource().getTranslation()
                );

                // The styled range runs from the end of the correct-answer label to the end of the
                // string, the same rule the two lines above use.
                sb = new SpannableStringBuilder(correctAnswer);
                if (context.getString(R.string.test_result_correct_answer).length() <
                        correctAnswer.length()) {
                    StyleSpan bi = new StyleSpan(Typeface.BOLD_ITALIC);
                    sb.setSpan(bi,
                            context.getString(R.string.test_result_correct_answer).length(),
                            correctAnswer.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.correctAnswerView.setText(sb);

                // isCorrect() is what decides whether the card is drawn as correct (white card
                // with a right icon) or as wrong (blue card with a wrong icon).
                if (pair.isCorrect()) {
                    // On a white card the three lines are drawn in the primary colour. The wrong
                    // case reverses this, with a blue card and white text. All four properties are
                    // set in both branches so that a recycled card shows no leftover colours.
                    holder.cardView.setCardBackgroundColor(
                            context.getResources().getColor(R.color.white));
                    holder.questionView.setTextColor(
                            context.getResources().getColor(R.color.colorPrimary));
                    holder.answerView.setTextColor(
                            context.getResources().getColor(R.color.colorPrimary));
                    holder.correctAnswerView.setTextColor(
                            context.getResources().getColor(R.color.colorPrimary));
                    holder.resultIcon.setImageResource(R.drawable.right);
                } else {
                    holder.cardView.setCardBackgroundColor(
                            context.getResources().getColor(R.color.blue));
                    holder.questionView.setTextColor(
                            context.getResources().getColor(R.color.white));
                    holder.answerView.setTextColor(
                            context.getResources().getColor(R.color.white));
                    holder.correctAnswerView.setTextColor(
                            context.getResources().getColor(R.color.white));
                    holder.resultIcon.setImageResource(R.drawable.wrong);
                }
            } else if (pair.getMode() == 2) {
                // Mode 2 repeats the mode 1 layout line for line. Only the question label changes,
                // to the writing-type string.
                String question = String.format(
                        "%s \"%s\"", context.getString(R.string.test_result_writing_type_question),
                        pair.getSource().getText()
                );

                SpannableStringBuilder sb = new SpannableStringBuilder(question);
                if (context.getString(R.string.test_result_writing_type_question).length() <
                        question.length()) {
                    StyleSpan bi = new StyleSpan(Typeface.BOLD_ITALIC);
                    sb.setSpan(bi,
                            context.getString(R.string.test_result_writing_type_question).length(),
                            question.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.questionView.setText(sb);

                // As in mode 1, a missing target or a null translation shows as empty quotes.
                String answer = String.format(
                        "%s \"%s\"", context.getString(R.string.test_result_your_answer),
                        pair.getTarget() == null || pair.getTarget().getTranslation() == null ? "" :
                                pair.getTarget().getTranslation()
                );

                sb = new SpannableStringBuilder(answer);
                if (context.getString(R.string.test_result_your_answer).length() <
                        answer.length()) {
                    StyleSpan bi = new StyleSpan(Typeface.BOLD_ITALIC);
                    sb.setSpan(bi,
                            context.getString(R.string.test_result_your_answer).length(),
                            answer.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.answerView.setText(sb);

                // The source translation is not null-checked here either, so a null value is
                // formatted as null.
                String correctAnswer = String.format(
                        "%s \"%s\"", context.getString(R.string.test_result_correct_answer),
                        pair.getSource().getTranslation()
                );

                sb = new SpannableStringBuilder(correctAnswer);
                if (context.getString(R.string.test_result_correct_answer).length() <
                        correctAnswer.length()) {
                    StyleSpan bi = new StyleSpan(Typeface.BOLD_ITALIC);
                    sb.setSpan(bi,
                            context.getString(R.string.test_result_correct_answer).length(),
                            correctAnswer.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.correctAnswerView.setText(sb);

                // This uses the same colour and icon rule as mode 1, keyed only on isCorrect().
                if (pair.isCorrect()) {
                    holder.cardView.setCardBackgroundColor(
                            context.getResources().getColor(R.color.white));
                    holder.questionView.setTextColor(
                            context.getResources().getColor(R.color.colorPrimary));
                    holder.answerView.setTextColor(
                            context.getResources().getColor(R.color.colorPrimary));
                    holder.correctAnswerView.setTextColor(
                            context.getResources().getColor(R.color.colorPrimary));
                    holder.resultIcon.setImageResource(R.drawable.right);
                } else {
                    holder.cardView.setCardBackgroundColor(
                            context.getResources().getColor(R.color.blue));
                    holder.questionView.setTextColor(
                            context.getResources().getColor(R.color.white));
                    holder.answerView.setTextColor(
                            context.getResources().getColor(R.color.white));
                    holder.correctAnswerView.setTextColor(
                            context.getResources().getColor(R.color.white));
                    holder.resultIcon.setImageResource(R.drawable.wrong);
                }
            }
        } else if (pHolder instanceof TestResultLoadingViewHolder) {
        }
    }

    /**
     * Type 0 inflates a result card. Every other type inflates item_loading. Both use the parent's
     * context and are not attached to the parent yet.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {

        RecyclerView.ViewHolder viewHolder;
        if (pViewType == 0) {
            View resultView = LayoutInflater.from(pParent.getContext()).inflate(
                    R.layout.recycle_test_result_item, pParent, false);
            viewHolder = new TestResultViewHolder(resultView);
        } else {
            View loading = LayoutInflater.from(pParent.getContext()).inflate(
                    R.layout.item_loading, pParent, false);
            viewHolder = new TestResultLoadingViewHolder(loading);
        }

        return viewHolder;
    }
}
