package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Result of a find in a view.
 */
public interface FindResult
{
    /**
     * @return the guid of the object found
     */
    public Guid getGuid();

    /**
     * @return true if an object matched
     */
    public boolean getMatched();

    /**
     * @return true if the search wrapped around the end (or start) of the view
     */
    public boolean getWrapped();
}
