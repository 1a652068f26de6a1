/*
 * Single-method callback that receives one boolean state.
 */
package com.ixlatra.urduchinesetranslator.callback;

public interface ToggleListener {
    void onToggle(boolean isToggled);
}
