/*
 * Runs the settings screen, which covers text size, speech rate, media volume, flashcard
 * auto-slide, auto-speak and interval, and a row that starts the watcher service, with an ad
 * banner under the scrolling content. Values are kept in the SharedPreferences file
 * "preference_translator_key" or through AppPreferences, and each control saves its change as it
 * happens. The text size is the exception, saved only when the dialog's OK is pressed. onCreate
 * binds the views, builds the text-size dialog handler and sets up ads. onStart starts TTS and
 * fills languageCode and locale before any seek bar can call speakSample. onStop stops speech and
 * drops its listeners.
 */
package com.ixlatra.urduchinesetranslator;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.ixlatra.urduchinesetranslator.util.SpeechManager;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import java.util.Arrays;
import java.util.Locale;

/**
 * Settings screen; most handlers capture these fields, so views must be bound in onCreate before
 * any listener can fire.
 */
public class SettingActivity extends BaseActivity {

    private LinearLayout openServiceLayout;

    private LinearLayout textSizeLayout;
    private TextView textSizeValue;
    private View backButton;

    /**
     * Bound each time the text-size dialog opens, so it always points at the toggle of the latest
     * dialog.
     */
    private ToggleSwitch languageToggle;

    /**
     * Language id read from AppPreferences in onStart; speakSample compares it with
     * first_language_id to choose which TTS engine to use.
     */
    private String languageCode;
    /**
     * Built in onStart from languageCode plus the matching country code resource; used only to ask
     * the engine whether that language is available.
     */
    Locale locale;

    /**
     * Text sizes in sp, stored as strings; the chosen one is parsed to int and saved under
     * preference_textsize_key.
     */
    private String[] textSizes;
    private String[] speechRates;

    /**
     * Raw "sample text,language id" entries; sampleTexts and sampleLanguageIds are parallel arrays
     * split from them, sharing the same index.
     */
    private String[] sampleTextArrays;
    private String[] sampleLanguageIds;
    private String[] sampleTexts;

    private SeekBar volumeSeekBar;
    private Switch autoSlideSwitch;
    private Switch autoSpeakSwitch;
    private SeekBar speechRateSeekBar;
    private SeekBar flashcardIntervalSeekBar;
    private TextView flashcardIntervalValue;
    /**
     * Wrapper used for speech rate, auto-slide, auto-speak, flashcard interval and the
     * from-language.
     */
    private AppPreferences prefs;

    private ScrollView contentScrollView;

    /**
     * Shared by the back icon; behaves the same as the system back key.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
    /**
     * Opened in onCreate; also holds preference_active, which the lifecycle methods toggle.
     */
    private SharedPreferences sharedPreferences;


    // Admob/StartApp
    private AdManager adManager = null;
    private AdView adView;
    private Banner startAppBanner;
    private RelativeLayout contentLayout;

