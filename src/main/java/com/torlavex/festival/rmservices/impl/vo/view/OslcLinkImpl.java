package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.view.OslcLink;

/**
 * Implementation of the <code>OslcLink</code> interface.
 *
 */
public class OslcLinkImpl implements OslcLink
{
    private String uri;
    /**
     * OUT is the default when only a URI is given.
     */
    private LinkContent.Direction direction = LinkContent.Direction.OUT;
    private String name;

    /**
     * Constructor.
     * @param uri the URI of the destination object.
     */
    public OslcLinkImpl(
        String uri)
    {
        this.uri = uri;
        // An empty name rather than null is used when no name is supplied.
        this.name = "";
        this.direction = LinkContent.Direction.OUT;
    }

    /**
     * Constructor.
     * @param uri the URI of the destination object.
     * @param name the name.
     * @param direction the direction.
     */
    public OslcLinkImpl(
        String uri,
        String name,
        LinkContent.Direction direction)
    {
        this.uri = uri;
        // The second constructor stores name and direction as given, so either may be null.
        this.name = name;
        this.direction = direction;
    }

    /**
     * Gets the URI of the destination object.
     * @return the URI of the destination object.
     */
    public String getUri()
    {
        return uri;
    }

    /**
     * Get the link name.
     * @return the name of the link.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the link direction.
     * @return the direction of the link.
     */
    public LinkContent.Direction getDirection()
    {
        return direction;
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("uri=[" + uri + "], ");
        buf.append("name=[" + name + "], ");
        // The output keeps a trailing ", " after the direction field.
        buf.append("direction=[" + direction + "], ");
        return buf.toString();
    }
}
