package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.view.CellContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the CellContent interface.
 *
 */
public class CellContentImpl implements CellContent
{
    public static final long serialVersionUID = 1L;
    private int width;
    private Guid guid;
    private Urn urn;
    /**
     * -1 marks a timestamp that has not been set.
     */
    private long objectDataTimestamp = -1;
    /**
     * Starts empty, so getAttributeValue fails until at least one value has been added.
     */
    private List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();

    /**
     * Constructor.
     */
    public CellContentImpl()
    {
    }

    /**
     * Constructor.
     * @param attributeValue the value for the cell.
     */
    public CellContentImpl(AttributeValue attributeValue)
    {
        attributeValues.add(attributeValue);
    }

    public CellContentImpl(List<AttributeValue> attributeValues)
    {
        // Copies the elements into this cell's own list, so later changes to the argument list do
        // not affect the cell.
        this.attributeValues.addAll(attributeValues);
    }

    /**
     * Adds an attribute value. Some cells only ever have one attribute value 
     * but when dealing with multiple values in a cell. This method allows 
     * multiple attribute values to be stored in one cell.
     */
    public void addAttributeValue(AttributeValue attributeValue)
    {
        attributeValues.add(attributeValue);
    }
    
    /**
     * Does the cell have multiple values.
     */
    public boolean hasMultiAttributes()
    {
        // True only for two or more values; both an empty cell and a single value give false.
        return attributeValues.size() > 1;
    }

    /**
     * Fetches the attribute value.
     * @return the value for the cell.
     */
    public AttributeValue getAttributeValue()
    {
        // Returns only the first value; an empty list throws IndexOutOfBoundsException.
        return attributeValues.get(0);
    }

    /**
     * Fetches the attribute values.
     * @return the values for the cell.
     */    
    public List<AttributeValue> getAttributeValues()
    {
        // Returns the live list, so changes made by callers change the cell.
        return attributeValues;
    }

    /**
     * Fetches the cell width.
     * @return the width (in pixels) of the cell.
     */
    public int getCellWidth()
    {
        return width;
    }

    /**
     * Sets the cell width
     * @param width the width (in pixels) of the cell.
     */
    public void setCellWidth(int width)
    {
        this.width = width;
    }

    /**
     * Fetches the cell guid.
     * @return the guid for the cell.
     */
    public Guid getCellGuid()
    {
        return guid;
    }

    /**
     * Sets the cell guid.
     */
    public void setCellGuid(Guid guid)
    {
        this.guid = guid;
    }    
    
    /**
     * Sets the data timestamp
     */
    public void setObjectDataTimestamp(long objectDataTimestamp)
    {
        this.objectDataTimestamp = objectDataTimestamp;
    }
    
    /**
     * Fetches the data timestamp.
     * @return the data timestamp.
     */
    public long getObjectDataTimestamp()
    {
        return objectDataTimestamp;
    }
    
    /**
     * Sets the cell urn.
     */
    public void setCellUrn(Urn urn)
    {
        this.urn = urn;
    }
    
    /**
     * Fetches the cell urn (URI).
     * @return the uri for the cell.
     */
    public Urn getCellUrn()
    {
        return urn;
    }     

}
