/*
 * Represents one table cell as a requirement that carries exactly one cell content, adapting the
 * list-based content accessors of RequirementImpl to that single value.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.TableCell;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class TableCellImpl extends RequirementImpl implements TableCell {

  /**
   * Replaces the inherited list for all content access in this class; stays null until one of the
   * setters runs.
   */
  private CellContent cellContent = null;

  public TableCellImpl(Guid guid, Urn urn, URI uri, String paragraphNumber, int level, int absoluteNumber,
      boolean hasInLinks, boolean hasOutLinks, boolean echoInLinksOnly, boolean echoOutLinksOnly,
      boolean isModifiedSinceBaseline, String lastModifiedBy, String lastModifiedOn,
      ObjectOperationPermissions opPermissions) {
    // constructor in RequirementImpl
    super(guid, urn, uri, paragraphNumber, level, absoluteNumber, hasInLinks, hasOutLinks, echoInLinksOnly,
        echoOutLinksOnly,
        isModifiedSinceBaseline, lastModifiedBy, lastModifiedOn, opPermissions);
  }

  @Override
  public CellContent getCellContent() {
    return cellContent;
  }

  /**
   * Builds a fresh one-element list on each call, so changes to it do not reach the cell; before
   * any content is set, the single element is null.
   */
  @Override
  public List<CellContent> getCellContents() {
    List<CellContent> asList = new ArrayList<CellContent>(1);
    asList.add(getCellContent());
    return asList;
  }

  public void setCellContent(CellContent cellContent) {
    this.cellContent = cellContent;
  }

  @Override
  public void setCellContents(List<CellContent> cellContents) {
    // Accepts only a list of exactly one element: an empty or two-element list throws
    // IllegalArgumentException, and a null list fails at size() with a NullPointerException.
    if (cellContents.size() == 1) {
      cellContent = cellContents.get(0);
    }
    else {
      throw new IllegalArgumentException("TableCell can only contain a single cell content");
    }
  }

}
