/*
 * Shows the activity_ads_version layout and connects its back image to a listener that returns to
 * MainActivity.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AdsVersionActivity extends BaseActivity {

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the front and
            // finishes the activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_ads_version);
        findViewById(R.id.img_back).setOnClickListener(backClickListener);
    }
}
