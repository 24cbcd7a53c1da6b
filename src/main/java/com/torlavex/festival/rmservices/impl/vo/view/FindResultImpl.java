package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.FindResult;

/**
 * Implementation of the FindResult interface.
 *
 */
public class FindResultImpl implements FindResult
{
    /**
     * The guid is expected to be null when matched is false.
     */
    private final boolean matched;
    private final boolean wrapped;
    private final Guid guid;

    /**
     * Constructor.
     * @param matched if a match was found for the find operation used to get
     * this result.
     * @param wrapped if the find operation performed wrapped around the top of
     * the document.
     * @param guid the guid of the object that was found (null if no match was
     * found).
     */
    public FindResultImpl(
        boolean matched,
        boolean wrapped,
        Guid guid)
    {
        this.matched = matched;
        this.wrapped = wrapped;
        this.guid = guid;
    }

    /**
     * Fetches the guid of the object that was found.
     * @return the guid of the object that was found.
     */
    public Guid getGuid()
    {
        return guid;
    }

    /**
     * Fetches the matched attribute.
     * @return boolean value for matched.
     */
    public boolean getMatched()
    {
        return matched;
    } 

    /**
     * Fetches the wrapped attribute.
     * @return boolean value for wrapped.     
     */
    public boolean getWrapped()
    {
        return wrapped;
    }
}
