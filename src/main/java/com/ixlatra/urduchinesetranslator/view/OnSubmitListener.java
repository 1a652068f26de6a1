package com.ixlatra.urduchinesetranslator.view;

/**
 * Listener for submit event from quiz
 */
public interface OnSubmitListener {

    /**
     * Called when a quiz question is submitted.
     */
    void onSubmit(Question question);
}
