package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * Layout information ([document] view information) as well as requirement attribute values and the layout of those for displaying.
 */
public interface ViewResults extends ViewInformation {

    /**
     * Sections of the view in display order. Each is a table row or a requirement.
     */
    public List<ViewPart> getViewPartList();

    public long getTargetObjectIndex();

    /**
     * Position of the first returned part within the whole view.
     */
    public int getStartIndex();

    public List<ColumnType> getColumnTypes();

    /**
     * Guid of the filter applied to produce these results.
     */
    public Guid getFilterGuid();
}
