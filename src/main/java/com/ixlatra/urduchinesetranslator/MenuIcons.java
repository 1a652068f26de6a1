package com.ixlatra.urduchinesetranslator;

/**
 * Icon resource ids for the menu rows. They are listed as literal ints, so they only match this
 * exact build's generated R values.
 */
public final class MenuIcons {

    public static final int[] iconIds = new int[]{
            2130969318,
            2130969319,
            2130969320,
            2130969321,
            2130969322,
            2130969323,
            2130969324
    };
}
