package com.torlavex.festival.rmservices.vo.view;

import java.net.URI;

/**
 * Platform representation of a cell in a table.
 */
public interface TableCell extends Requirement {

    /**
     * Content of this single cell.
     */
    public CellContent getCellContent();

    /**
     * Redeclared from Requirement so the cell has its own URI.
     */
    @Override
    public URI getUri();

}
