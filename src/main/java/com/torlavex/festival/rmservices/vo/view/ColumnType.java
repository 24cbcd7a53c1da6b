/*
 * Describes a view column's value type and its main-column, object-number and indentation flags.
 */
package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.rmservices.vo.core.ValueType;

public interface ColumnType {

    public boolean isMainColumn();

    public ValueType getType();
    
    public boolean hasObjectNumber();

    public boolean isIndented();
}
