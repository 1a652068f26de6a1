// Stand-in for the StartApp SDK, which is not served here. It never fills an ad: loads report
// failure and shows report "not displayed" through the listeners the app passed.
package com.startapp.sdk.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View view);

    void onFailedToReceiveAd(View view);

    void onImpression(View view);

    void onClick(View view);
}
