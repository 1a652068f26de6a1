package com.ixlatra.urduchinesetranslator.view;

/**
 * Listener for the text picked on a captured image
 */
public interface OnTextSelectedListener {

    /**
     * Passes the picked text to the host.
     */
    void onTextSelected(String text);
}
