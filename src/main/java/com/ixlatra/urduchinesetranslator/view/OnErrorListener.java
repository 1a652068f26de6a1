package com.ixlatra.urduchinesetranslator.view;

/**
 * Listener for error messages
 */
public interface OnErrorListener {

    /**
     * Passes an error message to the host.
     */
    void onError(String message);
}
