package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlatra.urduchinesetranslator.database.TranslatorDatabase;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: the app and its database, the main looper, bounded waits, lessons, the host's signals. */
public abstract class TestSupport {
    protected Application context;
    protected TranslatorDatabase db;

    @Before
    public void setUpApp() {
        // Speech engines and Glide are static: drop those of an earlier test so this test's app builds its own.
        SpeechManager.getInstance().shutdown();
        Glide.tearDown();
        context = RuntimeEnvironment.getApplication();
        db = new TranslatorDatabase(context);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper, its clock keeping pace, until background work (network, OCR, files) has
     * made the condition true; one minute at most. The clock lets layout frames run (Glide waits for them).
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(50);
        }
        idle();
        assertTrue("condition not reached", done.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    Intent lessonIntent(Class<?> cls, int lessonId) {
        return new Intent(context, cls).putExtra("LESSON_ID", lessonId);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A drag of one finger across the view at height y. */
    static void swipe(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** A lesson of the given words and their translations; returns its id. */
    int lesson(String name, String... wordsAndTranslations) {
        int id = db.insertLesson(name).getId();
        for (int i = 0; i < wordsAndTranslations.length; i += 2)
            db.saveWord(id, 0, wordsAndTranslations[i], wordsAndTranslations[i + 1], "ur", "zh", 1000 + i, "", null);
        return id;
    }

    /** Gives these words of the lesson a picture file, as a picked image leaves it. */
    void giveImages(int lessonId, String... words) throws Exception {
        for (String word : words) {
            int wordId = db.findWord(lessonId, word).getId();
            try (InputStream in = context.getResources().openRawResource(R.drawable.target);
                 FileOutputStream out = new FileOutputStream(context.getFilesDir() + "/img_" + wordId)) {
                in.transferTo(out);
            }
            db.updateWordImage(wordId, "img_" + wordId);
        }
    }

    /** The host's text-to-speech engine reports that it has started. */
    static void ttsReady(TextToSpeech tts) {
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }
}
