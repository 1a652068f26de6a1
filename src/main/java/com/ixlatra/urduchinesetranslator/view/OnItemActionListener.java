package com.ixlatra.urduchinesetranslator.view;

/**
 * Listener for actions on an item
 */
public interface OnItemActionListener {

    /**
     * Reports an action code for a given question.
     */
    void onItemAction(Question question, int action);
}
