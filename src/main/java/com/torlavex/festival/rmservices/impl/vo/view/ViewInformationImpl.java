/*
 * Holds the counts and document identity describing one view of a document, set once in the
 * constructor and read back through getters. ViewFragmentImpl and ViewResultsImpl pass their
 * counts and document data up through this constructor, so both expose the same totals. The only
 * derived value is the object count, which adds requirement objects and table cells.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewInformation;

/**
 * Model specific implementation of common view information. Data items in this
 * <code>ViewInformationImpl</code> are fully immutable.
 * 
 * @see com.torlavex.festival.rmservices.vo.view.ViewInformation
 * 
 */
public class ViewInformationImpl implements ViewInformation
{
	/**
	 * Public and final, so callers may read these directly as well as through the getters, but
	 * nothing can reassign them after construction.
	 */
	public final long tables;
	public final long tableRows;
	public final long tableCells;
	public final long requirementObjects;
	public final Guid documentGuid;
	public final Urn documentUrn;
	public final DocumentViewDefinition docViewDefinition;
	
	public ViewInformationImpl(int tables_, int tableRows_, int tableCells_, int requirementObjects_, Guid documentGuid_,
			Urn documentUrn_, DocumentViewDefinition docViewDefinition_)
	{
		// Each int argument is widened to long here, and the getters return these long values.
		tables = tables_;
		tableRows = tableRows_;
		tableCells = tableCells_;
		requirementObjects = requirementObjects_;
		documentGuid = documentGuid_;
		documentUrn = documentUrn_;
		docViewDefinition = docViewDefinition_;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewInformation#getNumberOfObjects()
	 */
	public long getNumberOfObjects()
	{
		// Tables and rows are not counted, only cells: 40 requirement objects plus 36 cells in 3
		// tables of 12 rows give 76. Both operands come from ints, so the long sum cannot
		// overflow.
		return (requirementObjects + tableCells);
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewInformation#getTableCount()
	 */
	public long getTableCount()
	{
		return tables;
	}
	
	/**
	 * 
	 * @see com.torlavex.festival.rmservices.vo.view.ViewInformation#getTableRowCount()
	 */
	public long getTableRowCount()
	{
		return tableRows;
	}
	
	/**
	 * 
	 * @see com.torlavex.festival.rmservices.vo.view.ViewInformation#getTableCellCount()
	 */
	public long getTableCellCount()
	{
		return tableCells;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewInformation#getRequirementObjectCount()
	 */
	public long getRequirementObjectCount()
	{
		return requirementObjects;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewInformation#getDocumentGuid()
	 */
	public Guid getDocumentGuid()
	{
		return documentGuid;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewInformation#getDocumentUrn()
	 */
	public Urn getDocumentUrn()
	{
		return documentUrn;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewInformation#getViewDefinition()
	 */
	public DocumentViewDefinition getViewDefinition()
	{
		return docViewDefinition;
	}
}
