/*
 * Robolectric tests that drive MainActivity through its views. Each test starts the screen, types
 * into fields and clicks by view id, then checks view text and visibility, the latest toast, the
 * clipboard, intents the activity started, the speech engines' shadows, or history and favorite
 * rows read back from db. The helpers below follow each action with idle(), so every assertion
 * runs after that call. Tests that wait for a translated result call StandInServer.ensureStarted()
 * before starting the screen. A nested subclass changes what the ads_network resource reads so the
 * same screen runs with the other banner network.
 */
package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.media.AudioManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlatra.urduchinesetranslator.database.Flashcard;
import com.ixlatra.urduchinesetranslator.database.Phrase;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends TestSupport {
    @Before
    public void setUp() {
        // Both locales are registered with the shadowed text-to-speech engine before every test;
        // the speaking tests below rely on the Urdu engine and the Chinese engine.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ur", "PK"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh", "CN"));
    }

    private MainActivity start() {
        // The intent names MainActivity explicitly, and idle() runs after start so the tests see
        // the screen only once that call returns.
        MainActivity a = start(MainActivity.class, new Intent(context, MainActivity.class));
        idle();
        return a;
    }

    /**
     * The id must belong to an EditText or the cast throws ClassCastException; the tests also
     * write edt_result this way, so the result field is an EditText too.
     */
    private static void setText(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
        idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads back saved rows of one type. The tests below show that a translation writes type 1 and
     * the favorite icon writes type 2.
     */
    private List<Flashcard> rows(int type) {
        return db.searchHistoryByType("", type);
    }

    @Test
    public void translateShowsResultAndSavesHistoryRowWithRomanisation() throws Exception {
        standin.server.StandInServer.ensureStarted();
        MainActivity a = start();
        setText(a, R.id.edt_input, "پانی");
        click(a, R.id.img_result);
        // The answer is not there when click returns, so the test waits until the result field is
        // filled before reading it.
        waitFor(() -> !text(a, R.id.edt_result).isEmpty());

        String result = text(a, R.id.edt_result);
        assertEquals("水", result);
        List<Flashcard> history = rows(1);
        assertEquals(1, history.size());
        assertEquals("پانی", history.get(0).getText());
        assertEquals(result, history.get(0).getTranslation());
        // Only non-empty is checked, so any romanisation passes as long as one is stored with the
        // row.
        assertNotEquals("", history.get(0).getPronunciation());
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_copy).getVisibility());
        // the result row stays above the new-feature card
        int[] copy = new int[2], card = new int[2];
        // Index 1 of each location array is the vertical position in the window.
        a.findViewById(R.id.img_copy).getLocationInWindow(copy);
        a.findViewById(R.id.cv_new_feature).getLocationInWindow(card);
        // The bottom edge of the copy icon (its top plus its height) must not pass the top of the
        // card. For example, a top of 400 and a height of 48 give 448, which must be at most
        // card[1].
        assertTrue(copy[1] + a.findViewById(R.id.img_copy).getHeight() <= card[1]);
    }

    @Test
    public void rotateTranslatesTheInputTheOtherWayAndAfterATranslationTheResultBack() throws Exception {
        standin.server.StandInServer.ensureStarted();
        MainActivity a = start();
        setText(a, R.id.edt_input, "水");
        click(a, R.id.img_rotate);
        // With Chinese text in the input and the default Urdu-to-Chinese labels, rotate translates
        // from Chinese to Urdu; the stored row records zh to ur.
        waitFor(() -> "پانی".equals(text(a, R.id.edt_result)));
        List<Flashcard> history = rows(1);
        assertEquals(1, history.size());
        assertEquals("zh", history.get(0).getFromLanguage());
        assertEquals("ur", history.get(0).getToLanguage());

        // after a translation the swap moves the result into the input, and that is translated back
        click(a, R.id.img_rotate);
        // The second rotate adds a second history row, so the test waits for the count to reach 2
        // rather than for a text change.
        waitFor(() -> rows(1).size() == 2);
        assertEquals("水", text(a, R.id.edt_result));
        // Both rows are in history and their order is not asserted, so the Urdu-to-Chinese row is
        // picked by its source language.
        Flashcard back = rows(1).stream().filter(f -> "ur".equals(f.getFromLanguage())).findFirst().get();
        assertEquals("پانی", back.getText());
        assertEquals("水", back.getTranslation());
    }

    @Test
    public void pasteFillsTheInputAndTranslatesIt() throws Exception {
        standin.server.StandInServer.ensureStarted();
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("clip", "کتاب گھر"));
        MainActivity a = start();
        click(a, R.id.img_paste);
        // The input is checked right after the click, before the translation that paste triggers
        // is awaited.
        assertEquals("کتاب گھر", text(a, R.id.edt_input));
        waitFor(() -> !text(a, R.id.edt_result).isEmpty());
        assertEquals("书家", text(a, R.id.edt_result));
        assertEquals(1, rows(1).size());
    }

    @Test
    public void pasteOfALinkClipAfterErasingFillsTheInputWithTheLink() {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://example.com/page")));
        MainActivity a = start();
        setText(a, R.id.edt_input, "کتاب");
        click(a, R.id.img_eraser);
        // After erasing, the paste icon must be visible before it can be clicked.
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_paste).getVisibility());
        click(a, R.id.img_paste);
        assertEquals("https://example.com/page", text(a, R.id.edt_input));
    }

    @Test
    public void leavingDuringATranslationLeavesTranslateAndRotateUsableOnReturn() {
        // The controller is built here instead of using start() so the test can drive pause, stop,
        // restart and resume itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup();
        MainActivity a = controller.get();
        setText(a, R.id.edt_input, "پانی");
        // No idle() follows this click, so the translation is still in flight and the progress bar
        // shows while the screen is left.
        a.findViewById(R.id.img_result).performClick();   // the user leaves before the answer comes
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb_translating).getVisibility());
        controller.pause().stop();
        controller.restart().resume();
        idle();
        // On return the progress bar must be hidden and both buttons enabled, even though the
        // pending answer never arrived.
        assertEquals(View.GONE, a.findViewById(R.id.pb_translating).getVisibility());
        assertTrue(a.findViewById(R.id.img_result).isEnabled());
        assertTrue(a.findViewById(R.id.img_rotate).isEnabled());
    }

    @Test
    public void translateRefusesEmptyInputAndMissingNetworkAndSavesNothing() {
        MainActivity a = start();
        // Input of spaces alone is refused as empty.
        setText(a, R.id.edt_input, "   ");
        click(a, R.id.img_result);
        assertEquals(a.getString(R.string.prompt_input_empty), ShadowToast.getTextOfLatestToast());

        // With no active network the shadow reports the device offline; the empty check is tested
        // first, then this one.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        setText(a, R.id.edt_input, "پانی");
        click(a, R.id.img_result);
        assertEquals(a.getString(R.string.internet_not_connected), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt may leave a history row.
        assertTrue(rows(1).isEmpty());
    }

    @Test
    public void swapExchangesLabelsTextsAndStoredDirection() {
        MainActivity a = start();
        assertEquals("Urdu", text(a, R.id.txt_first_language));
        setText(a, R.id.edt_input, "A");
        setText(a, R.id.edt_result, "B");
        // Clicking the first language label swaps both labels and both texts, and stores zh as
        // FROM_LANGUAGE in the named preferences file.
        click(a, R.id.txt_first_language);

        assertEquals("Chinese", text(a, R.id.txt_first_language));
        assertEquals("Urdu", text(a, R.id.txt_second_language));
        assertEquals("B", text(a, R.id.edt_input));
        assertEquals("A", text(a, R.id.edt_result));
        assertEquals("zh", a.getSharedPreferences("preference_translator_key", Context.MODE_PRIVATE)
                .getString("FROM_LANGUAGE", ""));
    }

    @Test
    public void voiceInputAsksTheRecogniserAndFillsTheInput() {
        MainActivity a = start();
        click(a, R.id.img_voice);
        // The recogniser intent is taken from the shadow, which removes it from the queue of
        // started activities.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(100, asked.requestCode);
        // The default source language is Urdu, so the recogniser is asked for ur_PK with request
        // code 100.
        assertEquals("ur_PK", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("سلام دنیا", "سلام")));
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        idle();
        assertEquals("سلام دنیا", text(a, R.id.edt_input));
        // Voice input only fills the field; it does not translate, so no history row is written.
        assertTrue(rows(1).isEmpty());
    }

    @Test
    public void speakInputAndResultUseTheEngineOfEachLanguageButNotInSilentMode() {
        MainActivity a = start();
        // Both engines are made ready before speaking; the first speaks the Urdu input and the
        // second the Chinese result.
        ttsReady(SpeechManager.getFirstTts());
        ttsReady(SpeechManager.getSecondTts());
        setText(a, R.id.edt_input, "سلام");
        setText(a, R.id.edt_result, "你好");
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_speak_input).getVisibility());
        click(a, R.id.img_speak_input);
        click(a, R.id.img_speak_result);
        assertEquals("سلام", shadowOf(SpeechManager.getFirstTts()).getLastSpokenText());
        assertEquals("你好", shadowOf(SpeechManager.getSecondTts()).getLastSpokenText());

        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The last spoken text is cleared first, so the null check proves nothing new was spoken
        // in silent mode, where only the volume toast appears.
        shadowOf(SpeechManager.getFirstTts()).clearLastSpokenText();
        click(a, R.id.img_speak_input);
        assertEquals(a.getString(R.string.volume_is_off), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SpeechManager.getFirstTts()).getLastSpokenText());
    }

    @Test
    public void urduResultOffersNoSpeechWhileOnlyTheChineseEngineIsReady() throws Exception {
        standin.server.StandInServer.ensureStarted();
        MainActivity a = start();
        // Only the second engine is ready, so after a Chinese-to-Urdu translation the result's
        // speak icon stays hidden.
        ttsReady(SpeechManager.getSecondTts());
        setText(a, R.id.edt_input, "水");
        click(a, R.id.img_rotate);
        waitFor(() -> "پانی".equals(text(a, R.id.edt_result)));
        assertEquals(View.GONE, a.findViewById(R.id.img_speak_result).getVisibility());
    }

    @Test
    public void copyShareAndFavoriteTheResult() {
        MainActivity a = start();
        setText(a, R.id.edt_input, "سلام");
        setText(a, R.id.edt_result, "你好");
        click(a, R.id.img_copy);
        ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied clip carries the label TRANSLATE_RESULT and the result text as its first
        // item.
        assertEquals("TRANSLATE_RESULT", cb.getPrimaryClip().getDescription().getLabel().toString());
        assertEquals("你好", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        click(a, R.id.img_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share opens a chooser that wraps the ACTION_SEND intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("你好", send.getStringExtra(Intent.EXTRA_TEXT));

        click(a, R.id.img_favorite);
        // The favorite row stores the current direction, which is Urdu to Chinese by default.
        List<Flashcard> favorites = rows(2);
        assertEquals(1, favorites.size());
        assertEquals("سلام", favorites.get(0).getText());
        assertEquals("你好", favorites.get(0).getTranslation());
        assertEquals("ur", favorites.get(0).getFromLanguage());
        assertEquals("zh", favorites.get(0).getToLanguage());
        assertEquals(a.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newFeatureCardOpensFlashCardsOfFirstLesson() {
        // The lesson is inserted before the screen starts, so the card has a lesson to open.
        Phrase lesson = db.insertLesson("Greetings");
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cv_new_feature).getVisibility());
        click(a, R.id.btn_new_feature_learn_more);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FlashCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals((int) lesson.getId(), next.getIntExtra("LESSON_ID", -1));
        // The learn-more button also switches the preference off, so the card is not offered
        // again.
        assertEquals(3, next.getIntExtra("DIRECTION", -1));
        assertFalse(new AppPreferences(context).isShowNewFeature());
    }

    @Test
    public void newFeatureCloseHidesCardForGood() {
        MainActivity a = start();
        click(a, R.id.btn_new_feature_close);
        assertEquals(View.GONE, a.findViewById(R.id.cv_new_feature).getVisibility());
        assertFalse(new AppPreferences(context).isShowNewFeature());
        // A fresh screen reads the same preference, so the closed card stays hidden after
        // restarting.
        MainActivity again = start();
        assertEquals(View.GONE, again.findViewById(R.id.cv_new_feature).getVisibility());
    }

    private static void clickRow(MainActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.rv_left_menu);
        MenuAdapter adapter = (MenuAdapter) list.getAdapter();
        // A holder is created and bound for the position directly instead of using an attached
        // child, so any row can be clicked whatever the list has laid out.
        MenuAdapter.MenuViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.itemLayout.performClick();
        idle();
    }

    private static String nextClass(MainActivity a) {
        // Taking the next started activity removes it from the shadow's queue; if nothing was
        // started, the null result throws here.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuOpensDrawerWhoseRowsOpenTheirDestinationsAfterTheInterstitial() {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        click(a, R.id.img_menu);
        // Nothing draws here, so the test drives the drawer's slide frame by frame.
        for (int i = 0; i < 60 && !drawer.isDrawerOpen(android.view.Gravity.START); i++) {
            idle(16);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));

        // Each row click is followed by reading its intent, so later checks see only the intent of
        // their own row.
        clickRow(a, 1);
        assertEquals(FavoriteActivity.class.getName(), nextClass(a));
        clickRow(a, 2);
        assertEquals(HistoryActivity.class.getName(), nextClass(a));
        clickRow(a, 4);
        assertEquals(FlashCardActivity.class.getName(), nextClass(a));
        clickRow(a, 5);
        assertEquals(YourLessonsActivity.class.getName(), nextClass(a));
        clickRow(a, 6);
        assertEquals(SettingActivity.class.getName(), nextClass(a));
        clickRow(a, 8);
        // Row 8 shares the app: the chooser's wrapped send intent carries a text containing the
        // store details link.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.ixlatra.urduchinesetranslator"));
        clickRow(a, 9);
        assertEquals("market://details?id=com.ixlatra.urduchinesetranslator", shadowOf(a).getNextStartedActivity().getDataString());
        clickRow(a, 10);
        assertEquals("market://search?q=pub:" + a.getString(R.string.developer_id), shadowOf(a).getNextStartedActivity().getDataString());
        clickRow(a, 12);
        assertEquals(a.getString(R.string.private_policy_url), shadowOf(a).getNextStartedActivity().getDataString());
        // Row 7 starts no activity; the null also shows that every earlier intent was already
        // taken from the queue.
        clickRow(a, 7);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void quickTranslateAsksOverlayPermissionThenStartsService() {
        MainActivity a = start();
        // With overlay drawing denied, row 3 asks for the overlay permission screen with request
        // code 2084.
        ShadowSettings.setCanDrawOverlays(false);
        clickRow(a, 3);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(2084, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // Once drawing is allowed, delivering the result to the activity makes it start the
        // watcher service.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(CBTranslatorWatcherService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void admobBannerWithoutFillGivesWayAndStartAppBannerIsRemoved() {
        MainActivity a = start();
        // With the default network, the AdMob banner hides itself when it gets no ad, and the
        // StartApp view is no longer in the hierarchy.
        assertEquals(View.GONE, a.findViewById(R.id.admobAdView).getVisibility());
        assertNull(a.findViewById(R.id.startappAdView));
        RelativeLayout.LayoutParams card = (RelativeLayout.LayoutParams) a.findViewById(R.id.cv_new_feature).getLayoutParams();
        // With both banners out of the way, the new-feature card sits at the bottom of its parent.
        assertEquals(RelativeLayout.TRUE, card.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }

    /** The same screen with `ads_network` read as STARTAPP (the string resource chooses the network). */
    public static class StartAppMainActivity extends MainActivity {
        /**
         * Built once on the first call and then reused for every later call.
         */
        private Resources startAppResources;

        @Override
        public Resources getResources() {
            if (startAppResources == null) {
                Resources base = super.getResources();
                // The wrapper shares the base assets, display metrics and configuration and
                // changes only the ads_network text; getString reads through getText, so it sees
                // STARTAPP as well.
                startAppResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public CharSequence getText(int id) {
                        return id == R.string.ads_network ? "STARTAPP" : super.getText(id);
                    }
                };
            }
            return startAppResources;
        }
    }

    @Test
    public void startAppBannerWithoutFillGivesWayAndDrawerRowStillNavigates() {
        // Robolectric creates the subclass passed as the class argument, so the overridden
        // resources apply from the first lookup.
        MainActivity a = start(StartAppMainActivity.class, new Intent(context, MainActivity.class));
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.admobAdView).getVisibility());
        // Under StartApp the StartApp view stays in the layout but is hidden once it gets no ad,
        // like the AdMob one.
        assertEquals(View.GONE, a.findViewById(R.id.startappAdView).getVisibility());
        RelativeLayout.LayoutParams content = (RelativeLayout.LayoutParams) a.findViewById(R.id.main_content).getLayoutParams();
        // The main content is placed above the new-feature card instead.
        assertEquals(R.id.cv_new_feature, content.getRule(RelativeLayout.ABOVE));
        // Row 6 still opens settings when the StartApp network is chosen.
        clickRow(a, 6);
        assertEquals(SettingActivity.class.getName(), nextClass(a));
    }
}
