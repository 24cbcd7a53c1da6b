/*
 * Describes one display column as a mutable bean: its title, guid, width, alignment, the attribute
 * name it shows, a colour guid and several kind flags such as identifier, main, object number,
 * object level, DXL, link and enhanced. Setters store values unchanged and getters return them;
 * nothing ties the flags to each other, so any mix may be set.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.Column;
import com.torlavex.festival.generalservices.identity.Guid;

public class ColumnImpl implements Column
{

    private String title;
    private Guid guid;
    private int width;
    private String alignment;
    /**
     * All kind flags start false and width starts at zero until a setter runs; the string and guid
     * fields start null.
     */
    private boolean isIdentifier;
    private boolean isMainColumn;
    private boolean isObjectNumber;
    private boolean isObjectLevel;
    private boolean isDXL;
    private boolean isLink;
    private String attrName;
    private Guid colourGuid = null;
    private boolean isEnhanced = false;

    /**
     * Creates a new instance of ColumnImpl
     */
    public ColumnImpl()
    {

    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public Guid getGuid()
    {
        return guid;
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public String getAlignment()
    {
        return alignment;
    }

    @Override
    public boolean isIdentifier()
    {
        return isIdentifier;
    }

    @Override
    public boolean isMainColumn()
    {
        return isMainColumn;
    }

    @Override
    public boolean isDXL()
    {
        return isDXL;
    }

    @Override
    public boolean isLink()
    {
        return isLink;
    }

    @Override
    public String getAttrName()
    {
        return attrName;
    }

    public void setTitle(String title_)
    {
        this.title = title_;
    }

    public void setIsDXL(boolean isDXL)
    {
        this.isDXL = isDXL;
    }

    public void setGuid(Guid guid_)
    {
        this.guid = guid_;
    }

    /**
     * Any int is stored as given, including zero or negative values; there is no range check.
     */
    public void setWidth(int width_)
    {
        width = width_;
    }

    public void setAlignment(String alignment_)
    {
        alignment = alignment_;
    }

    public void setIsIdentifier(boolean isIdentifier_)
    {
        this.isIdentifier = isIdentifier_;
    }

    public void setMainColumn(boolean isMainColumn_)
    {
        isMainColumn = isMainColumn_;
    }

    public void setIsLink(boolean isLink_)
    {
        this.isLink = isLink_;
    }

    public void setAttrName(String attrName_)
    {
        attrName = attrName_;
    }

    public void setObjectNumber(boolean isObjectNumber)
    {
        this.isObjectNumber = isObjectNumber;
    }

    @Override
    public boolean isObjectNumber()
    {
        return isObjectNumber;
    }

    public void setObjectLevel(boolean isObjectLevel)
    {
        this.isObjectLevel = isObjectLevel;
    }

    @Override
    public boolean isObjectLevel()
    {
        return isObjectLevel;
    }

    @Override
    public Guid getColourGuid()
    {
        return colourGuid;
    }

    /**
     * A null colour guid, the starting value, is accepted and returned as is.
     */
    public void setColourGuid(Guid colourGuid)
    {
        this.colourGuid = colourGuid;
    }

    /**
     * Takes no argument and only sets the flag to true; nothing in this class sets it back to
     * false, so once enhanced a column stays enhanced.
     */
    public void setEnhanced()
    {
        this.isEnhanced = true;
    }

    @Override
    public boolean isEnhanced()
    {
        return this.isEnhanced;
    }

}
