/*
 * Keeps one process-wide pair of Android text-to-speech engines, one for each configured language,
 * behind a singleton. init builds both engines only while no context is stored, that is, on the
 * first call or the first after shutdown. Each engine's init callback sets its locale from the
 * language and country resources, records whether voice data is present, attaches the progress
 * listener, calls the done listener and marks itself ready. Later init calls reattach listeners
 * and call done listeners at once for engines already ready. shutdown clears all of this so the
 * next init rebuilds.
 */
package com.ixlatra.urduchinesetranslator.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.ixlatra.urduchinesetranslator.R;
import com.ixlatra.urduchinesetranslator.callback.DoneListener;

import java.util.Locale;

public class SpeechManager  {

    /**
     * Static, so every caller shares the same two engines.
     */
    private static TextToSpeech firstTts;
    private static TextToSpeech secondTts;
    private static SpeechManager instance = new SpeechManager();
    /**
     * Also serves as the initialised marker: init builds the engines only while this is null, and
     * shutdown resets it.
     */
    private Context context;
    /**
     * The ready and availability flags are set only inside the engines' init callbacks, and only
     * when the status is not ERROR.
     */
    private boolean firstReady = false;
    private boolean firstLanguageAvailable = false;
    private boolean secondLanguageAvailable = false;
    private boolean secondReady = false;

    private SpeechManager() { }

    /**
     * Returns the context stored by init, or null before init and after shutdown.
     */
    public static Context getContext(){
        return getInstance().getAppContext();
    }

    private Context getAppContext() {
        return context;
    }

    public static synchronized TextToSpeech getFirstTts(){
        return instance.getFirstTtsInstance();
    }

    public static synchronized SpeechManager getInstance()
    {
        return instance;
    }

    public static synchronized TextToSpeech getSecondTts(){
        return instance.getSecondTtsInstance();
    }

    public static synchronized boolean hasFirstTts() {
        return firstTts != null;
    }

    public static synchronized boolean hasSecondTts() {
        return secondTts != null;
    }

    private TextToSpeech getFirstTtsInstance() {
        return firstTts;
    }

    private TextToSpeech getSecondTtsInstance() {
        return secondTts;
    }

    public static synchronized boolean isFirstReady() {
        return instance.isFirstReadyInstance();
    }

    public static synchronized boolean isSecondReady() {
        return instance.isSecondReadyInstance();
    }

    private boolean isFirstReadyInstance() {
        return firstReady;
    }

    private boolean isSecondReadyInstance() {
        return secondReady;
    }

    /**
     * Stops any speech and detaches the progress listeners but keeps both engines, so a later init
     * can attach new ones.
     */
    public void releaseListeners(){
        if(firstTts != null) {
            if (firstTts.isSpeaking()) {
                firstTts.stop();
            }
            firstTts.setOnUtteranceProgressListener(null);
        }
        if(secondTts != null){
            if (secondTts.isSpeaking()) {
                secondTts.stop();
            }
            secondTts.setOnUtteranceProgressListener(null);
        }
    }

    public void init(Context applicationContext, final UtteranceProgressListener progressListener1, final UtteranceProgressListener progressListener2, final DoneListener firstDoneListener, final DoneListener secondDoneListener) {
        if(context == null) {
            context = applicationContext;
            firstTts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        // An empty country code gives a language-only locale; otherwise, for
                        // example, "xx" with "YY" becomes Locale("xx", "YY").
                        Locale locale = "".equals(context.getString(R.string.first_country_code)) ? new Locale(context.getString(R.string.first_language_id)) :
                                new Locale(context.getString(R.string.first_language_id), context.getString(R.string.first_country_code));
                        firstTts.setLanguage(locale);
                        // Any result other than missing data or not supported counts as available,
                        // country and variant matches included.
                        firstLanguageAvailable = firstTts.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA && firstTts.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED;
                        if (progressListener1 != null)
                            firstTts.setOnUtteranceProgressListener(progressListener1);
                        if(firstDoneListener != null)
                            firstDoneListener.onDone();
                        firstReady = true;
                    }
                }
            });
            secondTts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        Locale locale = "".equals(context.getString(R.string.second_country_code)) ? new Locale(context.getString(R.string.second_language_id)) :
                                new Locale(context.getString(R.string.second_language_id), context.getString(R.string.second_country_code));
                        secondTts.setLanguage(locale);
                        secondLanguageAvailable = secondTts.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA && secondTts.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED;
                        if (progressListener2 != null)
                            secondTts.setOnUtteranceProgressListener(progressListener2);
                        if(secondDoneListener != null)
                            secondDoneListener.onDone();
                        secondReady = true;
                    }
                }
            });
        }
        // Runs on every call, so new listeners replace the earlier ones. On the first call they
        // are set here and then set again in the init callbacks.
        if (progressListener1 != null)
            firstTts.setOnUtteranceProgressListener(progressListener1);
        if (progressListener2 != null)
            secondTts.setOnUtteranceProgressListener(progressListener2);
        // On the first call the ready flags are still false here, so the done listeners come from
        // the callbacks; on later calls an engine that is already ready gets its listener called
        // right away.
        if (isFirstReady() && firstDoneListener != null)
            firstDoneListener.onDone();
        if (isSecondReady() && secondDoneListener != null)
            secondDoneListener.onDone();
    }


    public boolean isFirstLanguageAvailable() {
        return firstLanguageAvailable;
    }

    public boolean isSecondLanguageAvailable() {
        return secondLanguageAvailable;
    }

    public boolean isSpeaking() {
        // && binds tighter than ||, so this is true when either existing engine is speaking.
        return firstTts != null && firstTts.isSpeaking() || secondTts != null && secondTts.isSpeaking();
    }

    /**
     * Shuts both engines down and forgets them, so that the next init builds them again.
     */
    public void shutdown() {
        if(firstTts != null)
            firstTts.shutdown();
        if(secondTts != null)
            secondTts.shutdown();
        firstTts = null;
        secondTts = null;
        context = null;
        firstReady = secondReady = firstLanguageAvailable = secondLanguageAvailable = false;
    }

    /**
     * Stops speech only; listeners, engines and ready flags stay as they are.
     */
    public void stop() {
        if(firstTts != null && firstTts.isSpeaking())
            firstTts.stop();
        if(secondTts != null && secondTts.isSpeaking())
            secondTts.stop();
    }
}
