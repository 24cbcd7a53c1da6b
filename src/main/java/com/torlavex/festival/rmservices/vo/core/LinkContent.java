package com.torlavex.festival.rmservices.vo.core;

import java.io.Serializable;

/**
 * A link shown for an object: either an internal link to another object or an external link.
 * Link contents sort by their natural order ({@link #compareTo(Object)}).
 */
public interface LinkContent extends Comparable<Object>, Serializable
{
    /**
     * Direction of a link relative to the object it is shown for.
     */
    public enum Direction { IN, OUT }

    /**
     * Whether a link joins two objects of the repository or points outside it.
     */
    public enum Type { INTERNAL, EXTERNAL }

    /**
     * @return the direction of the link relative to the object
     */
    public Direction getDirection();

    /**
     * @return whether the link is internal or external
     */
    public Type getType();

    /**
     * @return true if the link is an echo of a link in another version of the document
     */
    public boolean isEcho();

    /**
     * @return the user's operation permissions for this link
     */
    public LinkOperationPermissions getOperationPermissions();

    /**
     * Implementations receive any Object, so they must cope with arguments that are not
     * LinkContent.
     */
    @Override
    public int compareTo(Object compareObject);
}
