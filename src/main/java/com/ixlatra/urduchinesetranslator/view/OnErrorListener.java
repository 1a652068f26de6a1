package com.ixlatra.urduchinesetranslator.view;

/**
 * Listener for the text picked on a captured image
 */
public interface OnErrorListener {

    /**
     * Passes the picked text to the host.
     */
    void onTextSelected(String text);
}
