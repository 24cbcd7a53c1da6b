package com.torlavex.festival.rmservices.vo.view;

import java.util.List;

/**
 * A table of a view.
 */
public interface Table
{
    /**
     * @return the index of the table in the view
     */
    public int getIndex();

    /**
     * @return the rows of the table
     */
    public List<TableRow> getRows();
}
