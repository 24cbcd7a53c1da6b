package com.torlavex.festival.rmservices.vo.view;

import java.util.List;

/**
 * Representation of a row in a requirements table.
 */
public interface TableRow extends ViewPart {

    /**
     * Cells of this row, in order.
     */
    public List<TableCell> getRow();

    /**
     * These flags mark the table's edges for layout.
     */
    public boolean isFirstRow();

    public boolean isLastRow();
}
