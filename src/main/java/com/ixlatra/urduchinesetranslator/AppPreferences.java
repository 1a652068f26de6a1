/*
 * Reads and writes the app's settings and small saved state in one private SharedPreferences file,
 * with each value stored under a fixed string key. Each getter returns its own default until a
 * value has been stored under that key. Every setter opens an editor, puts one value and calls
 * commit(), which writes before returning, so a read right after a setter sees the new value. A
 * getter and its setter must use exactly the same key string. FROM_LANGUAGE and TO_LANGUAGE are
 * only read here.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * Opened once in the constructor and shared by every getter and setter; MODE_PRIVATE limits
     * the file to this app.
     */
    private SharedPreferences prefs ;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("preference_translator_key",Context.MODE_PRIVATE);
    }

    public int getFlashcardInterval() {
        // Returns 3 when no interval has been saved.
        return prefs.getInt("setting_flashcard_interval", 3);
    }

    public String getFromLanguage() {
        return prefs.getString("FROM_LANGUAGE", "");
    }

    public int getMatchGameHighScore() {
        // Until setMatchGameHighScore stores a value, this returns Integer.MAX_VALUE rather than
        // 0.
        return prefs.getInt("MATCH_GAME_HIGH_SCORE", Integer.MAX_VALUE);
    }

    public int getLastViewFlashcardType() {
        // Returns -1 until setLastViewFlashcardType stores a type.
        return prefs.getInt("LAST_VIEW_FLASHCARD_TYPE", -1);
    }

    public float getSpeechRate() {
        // Defaults to a rate of 1 when none has been saved.
        return prefs.getFloat("preference_speech_rate", 1);
    }

    public String getToLanguage() {
        return prefs.getString("TO_LANGUAGE", "");
    }

    public boolean isAutoSlide() {
        return prefs.getBoolean("setting_auto_slide", true);
    }

    public boolean isAutoSpeak() {
        return prefs.getBoolean("setting_auto_speak", true);
    }

    public boolean isInstallSampleData() {
        return prefs.getBoolean("INSTALL_SAMPLE_DATA", false);
    }

    public boolean isShowInstallPackageDialog() {
        return prefs.getBoolean("SHOW_INSTALL_PACKAGE_DIALOG", true);
    }

    public boolean isShowNewFeature() {
        return prefs.getBoolean("SHOW_NEW_FEATURE", true);
    }

    public void setAutoSlide(boolean isAutoSlide) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("setting_auto_slide", isAutoSlide);
        editor.commit();
    }

    public void setAutoSpeak(boolean isAutoSpeak) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("setting_auto_speak", isAutoSpeak);
        editor.commit();
    }

    public void setFlashcardInterval(int interval) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("setting_flashcard_interval", interval);
        editor.commit();
    }

    public void setMatchGameHighScore(int highScore) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("MATCH_GAME_HIGH_SCORE", highScore);
        editor.commit();
    }

    public void setInstallSampleData(boolean isInstallSampleData) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("INSTALL_SAMPLE_DATA", isInstallSampleData);
        editor.commit();
    }

    public void setLastViewFlashcardType(int lastView) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LAST_VIEW_FLASHCARD_TYPE", lastView);
        editor.commit();
    }

    public void setShowInstallPackageDialog(boolean isShowInstallPackageDialog) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_INSTALL_PACKAGE_DIALOG", isShowInstallPackageDialog);
        editor.commit();
    }

    public void setShowNewFeature(boolean isShowNewFeature) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_NEW_FEATURE", isShowNewFeature);
        editor.commit();
    }

    public void setSpeechRate(float speechRate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("preference_speech_rate", speechRate);
        editor.commit();
    }
}
