/*
 * Immutable value holding one external link: name, description, path, link type, URL flag,
 * direction, containing view and container. The six-argument constructor sets containing view and
 * container to empty strings. The four-argument constructor takes container, path, type and
 * containing view, and defaults name and description to empty, isUrl to true and direction to OUT.
 * isEquivalent compares only container, path and link type.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.ExternalLink;

public class ExternalLinkImp implements ExternalLink
{

    private final String name;
    private final String description;
    private final String path;
    private final String type;
    private final boolean isUrl;
    private final Direction direction;
 
    private final String containingView;
    private final String container;
  
    public ExternalLinkImp(String name, String description, String path, boolean isUrl, Direction direction,
            String type)
    {
        this.name = name;
        this.description = description;
        this.path = path;
        this.isUrl = isUrl;
        this.direction = direction;
        this.type = type;
        // Empty strings rather than null, so getContainingView and getContainer return "" for
        // links built this way.
        containingView = "";
        container = "";
    }

    public ExternalLinkImp(String name, String description, String path, boolean isUrl, Direction direction,
            String type, String containingView, String container)
    {
        this.name = name;
        this.description = description;
        this.path = path;
        this.isUrl = isUrl;
        this.direction = direction;
        this.type = type;
        this.containingView = containingView;
        this.container = container;
    }
    
    public ExternalLinkImp(String container, String path, String type, String containingView)
    {
        this.path = path;
        this.type = type;
        this.container = container;

        name = "";
        description = "";
        isUrl = true;
        direction = Direction.OUT;
        this.containingView = containingView;
    }
    
    public String getDescription()
    {
        return description;
    }

    public Direction getDirection()
    {
        return direction;
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public String getLinkType()
    {
        return type;
    }

    public boolean isURL()
    {
        return isUrl;
    }


    public String getContainingView()
    {
        return containingView;
    }

    public String getContainer()
    {
        return this.container;
    }
    
    /**
     * Lists the fields in fixed order between braces; the container is not part of the text.
     */
    public String toString()
    {
        StringBuilder buf= new StringBuilder();
        buf.append("name {"+name+"}");
        buf.append(", description {"+description+"}");
        buf.append(", direction {"+direction+"}");
        buf.append(", containing view {"+containingView+"}");
        buf.append(", path {"+path+"}");
        buf.append(", type {"+type+"}");
        buf.append(", isUrl {"+isUrl+"}");

        return buf.toString();
    }

    /**
     * Name, description, direction, URL flag and containing view are ignored, so two links
     * differing only in name are equivalent; equals is called on the argument's values, so its
     * container, path and type must be non-null.
     */
    public boolean isEquivalent(ExternalLink el)
    {
        return el.getContainer().equals(container) &&
            el.getPath().equals(path) &&
            el.getLinkType().equals(type);
    }
}
