package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Outcome of a find in a document view.
 */
public interface FindResult
{
    /**
     * The object found, or null when nothing matched.
     */
    Guid getGuid();

    /**
     * False when nothing matched; getGuid is then null.
     */
    boolean getMatched();

    /**
     * True when the search passed the end (or start) of the view and continued from the other end.
     */
    boolean getWrapped();
}
