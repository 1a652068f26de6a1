package com.ixlatra.urduchinesetranslator.view;

import com.ixlatra.urduchinesetranslator.database.TranslationPair;

/**
 * Listener for submit event from quiz
 */
public interface OnAnswerListener {

    /**
     * Gets the answer to one quiz item as a translation pair.
     */
    void onAnswer(TranslationPair answer);
}
