package com.torlavex.festival.datamodel.api;

/**
 * Lock information of a hierarchy object.
 */
public interface LockInfo
{
    /**
     * NONE: not locked; NODE: the object itself is locked.
     */
    public enum LockType { NONE, NODE }
}
