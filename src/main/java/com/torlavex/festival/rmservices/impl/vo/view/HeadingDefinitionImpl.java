/*
 * Holds a heading's text, level, paragraph number and guid as passed to the constructor, and each
 * getter returns its stored value unchanged.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;

public class HeadingDefinitionImpl implements HeadingDefinition
{
    /**
     * These fields are neither private nor final, so other classes in this package can change them
     * after construction, and the getters will then return the changed values.
     */
    String text;
    Guid guid;
    int level;
    String paragraphNumber;
    
    public HeadingDefinitionImpl(
                String headingText,
                int level,
                String paragraphNumber,
                Guid guid)
    {
        this.guid = guid;
        this.text = headingText;
        this.level = level;
        this.paragraphNumber = paragraphNumber;
    }

    public Guid getGuid()
    {
        return guid;
    }

    public String getHeadingText()
    {
        return text;
    }

    public int getLevel()
    {
        return level; 
    }
    
    public String getParagraphNumber()
    {
        return paragraphNumber;
    }
}
