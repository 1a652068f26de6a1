package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;

import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.util.ImageSearch;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tests for the flash card screens, the picture card screen, the image chooser and the button that
 * creates a lesson. They use the db, context and helpers inherited from TestSupport. Each test
 * seeds history rows or lessons and sets preferences. It then starts an activity, drives it with
 * swipes, clicks and idle time, and checks shown texts, view visibility, database rows and files;
 * the tests that load images from the web start StandInServer first.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashCardsTest extends TestSupport {

    /**
     * Created in setUp on the test context; each test sets the flags the activity reads when it
     * starts.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() {
        prefs = new AppPreferences(context);
    }

    /** Swipes the card: right = next, left = previous. */
    private static void swipe(View card, float fromX, float toX) {
        // Uses the four-argument swipe with 100 as its last argument.
        swipe(card, fromX, toX, 100);
    }

    /**
     * Inserts an ur to zh history row of type 1, then returns the id of the first type-1 row found
     * for that text whose text matches exactly, or fails the test if there is none.
     */
    private int historyRow(String urdu, String chinese, String pinyin, long date) {
        db.insertHistory(urdu, chinese, pinyin, "ur", "zh", date, 1);
        for (com.ixlatra.urduchinesetranslator.database.Flashcard f : db.searchHistoryByType(urdu, 1)) {
            if (f.getText().equals(urdu)) return f.getId();
        }
        throw new AssertionError("row not stored");
    }

    /** A returning user: samples already imported, auto slide off unless a test turns it on. */
    private ActivityController<FlashCardActivity> startFlashCards(boolean autoSlide) {
        prefs.setInstallSampleData(true);
        prefs.setAutoSlide(autoSlide);
        return Robolectric.buildActivity(FlashCardActivity.class, new Intent(context, FlashCardActivity.class)).setup();
    }

    private static boolean showsPlaceholder(ImageView image) {
        // True only for a drawable created from the icn_imageunavailable resource; an image with
        // no drawable counts as no placeholder.
        return image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.icn_imageunavailable;
    }

    /** Whether this process still holds the file open (Linux lists open files under /proc/self/fd). */
    private static boolean isOpen(File file) throws IOException {
        // toRealPath resolves links so the path can be compared with the fd link targets, and it
        // throws if the file does not exist.
        Path target = file.toPath().toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor closed while the listing runs makes readSymbolicLink throw, and
                    // that entry is skipped.
                    if (Files.readSymbolicLink(fd).equals(target)) return true;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    // ---- jobs ----

    @Test
    public void sampleLessonsAppearAfterFirstRun() throws Exception {
        // Fresh preferences make this a first run, so the activity installs the sample lessons
        // itself.
        FlashCardActivity activity = start(FlashCardActivity.class, new Intent(context, FlashCardActivity.class));

        // A shown word means the samples were installed and a deck was loaded.
        waitFor(() -> !text(activity, R.id.word).isEmpty());

        assertTrue(prefs.isInstallSampleData());
        List<Phrase> lessons = db.searchLessons("", 0, 15);
        assertEquals(2, lessons.size());
        // The newest lesson (highest id) is opened: Food.
        assertEquals("Food", text(activity, R.id.tv_lesson_name));
        // Any of the three words may come first, so only membership is checked.
        assertTrue(Arrays.asList("پانی", "چائے", "روٹی").contains(text(activity, R.id.word)));
        // The pronunciation is shown between slashes, as the full /péngyou/ in the history test
        // shows.
        assertTrue(text(activity, R.id.word_pronunciation).startsWith("/"));
        for (Phrase lesson : lessons) {
            assertTrue(new File(context.getFilesDir(), lesson.getIconFile()).exists());
            // The icon must exist and must no longer be held open by the app after being written.
            assertFalse(isOpen(new File(context.getFilesDir(), lesson.getIconFile())));
            List<Word> words = db.searchWordsInLesson("", lesson.getId(), "ASC");
            assertEquals(3, words.size());
            for (Word w : words) {
                assertTrue(w.getText(), new File(context.getFilesDir(), w.getImageFile()).exists());
            }
        }
    }

    @Test
    public void historyDeckShowsCardsOneByOneWithRememberAndReset() {
        // Dates 1000 to 3000 order the rows, and the deck opens on the newest one (3000).
        historyRow("سلام", "你好", "nǐ hǎo", 1000);
        historyRow("شکریہ", "谢谢", "xièxie", 2000);
        historyRow("دوست", "朋友", "péngyou", 3000);
        FlashCardActivity a = startFlashCards(false).get();
        View card = a.findViewById(R.id.ll_flashcard_detail);

        assertEquals("History", text(a, R.id.tv_lesson_name));
        assertEquals("دوست", text(a, R.id.word));
        assertEquals("朋友", text(a, R.id.word_meaning));
        assertEquals("/péngyou/", text(a, R.id.word_pronunciation));

        swipe(card, 100, 400);                       // right = next
        assertEquals("شکریہ", text(a, R.id.word));
        swipe(card, 400, 100);                       // left = previous
        assertEquals("دوست", text(a, R.id.word));

        // Remembering drops the current card from the deck and shows the next one.
        a.findViewById(R.id.btn_remember_it).performClick();   // remembers دوست, moves on
        assertEquals("شکریہ", text(a, R.id.word));
        swipe(card, 100, 400);
        assertEquals("سلام", text(a, R.id.word));
        // Past the oldest card the deck wraps to the newest, which is remembered and therefore
        // skipped.
        swipe(card, 100, 400);                       // wraps and skips the remembered card
        assertEquals("شکریہ", text(a, R.id.word));

        // The last two cards are remembered, so the reset panel replaces the card and the remember
        // button.
        a.findViewById(R.id.btn_remember_it).performClick();
        a.findViewById(R.id.btn_remember_it).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_flashcard_reset).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_flashcard_item).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_remember_it).getVisibility());

        // Reset brings back all three cards, starting again at the newest.
        a.findViewById(R.id.btn_reset_flashcard).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_flashcard_item).getVisibility());
        assertEquals("دوست", text(a, R.id.word));
        swipe(card, 100, 400);
        assertEquals("شکریہ", text(a, R.id.word));
    }

    @Test
    public void speakButtonsSpeakTheCardAtNormalAndSlowRate() {
        historyRow("شکریہ", "谢谢", "xièxie", 1000);
        // Makes the shadow engine report Urdu as available, so the first engine can speak the
        // card.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ur"));
        FlashCardActivity a = startFlashCards(false).get();
        // The host's TTS engine reports that it is ready.
        TextToSpeech tts = SpeechManager.getFirstTts();
        ttsReady(tts);

        a.findViewById(R.id.iv_normal_speak).performClick();
        assertEquals("شکریہ", shadowOf(tts).getLastSpokenText());
        // The normal button speaks at rate 100 and the slow button at rate 20, read back from the
        // engine's parameters.
        assertEquals(100, rate(tts));

        // Cleared so the next assertion proves the slow button spoke.
        shadowOf(tts).clearLastSpokenText();
        a.findViewById(R.id.iv_slow_speak).performClick();
        assertEquals("شکریہ", shadowOf(tts).getLastSpokenText());
        assertEquals(20, rate(tts));
    }

    private static int rate(TextToSpeech tts) {
        // Reads the engine's private parameter bundle through reflection to get the last rate it
        // was given.
        android.os.Bundle params = ReflectionHelpers.getField(tts, "mParams");
        return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
    }

    @Test
    public void autoSlideMovesOnAfterTheIntervalFromSettings() {
        historyRow("سلام", "你好", "nǐ hǎo", 1000);
        historyRow("دوست", "朋友", "péngyou", 2000);
        // With an interval of 2 the card is still the newest at 1900 ms and has moved to the older
        // one after 2100 ms.
        prefs.setFlashcardInterval(2);
        FlashCardActivity a = startFlashCards(true).get();
        assertTrue(((android.widget.CompoundButton) a.findViewById(R.id.icon_switch)).isChecked());

        assertEquals("دوست", text(a, R.id.word));
        idle(1900);
        assertEquals("دوست", text(a, R.id.word));
        idle(200);
        assertEquals("سلام", text(a, R.id.word));

        // Switching it off stops the slides.
        ((android.widget.CompoundButton) a.findViewById(R.id.icon_switch)).setChecked(false);
        // Five idle seconds with the switch off leave the card where it was.
        idle(5000);
        assertEquals("سلام", text(a, R.id.word));
    }

    @Test
    public void cardWithoutImageGetsOneFromTheWebAndKeepsItAfterRestart() throws Exception {
        standin.server.StandInServer.ensureStarted();
        int id = historyRow("بلی", "猫", "māo", 1000);
        ActivityController<FlashCardActivity> first = startFlashCards(false);

        // Polls until the row stores the name of a downloaded image file.
        waitFor(() -> db.getHistory(id).getImageFile() != null);
        String imageName = db.getHistory(id).getImageFile();
        assertTrue(new File(context.getFilesDir(), imageName).exists());

        first.pause().stop().destroy();
        // A new TranslatorDatabase replaces db after the first activity is destroyed.
        db = new TranslatorDatabase(context);
        FlashCardActivity second = start(FlashCardActivity.class, new Intent(context, FlashCardActivity.class));
        idle(500);

        // The stored image is shown (stretched, not the centred placeholder), with no new search.
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) second.findViewById(R.id.word_image)).getScaleType());
        // The unchanged file name shows that no new search saved another image.
        assertEquals(imageName, db.getHistory(id).getImageFile());
        assertTrue(new File(context.getFilesDir(), imageName).exists());
    }

    @Test
    public void wordWithoutImageResultKeepsThePlaceholder() throws Exception {
        standin.server.StandInServer.ensureStarted();
        int id = historyRow("دوست", "朋友", "péngyou", 1000);
        FlashCardActivity a = startFlashCards(false).get();

        // The private task field must be set right after start, which proves a search was started.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(a, "imageSearchTask");
        assertNotNull(task);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // After the task finishes, idling lets its posted result reach the view.
        idle(500);

        ImageView image = a.findViewById(R.id.word_image);
        assertTrue(showsPlaceholder(image));
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
        // A search with no image stores no file name, so the row keeps a null image.
        assertNull(db.getHistory(id).getImageFile());
    }

    @Test
    public void imageChooserReturnsTheUrlOfTheTappedImage() throws Exception {
        standin.server.StandInServer.ensureStarted();
        Intent intent = new Intent(context, GoogleImageChooserActivity.class);
        // The same two extras that AddLessonActivity.onChoose sends.
        intent.putExtra("INPUT_TEXT", "بلی کتا");
        intent.putExtra("FROM_LANGUAGE", "ur");
        GoogleImageChooserActivity a = start(GoogleImageChooserActivity.class, intent);

        waitFor(() -> a.findViewById(R.id.sv_image_list).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.pb_image_searching).getVisibility() == View.GONE);

        // The expected URLs come from the same ImageSearch parsing over the same page, so the test
        // follows what the server returns; here that is two images.
        List<String> expected = ImageSearch.imageUrls(ImageSearch.downloadPage(
                "https://www.google.com/search?tbm=isch&source=lnms&tbm=isch&sa=X&lr=lang_ur&q="
                        + URLEncoder.encode("بلی کتا", "UTF-8")));
        assertEquals(2, expected.size());
        // With two results the last index is 1: cell 2 must be visible and cell 3 must not, out of
        // 16 cells.
        int last = expected.size() - 1;
        int[] cells = {R.id.iv_google_image_1, R.id.iv_google_image_2, R.id.iv_google_image_3,
                R.id.iv_google_image_4, R.id.iv_google_image_5, R.id.iv_google_image_6,
                R.id.iv_google_image_7, R.id.iv_google_image_8, R.id.iv_google_image_9,
                R.id.iv_google_image_10, R.id.iv_google_image_11, R.id.iv_google_image_12,
                R.id.iv_google_image_13, R.id.iv_google_image_14, R.id.iv_google_image_15,
                R.id.iv_google_image_16};
        assertEquals(View.VISIBLE, a.findViewById(cells[last]).getVisibility());
        if (last + 1 < 16) assertTrue(a.findViewById(cells[last + 1]).getVisibility() != View.VISIBLE);

        // Tapping finishes the chooser with RESULT_OK and the URL in IMAGE_URL, the extra that
        // AddLessonActivity.onActivityResult reads.
        a.findViewById(cells[last]).performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(expected.get(last), shadowOf(a).getResultIntent().getStringExtra("IMAGE_URL"));
    }

    @Test
    public void pictureCardsOpenTheLessonAtTheGivenWord() throws Exception {
        // A lesson name followed by word and meaning pairs.
        int lessonId = lesson("Animals", "بلی", "猫", "کتا", "狗", "سیب", "苹果");
        giveImages(lessonId, "بلی", "کتا", "سیب");
        prefs.setAutoSlide(false);
        // The WORD extra picks the starting card, here the second word.
        Intent intent = lessonIntent(ImageFlashCardActivity.class, lessonId).putExtra("WORD", "کتا");
        ImageFlashCardActivity a = start(ImageFlashCardActivity.class, intent);

        assertEquals("Animals", text(a, R.id.tv_lesson_name));
        assertEquals("کتا", text(a, R.id.word));
        assertEquals("狗", text(a, R.id.word_meaning));

        View card = a.findViewById(R.id.ll_flashcard_detail);
        // Forward from the second word gives the third, then wraps to the first; going back from
        // there returns to the third.
        swipe(card, 100, 400);
        assertEquals("سیب", text(a, R.id.word));
        swipe(card, 100, 400);                       // wraps around
        assertEquals("بلی", text(a, R.id.word));
        swipe(card, 400, 100);
        assertEquals("سیب", text(a, R.id.word));
    }

    @Test
    public void pictureCardsKeepTheShownWordAfterRotation() throws Exception {
        int lessonId = lesson("Animals", "بلی", "猫", "کتا", "狗", "سیب", "苹果");
        giveImages(lessonId, "بلی", "کتا", "سیب");
        prefs.setAutoSlide(false);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ur"));
        // The controller is kept so recreate() can rebuild the activity as a configuration change
        // does.
        ActivityController<ImageFlashCardActivity> controller = Robolectric.buildActivity(ImageFlashCardActivity.class,
                lessonIntent(ImageFlashCardActivity.class, lessonId).putExtra("WORD", "کتا")).setup();
        TextToSpeech tts = SpeechManager.getFirstTts();
        ttsReady(tts);
        swipe(controller.get().findViewById(R.id.ll_flashcard_detail), 100, 400);
        assertEquals("سیب", text(controller.get(), R.id.word));

        // After recreation the card shown before and the word the speak button uses must both be
        // kept.
        controller.recreate();
        ImageFlashCardActivity a = controller.get();
        assertEquals("سیب", text(a, R.id.word));
        assertEquals("苹果", text(a, R.id.word_meaning));
        shadowOf(tts).clearLastSpokenText();
        a.findViewById(R.id.iv_normal_speak).performClick();
        assertEquals("سیب", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void pictureCardsOpenedWithoutALessonShowTheLessonPickedFromTheList() throws Exception {
        int lessonId = lesson("Animals", "بلی", "猫", "کتا", "狗");
        giveImages(lessonId, "بلی", "کتا");
        prefs.setAutoSlide(false);
        ImageFlashCardActivity a = start(ImageFlashCardActivity.class, new Intent(context, ImageFlashCardActivity.class));
        // Opened with no lesson, the card area stays hidden until a lesson is picked.
        assertEquals(View.GONE, a.findViewById(R.id.ll_flashcard_detail).getVisibility());

        a.findViewById(R.id.lesson_type_spinner).performClick();
        android.widget.ListView list = a.findViewById(R.id.lv_lessons);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_flashcard_detail).getVisibility());
        assertEquals("Animals", text(a, R.id.tv_lesson_name));
        assertEquals("بلی", text(a, R.id.word));
    }

    @Test
    public void speakButtonsIgnoreAWordInAnotherLanguage() throws Exception {
        // A history word whose source language is en.
        db.insertHistory("hello", "你好", "nǐ hǎo", "en", "zh", 1000, 1);
        FlashCardActivity a = startFlashCards(false).get();
        TextToSpeech tts = SpeechManager.getFirstTts();
        ttsReady(tts);
        assertEquals("hello", text(a, R.id.word));
        a.findViewById(R.id.iv_normal_speak).performClick();
        a.findViewById(R.id.iv_slow_speak).performClick();
        // No text at all was spoken by either button.
        assertNull(shadowOf(tts).getLastSpokenText());

        int lessonId = db.insertLesson("Greetings").getId();
        // The same check on picture cards, using a lesson word with source language en.
        db.saveWord(lessonId, 0, "hello", "你好", "en", "zh", 1000, "", null);
        ImageFlashCardActivity b = start(ImageFlashCardActivity.class, lessonIntent(ImageFlashCardActivity.class, lessonId));
        assertEquals("hello", text(b, R.id.word));
        b.findViewById(R.id.iv_normal_speak).performClick();
        b.findViewById(R.id.iv_slow_speak).performClick();
        assertNull(shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void pickingALessonInTheDropdownShowsItsCardsAndIsRemembered() throws Exception {
        historyRow("دوست", "朋友", "péngyou", 1000);
        int lessonId = lesson("Animals", "بلی", "猫", "کتا", "狗");
        giveImages(lessonId, "بلی", "کتا");
        FlashCardActivity a = startFlashCards(false).get();
        assertEquals("History", text(a, R.id.tv_lesson_name));

        a.findViewById(R.id.history_type_spinner).performClick();
        android.widget.ListView list = a.findViewById(R.id.lv_histories);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Position 2 of the dropdown is expected to hold the lesson.
        assertEquals("Animals", ((Phrase) list.getAdapter().getItem(2)).getName());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Animals", text(a, R.id.tv_lesson_name));
        assertEquals("بلی", text(a, R.id.word));
        // The picked lesson's id is saved as the last viewed type, so the next start opens it.
        assertEquals(lessonId, prefs.getLastViewFlashcardType());

        FlashCardActivity again = start(FlashCardActivity.class, new Intent(context, FlashCardActivity.class));
        assertEquals("Animals", text(again, R.id.tv_lesson_name));
        assertEquals("بلی", text(again, R.id.word));
    }

    @Test
    public void lessonWordsWithoutImageGetOneFromTheWebInFlashAndPictureCards() throws Exception {
        standin.server.StandInServer.ensureStarted();
        int lessonId = lesson("Animals", "کتا", "狗", "سیب", "苹果");
        int dog = db.findWord(lessonId, "کتا").getId(), apple = db.findWord(lessonId, "سیب").getId();
        // Makes flash cards open on this lesson; only the word shown, the first one, gets an image
        // there, and the apple word stays without one until the picture cards show it.
        prefs.setLastViewFlashcardType(lessonId);
        FlashCardActivity a = startFlashCards(false).get();
        assertEquals("کتا", text(a, R.id.word));
        waitFor(() -> db.getWord(dog).getImageFile() != null);
        assertTrue(new File(context.getFilesDir(), db.getWord(dog).getImageFile()).exists());
        // The downloaded file must exist and must no longer be held open by the app.
        assertFalse(isOpen(new File(context.getFilesDir(), db.getWord(dog).getImageFile())));
        assertNull(db.getWord(apple).getImageFile());

        ImageFlashCardActivity b = start(ImageFlashCardActivity.class,
                lessonIntent(ImageFlashCardActivity.class, lessonId).putExtra("WORD", "سیب"));
        assertEquals("سیب", text(b, R.id.word));
        waitFor(() -> db.getWord(apple).getImageFile() != null);
        assertTrue(new File(context.getFilesDir(), db.getWord(apple).getImageFile()).exists());
        assertFalse(isOpen(new File(context.getFilesDir(), db.getWord(apple).getImageFile())));
    }

    @Test
    public void createLessonButtonOpensTheLessonEditor() {
        FlashCardActivity a = startFlashCards(false).get();
        View create = a.findViewById(R.id.btn_manual_create_flashcard);
        // Samples are marked installed and nothing is seeded, so the empty-state card with its
        // create button shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cv_no_data).getVisibility());
        assertEquals(View.VISIBLE, create.getVisibility());

        create.performClick();

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(AddLessonActivity.class.getName(), started.getComponent().getClassName());
        // The editor is started with BUSINESS_DIRECTION set to 4.
        assertEquals(4, started.getIntExtra("BUSINESS_DIRECTION", 0));
    }
}
