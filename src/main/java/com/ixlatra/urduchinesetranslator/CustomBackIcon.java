package com.ixlatra.urduchinesetranslator;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

/**
 * Picks a back arrow drawable matching the layout direction when the view is created.
 */
public class CustomBackIcon extends View {
    private Context context;

    public CustomBackIcon(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        setupBackground(context);
    }

    private boolean isRtl(Context context) {
        // Layout direction is only available from API 17; a value of 1 means right-to-left, and
        // older devices are always treated as left-to-right.
        return Build.VERSION.SDK_INT >= 17 && context.getResources().getConfiguration().getLayoutDirection() == 1;
    }

    private void setupBackground(Context context) {
        int i = Build.VERSION.SDK_INT;
        // Layout params set here are replaced by whatever the parent assigns when the view is
        // added.
        setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        if (isRtl(context)) {
            // setBackground exists from API 16; earlier versions fall back to
            // setBackgroundResource with the same drawable.
            if (i >= 16) {
                setBackground(ContextCompat.getDrawable(this.context, R.drawable.back_rtl));
            } else {
                setBackgroundResource(R.drawable.back_rtl);
            }
        } else if (i >= 16) {
            setBackground(ContextCompat.getDrawable(this.context, R.drawable.back));
        } else {
            setBackgroundResource(R.drawable.back);
        }
    }
}
