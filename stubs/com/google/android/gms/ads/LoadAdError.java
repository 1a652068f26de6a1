// Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which is not served here.
// It never fills an ad: loads report failure through the listener the app passed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
