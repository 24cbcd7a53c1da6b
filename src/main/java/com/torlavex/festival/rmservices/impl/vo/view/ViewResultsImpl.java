package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewPart;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

import java.util.Collections;
import java.util.List;

/**
 * Model specific implementation of grouping all the data needed for <code>ViewParts</code>
 * needed for a clean API, i.e one object contains all the data needed.
 *  
 * Data items in this <code>ViewResultsImpl</code> are final!
 *
 * 
 */
public class ViewResultsImpl extends ViewInformationImpl implements ViewResults
{
	private final int startIndex;
	private final long targetObjectIndex;
	private final List<ViewPart> viewParts;
	/**
	 * Public, and stored without a copy or wrapper, unlike viewParts; it may be null when the view
	 * has no column types.
	 */
	public final List<ColumnType> columnTypes;
	private final Guid filterGuid;

	/**
	 * Creates a view parts object.
	 * @param childParts list of view parts
	 * @param tables number of tables
	 * @param tableRows number of table rows
	 * @param tableCells number of table cells
	 * @param requirementObjects number of requirement objects
	 * @param targetObjectIndex the index of the target object (0 based)
	 * @param startIndex starting index (0 based)
	 * @param columnTypes column types for this view or <code>null</code> if none
	 * @param documentGuid guid of the document
	 * @param documentUrn URN for the document
	 * @param docViewDefinition view definition
	 * @param filterGuid filter guid
	 */
	public ViewResultsImpl(List<ViewPart> childParts, int tables, int tableRows, int tableCells,
			int requirementObjects, int targetObjectIndex, int startIndex, List<ColumnType> columnTypes,
			Guid documentGuid, Urn documentUrn, DocumentViewDefinition docViewDefinition, Guid filterGuid)
	{
		super( tables, tableRows, tableCells, requirementObjects, documentGuid, documentUrn, docViewDefinition);
		// Wrapped in a read-only view without a copy, so callers cannot change it through
		// getViewPartList, but later changes to childParts still show. A null childParts throws a
		// NullPointerException here.
		this.viewParts = Collections.unmodifiableList(childParts);
		this.startIndex = startIndex;
		this.columnTypes = columnTypes;
		// The int argument is widened to long. It is 0 based, like startIndex.
		this.targetObjectIndex = targetObjectIndex;
		this.filterGuid = filterGuid;
	}
	
	/**
	 * Creates a view parts object.
	 * @param childParts list of view parts
	 * @param tables number of tables
	 * @param tableRows number of table rows
	 * @param tableCells number of table cells
	 * @param requirementObjects number of requirement objects
	 * @param startIndex starting index (0 based)
	 * @param columnTypes column types for this view or <code>null</code> if none
	 * @param documentGuid guid of the document
	 * @param documentUrn URN for the document
	 * @param docViewDefinition view definition
	 * @param filterGuid guid of the filter
	 */
	public ViewResultsImpl(List<ViewPart> childParts, int tables, int tableRows, int tableCells,
			int requirementObjects, int startIndex, List<ColumnType> columnTypes, Guid documentGuid,
			Urn documentUrn, DocumentViewDefinition docViewDefinition, Guid filterGuid)
	{
		// When no target is given, the target index defaults to startIndex, so the first part of
		// the result counts as the target.
		this( childParts, tables, tableRows, tableCells, requirementObjects,
				startIndex, startIndex, columnTypes, documentGuid, documentUrn, docViewDefinition, filterGuid);
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewResults#getViewPartList()
	 */
	public List<ViewPart> getViewPartList()
	{
		return viewParts;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewResults#getTargetObjectIndex()
	 */
	public long getTargetObjectIndex()
	{
		return targetObjectIndex;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewResults#getStartIndex()
	 */
	public int getStartIndex() 
	{
		return startIndex;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewResults#getColumnTypes()
	 */
	public List<ColumnType> getColumnTypes() 
	{
		return columnTypes;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewResults#getFilterGuid()
	 */
	public Guid getFilterGuid() {
		return filterGuid;
	}
}
