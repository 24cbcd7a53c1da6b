package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;

/**
 * Information (and statistics) about a specific Platform view.
 */
public interface ViewInformation {

	/**
	 * The definition of the view these statistics describe.
	 */
	public DocumentViewDefinition getViewDefinition();
	
	/**
	 * The counts below cover objects, tables, rows and cells separately. Each is a long.
	 */
	public long getNumberOfObjects();
	
	public long getTableCount();

	public long getTableRowCount();

	public long getTableCellCount();

	/**
	 * Important Note: This is not very accurate since it counts all objects inclusive the ones in the links and pictures section. If the view
	 * has showLinks enabled or showPictures enabled, which the default view has, then this count will be higher than the actual. It is best to
	 * actually count these objects from the table.
	 */
	public long getRequirementObjectCount();
	
	/**
	 * Guid and Urn both identify the document behind this view.
	 */
	public Guid getDocumentGuid();

	public Urn getDocumentUrn();

}
