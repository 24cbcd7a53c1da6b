/*
 * Holds a table's position index and its rows; the row list starts empty and is returned directly,
 * so callers add rows through getRows.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.view.Table;
import com.torlavex.festival.rmservices.vo.view.TableRow;

import java.util.ArrayList;
import java.util.List;

public class TableImpl implements Table {

  private List<TableRow> rowList;

  int index;

  public TableImpl(int index) {
    this.index = index;
    this.rowList = new ArrayList<TableRow>();
  }

  @Override
  public int getIndex() {
    return index;
  }

  @Override
  public List<TableRow> getRows() {
    return rowList;
  }

}
