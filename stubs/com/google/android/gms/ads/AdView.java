// Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which is not served here.
// It never fills an ad: loads report failure through the listener the app passed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Reports "no fill" to the listener, later, as a real banner does when no ad is served. */
    public void loadAd(AdRequest request) {
        post(() -> {
            if (adListener != null)
                adListener.onAdFailedToLoad(new LoadAdError());
        });
    }

    public void pause() { }

    public void resume() { }

    public void destroy() {
        adListener = null;
    }
}
