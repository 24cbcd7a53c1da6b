package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.ViewContentElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The heading rows (column headings) of a view.
 */
public class ViewHeadingContent
{
    /**
     * Never null: starts empty, and the setter replaces null with an empty list.
     */
    private List<ViewContentElement> headingInfo = new ArrayList<ViewContentElement>();

    public ViewHeadingContent()
    {
    }

    /**
     * The list is kept as given, not copied; null is taken as no headings.
     */
    public void setHeadingInfo(List<ViewContentElement> headingInfo)
    {
        this.headingInfo = headingInfo != null ? headingInfo : new ArrayList<ViewContentElement>();
    }

    /**
     * Returns the heading list itself, not a copy.
     */
    public List<ViewContentElement> getObjectViewInfo()
    {
        return headingInfo;
    }
}
