// Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which is not served here.
// It never fills an ad: loads report failure through the listener the app passed.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null)
            listener.onInitializationComplete(new InitializationStatus());
    }
}