    /**
     * Shows only one network's banner: the other banner view is removed from the layout. The
     * scroll view is anchored above whichever banner actually loads.
     */
    private void setupAds() {
        adManager = new AdManager(this);

        adView = (AdView) findViewById(R.id.adView);
        startAppBanner = (Banner) findViewById(R.id.startappAdView);

        contentLayout = (RelativeLayout) findViewById(R.id.rl_content_view);

        // AdManager decides the network; the AdMob branch removes the StartApp view, and the else
        // branch removes the AdView.
        if (adManager.isAdMob()) {

            adView.loadAd(adManager.getAdRequest());

            if (startAppBanner != null && contentLayout != null)
                contentLayout.removeView(startAppBanner);

            if (adView != null) {
                // On failure the ABOVE rule is dropped so the content reaches the bottom edge. On
                // success it is re-added against the AdView so the banner does not cover the last
                // settings rows.
                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        adView.setVisibility(View.GONE);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentScrollView.getLayoutParams();
                        // removeRule needs API 17 or later; it is done before any addRule so the
                        // rule is never stacked twice.
                        params.removeRule(RelativeLayout.ABOVE);
                    }

                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentScrollView.getLayoutParams();
                        // Removing first keeps a single ABOVE rule even if this callback fires for
                        // every refreshed ad.
                        params.removeRule(RelativeLayout.ABOVE);
                        params.addRule(RelativeLayout.ABOVE, R.id.adView);
                    }
                });
            }

            if (startAppBanner != null)
                startAppBanner.setVisibility(View.GONE);

        } else { // StartApp

            if (adView != null) {
                adView.setVisibility(View.GONE);

                if (contentLayout != null)
                    contentLayout.removeView(adView);
            }

            if (startAppBanner != null) {
                // Mirrors the AdMob listener: on receive the content sits above startappAdView,
                // and on failure it stretches to the bottom.
                startAppBanner.setBannerListener(new BannerListener() {
                    @Override
                    public void onReceiveAd(View view) {
                        startAppBanner.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentScrollView.getLayoutParams();
                        params.removeRule(RelativeLayout.ABOVE);
                        params.addRule(RelativeLayout.ABOVE, R.id.startappAdView);
                    }

                    @Override
                    public void onFailedToReceiveAd(View view) {
                        startAppBanner.setVisibility(View.GONE);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentScrollView.getLayoutParams();
                        params.removeRule(RelativeLayout.ABOVE);
                    }

                    @Override
                    public void onClick(View view) {

                    }

                    @Override
                    public void onImpression(View view) {

                    }
                });
            }
        }
    }

    /**
     * Initializes the shared SpeechManager with the application context, so the engines outlive
     * this activity. The null arguments mean no callbacks are registered from here.
     */
    private void initTts() {
        SpeechManager
                .getInstance()
                .init(this.getApplicationContext(), null, null, null, null);
    }

    /**
     * Speaks sample at speechRate on the engine for languageCode, using QUEUE_FLUSH so rapid
     * seek-bar moves cut off the previous sample instead of queuing. Needs languageCode and locale
     * from onStart. A toast replaces speech when the language is unavailable or the device is in
     * silent mode.
     */
    private void speakSample(String sample, float speechRate) {
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        // First language: both LANG_MISSING_DATA and LANG_NOT_SUPPORTED block speech with a toast,
        // and no install is offered.
        if (languageCode.contentEquals(getString(R.string.first_language_id))) {
            if (SpeechManager.getFirstTts().isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA
                    || SpeechManager.getFirstTts().isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            } else {
                SpeechManager.getFirstTts().setSpeechRate(speechRate);
                if (AppUtils.isSilentMode(this))
                    Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
                else {
                    // The four-argument speak with an utterance id exists from API 21; older
                    // devices use the three-argument form.
                    if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                        SpeechManager.getFirstTts().speak(sample, TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        SpeechManager.getFirstTts().speak(sample, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            }
        } else {
            // Second language: only missing data is caught, and only when SpeechManager reports
            // the second language available. In that case the user is also sent to the TTS data
            // installer. In every other case the code falls through and speaks.
            if (SpeechManager.getInstance().isSecondLanguageAvailable()
                    && SpeechManager.getSecondTts().isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA) {
                Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();

                // Launching the installer can fail when no activity handles
                // ACTION_INSTALL_TTS_DATA; the exception is ignored so the toast alone remains.
                try{
                    Intent installTTSIntent = new Intent();
                    installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installTTSIntent);

                } catch(Exception e){
                    // Nothing to do
                }
            } else {
                SpeechManager.getSecondTts().setSpeechRate(speechRate);
                if (AppUtils.isSilentMode(this))
                    Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
                else {
                    if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                        SpeechManager.getSecondTts().speak(sample, TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        SpeechManager.getSecondTts().speak(sample, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            }
        }
    }

    /**
     * Starts CBTranslatorWatcherService once; if it is already running, nothing is sent.
     */
    private void startWatcherService() {
        if (!isServiceRunning()) {
            Intent intent = new Intent(SettingActivity.this, CBTranslatorWatcherService.class);
            // From API 26 a service started while the app may go to the background must use
            // startForegroundService, and the service then has to call startForeground promptly or
            // the system stops it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(intent);
            } else {
                startForegroundService(intent);
            }
        }
    }

    /**
     * Scans running services for the watcher's class name; on API 26 and later the platform lists
     * only this app's own services, which is enough for this check.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CBTranslatorWatcherService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Request code for the overlay-permission screen started from openServiceLayout.
     */
    final int REQUEST_CODE = 2084;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for the overlay request are consumed with no further action, and all other codes
        // go to the base class. After granting the permission, the user taps the service row
        // again, which passes the canDrawOverlays check and starts the service.
        if (requestCode != REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        contentScrollView = (ScrollView) findViewById(R.id.sv_content);

        int defaultTextSize, fontSize;
        // Converts the dimen from pixels back to sp. For example, a dimen of 18sp at scaledDensity
        // 3.0 gives 54px / 3.0 = 18. This is the fallback text size when none has been saved.
        defaultTextSize = (int) (getResources().getDimension(R.dimen.first_language_textsize) / getResources().getDisplayMetrics().scaledDensity);
        fontSize = (int) (getResources().getDimension(R.dimen.first_language_textsize) / getResources().getDisplayMetrics().scaledDensity);

        // Mode private keeps the file to this app; the same file name must be used wherever these
        // keys are read.
        sharedPreferences = getSharedPreferences("preference_translator_key", Context.MODE_PRIVATE);
        prefs = new AppPreferences(this);

        int savedTextSize = sharedPreferences.getInt("preference_textsize_key", defaultTextSize);
        sharedPreferences.getBoolean("preference_service_on_air_key", false);

        volumeSeekBar = (SeekBar) findViewById(R.id.sb_volume);
        autoSlideSwitch = (Switch) findViewById(R.id.sw_auto_slide);
        autoSpeakSwitch = (Switch) findViewById(R.id.sw_auto_speak);
        flashcardIntervalSeekBar = (SeekBar) findViewById(R.id.sb_flashcard_interval);
        flashcardIntervalValue = (TextView) findViewById(R.id.tv_flashcard_interval_value);
        backButton = findViewById(R.id.img_back);
        textSizeValue = (TextView) findViewById(R.id.txt_textsize);
        textSizeLayout = (LinearLayout) findViewById(R.id.ll_textsize);
        openServiceLayout = (LinearLayout) findViewById(R.id.ll_open_service);
        speechRateSeekBar = (SeekBar) findViewById(R.id.sb_speech_rate);

        // Shows the saved size, or the dimen-derived default when none is stored.
        textSizeValue.setText("" + savedTextSize);

        backButton.setOnClickListener(backClickListener);

        textSizes = getResources().getStringArray(R.array.text_sizes);
        sampleTextArrays = getResources().getStringArray(R.array.sample_text_arrays);
        sampleLanguageIds = new String[sampleTextArrays.length];
        sampleTexts = new String[sampleTextArrays.length];

        // Each entry is "sample text,language id"
        for (int i = 0; i < sampleTextArrays.length; i++) {
            String[] splitted = sampleTextArrays[i].split(",");
            sampleTexts[i] = splitted[0];
            sampleLanguageIds[i] = splitted[1];
        }

        // OnClickListener on layout_textsize layout, just show the text size options.
        // OnItemClickListener on list item, change the font size
        // OnClickListener of cancel button, just cancel the choice
        // OnClickListener of ok button, save the new font size
        textSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current size is matched by its string form, e.g. a stored 18 finds "18" in
                // textSizes. That index pre-checks the list row.
                int currentTextSize = sharedPreferences.getInt("preference_textsize_key", fontSize);
                int selectedIndex = Arrays.asList(textSizes).indexOf(currentTextSize + "");

                // Loads the language font from assets on every opening of the dialog, so the
                // sample previews glyphs in the font the app uses.
                final Typeface customFont = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.language_font));

                final Dialog dialog = new Dialog(SettingActivity.this);

                dialog.setContentView(R.layout.select_fontsize_dialog);
                dialog.setTitle(getResources().getString(R.string.text_size));

                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText(getResources().getString(R.string.text_size));

                final TextView sampleTextView = (TextView) dialog.findViewById(R.id.tv_sample_text);
                int sampleTextSize = (int) (getResources().getDimension(R.dimen.first_language_textsize) / getResources().getDisplayMetrics().scaledDensity);

                // The preview starts at the saved size, so moving through the list shows a change
                // relative to what is in use now.
                sampleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        sharedPreferences.getInt("preference_textsize_key", sampleTextSize));

                sampleTextView.setTypeface(customFont);

                final ListView fontSizeList = (ListView) dialog.findViewById(R.id.lv_fontsize_selection);
                fontSizeList.setAdapter(new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_list_item_single_choice, Arrays.asList(textSizes)));
                fontSizeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                fontSizeList.setItemChecked(selectedIndex, true);

                languageToggle = (ToggleSwitch) dialog.findViewById(R.id.ts_toggle_language);
                // Show default sample text
                int selectedSampleTextIndex = Arrays.asList(sampleLanguageIds).indexOf(getResources().getString(R.string.first_language_id));
                if (selectedSampleTextIndex != -1)
                    sampleTextView.setText(sampleTexts[selectedSampleTextIndex]);
                // Position 0 shows the first language's sample and position 1 the second's; only
                // the preview text changes, not any setting.
                languageToggle.setOnToggleSwitchChangeListener(new belka.us.androidtoggleswitch.widgets.BaseToggleSwitch.OnToggleSwitchChangeListener() {
                    @Override
                    public void onToggleSwitchChangeListener(int pos, boolean isChecked) {
                        String selectedLangId = "";
                        if (pos == 0) {
                            selectedLangId = getResources().getString(R.string.first_language_id);
                        } else if (pos == 1) {
                            selectedLangId = getResources().getString(R.string.second_language_id);
                        }

                        int selectedSampleTextIndex = Arrays.asList(sampleLanguageIds).indexOf(selectedLangId);
                        if (selectedSampleTextIndex != -1)
                            sampleTextView.setText(sampleTexts[selectedSampleTextIndex]);
                    }
                });

                TextView ok = (TextView) dialog.findViewById(R.id.btn_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The checked row indexes textSizes directly, because the adapter was
                        // built from the same array in the same order.
                        int selectedPosition = fontSizeList.getCheckedItemPosition();

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // Only OK saves; the parsed int is what later reads get back from
                        // preference_textsize_key.
                        editor.putInt("preference_textsize_key", Integer.parseInt(textSizes[selectedPosition]));
                        editor.apply();

                        textSizeValue.setText(textSizes[selectedPosition]);

                        dialog.dismiss();
                    }
                });

                TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                fontSizeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Previews the size by applying it to the sample only; nothing is saved
                        // until OK.
                        sampleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(textSizes[position]));
                    }
                });

                // A full-width dialog that is as tall as its content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.show();
            }
        });

        openServiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 23 drawing over other apps needs a user grant. Without it, the system
                // settings page for this package opens and the service is not started on this tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(SettingActivity.this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE);
                        return;
                    }
                }
                startWatcherService();
            }
        });

        getResources().getStringArray(R.array.speech_rate_texts);
        speechRates = getResources().getStringArray(R.array.speech_rates);

        // Default rate 1.0 is normal speed.
        float speechRate = sharedPreferences.getFloat("preference_speech_rate", 1.0f);

        Arrays.asList(speechRates).indexOf(speechRate + "");

        setupAds();

        // Shows the interval before onStart binds the seek bar, so the label is filled even before
        // any change.
        flashcardIntervalValue.setText(String.valueOf(prefs.getFlashcardInterval()));
    }

    /**
     * Detaches listeners before removing the banners, so no ad callback can touch
     * contentScrollView while the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.setAdListener(null);
            if (contentLayout != null)
                contentLayout.removeView(adView);
            adView.destroy();
        }

        if (startAppBanner != null) {
            startAppBanner.setBannerListener(null);
            if (contentLayout != null)
                contentLayout.removeView(startAppBanner);
        }

        // adManager is created in setupAds during onCreate, so it is non-null here whenever
        // onCreate finished.
        adManager.release();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cuts off any sample still speaking when the screen leaves the foreground.
        SpeechManager.getInstance().stop();

        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // commit writes synchronously, so preference_active is on disk before this method returns.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("preference_active", true);
        editor.commit();

        if (adView != null) {
            adView.resume();
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The engines are started here rather than in onCreate, so each return to the screen after
        // onStop gets TTS again.
        initTts();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("preference_active", true);
        editor.commit();

        // init params for speech rate seekbar
        languageCode = new AppPreferences(this).getFromLanguage();
        if (languageCode.contentEquals(getString(R.string.first_language_id))) {
            if ("".equals(getResources().getString(R.string.first_country_code))) {
                locale = new Locale(languageCode);
            } else {
                locale = new Locale(languageCode, getResources().getString(R.string.first_country_code));
            }
        } else {
            if ("".equals(getResources().getString(R.string.second_country_code))) {
                locale = new Locale(languageCode);
            } else {
                locale = new Locale(languageCode, getResources().getString(R.string.second_country_code));
            }
        }

        // Progress is tenths of the rate: a saved 1.0 gives progress 10, and dragging to 5 saves
        // 0.5. The range is 0 to 10, so the rate ranges from 0.0 to 1.0.
        // The listener from an earlier onStart is detached first and progress is set before the
        // new one is attached, so opening the screen does not save a value or speak the sample.
        speechRateSeekBar.setOnSeekBarChangeListener(null);
        speechRateSeekBar.setMax(10);
        speechRateSeekBar.setProgress((int)(prefs.getSpeechRate() * 10));
        speechRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The rate is saved on every move, including moves made from code, before the
                // sample is spoken at that rate.
                prefs.setSpeechRate((float)(progress * 1.0 / 10));
                if (languageCode.contentEquals(getString(R.string.first_language_id))) {
                    // The sample is spoken only once the matching engine reports ready; earlier
                    // moves are saved silently.
                    if (SpeechManager.isFirstReady()) speakSample(getString(R.string.sample_text), prefs.getSpeechRate());
                } else {
                    if (SpeechManager.isSecondReady()) speakSample(getString(R.string.sample_text), prefs.getSpeechRate());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(null);
        // SeekBar.setMin exists only from API 26; on older devices the bar starts at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            volumeSeekBar.setMin(AppUtils.getMinVolume(this));
        }
        volumeSeekBar.setMax(AppUtils.getMaxVolume(this));
        // As with speech rate, progress is set before the listener exists, so the device volume is
        // not rewritten on start.
        volumeSeekBar.setProgress(AppUtils.getMediaVolume(this));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes the media volume straight from the bar, then plays the sample at the
                // normal rate of 1.0 so the loudness can be heard.
                AppUtils.setMediaVolume(SettingActivity.this, progress);
                if (languageCode.contentEquals(getString(R.string.first_language_id))) {
                    if (SpeechManager.isFirstReady()) speakSample(getString(R.string.sample_text), 1.0f);
                } else {
                    if (SpeechManager.isSecondReady()) speakSample(getString(R.string.sample_text), 1.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        // Both switches are checked before their listeners are set, so restoring the saved state
        // does not write it back.
        autoSlideSwitch.setChecked(prefs.isAutoSlide());
        autoSlideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setAutoSlide(isChecked);
            }
        });

        autoSpeakSwitch.setChecked(prefs.isAutoSpeak());
        autoSpeakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setAutoSpeak(isChecked);
            }
        });

        // The bar's range comes from the layout. The seek bar's progress is saved as the interval,
        // and the label re-reads it from prefs so it shows what was stored.
        flashcardIntervalSeekBar.setProgress(prefs.getFlashcardInterval());
        flashcardIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.setFlashcardInterval(progress);
                flashcardIntervalValue.setText(String.valueOf(prefs.getFlashcardInterval()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });
    }

    /**
     * Clears preference_active synchronously, the counterpart of onStart and onResume setting it
     * true.
     */
    @Override
    protected void onStop() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("preference_active", false);
        editor.commit();

        // Stopping speech and releasing listeners here pairs with initTts in onStart.
        SpeechManager.getInstance().stop();
        SpeechManager.getInstance().releaseListeners();

        super.onStop();
    }
}
