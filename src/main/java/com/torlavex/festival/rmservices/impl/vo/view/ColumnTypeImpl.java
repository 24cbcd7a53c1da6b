package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.view.ColumnType;

/** 
 * Implements the <code>ColumnType</code> interface.
 * 
 */
public class ColumnTypeImpl implements ColumnType
{
    /**
     * All fields are final, so a column type is fixed once built.
     */
    private final ValueType type;
    private final boolean isMainColumn;
    private final boolean hasObjectNumber;
    private final boolean indented;
    
    /**
     * Constructor.
     * @param isMainColumn whether this is the main column.
     * @param type the type of the column.
     * @param hasObjectNumber flag indicating whether this column holds an
     * object number.
     * @param indented flag indicating whether the column is indented.
     */
    public ColumnTypeImpl(
        boolean isMainColumn,
        ValueType type,
        boolean hasObjectNumber,
        boolean indented)
    {
        this.isMainColumn = isMainColumn;
        this.type = type;
        this.hasObjectNumber = hasObjectNumber;
        this.indented = indented;
    }

    public ValueType getType()
    {
        return type;
    }

    public boolean isMainColumn()
    {
        return isMainColumn;
    }

    public boolean hasObjectNumber()
    {
        return hasObjectNumber;
    }
    public boolean isIndented()
    {
        return indented;
    }

}
