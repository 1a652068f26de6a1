/*
 * Drives each practice screen of a lesson through Robolectric the way a user would: by clicking
 * answers, typing into fields, swiping cards and advancing the main looper with idle so that
 * delayed transitions run. Before every test, a six-word Urdu-to-Chinese lesson is stored and its
 * term-to-translation map is built as the answer key. Each test reads the prompt from a view,
 * looks up the expected answer in that key, and gives a right or wrong response on purpose. The
 * counters, percentages, dialogs and stored flags at the end are then checked against how many
 * answers were right and wrong. Helpers such as start, lessonIntent, text, idle, swipe, db and
 * lesson are inherited from TestSupport.
 */
package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixlatra.urduchinesetranslator.database.TranslationPair;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.ixlatra.urduchinesetranslator.view.ChoiceTestView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Learning, Listening, Learn writing, Memory card, Test settings / Test / Test result, started as the lesson screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class LearningAndTestTest extends TestSupport {
    /**
     * Six Urdu terms, each followed by its Chinese translation, so even indexes hold terms and odd
     * indexes hold translations; lesson stores them as one lesson, and setUp splits them into the
     * answer key.
     */
    private static final String[] WORDS = {
            "پانی", "水", "کتاب", "书", "گھر", "家", "دوست", "朋友", "سیب", "苹果", "چائے", "茶"};
    /**
     * Answer key from a term to its translation, filled in setUp; JUnit creates a new instance per
     * test method, so a word added by one test never leaks into another.
     */
    private final Map<String, String> translation = new LinkedHashMap<>();
    /**
     * Database id of the six-word lesson seeded in setUp; every screen started through the
     * one-argument start opens this lesson.
     */
    private int lessonId;

    @Before
    public void setUp() {
        lessonId = lesson("Lesson", WORDS);
        // Steps by two so that WORDS[i] is a term and WORDS[i + 1] is its translation; 12 entries
        // give 6 pairs.
        for (int i = 0; i < WORDS.length; i += 2) translation.put(WORDS[i], WORDS[i + 1]);
    }

    /**
     * Starts the given screen on the lesson seeded in setUp, using the intent built by
     * lessonIntent.
     */
    private Activity start(Class<? extends Activity> cls) {
        return start(cls, lessonIntent(cls, lessonId));
    }

    /**
     * Ids of the four option texts and of their result icons, kept in the same order so that index
     * i in ANSWERS matches index i in ICONS.
     */
    private static final int[] ANSWERS = {R.id.tv_answer_1, R.id.tv_answer_2, R.id.tv_answer_3, R.id.tv_answer_4};
    private static final int[] ICONS = {R.id.iv_answer_1, R.id.iv_answer_2, R.id.iv_answer_3, R.id.iv_answer_4};

    /** Index of a visible choice whose text is (right) or is not (!right) the correct one. */
    private static int choice(View question, String correct, boolean right) {
        // Scans the options in order and returns the first one that fits, skipping hidden options,
        // so a question showing fewer than four still works.
        for (int i = 0; i < 4; i++) {
            TextView tv = question.findViewById(ANSWERS[i]);
            // Comparing equals(correct) with right picks the matching option when right is true
            // and any non-matching option when it is false.
            if (tv.getVisibility() == View.VISIBLE && tv.getText().toString().equals(correct) == right) return i;
        }
        // Reached, for example, when a wrong option is asked for but every visible option is the
        // correct text.
        throw new AssertionError("no such choice");
    }

    @Test
    public void learning_walksLessonMarksWrongAnswerAndShowsShare() {
        Activity a = start(LearningActivity.class);
        LinearLayout content = a.findViewById(R.id.ll_learning_content);
        // Six rounds: rounds 0 to 3 are answered right and rounds 4 and 5 wrong, which gives 4 of
        // 6, the expected "66 %".
        for (int q = 0; q < 6; q++) {
            assertEquals((q + 1) + "/6", text(a, R.id.tv_progress));
            // The current question is always read from child 0, because after the delay the
            // finished question is expected to give way to the next one.
            View question = content.getChildAt(0);
            for (int id : ANSWERS) {    // an option chosen on an earlier question is readable again
                assertNotEquals(a.getColor(R.color.white), ((TextView) question.findViewById(id)).getCurrentTextColor());
            }
            // The prompt shows the Urdu term, and its translation from the key is the option that
            // counts as correct.
            String correct = translation.get(text(question, R.id.tv_word));
            boolean right = q < 4;
            int i = choice(question, correct, right);
            // The option text is captured before the click so it can be compared with the "your
            // answer" field of the feedback dialog.
            String given = text(question, ANSWERS[i]);
            question.findViewById(ANSWERS[i]).performClick();
            if (!right) {
                // A wrong pick must show the wrong drawable on its own row, found through the same
                // index i in ICONS.
                ImageView icon = question.findViewById(ICONS[i]);
                assertEquals(View.VISIBLE, icon.getVisibility());
                assertEquals(R.drawable.wrong, shadowOf(icon.getDrawable()).getCreatedFromResId());
                // Advances the looper 400 ms so the delayed feedback dialog has appeared before it
                // is read.
                idle(400);
                Dialog d = ShadowDialog.getLatestDialog();
                assertTrue(d.isShowing());
                assertEquals(correct, text(d.getWindow().getDecorView(), R.id.tv_correct_answer));
                assertEquals(given, text(d.getWindow().getDecorView(), R.id.tv_your_answer));
                // The dialog must be dismissed with continue before the lesson moves on to the
                // next question.
                d.findViewById(R.id.tv_continue).performClick();
            }
            // Lets the delayed switch run, so the next round sees a new child 0 and the progress
            // (q + 2)/6.
            idle(400);
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_finish_learning).getVisibility());
        assertEquals(a.getString(R.string.learning_finish), text(a, R.id.tv_progress));
        // With 4 of 6 right, the result line is expected to be the good-result message.
        assertEquals(a.getString(R.string.learning_write_result_good), text(a, R.id.tv_result));
        // 4 / 6 is 66.6 percent, which is shown truncated as 66, with a space before the percent
        // sign.
        assertEquals("66 %", text(a, R.id.text_view_progress));
    }

    @Test
    public void learning_doubleTapAnswersOnce_andAWordWithoutTranslationCanBeAnswered() {
        Activity a = start(LearningActivity.class);
        LinearLayout content = a.findViewById(R.id.ll_learning_content);
        View question = content.getChildAt(0);
        View right = question.findViewById(ANSWERS[choice(question, translation.get(text(question, R.id.tv_word)), true)]);
        // Both clicks land before the looper runs; progress reaching only "2/6" shows that the
        // second click was not counted as another answer.
        right.performClick();
        right.performClick();
        idle(400);
        assertEquals("2/6", text(a, R.id.tv_progress));
        // Snapshot of the dialogs shown so far; a double tap on a wrong option must add exactly
        // one feedback dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Reads the word from the same view object again, so this relies on that view now showing
        // question 2.
        View wrong = question.findViewById(ANSWERS[choice(question, translation.get(text(question, R.id.tv_word)), false)]);
        wrong.performClick();
        wrong.performClick();
        idle(400);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        // A second lesson whose only word has a null translation, to check that the screen still
        // accepts an answer and finishes.
        int bare = db.insertLesson("Bare").getId();
        db.saveWord(bare, 0, "خالی", null, "ur", "zh", 1000, "", null);
        Activity b = start(LearningActivity.class, lessonIntent(LearningActivity.class, bare));
        // The first option is clicked blindly, because no option can match a missing translation;
        // a feedback dialog follows, so the answer counts as wrong.
        b.findViewById(R.id.tv_answer_1).performClick();
        idle(400);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_continue).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.ll_finish_learning).getVisibility());
        // One question answered wrongly ends the lesson at 0 percent.
        assertEquals("0 %", text(b, R.id.text_view_progress));
    }

    @Test
    public void listening_roundOfSixWithHintsEndsOnDashboard() {
        Activity a = start(ListeningActivity.class);
        EditText input = a.findViewById(R.id.edt_word);
        TextView answer = a.findViewById(R.id.tv_word);
        for (int q = 0; q < 6; q++) {
            assertEquals((q + 1) + "/6", text(a, R.id.tv_learning_progress));
            // tv_word holds the answer to type; it is read now, while the hint is not showing.
            String expected = answer.getText().toString();
            assertTrue(translation.containsKey(expected));     // mode 1: the term is spoken and typed
            input.setText("غلط");                              // a wrong answer does not advance
            assertEquals((q + 1) + "/6", text(a, R.id.tv_learning_progress));
            // Only the last two rounds use the hint, and those rounds are counted as incorrect,
            // which gives 4 right, 2 wrong and "66 %" on the dashboard.
            if (q >= 4) {
                a.findViewById(R.id.tv_show_hint).performClick();
                assertEquals(View.VISIBLE, answer.getVisibility());
                // The revealed answer stays on screen for a limited time; 2100 ms of looper time
                // lets it hide again.
                idle(2100);
                assertEquals(View.GONE, answer.getVisibility());
            }
            // Typing the exact answer advances with no button press, so changing the text alone
            // submits the answer.
            input.setText(expected);
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_dashboard).getVisibility());
        assertEquals(a.getString(R.string.correct_answer_count, 4), text(a, R.id.tv_correct_answer));
        assertEquals(a.getString(R.string.incorrect_answer_count, 2), text(a, R.id.tv_incorrect_answer));
        assertEquals("66 %", text(a, R.id.text_view_progress));
        // Next stays hidden because all six words of the lesson fit in this one round, leaving no
        // further batch.
        assertEquals(View.GONE, a.findViewById(R.id.btn_next).getVisibility());
        // Restart brings back the game layout and starts again from question 1 of 6.
        a.findViewById(R.id.btn_restart).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_game_content).getVisibility());
        assertEquals("1/6", text(a, R.id.tv_learning_progress));
    }

    @Test
    public void learnWriting_roundOfSixWithHintsEndsOnDashboard() {
        Activity a = start(LearnWritingActivity.class);
        EditText input = a.findViewById(R.id.edt_definition);
        for (int q = 0; q < 6; q++) {
            assertEquals((q + 1) + "/6", text(a, R.id.tv_learning_progress));
            // Here the prompt is the Urdu term and the typed answer is its translation, which is
            // the reverse of listening.
            String expected = translation.get(text(a, R.id.tv_word));
            // A wrong one-letter entry leaves progress unchanged.
            input.setText("x");
            assertEquals((q + 1) + "/6", text(a, R.id.tv_learning_progress));
            if (q >= 4) {
                // The hint shows the expected translation in tv_definition; a round that used the
                // hint is counted as incorrect.
                a.findViewById(R.id.tv_show_hint).performClick();
                assertEquals(View.VISIBLE, a.findViewById(R.id.tv_definition).getVisibility());
                assertEquals(expected, text(a, R.id.tv_definition));
                idle(2100);
            }
            input.setText(expected);
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_dashboard).getVisibility());
        assertEquals(a.getString(R.string.correct_answer_count, 4), text(a, R.id.tv_correct_answer));
        assertEquals(a.getString(R.string.incorrect_answer_count, 2), text(a, R.id.tv_incorrect_answer));
        assertEquals("66 %", text(a, R.id.text_view_progress));
        // Restart is offered because the round ended with no words left for a next batch.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_restart).getVisibility());
    }

    @Test
    public void learnWriting_speechComesBackAfterTheScreenReturns() {
        // Makes Urdu available to the shadow text-to-speech, so the speak button has a voice for
        // the lesson's language.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ur"));
        ActivityController<LearnWritingActivity> c = Robolectric.buildActivity(LearnWritingActivity.class,
                lessonIntent(LearnWritingActivity.class, lessonId)).setup();
        // Runs the screen through a full pause, stop, restart cycle; speaking afterwards checks
        // that the engine works again once the screen is back.
        c.pause().stop().restart().start().resume();
        // ttsReady marks the first engine of SpeechManager as initialised, so the click that
        // follows can speak.
        TextToSpeech tts = SpeechManager.getFirstTts();
        ttsReady(tts);
        c.get().findViewById(R.id.iv_speak).performClick();
        // The last spoken text must be the word shown on the card.
        assertEquals(text(c.get(), R.id.tv_word), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void learnWritingAndMemoryCard_speakOnAWordOfAnotherLanguageStaysSilent() {
        // A lesson whose term is English; no English voice is registered in this test, so every
        // speak button must produce no speech.
        int other = db.insertLesson("Other").getId();
        db.saveWord(other, 0, "water", "水", "en", "zh", 1000, "", null);
        Activity w = start(LearnWritingActivity.class, lessonIntent(LearnWritingActivity.class, other));
        w.findViewById(R.id.iv_speak).performClick();
        Activity m = start(MemoryCardActivity.class, lessonIntent(MemoryCardActivity.class, other));
        m.findViewById(R.id.iv_speak_normal).performClick();
        m.findViewById(R.id.iv_speak_slow).performClick();
        // Both engines are checked, because the memory card has a normal speak button and a slow
        // one.
        assertNull(shadowOf(SpeechManager.getFirstTts()).getLastSpokenText());
        assertNull(shadowOf(SpeechManager.getSecondTts()).getLastSpokenText());
    }

    /**
     * Answers size questions in a row by typing the translation of the shown word; each correct
     * entry advances the screen, so the next pass reads the new word.
     */
    private static void writeBatch(Activity a, Map<String, String> translation, int size) {
        for (int q = 0; q < size; q++) {
            ((EditText) a.findViewById(R.id.edt_definition)).setText(translation.get(text(a, R.id.tv_word)));
        }
    }

    @Test
    public void learnWriting_nextBatchThenRestartOffersNextAgain() {
        // A seventh word makes the lesson span two rounds: six words, then one.
        db.saveWord(lessonId, 0, "دودھ", "牛奶", "ur", "zh", 2000, "", null);
        translation.put("دودھ", "牛奶");
        Activity a = start(LearnWritingActivity.class);
        writeBatch(a, translation, 6);
        // After the first six words, Next is offered because one word remains.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_next).getVisibility());
        a.findViewById(R.id.btn_next).performClick();
        // The second batch holds only the seventh word, so progress reads 1/1.
        assertEquals("1/1", text(a, R.id.tv_learning_progress));
        writeBatch(a, translation, 1);
        // With every word used, Next hides; restart then goes back to the first batch of six.
        assertEquals(View.GONE, a.findViewById(R.id.btn_next).getVisibility());
        a.findViewById(R.id.btn_restart).performClick();
        assertEquals("1/6", text(a, R.id.tv_learning_progress));
        writeBatch(a, translation, 6);
        assertEquals(a.getString(R.string.correct_answer_count, 6), text(a, R.id.tv_correct_answer));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_next).getVisibility());    // the 7th word is still to come
        // While Next is offered, restart stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_restart).getVisibility());
    }

    @Test
    public void learnWritingAndListening_acceptAnAnswerWithCapitals() {
        // A one-word lesson whose term and translation are both "DNA", so both screens must accept
        // an answer typed in capitals.
        int caps = lesson("Caps", "DNA", "DNA");
        for (Class<? extends Activity> cls : List.of(LearnWritingActivity.class, ListeningActivity.class)) {
            Activity a = start(cls, lessonIntent(cls, caps));
            ((EditText) a.findViewById(cls == ListeningActivity.class ? R.id.edt_word : R.id.edt_definition)).setText("DNA");
            // The capitalised answer must finish the one-question round; the class name in the
            // message tells which screen failed.
            assertEquals(cls.getSimpleName(), View.VISIBLE, a.findViewById(R.id.ll_dashboard).getVisibility());
        }
    }

    /** Along the card's top edge, clear of the word that flips the card on a tap. */
    private static void swipe(View card, float fromX, float toX) {
        // A fixed y of 5 px keeps the drag near the top edge of the card.
        swipe(card, fromX, toX, 5);
    }

    @Test
    public void memoryCard_knownWordsStayMemorized_continueAndReset() {
        Activity a = start(MemoryCardActivity.class);
        View card = a.findViewById(R.id.fl_card);
        assertEquals("1/6", text(a, R.id.tv_current_item));
        for (int i = 0; i < 6; i++) {
            // A swipe from 400 to 100 moves left and marks the word known; a swipe from 100 to 400
            // moves right and keeps it in learning.
            if (i < 4) swipe(card, 400, 100); else swipe(card, 100, 400);   // left = known, right = keep learning
        }
        // Known swipes are stored, so four words now carry memorized value 1.
        assertEquals(4, db.searchWordsByMemorized("", lessonId, 1).size());
        assertEquals(a.getString(R.string.learning_memory_card_mark_known, 4), text(a, R.id.tv_known_word));
        assertEquals(a.getString(R.string.learning_memory_card_mark_keep_learning, 2), text(a, R.id.tv_not_known_word));
        // Finishing the deck opens a summary dialog reporting 4 known words out of 6.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(a.getString(R.string.finish_learning_memory_card, 4, 6), text(dialog, R.id.tv_congratulation));
        // Continue deals only the two words not yet known, so the counter reads 1/2.
        dialog.findViewById(R.id.btn_continue).performClick();
        assertEquals("1/2", text(a, R.id.tv_current_item));

        // a new session only deals the words not yet known
        Activity again = start(MemoryCardActivity.class);
        // A new screen reads the stored flags, so it also starts at 1/2.
        assertEquals("1/2", text(again, R.id.tv_current_item));
        View card2 = again.findViewById(R.id.fl_card);
        // Both remaining cards are kept in learning, so the summary reads 0 known of 2.
        swipe(card2, 100, 400);
        swipe(card2, 100, 400);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(a.getString(R.string.finish_learning_memory_card, 0, 2), text(dialog, R.id.tv_congratulation));
        // Reset clears every memorized flag and deals all six words again.
        dialog.findViewById(R.id.btn_reset).performClick();
        assertEquals(0, db.searchWordsByMemorized("", lessonId, 1).size());
        assertEquals("1/6", text(again, R.id.tv_current_item));
    }

    @Test
    public void memoryCard_lessonAllKnown_speakAndSwipeLeadToReset() {
        // Every word is marked known before the screen starts, so it opens with no card left to
        // learn.
        for (Word word : db.searchWordsInLesson("", lessonId, "ASC")) db.updateMemorized(word, 1);
        Activity a = start(MemoryCardActivity.class);
        // The speak buttons are pressed while no card is left to speak; the test only needs the
        // flow to go on to the summary.
        a.findViewById(R.id.iv_speak_normal).performClick();
        a.findViewById(R.id.iv_speak_slow).performClick();
        // A swipe on the empty deck brings up the summary with 0 of 0.
        swipe(a.findViewById(R.id.fl_card), 400, 100);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(a.getString(R.string.finish_learning_memory_card, 0, 0), text(dialog, R.id.tv_congratulation));
        // Continue is hidden because no unknown word remains, which leaves reset as the only way
        // on.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_continue).getVisibility());
        dialog.findViewById(R.id.btn_reset).performClick();
        assertEquals("1/6", text(a, R.id.tv_current_item));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void test_fourQuestionsTwoRightTwoWrong_thenResultList() {
        // The settings screen shows the LESSON_WORD_COUNT extra, 6 here, as the default number of
        // questions.
        Activity setting = start(TestSettingActivity.class,
                lessonIntent(TestSettingActivity.class, lessonId).putExtra("LESSON_WORD_COUNT", 6));
        assertEquals("6", text(setting, R.id.txt_nofquestion));
        // Opens the count dialog, where 4 is typed and confirmed.
        setting.findViewById(R.id.ll_textnofquestion).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_txt_nofquestion)).setText("4");
        d.findViewById(R.id.dialog_btn_ok).performClick();
        setting.findViewById(R.id.btn_start_test).performClick();
        // The start button launches TestActivity and passes the chosen count in
        // TEST_N_OF_QUESTION.
        Intent started = shadowOf(setting).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("TEST_N_OF_QUESTION", 0));

        // Started by hand from the recorded intent, because Robolectric only records the
        // activities a screen starts.
        Activity test = start(TestActivity.class, started);
        LinearLayout content = test.findViewById(R.id.ll_learning_content);
        List<String[]> asked = new ArrayList<>();   // {word, given, correct}
        for (int q = 0; q < 4; q++) {
            assertEquals((q + 1) + "/4", text(test, R.id.tv_test_progress));
            View question = content.getChildAt(0);
            String word = text(question, R.id.tv_word);
            String correct = translation.get(word);
            // Even questions are answered right and odd ones wrong, which gives 2 right, 2 wrong
            // and "50 %".
            boolean right = q % 2 == 0;
            String given;
            // A question is either a multiple-choice view or a writing view; a choice question is
            // answered by a click, and a writing question by typing into edt_definition.
            if (question instanceof ChoiceTestView) {
                int i = choice(question, correct, right);
                given = text(question, ANSWERS[i]);
                question.findViewById(ANSWERS[i]).performClick();
            } else {
                given = right ? correct : "غلط";
                ((EditText) question.findViewById(R.id.edt_definition)).setText(given);
            }
            asked.add(new String[]{word, given, correct});
            // Unlike the learning screen, the test takes an answer only through the next button;
            // 600 ms lets the next question or the finish layout come in.
            test.findViewById(R.id.btn_next_question).performClick();
            idle(600);
        }
        assertEquals(View.VISIBLE, test.findViewById(R.id.ll_finish_test).getVisibility());
        assertEquals(test.getString(R.string.learning_test_result_correct, 2), text(test, R.id.tv_correct));
        assertEquals(test.getString(R.string.learning_test_result_mistake, 2), text(test, R.id.tv_mistake));
        assertEquals("50 %", text(test, R.id.text_view_progress));

        // The result screen must list, in the order asked, each word together with the given
        // answer and the correct answer, each in quotes.
        test.findViewById(R.id.btn_view_result).performClick();
        Intent resultIntent = shadowOf(test).getNextStartedActivity();
        assertEquals(TestResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        Activity result = start(TestResultActivity.class, resultIntent);
        RecyclerView list = result.findViewById(R.id.rv_test_result);
        // Four rows, one per question, all attached within the default screen height.
        assertEquals(4, list.getChildCount());
        for (int q = 0; q < 4; q++) {
            View row = list.getChildAt(q);
            assertTrue(text(row, R.id.tv_our_question).endsWith("\"" + asked.get(q)[0] + "\""));
            assertEquals(result.getString(R.string.test_result_your_answer) + " \"" + asked.get(q)[1] + "\"", text(row, R.id.tv_your_answer));
            assertEquals(result.getString(R.string.test_result_correct_answer) + " \"" + asked.get(q)[2] + "\"", text(row, R.id.tv_correct_answer));
        }
    }

    @Test
    public void test_writingQuestionsOpenEmpty_andRestartListsOnlyTheNewRun() {
        Activity test = start(TestActivity.class, lessonIntent(TestActivity.class, lessonId)
                .putExtra("TEST_QUESTION_WRITING", true).putExtra("TEST_N_OF_QUESTION", 2));
        // Run 0 answers both questions wrong and restarts, and run 1 answers both right; the
        // results must then hold only run 1's two correct answers.
        for (int run = 0; run < 2; run++) {
            for (int q = 0; q < 2; q++) {
                EditText field = test.findViewById(R.id.edt_definition);
                // Every writing question must open with an empty field, so no earlier entry
                // carries over.
                assertEquals("", field.getText().toString());
                field.setText(run == 0 ? "غلط" : translation.get(text(test, R.id.tv_word)));
                test.findViewById(R.id.btn_next_question).performClick();
                idle(600);
            }
            if (run == 0) test.findViewById(R.id.btn_restart).performClick();
        }
        test.findViewById(R.id.btn_view_result).performClick();
        // Reads the result list from the LIST_TEST_RESULT extra of the started intent, without
        // starting the result screen.
        List<TranslationPair> listed = shadowOf(test).getNextStartedActivity().getParcelableArrayListExtra("LIST_TEST_RESULT");
        assertEquals(2, listed.size());
        for (TranslationPair answer : listed) assertTrue(answer.isCorrect());
    }

    @Test
    public void test_bannerLoadingAfterTheEndLeavesNextHidden() {
        // A one-question writing test is finished first, and the banner loads after that; the
        // finish state must survive the ad callbacks.
        Activity test = start(TestActivity.class, lessonIntent(TestActivity.class, lessonId)
                .putExtra("TEST_QUESTION_WRITING", true).putExtra("TEST_N_OF_QUESTION", 1));
        ((EditText) test.findViewById(R.id.edt_definition)).setText(translation.get(text(test, R.id.tv_word)));
        test.findViewById(R.id.btn_next_question).performClick();
        idle(600);
        assertEquals(View.VISIBLE, test.findViewById(R.id.ll_finish_test).getVisibility());
        ((AdView) test.findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        // Runs the ad load callbacks that were queued on the main looper.
        idle();
        assertEquals(View.GONE, test.findViewById(R.id.btn_next_question).getVisibility());
    }

    @Test
    public void testSetting_blankQuestionCountIsRefused() {
        Activity setting = start(TestSettingActivity.class,
                lessonIntent(TestSettingActivity.class, lessonId).putExtra("LESSON_WORD_COUNT", 6));
        // An empty count is entered in the dialog; starting must then show the invalid-count toast
        // and open no screen.
        setting.findViewById(R.id.ll_textnofquestion).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_txt_nofquestion)).setText("");
        d.findViewById(R.id.dialog_btn_ok).performClick();
        setting.findViewById(R.id.btn_start_test).performClick();
        assertEquals(setting.getString(R.string.test_setting_number_of_question_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setting).getNextStartedActivity());
    }
}
