package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import java.io.Serializable;
import java.util.List;

/**
 * The content of one cell (column) of a row of a view.
 */
public interface CellContent extends Serializable
{
    /**
     * @return true if the cell shows more than one attribute value (the main column)
     */
    public boolean hasMultiAttributes();

    /**
     * @return the first attribute value of the cell, or null if it has none
     */
    public AttributeValue getAttributeValue();

    /**
     * @return all attribute values of the cell
     */
    public List<AttributeValue> getAttributeValues();

    /**
     * Width of the cell as a plain int; the interface fixes no unit.
     */
    public int getCellWidth();

    public Guid getCellGuid();

    /**
     * The timestamp of the object data behind the cell, held as a long.
     */
    public long getObjectDataTimestamp();

    /**
     * A cell carries both a guid and a urn as identity.
     */
    public Urn getCellUrn();
}
