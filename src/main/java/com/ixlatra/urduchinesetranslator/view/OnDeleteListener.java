package com.ixlatra.urduchinesetranslator.view;

public interface OnDeleteListener
{
    /**
     * Called with the Question whose delete button was pressed.
     */
    void onDelete(Question question);
}
