package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.filter.FilterDefinitionType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.oslc.RmAclInfo;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.rmservices.vo.view.ViewElement;
import com.torlavex.festival.rmservices.vo.view.ViewFragment;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

import java.util.List;

/**
 * An interface for the transfomation and projection operations of RM
 *
 */
public interface RmView
{
	/**
	 * This will run a recalc on the specified document view
	 * @param appliedViewId
	 * @param documentGuid
	 */
	public void recalculateView(AppliedViewId appliedViewId, Guid documentGuid);
	
	/**
	 * Returns document views that can be used with the specified baseline Guid, or Live (e.g. table of contents)
	 * @param baselineGuid
	 * @return
	 */
	public ViewDefinitionResults<DocumentViewDefinition> getViewDefinitions(Guid baselineGuid);
	
	/**
	 * Returns the headings included in the specified view
	 * @param documentGuid
	 * @param viewGuid
	 * @return
	 */
	public List<HeadingDefinition> getViewHeadings(Guid documentGuid, Guid viewGuid);
	
	/**
	 * Returns the Guid of the specified row, heading, wherever it is in the specified document and view
	 * @param baselineGuid
	 * @param viewGuid
	 * @param rowGuid
	 * @param heading
	 * @return
	 */
	public Guid getRowHeading(Guid baselineGuid, Guid viewGuid, Guid rowGuid, int heading);
	
	/**
	 * Returns the view definition for the view specified by the view Guid for the document specified by the document Guid
	 * @param baselineGuid
	 * @param viewGuid
	 * @return
	 */
	public ViewDefinition getViewDefinition(Guid baselineGuid, Guid viewGuid);
	
	/**
	 * Returns the view definition for the view specified by the view Guid for the document specified by the document Guid
	 * @param documentGuid
	 * @param viewGuid
	 * @param live find live URI
	 * @return
	 */
	public ViewDefinition getViewDefinition(Guid documentGuid, Guid viewGuid, boolean live);
	
	
	/**
	 * Returns the uri used to address the specified object guid using the specified view guid
	 * @param getParentId
	 * @param url
	 * @return
	 */
	public String getUri(Guid getParentId, Guid url);
	
	/**
	 * Returns the access control info applied to the given project and URI.
	 */
	public RmAclInfo getAppliedAclInfo(Guid project, Guid currentUri);
	/**
	 * Returns a simple description of the view, for use in mouse-tips
	 * @param documentGuid
	 * @param viewGuid
	 * @return
	 */
	public String getDescription(Guid documentGuid, Guid viewGuid);
	
	/**
	 * Returns a view ID which can be used further for restful URLs
	 * @param documentUri
	 * @param viewUri
	 * @return
	 */
	public AppliedViewId getAppliedViewId(Guid documentUri, Guid viewUri);
	/**
	 * Rebuilds an applied view id from its encoded string form.
	 */
	public AppliedViewId getAppliedViewId(String encodedViewId);
	
	/**
	 * Applies a filter to the specified document view - if filter is 
	 * empty, then it's taken from the default filtered view definition for that view
	 * @param appliedViewId
	 * @param filterUri
	 * @return
	 */
	public Guid applyFilter(AppliedViewId appliedViewId, String filterUri);
	/**
	 * Like applyFilter above; getDefault controls whether the view's default filter is used.
	 */
	public Guid applyFilter(AppliedViewId appliedViewId, String filter, boolean getDefault);


	/**
	 * Returns the specified number of objects and the requested metadata/structural attribute information
	 * In order to use this function, first call getViewDefinitions to retrieve the views available.  Pick one that suits
	 * needs, and pass in the Guid 
	 * @param appliedViewId
	 * @param fdt
	 * @param startNo start number
	 * @param requiredContentSize size of result set requested
	 * @param indexType
	 * @param filter
	 * @return
	 */
	public ViewResults getViewContent(AppliedViewId appliedViewId, FilterDefinitionType fdt, int startNo, int requiredContentSize, BaselineIndexType indexType, String filter);
	/**
	 * Paged content starting at the given position object as well as startNo.
	 */
	public ViewResults getViewContent(AppliedViewId appliedViewId, FilterDefinitionType fdt, Guid positionGuid, int startNo, int requiredContentSize, BaselineIndexType indexType, String filter);
	
	
	/**
	 * Returns a view fragment containing the specified number of elements before and the specified number after the specified start object guid
	 * @param appliedViewId
	 * @param guid
	 * @param type
	 * @param param
	 * @return
	 */
	public ViewFragment getViewFragment(AppliedViewId appliedViewId, Guid guid, int type, int param);
	
