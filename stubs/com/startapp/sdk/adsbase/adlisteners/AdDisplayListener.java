// Stand-in for the StartApp SDK, which is not served here. It never fills an ad: loads report
// failure and shows report "not displayed" through the listeners the app passed.
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdDisplayListener {
    void adHidden(Ad ad);

    void adDisplayed(Ad ad);

    void adClicked(Ad ad);

    void adNotDisplayed(Ad ad);
}
