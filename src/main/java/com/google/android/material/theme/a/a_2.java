package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Wraps a context in a themed ContextThemeWrapper only when the view resolves a non-zero enforcement style, then
 * layers any theme or theme overlay the attribute set names on top.
 */
public class a_2 {
    private static final int[] b = {R.attr.materialThemeOverlay};
    private static final int[] a = {16842752, R.attr.theme};

    public static Context c(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int themeEnforcementAttrs = b(context, attributeSet, defStyleAttr, defStyleRes);
        boolean alreadyHasOverlay = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == themeEnforcementAttrs;
        // Returning the same context when the overlay is already applied keeps nested wrappers
        // from stacking the same style again.
        if (themeEnforcementAttrs == 0 || alreadyHasOverlay) {
            return context;
        }
        Context context2 = new ContextThemeWrapper(context, themeEnforcementAttrs);
        int themeOverlay = a(context, attributeSet);
        if (themeOverlay != 0) {
            context2.getTheme().applyStyle(themeOverlay, true);
        }
        return context2;
    }

    private static int a(Context context, AttributeSet set) {
        TypedArray typedArray = context.obtainStyledAttributes(set, a);
        int theme = typedArray.getResourceId(0, 0);
        int themeOverlay = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // The first attribute wins; the second is read only when the first resolves to 0, and 0
        // from both means no overlay is applied.
        return theme == 0 ? themeOverlay : theme;
    }

    /**
     * Resolves through defStyleAttr and defStyleRes as well as the attribute set, so a default
     * style can supply the value.
     */
    private static int b(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(set, b, defStyleAttr, defStyleRes);
        int style = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return style;
    }
}
