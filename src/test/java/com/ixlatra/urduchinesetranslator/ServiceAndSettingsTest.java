/*
 * Tests the floating quick-translate service and the settings, drawer menu and ads-version
 * screens. The service's windows are read from the shadow window manager, and each test picks out
 * the panel or bubble by a view id it contains. Translations are awaited with waitFor and then
 * checked in the history database through db. setUp stores the Urdu-to-Chinese pair in the
 * preferences file the app reads, so the service and screens start from that pair. Settings tests
 * drive seek bars, switches and dialogs, then read the outcome back through AppPreferences, the
 * audio service, the TTS shadow or the intents that were started.
 */
package com.ixlatra.urduchinesetranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;


import androidx.recyclerview.widget.RecyclerView;

import com.ixlatra.urduchinesetranslator.database.Flashcard;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.skyfishjy.library.RippleBackground;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndSettingsTest extends TestSupport {

    /**
     * Opened in setUp and read again by the swap test to see the pair the service saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // commit writes synchronously, so the pair is in place before any test body starts the
        // service or an activity.
        prefs = context.getSharedPreferences("preference_translator_key", Context.MODE_PRIVATE);
        // the pair MainActivity saves when the user has chosen Urdu -> Chinese
        prefs.edit().putString("FROM_LANGUAGE", "ur").putString("TO_LANGUAGE", "zh").commit();
    }

    // ---------- quick-translate overlay service ----------

    private ServiceController<CBTranslatorWatcherService> startService() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(CBTranslatorWatcherService.class).create().startCommand(0, 1);
    }

    private List<View> overlayViews(CBTranslatorWatcherService service) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        // A copy of the list, so windows the service adds or removes later do not change a list a
        // caller is iterating.
        return new ArrayList<>(shadow.getViews());
    }

    private View findOverlay(CBTranslatorWatcherService service, int id) {
        // Returns the first window whose tree contains the id; null means no such window, which
        // the tests use to assert that a panel or bubble is gone.
        for (View v : overlayViews(service))
            if (v.findViewById(id) != null)
                return v;
        return null;
    }

    @Test
    public void serviceShowsPanelAndTranslatesTypedTextAndSavesHistory() throws Exception {
        standin.server.StandInServer.ensureStarted();
        CBTranslatorWatcherService service = startService().get();
        View panel = findOverlay(service, R.id.edt_service_input);
        assertNotNull("panel added as overlay window", panel);
        // The panel's language label reads the name of the saved source language.
        assertEquals("Urdu", text(panel, R.id.txt_service_first_language));
        panel.findViewById(R.id.img_result).performClick();
        // Empty input only shows a prompt: nothing is translated and no history row is written.
        assertEquals(context.getString(R.string.prompt_input_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.searchHistoryByType("", 1).size());

        ((EditText) panel.findViewById(R.id.edt_service_input)).setText("سلام دوست");
        panel.findViewById(R.id.img_result).performClick();
        EditText result = panel.findViewById(R.id.edt_service_result);
        // The translation arrives asynchronously, so the result field is polled for it.
        waitFor(() -> "你好朋友".equals(result.getText().toString()));
        // Type 1 rows hold the translation history; the favorites test reads type 2 instead.
        ArrayList<Flashcard> rows = db.searchHistoryByType("", 1);
        assertEquals(1, rows.size());
        assertEquals("سلام دوست", rows.get(0).getText());
        assertEquals("你好朋友", rows.get(0).getTranslation());
        // The pronunciation is saved in the same row as the text and its translation.
        assertEquals("nǐ hǎo péngyou", rows.get(0).getPronunciation());
    }

    @Test
    public void serviceSwapSavesPairAndTranslatesResultBack() throws Exception {
        standin.server.StandInServer.ensureStarted();
        CBTranslatorWatcherService service = startService().get();
        View panel = findOverlay(service, R.id.edt_service_input);
        ((EditText) panel.findViewById(R.id.edt_service_result)).setText("你好");

        // Rotating swaps the saved pair, moves the result into the input and translates it back
        // the other way.
        panel.findViewById(R.id.img_service_rotate).performClick();

        assertEquals("zh", prefs.getString("FROM_LANGUAGE", ""));
        assertEquals("ur", prefs.getString("TO_LANGUAGE", ""));
        assertEquals("Chinese", text(panel, R.id.txt_service_first_language));
        assertEquals("你好", ((EditText) panel.findViewById(R.id.edt_service_input)).getText().toString());
        EditText result = panel.findViewById(R.id.edt_service_result);
        waitFor(() -> "سلام".equals(result.getText().toString()));
    }

    @Test
    public void serviceSpeaksCopiesFavoritesAndClears() {
        CBTranslatorWatcherService service = startService().get();
        View panel = findOverlay(service, R.id.edt_service_input);
        EditText input = panel.findViewById(R.id.edt_service_input);
        EditText output = panel.findViewById(R.id.edt_service_result);
        input.setText("پانی");
        output.setText("水");

        // the TTS engine's part: it finishes its start, first without and then with Chinese voice data
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ttsReady(tts);
        panel.findViewById(R.id.img_service_speak).performClick();
        // Without Chinese voice data nothing is spoken; a not-supported toast is shown instead.
        assertNull(shadowOf(tts).getLastSpokenText());
        assertEquals(context.getString(R.string.language_not_supported), ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh"));
        panel.findViewById(R.id.img_service_speak).performClick();
        // Once the locale is available, the result text, not the input, is spoken.
        assertEquals("水", shadowOf(tts).getLastSpokenText());

        panel.findViewById(R.id.img_service_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip holds the result text.
        assertEquals("水", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        panel.findViewById(R.id.img_service_share).performClick();
        // The chooser is started through the application context, which is why it is read from the
        // context's shadow.
        Intent chooser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("水", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        panel.findViewById(R.id.img_service_favorite).performClick();
        // Favoriting writes a type 2 row carrying the result as its translation.
        ArrayList<Flashcard> favorites = db.searchHistoryByType("", 2);
        assertEquals(1, favorites.size());
        assertEquals("水", favorites.get(0).getTranslation());

        panel.findViewById(R.id.img_service_clear).performClick();
        // Clearing empties both fields.
        assertEquals("", input.getText().toString());
        assertEquals("", output.getText().toString());
    }

    @Test
    public void serviceMinimisesToBubbleAndBack() {
        CBTranslatorWatcherService service = startService().get();
        View panel = findOverlay(service, R.id.edt_service_input);

        // Minimising removes the panel window and adds a bubble window in its place.
        panel.findViewById(R.id.iv_minimize).performClick();
        idle();
        View bubble = findOverlay(service, R.id.collapsed_iv);
        assertNotNull("bubble shown", bubble);
        assertNull("panel gone", findOverlay(service, R.id.edt_service_input));
        // The bubble's ripple animation starts as soon as it is shown.
        assertTrue(((RippleBackground) bubble.findViewById(R.id.content)).isRippleAnimationRunning());

        // a short tap on the bubble
        View collapsed = bubble.findViewById(R.id.collapsed_iv);
        // Down and up 50 ms apart and one pixel apart, which the bubble treats as a tap rather
        // than a drag.
        long t = SystemClock.uptimeMillis();
        collapsed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        collapsed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 21, 21, 0));
        idle();

        assertNotNull("panel back", findOverlay(service, R.id.edt_service_input));
        assertNull("bubble gone", findOverlay(service, R.id.collapsed_iv));
    }

    /**
     * x stays fixed at 20, so only vertical movement is simulated.
     */
    private static void touch(View v, int action, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 20, y, 0));
    }

    private static int windowY(View panel) {
        // where the window manager holds the window, not the view's own params object
        WindowManager.LayoutParams attrs = ReflectionHelpers.getField(panel.getViewRootImpl(), "mWindowAttributes");
        return attrs.y;
    }

    @Test
    public void serviceDraggedPanelIsPutBackInsideTheScreenOnRelease() {
        CBTranslatorWatcherService service = startService().get();
        View panel = findOverlay(service, R.id.edt_service_input);
        View handle = panel.findViewById(R.id.iv_move);
        // Screen height in pixels from the display metrics; the drags below go three screen
        // heights past an edge.
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // dragged down past the bottom edge and released there
        touch(handle, MotionEvent.ACTION_DOWN, 100);
        // With an 800-pixel screen, the drag goes from y=100 to y=2500, far past the bottom.
        touch(handle, MotionEvent.ACTION_MOVE, 100 + 3 * screenHeight);
        touch(handle, MotionEvent.ACTION_UP, 100 + 3 * screenHeight);
        idle();
        // On release the window must be pulled back so that its bottom edge sits above the
        // screen's bottom.
        assertTrue("panel back above the bottom edge", windowY(panel) + panel.getHeight() < screenHeight);

        // dragged up past the top edge and released there
        touch(handle, MotionEvent.ACTION_DOWN, 300);
        touch(handle, MotionEvent.ACTION_MOVE, 300 - 3 * screenHeight);
        touch(handle, MotionEvent.ACTION_UP, 300 - 3 * screenHeight);
        idle();
        // Dragged above the top, the window's y is clamped to exactly 0.
        assertEquals(0, windowY(panel));
    }

    @Test
    public void serviceCloseStopsItself() {
        CBTranslatorWatcherService service = startService().get();
        View panel = findOverlay(service, R.id.edt_service_input);
        panel.findViewById(R.id.close_button).performClick();
        idle();
        // The close button stops the service from within itself and removes the panel window.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(findOverlay(service, R.id.edt_service_input));
    }

    @Test
    public void serviceNotificationOpensSettings() {
        CBTranslatorWatcherService service = startService().get();
        // The service runs in the foreground, with a notification under the service's own
        // notificationId.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(CBTranslatorWatcherService.notificationId, shadowOf(service).getLastForegroundNotificationId());

        // The notification's PendingIntent opens SettingActivity, which must build its
        // quick-translate row.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SettingActivity.class.getName(), target.getComponent().getClassName());
        SettingActivity settings = start(SettingActivity.class, target);
        assertNotNull(settings.findViewById(R.id.ll_open_service));
    }

    // ---------- settings ----------

    private SettingActivity startSettings() {
        return start(SettingActivity.class, new Intent(context, SettingActivity.class));
    }

    @Test
    public void settingsTextSizeDialogSavesSizeUsedByMainActivity() {
        SettingActivity activity = startSettings();
        // The text-size dialog shows an Urdu sample first.
        activity.findViewById(R.id.ll_textsize).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView sample = dialog.findViewById(R.id.tv_sample_text);
        assertEquals("آپ کیسے ہیں", sample.getText().toString());

        ToggleSwitch toggle = dialog.findViewById(R.id.ts_toggle_language);
        // The toggle's second child switches the sample to Chinese.
        toggle.getChildAt(1).performClick();
        assertEquals("你好吗", sample.getText().toString());

        ListView sizes = dialog.findViewById(R.id.lv_fontsize_selection);
        // The entry at position 5 is the one expected to store size 28.
        sizes.performItemClick(null, 5, 5);
        dialog.findViewById(R.id.btn_ok).performClick();

        // The size is saved as an int under preference_textsize_key, and the settings row shows it
        // as text.
        assertEquals(28, prefs.getInt("preference_textsize_key", 0));
        assertEquals("28", text(activity, R.id.txt_textsize));

        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        // The saved size is in sp, so its pixel size is 28 times scaledDensity; at scaledDensity
        // 1.0 that is 28 px.
        float expected = 28 * main.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(expected, ((EditText) main.findViewById(R.id.edt_input)).getTextSize(), 0.01f);
    }

    @Test
    public void settingsSpeechRateIsSavedAndSpoken() {
        SettingActivity activity = startSettings();
        // Urdu (Pakistan) is made available before the first engine finishes its init.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ur", "PK"));
        TextToSpeech first = SpeechManager.getFirstTts();
        ttsReady(first);

        ((SeekBar) activity.findViewById(R.id.sb_speech_rate)).setProgress(5);

        // Progress 5 is saved as a speech rate of 0.5.
        assertEquals(0.5f, new AppPreferences(context).getSpeechRate(), 0.001f);
        // Changing the rate immediately speaks the sample text with the first engine.
        assertEquals(context.getString(R.string.sample_text), shadowOf(first).getLastSpokenText());
    }

    @Test
    public void settingsVolumeSetsMediaVolume() {
        SettingActivity activity = startSettings();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The target always differs from the current volume, so the change can be observed: 3
        // becomes 4, and anything else becomes 3.
        int target = audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3 ? 4 : 3;
        ((SeekBar) activity.findViewById(R.id.sb_volume)).setProgress(target);
        assertEquals(target, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void settingsSwitchesAndIntervalWriteAppPreferences() {
        SettingActivity activity = startSettings();
        Switch autoSlide = activity.findViewById(R.id.sw_auto_slide);
        Switch autoSpeak = activity.findViewById(R.id.sw_auto_speak);
        // Auto slide starts out on; clicking each switch flips it off.
        assertTrue(autoSlide.isChecked());

        autoSlide.performClick();
        autoSpeak.performClick();
        ((SeekBar) activity.findViewById(R.id.sb_flashcard_interval)).setProgress(7);

        AppPreferences stored = new AppPreferences(context);
        assertFalse(stored.isAutoSlide());
        assertFalse(stored.isAutoSpeak());
        // The interval seek bar's progress is saved as is, and its label shows the same number.
        assertEquals(7, stored.getFlashcardInterval());
        assertEquals("7", text(activity, R.id.tv_flashcard_interval_value));
    }

    @Test
    public void settingsQuickTranslateAsksOverlayPermissionThenStartsService() {
        // Without overlay permission, tapping the row asks for it and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        SettingActivity activity = startSettings();
        activity.findViewById(R.id.ll_open_service).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The permission request goes out with request code 2084.
        assertEquals(2084, request.requestCode);
        assertNull(shadowOf(context).getNextStartedService());

        // the user grants the permission and taps the row again
        ShadowSettings.setCanDrawOverlays(true);
        // After the permission is granted, the same tap starts the service instead.
        activity.findViewById(R.id.ll_open_service).performClick();
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(CBTranslatorWatcherService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void settingsBannerGivesWayWhenNoAdComes() {
        SettingActivity activity = startSettings();
        idle();
        // AdMob is the configured network: the StartApp view is taken out, the unfilled AdView hides
        assertNull(activity.findViewById(R.id.startappAdView));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void adsShownAfterTheManagerIsReleasedAreSkipped() {
        SettingActivity activity = startSettings();
        // Once released, the manager's show calls with no listener, a null listener or a real
        // listener must all return without throwing.
        AdManager ads = new AdManager(activity);
        ads.release();
        ads.showAd();
        ads.showAdWithListener(null);
        ads.showAdWithListener(new AdDisplayListener() {
            @Override public void adHidden(Ad ad) { }
            @Override public void adDisplayed(Ad ad) { }
            @Override public void adClicked(Ad ad) { }
            @Override public void adNotDisplayed(Ad ad) { }
        });
    }

    // ---------- drawer menu ----------

    @Test
    public void menuRowBoundWhereADividerWasShowsItsTitleAndIcon() {
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        RecyclerView list = main.findViewById(R.id.rv_left_menu);
        MenuAdapter adapter = (MenuAdapter) list.getAdapter();
        // The holder is created for the view type of position 7, which shows a divider.
        MenuAdapter.MenuViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(7));
        adapter.bindViewHolder(holder, 7);
        assertEquals(View.VISIBLE, holder.dividerLayout.getVisibility());

        // scrolling hands the divider's holder to the share row
        adapter.bindViewHolder(holder, 8);
        assertEquals(View.VISIBLE, holder.titleView.getVisibility());
        assertEquals(View.VISIBLE, holder.iconView.getVisibility());
        assertEquals(context.getString(R.string.share), holder.titleView.getText().toString());
        assertEquals(View.GONE, holder.dividerLayout.getVisibility());
    }

    @Test
    public void menuIconIdsNameTheRippleAttributesOfThisBuild() {
        List<String> names = new ArrayList<>();
        // Each id must be an attribute resource, and the names must come in exactly this order.
        for (int id : MenuIcons.iconIds) {
            assertEquals("attr", context.getResources().getResourceTypeName(id));
            names.add(context.getResources().getResourceEntryName(id));
        }
        assertEquals(java.util.Arrays.asList("rb_color", "rb_duration", "rb_radius", "rb_rippleAmount",
                "rb_scale", "rb_strokeWidth", "rb_type"), names);
    }

    // ---------- ads-version screen ----------

    @Test
    public void settingsAndAdsVersionShowTheBackArrowInTheirHeaderAndTheSettingsBelowIt() {
        SettingActivity settings = startSettings();
        AdsVersionActivity adsVersion = start(AdsVersionActivity.class, new Intent(context, AdsVersionActivity.class));
        idle();
        // dp is converted to pixels through the display density.
        float dp = context.getResources().getDisplayMetrics().density;
        View list = settings.findViewById(R.id.sv_content);
        // The settings content starts no lower than 56 dp and has a nonzero height.
        assertTrue(list.getTop() <= 56 * dp && list.getHeight() > 0);
        // Both back arrows are 48 dp tall, rounded to whole pixels.
        assertEquals(Math.round(48 * dp), settings.findViewById(R.id.img_back).getHeight());
        assertEquals(Math.round(48 * dp), adsVersion.findViewById(R.id.img_back).getHeight());
    }


    @Test
    public void adsVersionBackGoesToMain() {
        AdsVersionActivity activity = start(AdsVersionActivity.class, new Intent(context, AdsVersionActivity.class));
        activity.findViewById(R.id.img_back).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Back starts MainActivity with CLEAR_TOP set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
