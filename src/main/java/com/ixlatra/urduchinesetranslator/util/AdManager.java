/*
 * Sets up one full-screen ad network for an activity and shows its interstitials, picked by the
 * ads_network string resource. It uses AdMob when that resource reads ADMOB in any letter case and
 * StartApp otherwise. For AdMob the constructor starts one asynchronous interstitial load, so
 * getInterstitialAd stays null until the load callback stores the ad. loadAd, showAd and
 * showAdWithListener act on whichever network was set up. onAdShown, clearAds and release drop the
 * ad objects, and after release isAdMob is false because the activity is gone.
 */
package com.ixlatra.urduchinesetranslator.util;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.ixlatra.urduchinesetranslator.R;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class AdManager {
    /**
     * Also serves as the alive check: isAdMob and isStartApp return false once release has cleared
     * it.
     */
    private Activity activity;
    /**
     * Set only by the load callback; null before loading finishes, after a failed load, and after
     * onAdShown, clearAds or release.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private StartAppAd startAppAd;

    public AdManager(Activity activity) {
        initAds(activity);
    }

    private void initAds(Activity activity) {
        this.activity = activity;
        if (isAdMob()) {
            // The completion listener does nothing, and the interstitial load below starts without
            // waiting for initialization.
            MobileAds.initialize(this.activity, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {

                }
            });
            adRequest = new AdRequest.Builder().build();
            // An interstitial is requested only when the ad unit id resource is not blank.
            if (!TextUtils2.isEmpty(this.activity.getString(R.string.interstitial_full_screen))) {
                com.google.android.gms.ads.interstitial.InterstitialAd.load(this.activity, this.activity.getString(R.string.interstitial_full_screen), adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
            }
        } else {
            StartAppSDK.init(this.activity, this.activity.getString(R.string.startapp_app_id), false);
            startAppAd = new StartAppAd(this.activity);
            // Test ads are switched on only after the SDK has been initialised with the app id.
            if(isTestMode()) {
                StartAppSDK.setTestAdsEnabled(true);
            }
        }
    }

    private boolean isTestMode() {
        // isEmpty trims, but the comparison does not, so "TRUE" turns test mode on while " true"
        // with a leading space does not.
        return !TextUtils2.isEmpty(activity.getString(R.string.ads_test_mode)) && activity.getString(R.string.ads_test_mode).toLowerCase().contentEquals("true");
    }

    public void release() {
        activity = null;
        if(interstitialAd != null)
            interstitialAd.setFullScreenContentCallback(null);
        interstitialAd = null;
        startAppAd = null;
        adRequest = null;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public com.google.android.gms.ads.interstitial.InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public boolean isAdMob() {
        // Case-insensitive but untrimmed: "admob" matches, and "admob " with a trailing space does
        // not.
        return activity != null && !TextUtils2.isEmpty(activity.getString(R.string.ads_network)) && activity.getString(R.string.ads_network).toUpperCase().contentEquals("ADMOB");
    }

    public boolean isStartApp() {
        return activity!= null && !TextUtils2.isEmpty(activity.getString(R.string.ads_network)) && activity.getString(R.string.ads_network).toUpperCase().contentEquals("STARTAPP");
    }

    /**
     * For AdMob this loads nothing; it only attaches the callback to an ad that has already
     * loaded. In AdMob mode startAppAd is never created, so when the interstitial has not loaded
     * yet the call does nothing.
     */
    public void loadAd(FullScreenContentCallback fullScreenContentCallback, AdEventListener startAppAdEventListener) {
        if(isAdMob() && (interstitialAd != null) && (fullScreenContentCallback != null)) {
            interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
        } else if(startAppAd != null && startAppAdEventListener != null) {
            startAppAd.loadAd(startAppAdEventListener);
        }
    }

    /**
     * An interstitial shows once: after it has been shown it is dropped, so later requests go on
     * without it.
     */
    public void onAdShown() {
        interstitialAd = null;
    }

    public void clearAds() {
        interstitialAd = null;
        startAppAd = null;
    }

    public void showAd() {
        if(isAdMob()) {
            if(interstitialAd != null)
                interstitialAd.show(this.activity);
        } else if (startAppAd != null) {
            // Reached whenever AdMob is not selected; after release or clearAds startAppAd is
            // null and nothing is shown.
            startAppAd.showAd();
        }
    }

    /**
     * The listener is used only by StartApp; a null listener falls back to the plain showAd call,
     * and AdMob ignores it.
     */
    public void showAdWithListener(AdDisplayListener adDisplayListener) {
        if(isAdMob()) {
            if(interstitialAd != null)
                interstitialAd.show(this.activity);
        } else if (startAppAd != null) {
            if(adDisplayListener == null)
                startAppAd.showAd();
            else
                startAppAd.showAd(adDisplayListener);
        }
    }
}
