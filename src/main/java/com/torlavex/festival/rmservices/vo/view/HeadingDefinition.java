package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A heading of a view.
 */
public interface HeadingDefinition
{
    public Guid getGuid();

    public String getHeadingText();

    public int getLevel();

    /**
     * The paragraph number is a String, so a multi-part number keeps its separators.
     */
    public String getParagraphNumber();
}
