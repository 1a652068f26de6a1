/*
 * A plain View whose background is the back-arrow drawable, switched to its mirrored back_rtl form
 * for right-to-left layouts. The constructor chooses the drawable once from the context's layout
 * direction and sets the view to wrap its content.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class CustomBackIcon extends View {
    private Context context;

    public CustomBackIcon(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        setupBackground(context);
    }

    private boolean isRtl(Context context) {
        // Layout direction is only available from API 17; older devices are always treated as
        // left-to-right.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Runs only from the constructor, so a later change of layout direction does not swap the
     * drawable. setBackground needs API 16, and older versions apply the same drawable through
     * setBackgroundResource.
     */
    private void setupBackground(Context context) {
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (isRtl(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(ContextCompat.getDrawable(this.context, R.drawable.back_rtl));
            } else {
                setBackgroundResource(R.drawable.back_rtl);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(ContextCompat.getDrawable(this.context, R.drawable.back));
        } else {
            setBackgroundResource(R.drawable.back);
        }
    }
}
