package com.ixlatra.urduchinesetranslator.view;

public interface RegionSelectionListener
{
    /**
     * Called with the Question whose delete button was pressed.
     */
    void onDelete(Question question);
}
