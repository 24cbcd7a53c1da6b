package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * An object as placed in a view.
 */
public interface ViewElement
{
    public Guid getObjectGuid();

    public String getParagraphNumber();

    /**
     * The absolute number is a long, kept apart from the paragraph number, which is text.
     */
    public long getAbsoluteNumber();

    /**
     * @return the level of the object in the view hierarchy
     */
    public int getLevel();
}
