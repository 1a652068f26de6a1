package com.ixlatra.urduchinesetranslator.view;

/**
 * Listener for click events from quiz item
 */
public interface OnChoiceListener {

    /**
     * Called when a quiz item is chosen.
     */
    void onChoose(Question question);
}
