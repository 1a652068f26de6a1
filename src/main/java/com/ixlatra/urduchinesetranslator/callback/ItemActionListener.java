/*
 * Single-method callback that hands one Flashcard to the implementer.
 */
package com.ixlatra.urduchinesetranslator.callback;

import com.ixlatra.urduchinesetranslator.database.Flashcard;

public interface ItemActionListener {
    void onItemAction(Flashcard flashcard);
}
