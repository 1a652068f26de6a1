// Stand-in for the StartApp SDK, which is not served here. It never fills an ad: loads report
// failure and shows report "not displayed" through the listeners the app passed.
package com.startapp.sdk.adsbase;

public class Ad {
}