	/**
	 * Returns a view fragment containing the specified element and all of its descendants
	 * @param appliedViewId
	 * @param guid
	 * @return
	 */
	public ViewFragment getDescendants(AppliedViewId appliedViewId, Guid guid);
	
	/**
	 * Returns the elements identified by the specified guids, using the specified document view
	 * @param appliedViewId
	 * @param guids
	 * @return
	 */
	public List<ViewElement> getViewElements(AppliedViewId appliedViewId, Guid[] guids);
	
	/**
	 * Returns the view element with the matching object number, using the view specified and the document Guid
	 * @param appliedViewId
	 * @param objectNo
	 * @return
	 */
	public ViewElement getViewElementByObjectNumber(AppliedViewId appliedViewId, String objectNo);
	
	/**
	 * Returns the view definition which is the default for the specified document Guid
	 * @param viewUri
	 * @return
	 */
	public ViewDefinition getDefaultViewDefinition(Guid viewUri);
	
	/**
	 * Find the next document level find pattern match (if any) starting from the specified start Guid
	 * The start Guid can specify a heading or an object - if not specified, the find starts at the first available object.
	 * The viewDefinitonUri is required because the Blockman code to restart a (paged) find search wants to know the view being 
	 * used to page through a collection of target objects - the viewDefinitionUri passed in is ignored by Bman.
	 * A viewDefinitionGuid is NOT the same as and appliedViewId
	 * @param documentGuid the baseline Guid, or Live version (0x0L)
	 * @param viewDefinitionUri the view definition Uri if the document operation is being run from a view
	 * @param findPattern
	 * @param startGuid the Guid of the object or heading from which the find should begin
	 * @param attributeDefUri the Guid of the attribute on which to search, or an empty Guid
	 * (representing the temporary find attribute definition {aa5266e7-bf8e-4ac9-a72f-b5a60b566bbe}, if the find
	 * is desired to be across all attributes)
	 * @param caseSensitive true if case-sensitivity is required
	 * @param matchWholeWord true if only whole words that match the find pattern are permitted
	 * @param regularExpression true if the find pattern is a regular expression
	 * @param keyName
	 * @return a record containing the results of the find operation 
	 */
	public FindResult findNext(Guid documentGuid,
			Guid viewDefinitionUri, String findPattern,
			Guid startGuid, Guid attributeDefUri,
			boolean caseSensitive, boolean matchWholeWord, boolean regularExpression, String keyName);
	
	/**
	 * Find the previous document level find pattern match (if any) starting from the specified start Guid
	 * The start Guid can specify a heading or an object - if not specified, the find starts at the first available object.
	 * The viewDefinitonUri is required because the Blockman code to restart a (paged) find search wants to know the view being 
	 * used to page through a collection of target objects - the viewDefinitionUri passed in is ignored by Bman.
	 * A viewDefinitionGuid is NOT the same as and appliedViewId
	 * @param documentGuid the baseline Guid, or Live version (0x0L)
	 * @param viewDefinitionUri the view definition Uri if the document operation is being run from a view
	 * @param findPattern
	 * @param startGuid the Guid of the object or heading from which the find should begin
	 * @param attributeDefUri the Guid of the attribute on which to search, or an empty Guid
	 * (representing the temporary find attribute definition {aa5266e7-bf8e-4ac9-a72f-b5a60b566bbe}, if the find
	 * is desired to be across all attributes)
	 * @param caseSensitive true if case-sensitivity is required
	 * @param matchWholeWord true if only whole words that match the find pattern are permitted
	 * @param regularExpression true if the find pattern is a regular expression
	 * @param keyName
	 * @return a record containing the results of the find operation 
	 */
	public FindResult findPrevious(Guid documentGuid,
			Guid viewDefinitionUri, String findPattern,
			Guid startGuid, Guid attributeDefUri,
			boolean caseSensitive, boolean matchWholeWord,
			boolean regularExpression, String keyName);
	
	
	/**
	 * Returns true if the specified object is shown in the specified view
	 * @param documentGuid
	 * @param objectGuid
	 * @return
	 */
	public boolean isObjectShownInView(Guid documentGuid, Guid objectGuid);
	/**
	 * Same check with an explicit choice of live or baseline document.
	 */
	public boolean isObjectShownInView(Guid documentGuid, Guid objectGuid, boolean live);
	
	
	/**
	 * Retrieves the Guid of the standard view for the specified project
	 * @param projectGuid
	 * @return Guid of the standard view
	 */
	public Guid getStandardViewGuid(Guid projectGuid);
	
	/**
	 * Flush all stale view metadata and view coordinate 'tuples' for the specified baseline
	 * 
	 * @param baselineGuid
	 */
	public void refreshStaleViews(Guid baselineGuid);

}
