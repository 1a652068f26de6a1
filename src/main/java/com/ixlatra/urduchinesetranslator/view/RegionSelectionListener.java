package com.ixlatra.urduchinesetranslator.view;

public interface RegionSelectionListener
{
    /**
     * Called with the Question chosen for a selected region.
     */
    void onRegionSelected(Question question);
}
