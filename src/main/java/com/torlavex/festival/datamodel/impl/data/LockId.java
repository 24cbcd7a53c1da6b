/*
 * Holds a lock identifier string, returned unchanged by toString; no equals or hashCode is
 * defined.
 */
package com.torlavex.festival.datamodel.impl.data;

/**
 * <code>LockId</code> wraps a lock identifier.
 */
public class LockId
{
    private final String id;

    public LockId(String id)
    {
        this.id=id;
    }

    public String toString()
    {
        return id;
    }
}
