package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;

/**
 * Implementation of <code>DocumentViewDefinition.Column</code>.
 */
public class ColumnImpl implements DocumentViewDefinition.Column
{   
    private String title;
    private Guid columnGuid;
    private int width;
    private String alignment;
    /**
     * The constructor parameter is spelled isIdentifer, and it is stored in this field.
     */
    private boolean isIdentifier;
    /**
     * Null when the column shows a module attribute rather than a core attribute.
     */
    private String attrName;    
    private boolean isMainColumn;
    private boolean isLink;
    private boolean isObjectLevel;
    private boolean isObjectNumber;
    /**
     * Set by the constructor, but no getter in this class reads it.
     */
    private boolean isEnhanced;
    
    /**
     * Constructor.
     * @param title the title for the column.
     * @param columnGuid the guid for the column.
     * @param width the width of the column (in pixels).
     * @param alignment the alignment to apply to data in the column.
     * @param isIdentifer does this column correspond to Object Identifer.
     * @param attrName the core attribute name that column displays (null if
     * column corresponds to the module attribute).
     * @param isMainColumn whether this is the main column of the View.
     * @param isLink whether this column can be expanded to a Link Column.
     * @param isObjectLevel does this column correspond to Object Level.
     * @param isObjectNumber does this column correspond to Object Number.
     * @param isEnhanced is this column an enhanced column.
     */
    public ColumnImpl(
        String title,
        Guid columnGuid,
        int width,
        String alignment,
        boolean isIdentifer,
        String attrName,    
        boolean isMainColumn,
        boolean isLink,
        boolean isObjectLevel,
        boolean isObjectNumber,
        boolean isEnhanced)
    {
        this.title = title;
        this.columnGuid = columnGuid;
        this.width = width;
        this.alignment = alignment;        
        // Maps the parameter spelled isIdentifer onto the isIdentifier field.
        this.isIdentifier = isIdentifer;
        this.attrName = attrName;        
        this.isMainColumn = isMainColumn;
        this.isLink = isLink;
        this.isObjectLevel = isObjectLevel;
        this.isObjectNumber = isObjectNumber;
        this.isEnhanced = isEnhanced;
    }
        
    /**
     * Fetches the title for the column.
     * @return the title for the column.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Fetches the guid of the column.
     * @return the column's guid.
     */
    public Guid getGuid()
    {
        return columnGuid;    
    }
    
    /**
     * Fetches the width of the column (in pixels).
     * @return the width of the column (in pixels).
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Fetches the alignment to apply to data in the column.
     * @return the alignment to apply to data in the column.
     */
    public String getAlignment()
    {
        return alignment;
    }
    
    /**
     * Does this column corresond to the object identifiers.
     */
    public boolean isIdentifier()
    {
        return isIdentifier; 
    }
 
    /**
     * Is this a link column
     */
    public boolean isLink()
    {
        return isLink;
    }
    
    /**
     * Is this the main column of the View.
     */
    public boolean isMainColumn()
    {
        return isMainColumn;
    }
    
    /**
     * The core attribute name that column displays (null if a module 
     * attribute or a system attribute)..
     */    
    public String getAttrName()
    {
        return attrName;
    }
    
    /**
     * Does this column corresond to the object level.
     */
    public boolean isObjectLevel()
    {
        return isObjectLevel; 
    }
    
    /**
     * Does this column corresond to the object number.
     */
    public boolean isObjectNumber()
    {
        return isObjectNumber; 
    }
}
