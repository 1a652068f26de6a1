/*
 * Drives the four lesson games under Robolectric against a real lesson database, using the games'
 * private lists through reflection to find which card, image or slot is right for the shown term.
 * Each test builds a lesson with the inherited helpers, starts a game with the lesson intent, and
 * taps or drags views. It then advances the clock with idle and checks visibility, drawable
 * resources, dialog texts and the stored high score. The match-game tests depend on the clock,
 * because the time a board takes is what the result dialog reports. The later tests use
 * ActivityController to pause, resume and destroy games and then read their MediaPlayer fields.
 */
package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ixlatra.urduchinesetranslator.database.Word;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The four games of the lesson screen, started as LessonDetailActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest extends TestSupport {
    @Before
    public void setUp() {
        // the host's media framework: the raw correct/wrong sounds are half-second clips
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private <T extends Activity> T start(Class<T> cls, int lessonId) {
        // Uses the same intent the lesson screen builds through lessonIntent, so the game reads
        // its lesson id exactly as in the app.
        return start(cls, lessonIntent(cls, lessonId));
    }

    private int threeWordsWithImages() throws Exception {
        // Three pictured words are what the image matching game needs;
        // gamesWithTooFewPicturesLeadToTheEditor shows it asking for 3 when fewer have images.
        int lessonId = lesson("Lesson", "kitab", "书", "pani", "水", "dost", "朋友");
        giveImages(lessonId, "kitab", "pani", "dost");
        return lessonId;
    }

    // ---------------------------------------------------------------- Match game

    private Button card(Activity a, String text) {
        // All twelve card buttons are searched, and the first enabled one showing the text is
        // returned; null means no enabled card shows it, which is how a word that was not dealt is
        // detected.
        int[] ids = {R.id.btn_card_1, R.id.btn_card_2, R.id.btn_card_3, R.id.btn_card_4, R.id.btn_card_5,
                R.id.btn_card_6, R.id.btn_card_7, R.id.btn_card_8, R.id.btn_card_9, R.id.btn_card_10,
                R.id.btn_card_11, R.id.btn_card_12};
        for (int id : ids) {
            Button b = a.findViewById(id);
            if (b.isEnabled() && text.contentEquals(b.getText())) return b;
        }
        return null;
    }

    /** Plays one board: a wrong pair first, then both right pairs, taking about `ms` of clock. */
    private String playMatchBoard(Activity a, long ms) {
        // The game clock advances in 10 ms steps before the first tap, so with ms = 3000 the 300
        // steps make the board take just over three seconds.
        for (long t = 0; t < ms; t += 10) idle(10);
        card(a, "kitab").performClick();
        Button wrong = card(a, "水");
        wrong.performClick();
        // Pairing kitab with 水 is a wrong match, and the second tapped card gets the incorrect
        // corner background.
        assertEquals(R.drawable.grid_incorrect_corner, shadowOf(wrong.getBackground()).getCreatedFromResId());
        // These two 10 ms steps fall inside the measured time, so a 3000 ms board ends at about
        // 3020 ms.
        idle(10);
        card(a, "kitab").performClick();
        card(a, "书").performClick();
        idle(10);
        // Within a pair the order of taps does not matter: this pair is tapped translation first.
        card(a, "水").performClick();
        card(a, "pani").performClick();
        // The board holds only two pairs in every caller, so matching the second one ends it and
        // shows the result dialog with the time in its congratulation text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), R.id.tv_congratulation);
    }

    @Test
    public void matchGame_pairsAgainstClock_keepsOnlyBetterTime() throws Exception {
        // dost has an empty translation, so it is not dealt and the board has exactly the two
        // pairs playMatchBoard plays.
        int lessonId = lesson("Lesson", "kitab", "书", "pani", "水", "dost", "");
        MatchGameActivity a = start(MatchGameActivity.class, lessonId);
        // two words with translations make four cards; the word without one is not dealt
        assertNotNull(card(a, "书"));
        assertEquals(null, card(a, "dost"));

        String first = playMatchBoard(a, 3000);
        // The time is seconds and hundredths joined by a comma; a board of about 3020 ms therefore
        // starts with "3,0".
        assertTrue(first, first.startsWith("New best time: 3,0"));
        int best = new AppPreferences(context).getMatchGameHighScore();
        // The stored high score is in hundredths of a second: for example, 302 formats as "3,02
        // s".
        assertEquals(first, String.format("New best time: %d,%02d s", best / 100, best % 100));

        // a slower game keeps the old best (the player taps Restart a moment later)
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_restart).performClick();
        String slower = playMatchBoard(a, 5000);
        // A slower board shows "Your time" and the "Try harder!" ending instead of "New best
        // time".
        assertTrue(slower, slower.startsWith("Your time: 5,0") && slower.endsWith("Try harder!"));
        assertEquals(best, new AppPreferences(context).getMatchGameHighScore());

        // a faster one replaces it
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_restart).performClick();
        // A 1000 ms board beats the stored best of about three seconds, so the dialog again says
        // "New best time" and the preference is overwritten.
        String faster = playMatchBoard(a, 1000);
        assertTrue(faster, faster.startsWith("New best time: 1,0"));
        best = new AppPreferences(context).getMatchGameHighScore();
        assertEquals(faster, String.format("New best time: %d,%02d s", best / 100, best % 100));
    }

    // ---------------------------------------------------------------- Image matching

    @Test
    public void imageMatching_roundOfThree_confettiThenRestart() throws Exception {
        int lessonId = threeWordsWithImages();
        ImageMatchingGameActivity a = start(ImageMatchingGameActivity.class, lessonId);
        int[] terms = {R.id.tv_term_1, R.id.tv_term_2, R.id.tv_term_3};
        int[] images = {R.id.iv_image_1, R.id.iv_image_2, R.id.iv_image_3};
        int[] cards = {R.id.cv_image_1, R.id.cv_image_2, R.id.cv_image_3};
        // imageItems gives the word behind each image slot in order; the test finds a term's image
        // by comparing its text with these words.
        List<Word> imageItems = ReflectionHelpers.getField(a, "imageItems");

        // a wrong pair: nothing disappears
        int t0 = 0;
        String term0 = text(a, terms[t0]);
        // Picks an image slot that does not show term0's word: slot 1 if slot 0 shows it,
        // otherwise slot 0.
        int wrongImage = term0.equals(imageItems.get(0).getText()) ? 1 : 0;
        a.findViewById(terms[t0]).performClick();
        a.findViewById(images[wrongImage]).performClick();
        // A mismatched term and image leave both visible, so the round is still whole for the loop
        // below.
        assertEquals(View.VISIBLE, a.findViewById(terms[t0]).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(cards[wrongImage]).getVisibility());

        for (int t = 0; t < 3; t++) {
            String term = text(a, terms[t]);
            int img = 0;
            while (!imageItems.get(img).getText().equals(term)) img++;
            // Here each right pair is tapped image first and then term, the opposite of the wrong
            // pair above, so both orders are covered.
            a.findViewById(images[img]).performClick();
            a.findViewById(terms[t]).performClick();
            assertEquals(View.INVISIBLE, a.findViewById(terms[t]).getVisibility());
            assertEquals(View.INVISIBLE, a.findViewById(cards[img]).getVisibility());
            // The confetti view is shown after every correct pair, not only the last.
            assertEquals(View.VISIBLE, a.findViewById(R.id.correct_konfetti).getVisibility());
        }
        // After the third pair the test waits 1.3 s before looking for the Restart button.
        idle(1300);
        Button restart = a.findViewById(R.id.btn_restart);
        assertEquals(View.VISIBLE, restart.getVisibility());

        restart.performClick();
        // Restart hides itself and brings back all three term views for a new round.
        assertEquals(View.GONE, restart.getVisibility());
        for (int id : terms) assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
    }

    // ---------------------------------------------------------------- Drag and drop

    /** Drags the image in slot `pick` (0 or 1) onto the target and lets go there. */
    private static void drop(View dnd, int pick) {
        // Slot 0 is iv_image_1 and slot 1 is iv_image_2; no other value is used by the callers.
        ImageView source = dnd.findViewById(pick == 0 ? R.id.iv_image_1 : R.id.iv_image_2);
        long now = SystemClock.uptimeMillis();
        // A touch down is first sent to the image; the drop and drag end are then dispatched
        // directly to the target, with the source view as local state and the slot index as
        // plain-text clip data.
        source.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        View target = dnd.findViewById(R.id.iv_target);
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 5, 5, 0, 0, 0, source, null,
                ClipData.newPlainText("IMAGE_DRAG_TAG", String.valueOf(pick)), null, null, true));
        // The drag end follows the drop with the result flag true, as when a drag finishes on an
        // accepting view.
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 5, 5, 0, 0, 0, source, null,
                null, null, null, true));
    }

    /** The slot (0 or 1) of the picture game's image that shows its term's word. */
    private static int rightSlot(View game) {
        List<Word> choices = ReflectionHelpers.getField(game, "choices");
        // choices[0] is shown in slot 0, so the right slot is 0 when its word is the term and
        // otherwise 1; a single choice always gives 0.
        return choices.get(0).getText().equals(text(game, R.id.txt_term)) ? 0 : 1;
    }

    @Test
    public void dragAndDrop_dropImagePerWord_showsShareOfCorrect() throws Exception {
        int lessonId = threeWordsWithImages();
        DragnDropGameActivity a = start(DragnDropGameActivity.class, lessonId);
        ViewGroup content = a.findViewById(R.id.rl_game_content);
        // The game puts its question view as the first child of rl_game_content, and the test
        // reads both views and the choices field from that child.
        View dnd = content.getChildAt(0);

        for (int q = 0; q < 3; q++) {
            String term = text(dnd, R.id.txt_term);
            List<Word> choices = ReflectionHelpers.getField(dnd, "choices");
            int right = choices.get(0).getText().equals(term) ? 0 : 1;
            // Over three questions this gives one wrong and two right answers.
            int pick = q == 0 ? 1 - right : right;            // the first answer is wrong
            drop(dnd, pick);
            // After 250 ms the result icon is checked; the further 300 ms is waited before the
            // next term is read.
            idle(250);
            ImageView result = dnd.findViewById(R.id.iv_result);
            assertEquals(View.VISIBLE, result.getVisibility());
            assertEquals(q == 0 ? R.drawable.error : R.drawable.correct, shadowOf(result.getDrawable()).getCreatedFromResId());
            idle(300);
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_finish_learning).getVisibility());
        assertEquals(a.getString(R.string.learning_write_result_good), text(a, R.id.tv_result));
        // Two right of three is 66.7 %, shown as "66 %", so the share is cut down rather than
        // rounded; this share counts as a good result.
        assertEquals("66 %", text(a, R.id.text_view_progress));
    }

    // ---------------------------------------------------------------- Image choice

    @Test
    public void imageChoice_tapImagePerWord_showsShareOfCorrect_andRestarts() throws Exception {
        int lessonId = threeWordsWithImages();
        ImageChoiceGameActivity a = start(ImageChoiceGameActivity.class, lessonId);
        ViewGroup content = a.findViewById(R.id.rl_game_content);
        View view = content.getChildAt(0);

        for (int q = 0; q < 3; q++) {
            String term = text(view, R.id.txt_term);
            List<Word> choices = ReflectionHelpers.getField(view, "choices");
            int right = choices.get(0).getText().equals(term) ? 0 : 1;
            int pick = q < 2 ? 1 - right : right;             // two wrong answers, one right
            // The tap goes to the image view itself, unlike the drag game, where the image is
            // dropped onto a target.
            view.findViewById(pick == 0 ? R.id.iv_image_1 : R.id.iv_image_2).performClick();
            idle(250);
            // Each slot has its own result icon, so the one checked is the one over the tapped
            // image.
            ImageView result = view.findViewById(pick == 0 ? R.id.iv_result_1 : R.id.iv_result_2);
            assertEquals(View.VISIBLE, result.getVisibility());
            assertEquals(q < 2 ? R.drawable.error : R.drawable.correct, shadowOf(result.getDrawable()).getCreatedFromResId());
            idle(300);
        }
        assertEquals(a.getString(R.string.learning_write_result_bad), text(a, R.id.tv_result));
        // One right of three shows "33 %" together with the bad result text.
        assertEquals("33 %", text(a, R.id.text_view_progress));

        // Restart hides the finish panel and the result icon and shows a new, non-empty term.
        a.findViewById(R.id.btn_restart).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_finish_learning).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.iv_result_1).getVisibility());
        assertFalse(text(view, R.id.txt_term).isEmpty());
    }

    @Test
    public void pictureGamesOfferOnlyPicturedWordsAsChoices() throws Exception {
        // Seven words but only two with images: both picture games must take both of their choices
        // from the pictured words.
        int lessonId = lesson("Lesson", "kitab", "书", "pani", "水", "dost", "朋友", "ghar", "家",
                "seb", "苹果", "chai", "茶", "doodh", "牛奶");
        giveImages(lessonId, "kitab", "pani");
        for (Class<? extends Activity> cls : List.of(ImageChoiceGameActivity.class, DragnDropGameActivity.class)) {
            View game = ((ViewGroup) start(cls, lessonId).findViewById(R.id.rl_game_content)).getChildAt(0);
            List<Word> choices = ReflectionHelpers.getField(game, "choices");
            assertEquals(2, choices.size());
            // The game's class name is the assertion message, so a failure tells which of the two
            // games dealt an unpictured word.
            for (Word w : choices) assertTrue(cls.getSimpleName(), w.getImageFile() != null && !w.getImageFile().isEmpty());
        }
    }

    @Test
    public void pictureGamesWithOneChoiceIgnoreTheSlotWithoutOne() throws Exception {
        // the two pictured words are of different languages, so neither has a second choice
        int lessonId = lesson("Lesson", "kitab", "书");
        // 水 is saved with zh as its source and ur as its target, the reverse of kitab, so each
        // pictured word stands alone in its language.
        db.saveWord(lessonId, 0, "水", "pani", "zh", "ur", 1002, "", null);
        giveImages(lessonId, "kitab", "水");

        View choice = ((ViewGroup) start(ImageChoiceGameActivity.class, lessonId).findViewById(R.id.rl_game_content)).getChildAt(0);
        String term = text(choice, R.id.txt_term);
        // With one choice the second image slot is empty; tapping it gives no result icon and,
        // after 600 ms, the term is unchanged.
        choice.findViewById(R.id.iv_image_2).performClick();
        idle(600);
        assertEquals(View.GONE, choice.findViewById(R.id.iv_result_2).getVisibility());
        assertEquals(term, text(choice, R.id.txt_term));
        // The only filled slot, slot 0, holds the right answer and shows the correct icon.
        choice.findViewById(R.id.iv_image_1).performClick();
        idle(250);
        assertEquals(R.drawable.correct, shadowOf(((ImageView) choice.findViewById(R.id.iv_result_1)).getDrawable()).getCreatedFromResId());

        View dnd = ((ViewGroup) start(DragnDropGameActivity.class, lessonId).findViewById(R.id.rl_game_content)).getChildAt(0);
        term = text(dnd, R.id.txt_term);
        // Dropping from the empty slot 1 is ignored in the same way: no result and the same term.
        drop(dnd, 1);
        idle(600);
        assertEquals(View.GONE, dnd.findViewById(R.id.iv_result).getVisibility());
        assertEquals(term, text(dnd, R.id.txt_term));
        drop(dnd, 0);
        idle(250);
        assertEquals(R.drawable.correct, shadowOf(((ImageView) dnd.findViewById(R.id.iv_result)).getDrawable()).getCreatedFromResId());
    }

    // ---------------------------------------------------------------- Leaving and coming back

    /** The user switches to another app and comes back to the game. */
    private static <T extends Activity> T leaveAndReturn(ActivityController<T> game) {
        // The same activity is taken back through pause, stop, restart and resume, so fields read
        // afterwards are those of the resumed game.
        return game.pause().stop().restart().resume().get();
    }

    private <T extends Activity> ActivityController<T> startControlled(Class<T> cls, int lessonId) {
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible before the test touches it.
        return Robolectric.buildActivity(cls, lessonIntent(cls, lessonId)).setup();
    }

    private static MediaPlayer player(Activity game, String name) {
        return ReflectionHelpers.getField(game, name);
    }

    @Test
    public void matchGame_clockRunsOnAfterComingBack() throws Exception {
        int lessonId = lesson("Lesson", "kitab", "书", "pani", "水");
        ActivityController<MatchGameActivity> game = startControlled(MatchGameActivity.class, lessonId);
        // One second runs before leaving and one more in playMatchBoard, so a time starting "2,0"
        // shows the clock kept counting across pause and resume.
        for (int t = 0; t < 1000; t += 10) idle(10);
        String shown = playMatchBoard(leaveAndReturn(game), 1000);
        assertTrue(shown, shown.startsWith("New best time: 2,0"));
    }

    @Test
    public void pictureGamesPlayTheirSoundsAfterComingBack() throws Exception {
        int lessonId = threeWordsWithImages();
        // players answer a call their state does not allow as the host's do: with an error, not a sound
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            playSoundsAfterComingBack(lessonId);
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    private void playSoundsAfterComingBack(int lessonId) {
        ActivityController<ImageChoiceGameActivity> choiceGame = startControlled(ImageChoiceGameActivity.class, lessonId);
        ImageChoiceGameActivity choice = leaveAndReturn(choiceGame);
        View view = ((ViewGroup) choice.findViewById(R.id.rl_game_content)).getChildAt(0);
        // Tapping the right slot after coming back must start correctPlayer, which with EMULATE
        // would fail if the resume left it in a state that cannot play.
        view.findViewById(rightSlot(view) == 0 ? R.id.iv_image_1 : R.id.iv_image_2).performClick();
        idle(500);
        assertTrue(player(choice, "correctPlayer").isPlaying());
        // closing the game lets go of both players
        MediaPlayer correct = player(choice, "correctPlayer");
        MediaPlayer wrong = player(choice, "wrongPlayer");
        choiceGame.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(correct).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(wrong).getState());

        DragnDropGameActivity dnd = leaveAndReturn(startControlled(DragnDropGameActivity.class, lessonId));
        view = ((ViewGroup) dnd.findViewById(R.id.rl_game_content)).getChildAt(0);
        // Dropping the other image gives a wrong answer, so the drag game's wrongSoundPlayer is
        // the one expected to play.
        drop(view, 1 - rightSlot(view));
        idle(500);
        assertTrue(player(dnd, "wrongSoundPlayer").isPlaying());

        ImageMatchingGameActivity matching = leaveAndReturn(startControlled(ImageMatchingGameActivity.class, lessonId));
        // Term first, then its image; the correct sound is checked at once, without an idle.
        matching.findViewById(R.id.tv_term_1).performClick();
        matching.findViewById(matchingImage(matching, R.id.tv_term_1)).performClick();
        assertTrue(player(matching, "correctPlayer").isPlaying());
    }

    /** The image view of the image matching game that shows the word of the given term view. */
    private static int matchingImage(ImageMatchingGameActivity a, int termId) {
        List<Word> imageItems = ReflectionHelpers.getField(a, "imageItems");
        // Walks imageItems until an image word equals the term's text; that index picks the
        // matching image view id.
        int img = 0;
        while (!imageItems.get(img).getText().equals(text(a, termId))) img++;
        return new int[]{R.id.iv_image_1, R.id.iv_image_2, R.id.iv_image_3}[img];
    }

    @Test
    public void imageMatching_matchedImagesAreNotHighlightedLater() throws Exception {
        int lessonId = lesson("Lesson", "kitab", "书", "pani", "水", "dost", "朋友", "ghar", "家");
        // Four pictured words, one more than the three term slots of a round.
        giveImages(lessonId, "kitab", "pani", "dost", "ghar");
        ImageMatchingGameActivity a = start(ImageMatchingGameActivity.class, lessonId);
        int[] terms = {R.id.tv_term_1, R.id.tv_term_2, R.id.tv_term_3};

        // first round: each term, then its image; the next round shows no image selected
        for (int term : terms) {
            a.findViewById(term).performClick();
            a.findViewById(matchingImage(a, term)).performClick();
        }
        // After the last pair of the first round, 1.3 s is waited so the next round is laid out.
        idle(1300);
        // A null background means no image carries the selection highlight left from the previous
        // round.
        for (int image : new int[]{R.id.iv_image_1, R.id.iv_image_2, R.id.iv_image_3})
            assertEquals(null, a.findViewById(image).getBackground());

        // last round: each image, then its term; after Restart no image is selected either
        for (int term : terms) {
            // In the second round each image is selected before its term, the order that leaves an
            // image selected at the moment of the match.
            a.findViewById(matchingImage(a, term)).performClick();
            a.findViewById(term).performClick();
        }
        idle(1300);
        a.findViewById(R.id.btn_restart).performClick();
        for (int image : new int[]{R.id.iv_image_1, R.id.iv_image_2, R.id.iv_image_3})
            assertEquals(null, a.findViewById(image).getBackground());
    }

    // ---------------------------------------------------------------- Too few pictures

    /** The game's own message for a lesson with too few pictures, and its button to the editor. */
    private void asksForMorePictures(Activity game, int needed, int lessonId) {
        // The message is the need_more_word string formatted with the number of pictured words the
        // game needs.
        assertEquals(String.format(game.getString(R.string.need_more_word), needed), text(game, R.id.tv_need_more_word));
        game.findViewById(R.id.btn_goto_edit).performClick();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(UpdateLessonActivity.class.getName(), next.getComponent().getClassName());
        // The editor is opened for the same lesson, passed as the LESSON_ID extra.
        assertEquals(lessonId, next.getIntExtra("LESSON_ID", -1));
    }

    @Test
    public void gamesWithTooFewPicturesLeadToTheEditor() throws Exception {
        int lessonId = lesson("Lesson", "kitab", "书", "pani", "水", "dost", "朋友");
        giveImages(lessonId, "kitab");
        DragnDropGameActivity dnd = start(DragnDropGameActivity.class, lessonId);
        // With one picture the drag game hides its learning content, and both two-choice games ask
        // for 2.
        assertEquals(View.GONE, dnd.findViewById(R.id.sv_learning_content).getVisibility());
        asksForMorePictures(dnd, 2, lessonId);
        asksForMorePictures(start(ImageChoiceGameActivity.class, lessonId), 2, lessonId);

        // Two pictures satisfy the two-choice games, but the matching game still asks for 3 and
        // hides its first term.
        giveImages(lessonId, "pani");
        ImageMatchingGameActivity matching = start(ImageMatchingGameActivity.class, lessonId);
        assertEquals(View.INVISIBLE, matching.findViewById(R.id.tv_term_1).getVisibility());
        asksForMorePictures(matching, 3, lessonId);
    }
}
