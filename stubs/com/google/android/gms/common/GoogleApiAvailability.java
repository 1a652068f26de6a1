// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Play services base), which is not served here.
// The Play services this build stands in for (the text recognizer in stubs/) are always present, so the status is
// 0 (success).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
