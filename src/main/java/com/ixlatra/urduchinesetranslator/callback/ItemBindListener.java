/*
 * Single-method callback that receives a Word and a DefinitionItemView in one call.
 */
package com.ixlatra.urduchinesetranslator.callback;

import com.ixlatra.urduchinesetranslator.database.Word;
import com.ixlatra.urduchinesetranslator.view.DefinitionItemView;

public interface ItemBindListener {
    void onMove(Word word, DefinitionItemView card);
}
