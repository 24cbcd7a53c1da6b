/*
 * Holds one table row: its index, its cells as a mutable list returned directly to callers, and
 * first-row and last-row flags that stay false until set.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.view.TableCell;
import com.torlavex.festival.rmservices.vo.view.TableRow;

import java.util.ArrayList;
import java.util.List;

public class TableRowImpl implements TableRow {

  private List<TableCell> row;

  private int index;

  private boolean isFirstRow = false;

  private boolean isLastRow = false;

  public TableRowImpl(int index, int columns) {
    this.index = index;
    // columns only sets the list's initial capacity; the row still starts with no cells.
    this.row = new ArrayList<TableCell>(columns);
  }

  public long getIndex() {
    return index;
  }

  @Override
  public boolean isFirstRow() {
    return isFirstRow;
  }

  @Override
  public boolean isLastRow() {
    return isLastRow;
  }

  public void setIsFirstRow(boolean isFirstRow) {
    this.isFirstRow = isFirstRow;
  }

  public void setIsLastRow(boolean isLastRow) {
    this.isLastRow = isLastRow;
  }

  @Override
  public List<TableCell> getRow() {
    return row;
  }

}
