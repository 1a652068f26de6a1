package com.ixlatra.urduchinesetranslator;

/**
 * The ripple background's attribute ids (rb_color to rb_type, in name order), named through R so
 * they follow each build's generated values.
 */
public final class MenuIcons {

    public static final int[] iconIds = new int[]{
            R.attr.rb_color,
            R.attr.rb_duration,
            R.attr.rb_radius,
            R.attr.rb_rippleAmount,
            R.attr.rb_scale,
            R.attr.rb_strokeWidth,
            R.attr.rb_type
    };
}
