/*
 * Immutable outcome of a find: a matched flag, a wrapped flag and a guid, all fixed by the
 * constructor and returned as given.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.FindResult;
import com.torlavex.festival.generalservices.identity.Guid;

public class FindResultImpl implements FindResult
{
    
    private final boolean matched;
    private final boolean wrapped;
    /**
     * Stored as passed; the constructor does not check it against matched, so it may be null.
     */
    private final Guid guid;

    public FindResultImpl(boolean matched, boolean wrapped, Guid guid)
    {
        this.matched = matched;
        this.wrapped = wrapped;
        this.guid= guid;
    }
    
    
    public Guid getGuid()
    {
        return guid;
    }
    
    public boolean getMatched()
    {
        return matched;
    }

    public boolean getWrapped()
    {
        return wrapped;
    }

}
