// Stand-in for the StartApp SDK, which is not served here. It never fills an ad: loads report
// failure and shows report "not displayed" through the listeners the app passed.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The banner finds no ad: the listener hears so once it is set. */
    public void setBannerListener(BannerListener listener) {
        if (listener != null)
            post(() -> listener.onFailedToReceiveAd(this));
    }

    public void showBanner() {
        setVisibility(VISIBLE);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }
}
