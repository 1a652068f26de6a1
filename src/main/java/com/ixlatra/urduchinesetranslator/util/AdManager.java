package com.ixlatra.urduchinesetranslator.util;

import android.app.Activity;

import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.k;
import com.google.android.gms.ads.l;
import com.google.android.gms.ads.n;
import com.ixlatra.urduchinesetranslator.R;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class AdManager {
    private Activity activity;
    /**
     * Stays null until the async load callback delivers an ad, so callers must handle a null
     * interstitial.
     */
    private com.google.android.gms.ads.z.a_2 interstitialAd;
    private f_2 adRequest;
    private StartAppAd startAppAd;

    public AdManager(Activity activity) {
        initAds(activity);
    }

    private void initAds(Activity activity) {
        this.activity = activity;
        if (isAdMob()) {
            n.a(this.activity, new com.google.android.gms.ads.y.c_2() {
                @Override
                public void a(com.google.android.gms.ads.y.b_2 initializationStatus) {

                }
            });
            adRequest = new f_2.a_2().c();
            // An empty or blank unit id skips loading, leaving interstitialAd null for the life of
            // this manager.
            if (!TextUtils2.isEmpty(this.activity.getString(R.string.interstitial_full_screen))) {
                com.google.android.gms.ads.z.a_2.a(this.activity, this.activity.getString(R.string.interstitial_full_screen), adRequest, new com.google.android.gms.ads.z.b_2() {
                    @Override
                    public void a(l i) {
                        interstitialAd = null;
                    }

                    @Override
                    public void b(com.google.android.gms.ads.z.a_2 ad) {
                        interstitialAd = ad;
                    }
                });
            }
        } else {
            StartAppSDK.init(this.activity, this.activity.getString(R.string.startapp_app_id), false);
            startAppAd = new StartAppAd(this.activity);
            if(isTestMode()) {
                StartAppSDK.setTestAdsEnabled(true);
            }
        }
    }

    private boolean isTestMode() {
        // Only the exact text "true", in any case, enables test ads.
        return !TextUtils2.isEmpty(activity.getString(R.string.ads_test_mode)) && activity.getString(R.string.ads_test_mode).toLowerCase().contentEquals("true");
    }

    public void release() {
        activity = null;
        // Detaches the callback before dropping the reference so the ad holds no listener into
        // this manager.
        if(interstitialAd != null)
            interstitialAd.b(null);
        interstitialAd = null;
        startAppAd = null;
        adRequest = null;
    }

    public f_2 getAdRequest() {
        return adRequest;
    }

    public com.google.android.gms.ads.z.a_2 getInterstitialAd() {
        return interstitialAd;
    }

    public boolean isAdMob() {
        // Returns false once release has nulled activity, so after release showAd falls to the
        // StartApp branch.
        return activity != null && !TextUtils2.isEmpty(activity.getString(R.string.ads_network)) && activity.getString(R.string.ads_network).toUpperCase().contentEquals("ADMOB");
    }

    public boolean isStartApp() {
        return activity!= null && !TextUtils2.isEmpty(activity.getString(R.string.ads_network)) && activity.getString(R.string.ads_network).toUpperCase().contentEquals("STARTAPP");
    }

    public void loadAd(k nativeAdLoadCallback, AdEventListener startAppAdEventListener) {
        // The AdMob path needs both a loaded interstitial and a callback; otherwise it falls back
        // to StartApp whenever that ad object exists.
        if(isAdMob() && (interstitialAd != null) && (nativeAdLoadCallback != null)) {
            interstitialAd.b(nativeAdLoadCallback);
        } else if(startAppAd != null && startAppAdEventListener != null) {
            startAppAd.loadAd(startAppAdEventListener);
        }
    }

    public void clearAds() {
        interstitialAd = null;
        startAppAd = null;
    }

    public void showAd() {
        if(isAdMob()) {
            if(interstitialAd != null)
                interstitialAd.d(this.activity);
        } else {
            // Reached whenever AdMob is not selected, including after release or clearAds, where
            // startAppAd is null.
            startAppAd.showAd();
        }
    }

    public void showAdWithListener(AdDisplayListener adDisplayListener) {
        if(isAdMob()) {
            if(interstitialAd != null)
                interstitialAd.d(this.activity);
        } else {
            if(adDisplayListener == null)
                startAppAd.showAd();
            else
                startAppAd.showAd(adDisplayListener);
        }
    }
}
