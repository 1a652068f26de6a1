package com.ixlatra.urduchinesetranslator.view;

/**
 * Listener for next item
 */
public interface OnNextListener {

    /**
     * Moves on to the next item.
     */
    void next();
}
