package com.ixlatra.urduchinesetranslator.view;

/**
 * An item the view listeners report about; DefinitionItemView is one (a lesson editor card).
 */
public interface Question {
}
