/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package com.ixlatra.urduchinesetranslator.callback;

public interface DoneListener {
    /**
     * Takes no arguments, so the implementer learns nothing beyond the fact that it was called.
     */
    void onDone();
}
