// Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which is not served here.
// It never fills an ad: loads report failure through the listener the app passed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** What every load reports here: no ad to fill. */
    static final LoadAdError NO_FILL = new LoadAdError(3, "No fill.");

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
