package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Column;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.data.PageContent;
import com.torlavex.festival.datamodel.impl.data.UserPermissionsImpl;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.filter.FilterDefinitionType;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmDiscussions;
import com.torlavex.festival.rmservices.RmServicesGlobalisationKey;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.util.RmServicesCommons;
import com.torlavex.festival.rmservices.impl.vo.core.AttributeValueImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ExternalLinkContentImpl;
import com.torlavex.festival.rmservices.impl.vo.core.InternalLinkContentImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.impl.vo.view.AppliedViewIdImpl;
import com.torlavex.festival.rmservices.impl.vo.view.CellContentImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ColumnImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ColumnTypeImpl;
import com.torlavex.festival.rmservices.impl.vo.view.FindResultImpl;
import com.torlavex.festival.rmservices.impl.vo.view.HeadingDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.view.RequirementImpl;
import com.torlavex.festival.rmservices.impl.vo.view.TableCellImpl;
import com.torlavex.festival.rmservices.impl.vo.view.TableRowImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewDefinitionResultsImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewElementImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewFragmentImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewResultsImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValuePermissions;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkOperationPermissions;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.oslc.RmAclInfo;
import com.torlavex.festival.rmservices.vo.oslc.impl.RmAclInfoImpl;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.rmservices.vo.view.TableRow;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.rmservices.vo.view.ViewElement;
import com.torlavex.festival.rmservices.vo.view.ViewFragment;
import com.torlavex.festival.rmservices.vo.view.ViewPart;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.MessageSource;

/**
 * View implementation.
 */
public class RmViewImpl extends BaseRmService implements RmView
{
	// Path to be used when creating linkRenderingContentURI
	public static final String LINK_RENDERING_PATH = "/rm/calm/linkrenderingcontent";
	
	private final DataModelFinder dataModelFinder;
	private final RmDiscussions rmdiscussions;
	private final RmAddressing rmaddressing;
	private final RmServicesCommons rmServicesCommons;
	
	public RmViewImpl(MessageSource messageSource,
					  DataModelFinder             dataModelFinder,
					  RmServicesCommons			 rmServicesCommons,
					  RmDiscussions rmdiscussions,
					  RmAddressing rmaddressing)
	{
		super(messageSource);
		this.dataModelFinder    = dataModelFinder;
		this.rmServicesCommons  = rmServicesCommons;
		this.rmdiscussions = rmdiscussions;
		this.rmaddressing = rmaddressing;
	}
	
	/**
	 * Recalculates the view of the applied view's document, using the given
	 * view/filter guid.
	 */
	@Override
	public void recalculateView(AppliedViewId appliedViewId, Guid forceFilterGuid) {
		AppliedViewIdImpl appliedViewIdImpl = (AppliedViewIdImpl)appliedViewId;
		Document document = (Document)dataModelFinder.findHierarchyObject(appliedViewIdImpl.getDocument());	
		document.recalculateView(appliedViewIdImpl.getView(), forceFilterGuid);
	}

	@Override
	public ViewDefinitionResults<DocumentViewDefinition> getViewDefinitions(Guid document)
	{
		ViewDefinitionResultsImpl<DocumentViewDefinition> results = new ViewDefinitionResultsImpl<DocumentViewDefinition>();
		// Non-module guids yield an empty list rather than a lookup.
		if (!document.isModule()) {
			results.setDefinitions(new ArrayList<DocumentViewDefinition>());
			return results;
		}
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(document);
		List<ViewDefinition> viewDefs = moduleNode.getViewGuids();	
		List<DocumentViewDefinition> viewDefsList = new ArrayList<DocumentViewDefinition>(viewDefs.size());
		for(ViewDefinition viewDef : viewDefs) {
			viewDefsList.add(constructViewDefinitionValueObject(viewDef));
		}
		results.setDefinitions(viewDefsList);				
		return results;
	}
	
	@Override
	public List<HeadingDefinition> getViewHeadings(Guid documentId, Guid viewId)
	{
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentId);
		checkDeleteState(moduleNode,viewId);
		List<ViewContentElement> vhc = moduleNode.getViewHeadings(viewId).getObjectViewInfo();
		List<HeadingDefinition> lhd = new ArrayList<HeadingDefinition>(vhc.size());
		for (Iterator iterator = vhc.iterator(); iterator.hasNext();)
		{
			String headerText;
			ViewContentElement vce = (ViewContentElement) iterator.next();
			// Headings the user may not read are shown with empty text
			if(vce.getPermissions().isReadable()) {
				headerText = vce.getHeaderText();
			}
			else {
				headerText = "";
			}
			HeadingDefinitionImpl hdi = new HeadingDefinitionImpl(headerText, vce.getLevel(), vce.getParaNum(), vce.getGuid());
			lhd.add(hdi);
		}
		return lhd;
	}

	@Override
	public Guid getRowHeading(Guid documentId, Guid viewId, Guid rowGuid, int maxAcceptableLevel)
	{
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentId);
		ViewContentElement vce =
			moduleNode.getRowHeadingViewContentElement(viewId,rowGuid);
		// Walks up the heading chain until a heading at or above the accepted level is found; a
		// null element ends the walk and yields null.
		while(vce != null && vce.getLevel() > maxAcceptableLevel) {
			vce = moduleNode.getRowHeadingViewContentElement(viewId,vce.getGuid());
		}
		Guid headingGuid = vce == null ? null : vce.getGuid();
		return headingGuid;
	}

	@Override
	public AppliedViewId getAppliedViewId(String serialisedState)
	{
		if (null == serialisedState) {
			throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER, "SerialisedState should not be null");
		}
		// Return type
		ViewIdRestorer appliedViewId = null;
		// Class representation
		String className;
		// State definition
		String classState;
		// Find the first occurrence of classname separator
		int middleIndex = serialisedState.indexOf("@");
		// Separator should not be at the beginning
		if (middleIndex <= 0) {
			throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER, "Cannot find class name representation");
		} else {
			className = serialisedState.substring(0, middleIndex);
			// Class state may be an empty string
			int startOfRemainder = Math.min(middleIndex + 1, serialisedState.length());
			classState = serialisedState.substring(startOfRemainder);					
		}			
		// Set the appliedViewId
		try {
			// Load class by name, without initialising it yet
			Class theClass = Class.forName(className, false, RmViewImpl.class.getClassLoader());
			// Only view id classes may be restored from serialised state
			if (!ViewIdRestorer.class.isAssignableFrom(theClass)) {
				throw new ClassCastException(className);
			}
			// Call default constructor
			appliedViewId = (ViewIdRestorer)theClass.newInstance();
		} catch (Exception e) {
			throw new InternalException(InternalException.Reason.ERROR_LOADING_CLASS, e, className);
		}			
		// Apply state to instance
		appliedViewId.setState(classState);			
				
		return (AppliedViewId)appliedViewId;
	}

	@Override
	public com.torlavex.festival.rmservices.vo.view.ViewDefinition getViewDefinition(Guid documentId, Guid viewId)
	{	
		// Non-module guids return null; a module with no matching view throws instead.
		if (!documentId.isModule()) return null;
		Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(documentId);
		ViewDefinition view = moduleNode.getView(viewId);
		if (view != null) {
			// The information is taken directly from the view, no page is loaded
			com.torlavex.festival.rmservices.vo.view.ViewDefinition viewDefinition = constructViewDefinitionValueObject(view);
			return viewDefinition;
		} else {
			throw new InternalException(InternalException.Reason.FAILED_VIEW_LOAD);
		}
	}
  
	@Override
	public com.torlavex.festival.rmservices.vo.view.ViewDefinition getViewDefinition(Guid documentId, Guid viewId, boolean useDefault)
	{
		if (!documentId.isModule()) return null;
		//The "viewId" is null
		if(viewId == null && useDefault)
			return getDefaultViewDefinition(documentId);
		else
			return getViewDefinition(documentId, viewId);
	}
	
	@Override
	public String getUri(Guid documentId, Guid viewId)
	{
		if (!documentId.isModule()) return null;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentId);
		ViewDefinition view = moduleNode.getView(viewId);
		
		if(viewId == null)
		    view.setUri(moduleNode.getUri());  // for no view
		
		if (view != null) {
			return view.getUri();
		} else {
			throw new InternalException(InternalException.Reason.FAILED_VIEW_LOAD);
		}
	}
	  
	private String getUrl(Guid guid) {
		HierarchyObject resource = dataModelFinder.findHierarchyObject(guid);
		if(resource == null) {
			GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
			if(guidHelper.isGuidAnObject(guid))
				throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);

			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error retrieving resource for unrecognised guid: "+guid);
		}
		return resource.getUri();
	}

	@Override
	public RmAclInfo getAppliedAclInfo(Guid documentGuid, Guid viewGuid) {
		if(!documentGuid.isModule()){
			return null;
		}
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentGuid);
		ViewDefinition view = moduleNode.getView(viewGuid);	
		String aclResourceUrl = null;
		String hash = null;
		// Without a view guid the ACL data comes from the document itself rather than a view.
		if(viewGuid == null){
			aclResourceUrl = moduleNode.getAclResourceUrl();
			hash = moduleNode.getAclHash();
		} else {
			aclResourceUrl = view.getAclResourceUrl();
			hash = view.getAclHash();
		}
		return new RmAclInfoImpl(aclResourceUrl, hash);
	}
	
	@Override
	public String getDescription(Guid documentId, Guid viewId) {
	   if (!documentId.isModule()) return null;
	    Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentId);
	    ViewDefinition view = moduleNode.getView(viewId);
	    
	    if(viewId == null)
        view.setViewDescription(null);
	    
	    if (view != null) {
        return view.getViewDescription();
      } else {
          throw new InternalException(InternalException.Reason.FAILED_VIEW_LOAD);
        }
	}

	@Override
	public AppliedViewId getAppliedViewId(Guid documentId, Guid viewDefinitionId)
	{
		if (!documentId.isModule()) return null;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentId);
		ViewDefinition viewDefinition = moduleNode.getView(viewDefinitionId);
		
		Guid viewDefinitionGuid = null;
		
		// When the module has no such view the applied id carries a null view guid.
		if(viewDefinition != null)
		    viewDefinitionGuid = viewDefinition.getGuid();

        return new AppliedViewIdImpl(viewDefinitionGuid, documentId);
	}

	@Override
	public Guid applyFilter(AppliedViewId appliedViewId, String filterDefinition) {
	    return applyFilter(appliedViewId, filterDefinition, false);
	}
	
	@Override
	public Guid applyFilter(AppliedViewId appliedViewId, String filterDefinition, boolean forceShowDeletions)
	{
	    AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)appliedViewId;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		Guid filterGuid = moduleNode.applyFilter(viewImpl.getView(), filterDefinition, forceShowDeletions);
		return filterGuid;
	}

	@Override
	public ViewResults getViewContent(	AppliedViewId view, 
									  	FilterDefinitionType filterDefinitionType, 
										int startIndex, 
										int totalCount, 
										BaselineIndexType pruneToBaselineIndex, 
										String configContext)
	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		// Populate page
		PageContent pageContent = moduleNode.getPage(viewImpl.getView(), filterDefinitionType, startIndex, totalCount);
		// A filter guid returned with the page replaces the view in the applied id, so all counts
		// and definitions below use the filtered view.
		if(null != pageContent.getFilterGuid()) {
			viewImpl.setView(pageContent.getFilterGuid());
		}
		List<ColumnType> columnTypes = getColumnTypes(moduleNode, pageContent.getChildNodes(), viewImpl);

		int rows = moduleNode.getRowCount(viewImpl.getView());
		int cells = moduleNode.getCellCount(viewImpl.getView());
		int tableCount = moduleNode.getTableCount(viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView());

		List<ViewPart> partList = new ArrayList<ViewPart>();

		ViewDefinition viewDefinition = moduleNode.getView(viewImpl.getView());
		// Add view parts
		makeViewFromHierarchyObjects(moduleNode, viewDefinition, columnTypes, pageContent, 0, 
									 partList, pruneToBaselineIndex, configContext);
		Guid documentGuid = moduleNode.getGuid();
		DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(documentGuid);
		
		DocumentViewDefinition documentViewDefinition = (DocumentViewDefinition) getViewDefinition(viewImpl.getDocument(), viewImpl.getView());
		
		ViewResults viewResults = new ViewResultsImpl(	partList, tableCount, rows, cells, requirementCount, pageContent.getStartIndex(), columnTypes,
										documentGuid, utilities.getUrn(documentGuid),documentViewDefinition, pageContent.getFilterGuid());		
		return viewResults;
	}

	@Override
	public ViewResults getViewContent(	AppliedViewId view, 
										FilterDefinitionType filterDefinitionType, 
										Guid target, 
										int beforeCount, 
										int totalCount, 
										BaselineIndexType pruneToBaselineIndex, 
										String configContext)
	{
		ViewResults viewResults = null;
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(viewImpl.getDocument());	
		// Populate page
		PageContent pageContent = moduleNode.getPage(viewImpl.getView(), filterDefinitionType, target, beforeCount, totalCount);
		// As in the index-based variant, the filtered view replaces the applied view before counts
		// are read.
		if(null != pageContent.getFilterGuid()) {
			viewImpl.setView(pageContent.getFilterGuid());
		}
		List<ColumnType> columnTypes = getColumnTypes(moduleNode, pageContent.getChildNodes(), viewImpl);
		
		int rows = moduleNode.getRowCount(viewImpl.getView());
		int cells = moduleNode.getCellCount(viewImpl.getView());
		int tableCount = moduleNode.getTableCount(viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView());

		List<ViewPart> partList = new ArrayList<ViewPart>();
		
		ViewDefinition viewDefinition = moduleNode.getView(viewImpl.getView());
		// Add view parts
		makeViewFromHierarchyObjects(moduleNode, viewDefinition, columnTypes, pageContent, 0, 
									 partList, pruneToBaselineIndex, configContext);
		Guid documentGuid = moduleNode.getGuid();
		DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(documentGuid);
		
		DocumentViewDefinition documentViewDefinition = (DocumentViewDefinition) getViewDefinition(viewImpl.getDocument(), viewImpl.getView());
		
		viewResults = new ViewResultsImpl(	partList, tableCount, rows, cells, requirementCount, pageContent.getTargetIndex(), pageContent.getStartIndex(), 
										columnTypes, documentGuid, utilities.getUrn(documentGuid),
										documentViewDefinition, pageContent.getFilterGuid());
		return viewResults;
	}

	@Override
	public ViewFragment getViewFragment(	AppliedViewId view, 
											Guid targetObject, 
											int beforeCount, 
											int totalCount)
	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		
		int tableRows = moduleNode.getRowCount(viewImpl.getView());
		int tableCells = moduleNode.getCellCount(viewImpl.getView());
		int tableCount = moduleNode.getTableCount(viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView());		
		DocumentViewDefinition documentViewDefinition = (DocumentViewDefinition) getViewDefinition(viewImpl.getDocument(), viewImpl.getView());
		DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(viewImpl.getDocument());
		
		Document.ViewFragment viewFragment = moduleNode.getViewFragment(viewImpl.getView(), targetObject, beforeCount, totalCount);		
		ViewFragment viewFragmentImpl = new ViewFragmentImpl(	tableCount, tableRows, tableCells, requirementCount,
																viewImpl.getDocument(), utilities.getUrn(viewImpl.getDocument()), documentViewDefinition, viewFragment);
		return viewFragmentImpl;
	}

	@Override
	public ViewFragment getDescendants(AppliedViewId view, Guid objectGuid)
	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		List<ViewContentElement> descendants = moduleNode.getDescendants(viewImpl.getView(), objectGuid);
		// A null from the document means no descendants result and is passed on as null.
		if (null == descendants) {
			return null;
		}
		int tableRows = moduleNode.getRowCount(viewImpl.getView());		
		int tableCells = moduleNode.getCellCount(viewImpl.getView());
		int tableCount = moduleNode.getTableCount(viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView());

		DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(viewImpl.getDocument());
		
		DocumentViewDefinition documentViewDefinition = (DocumentViewDefinition) getViewDefinition(viewImpl.getDocument(), viewImpl.getView());

		ViewFragment viewFragmentImpl = new ViewFragmentImpl(	tableCount, tableRows, tableCells, requirementCount, viewImpl.getDocument(), 
												utilities.getUrn(viewImpl.getDocument()), documentViewDefinition,
												new Document.ViewFragment(false, false, descendants) );
		return viewFragmentImpl;
	}

	@Override
	public List<ViewElement> getViewElements(AppliedViewId view, Guid[] objectGuids)
	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		checkDeleteState(moduleNode,viewImpl.getView());
		// Results are positional: deleted objects give a null entry so the output lines up with
		// the requested guids.
		List<Guid> immutableList = Arrays.asList(objectGuids);
		List<ViewElement> viewElements = new ArrayList<ViewElement>();
		List<ViewContentElement> viewContentElements = moduleNode.getViewContentElement(viewImpl.getView(), immutableList);
		for(ViewContentElement viewContentElement : viewContentElements) {
			// Deleted objects will have null ViewContentElement(null object)
			if(null != viewContentElement) {
				ViewElement viewElement = new ViewElementImpl(viewContentElement.getGuid(), viewContentElement.getAbsNo(),
						viewContentElement.getParaNum(), viewContentElement.getLevel());
				viewElements.add(viewElement);
			} else {
				viewElements.add(null);
			}
		}
		
		return viewElements;
	}

	@Override
	public ViewElement getViewElementByObjectNumber(AppliedViewId view, String objectNumber)
	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		ViewContentElement viewContentElement = moduleNode.getViewContentElementByObjectNumber(viewImpl.getView(), objectNumber);
		
		if(null == viewContentElement) {
			return null;
		}
		ViewElement viewElement = new ViewElementImpl(viewContentElement.getGuid(), viewContentElement.getAbsNo(),
				viewContentElement.getParaNum(), viewContentElement.getLevel());
		return viewElement;
	}

	@Override
	public com.torlavex.festival.rmservices.vo.view.ViewDefinition getDefaultViewDefinition(Guid moduleGuid)
	{
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(moduleGuid);
		Guid viewId = moduleNode.getDefaultView(); 
		ViewDefinition view = moduleNode.getView(viewId);
		if (view != null) {
			// The information is taken directly from the view, no page is loaded
			com.torlavex.festival.rmservices.vo.view.ViewDefinition viewDefinition = constructViewDefinitionValueObject(view);
			return viewDefinition;
		} else {
			throw new InternalException(InternalException.Reason.FAILED_VIEW_LOAD);
		}
	}

	/**
	 * Creates a list of ColumnType objects, given a list of HierarchyObjects
	 * 
	 * The list built has the same length as the number of columns in the view definition. It 
	 * should normally be called with a list of page nodes, but could be called with any list 
	 * of objects (not tables, not modules) that all share the same kind.
	 * 
	 * There is an implicit assumption that the page is of consistent kind, that all its 
	 * elements share the same kind.
	 * 
	 * @param module
	 * @param pageNodes
	 * @param viewIdImpl
	 * @return the list of ColumnType objects
	 */
	private List<ColumnType> getColumnTypes(Document module, List<HierarchyObject> pageNodes, AppliedViewIdImpl viewIdImpl)
	{
		// With no page nodes there is no kind to read attribute definitions from, so no column
		// types are produced.
		if( (pageNodes==null) || pageNodes.size()==0) {		// no accessor node from which to obtain the kind
			return Collections.emptyList();
		}
		HierarchyObject accessorNode = pageNodes.get(0);
		Kind kind = accessorNode.getKind();
		assert areIdenticalKinds_ForAssert(pageNodes) : "Kinds in page not all identical";
		ValueTypeImpl.Constraint<Object> constraint;
		ValueType vt;
		
		ViewDefinition view = module.getView(viewIdImpl.getView());
		List<Column> columnsIn = view.getColumns();
		List<ColumnType> columnTypesOut = new ArrayList<ColumnType>(columnsIn.size());
		
		for(Column columnIn : columnsIn) {
			Guid adGuid = columnIn.getGuid();
			// A column without an attribute guid is either the main column, typed as text, or
			// another built-in column typed as OTHER.
			if(adGuid == null) {
				// should be either a main or object number type column
				if(columnIn.isMainColumn()) {
					constraint = new ValueTypeImpl.Constraint<Object>() {
						@Override
						public String getEtag() 
						{
							return ETag.Token.START_ETAG.getToken() + "TEXT" + ETag.Token.END_ETAG.getToken();
						}
					};
					vt = new ValueTypeImpl(ValueType.FundamentalType.TEXT, true, false, false, constraint);
					columnTypesOut.add(new ColumnTypeImpl(true, vt, columnIn.isObjectNumber(), view.getIndentMainColumn()));
				} else {
					constraint = new ValueTypeImpl.Constraint<Object>() {
						@Override
						public String getEtag() 
						{
							return ETag.Token.START_ETAG.getToken() + "OTHER" + ETag.Token.END_ETAG.getToken();
						}
					};
					vt = new ValueTypeImpl(ValueType.FundamentalType.OTHER, true, false, false, constraint);
					columnTypesOut.add(new ColumnTypeImpl(false, vt, columnIn.isObjectNumber(),false));
				}
			} else {
				// For a baselined module, non-system and non-DXL attribute columns are resolved
				// through their baseline equivalent guid before the type is built.
				if(module.isBaselined() &&
						!(null != kind.getAttributeDefinition(adGuid) && kind.getAttributeDefinition(adGuid).isSystem()) &&
						!( columnIn.isDXL() ) ) {
					adGuid = rmaddressing.getBaselineEquivalentFromLive(columnIn.getGuid(),module.getGuid());
				}
				AttributeDefinition ad = kind.getAttributeDefinition(adGuid); 
				vt = RmVoBuilderUtils.makeValueType(ad, columnIn);
				ColumnType colType = new ColumnTypeImpl(columnIn.isMainColumn(), vt, columnIn.isObjectNumber(), columnIn.isMainColumn()?view.getIndentMainColumn():false);
				columnTypesOut.add(colType);
			}
		}		
		return columnTypesOut;
	}
	
	@Override
	public FindResult findNext(Guid documentId, Guid viewId, String searchTerm,
							   Guid startObject, Guid endObject, boolean isRegExp,
							   boolean matchCase,boolean isNewSearch,
							   String filterDefinition)
	{
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentId);
		com.torlavex.festival.datamodel.api.FindResult result = 
			moduleNode.findNext(viewId, searchTerm, startObject, endObject, isRegExp, matchCase, isNewSearch, filterDefinition);
		return new FindResultImpl(result.getMatched(), result.getWrapped(), result.getGuid());
	}

	@Override
	public FindResult findPrevious(Guid documentId, Guid viewId, String searchTerm,
								   Guid startObject, Guid endObject, boolean isRegExp,
								   boolean matchCase,boolean isNewSearch,
								   String filterDefinition)
	{
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentId);
		com.torlavex.festival.datamodel.api.FindResult result = 
			moduleNode.findPrevious(viewId, searchTerm, startObject, endObject, isRegExp, matchCase, isNewSearch, filterDefinition);
		return new FindResultImpl(result.getMatched(), result.getWrapped(), result.getGuid());
	}	
	
	private void checkDeleteState(HierarchyObject hierarchyObject, Guid viewGuid)
	{
		GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(hierarchyObject.getGuid());
		// An object hidden in this view is rejected when soft deleted; a soft-deleted module is
		// rejected outright.
		if(guidHelper.isGuidAnObject(hierarchyObject.getGuid())
				&& !isObjectShownInView(hierarchyObject.getGuid(), viewGuid)) {
			if(hierarchyObject.isSoftDeleted())
				throw new DataModelException(DataModelException.Reason.OBJECT_DELETED, hierarchyObject.getGuid());
		}		
		else if (guidHelper.isGuidAModule(hierarchyObject.getGuid()) && hierarchyObject.isSoftDeleted()) {
			throw new DataModelException(DataModelException.Reason.DOCUMENT_DELETED, hierarchyObject.getGuid());
		}
		
		// For objects the containing document is checked too, since the object itself may be fine
		// while its document is being deleted.
		if(guidHelper.isGuidAnObject(hierarchyObject.getGuid())) {
			// Make sure document is not deleted or in the process of being deleted
			DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(hierarchyObject.getGuid());
			Guid containerGuid = utilities.getContainingDocument(hierarchyObject.getGuid());
			HierarchyObject containerObject = dataModelFinder.findHierarchyObject(containerGuid);
			rmServicesCommons.assertDeleteState(containerObject);
		}
	}
	
	@Override
	public boolean isObjectShownInView(Guid objectGuid, Guid viewGuid)
	{
		return isObjectShownInView(objectGuid,viewGuid,false);
	}

	@Override
	public boolean isObjectShownInView(Guid objectGuid, Guid viewGuid, boolean useDefaultView)
	{
		HierarchyObject node = dataModelFinder.findHierarchyObject(objectGuid);
		if (null == node) {
            throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, objectGuid);
		}

		DocumentViewDefinition viewDefinition = (DocumentViewDefinition) getViewDefinition(node.getContainer().getGuid(), viewGuid, useDefaultView);
		
		boolean softDeleted = node.isSoftDeleted();
			// A soft-deleted object counts as shown only when the view shows deleted objects.
			if( softDeleted == true && viewDefinition.showDeletedObjects() == false)
			return false;
		return true;
	}
	/**
	 * Takes the lower-level getChildren information and builds the outermost structures from it
	 * 
	 * There are several indexes in play here: index (ViewPart list) and
	 * objectCount (ViewContentElement list). Objects that are part of a table are
	 * also indexed from within their row.
	 * 
	 * For each object in the page, 	 
	 * (a) if its not a table cell, get the links, external links, cell contents (attributes) etc 
	 * 	   and aggregate this collected data into an RM requirement value object. Add this to the
	 * 	   internal list for a view.
	 * (b) if it is a table cell, collect the cells of the same table row until the end of the
	 *     row is reached, then add their data to a TableRowImpl and add the row to the view
	 *     part list. The last row of a table is marked as such.
	 */
	private void makeViewFromHierarchyObjects(Document moduleNode, ViewDefinition viewDef,
											  List<ColumnType> columnTypes, PageContent pageContent,
									          int startIndex, List<ViewPart> viewPartList,
									          BaselineIndexType baselineIndex, String configContext)
	{
		Guid documentGuid = moduleNode.getGuid();
		boolean baselinedDocument = moduleNode.isBaselined();
		if (pageContent.getChildNodes() == null || 
				(0 == pageContent.getChildNodes().size())) {
			return;
		}
				 
		int index = 0;			// position in the view part list
		int objectCount = 0;	// index of object in page, and of ViewContentElement
		int rowStartIndex = -1;
		int rowStartObject = -1;
		
		List<HierarchyObject> hierarchyObjects = pageContent.getChildNodes();
		List<ViewContentElement> objectViewInfo = pageContent.getObjectViewInfo();
		List<HierarchyObject> hNodeList = null;
		TableRowImpl tableRow = null;
		
		// Get all the object guids up front so that we can then use the objects guids to make bulk calls
		List<Guid> objectGuids = new ArrayList<Guid>();
		for (HierarchyObject child : hierarchyObjects) {
			objectGuids.add(child.getGuid());
		}
		// The kind of the first page object is used for every object and cell below, relying on
		// the page sharing one kind.
		HierarchyObject node = hierarchyObjects.get(0);
		Kind kind = node.getKind();

		//We must pass in live guids to get discussion information
		List<Guid> liveGuids = objectGuids;
		// In a baselined document both the object guids and the document guid are mapped to live
		// guids before the discussion lookup, because the indicator map is keyed by live guids.
		if (baselinedDocument)
		{
			liveGuids = rmaddressing.getLiveFromBaseline(objectGuids);
			documentGuid = rmaddressing.getLiveFromBaseline(documentGuid);
		}
		
		Map<Guid,Boolean> discussionIndicatorMap =  rmdiscussions.getDiscussionsExistsIndicator(documentGuid, liveGuids, baselineIndex);
		for(HierarchyObject child : hierarchyObjects)
		{
			ViewContentElement viewContent = objectViewInfo.get(objectCount);
			if(viewContent.isCell())
			{
				// A row object is created at the first cell of each row and kept across row
				// boundaries only while the table continues, so later rows of the same table get
				// fresh objects once the previous one has been added.
				if(tableRow == null)
				{
					tableRow = new TableRowImpl(index + startIndex,10);
					tableRow.setIsFirstRow(viewContent.isTableStart());					
				}
				// rowStartIndex of -1 marks that no row is open; it is reset to -1 after each row
				// end so the next cell starts a new row.
				if(-1 == rowStartIndex)
				{
					// The view part position is offset by startIndex, so with startIndex 0 and two
					// requirements already added the row starts at position 2.
					rowStartIndex = (index + startIndex); //for table
					rowStartObject = objectCount;
				}
				if(viewContent.isRowEnd())
				{
					// The row runs from its first cell to this row-end cell inclusive, hence
					// objectCount + 1 as the exclusive end of subList; a row of cells at page
					// positions 4, 5 and 6 gives subList(4, 7).
					hNodeList = hierarchyObjects.subList(rowStartObject, objectCount+1);
					List<ViewContentElement> rowViewContent = objectViewInfo.subList(rowStartObject, objectCount+1);					
					makeCellContentFromRow(hNodeList, rowViewContent, tableRow, viewContent, kind, discussionIndicatorMap, baselinedDocument, viewDef, configContext);
					viewPartList.add(tableRow);
					// On a table end the row is kept so the check below can mark it as the last
					// row before clearing it.
					if(!viewContent.isTableEnd())
					{
						tableRow = null;	// need to initialize for next row
					}
					++index;
					rowStartIndex = -1;
				}
				// This check runs after the row-end handling, relying on the table end cell also
				// being a row end so that tableRow is still set here.
				if(viewContent.isTableEnd())
				{
					tableRow.setIsLastRow(true);
					tableRow = null;
				}				
			}else
			{	//not a cell			
				// Get the internal link types for traceability
				List<InternalLinkContent> linkContents = new ArrayList<InternalLinkContent>(); 
				if(configContext != null && !configContext.isEmpty() )
					linkContents = makeLinkContentFromHierarchyObjectAsPerConfiguration(child,configContext);
				else
					linkContents = makeLinkContentFromHierarchyObject(child);
				
				// Get the external link types for traceability
				List<ExternalLinkContent> inExternalLinks = makeExternalLinkContent(child, ExternalLink.Direction.IN);
				List<ExternalLinkContent> outExternalLinks = makeExternalLinkContent(child, ExternalLink.Direction.OUT);
				List<ExternalLinkContent> externalLinks = new ArrayList<ExternalLinkContent>();
				externalLinks.addAll(inExternalLinks);
				externalLinks.addAll(outExternalLinks);
				boolean hasInLinks = hasIncomingInternalLink(linkContents)|| !inExternalLinks.isEmpty();
				boolean hasOutLinks =hasOutgoingInternalLink(linkContents)|| !outExternalLinks.isEmpty();
				boolean hasEchoInLinksOnly = hasEchoInLinks(linkContents);
				boolean hasEchoOutLinksOnly = hasEchoOutLinks(linkContents);
				
				// Get cell content
				List<CellContent> cellContents = makeCellContentFromHierarchyObject(	moduleNode, 
																						viewDef, 
																						baselinedDocument, 
																						child, 
																						columnTypes, 
																						kind, 
																						viewContent
																					  );
				// Get lastModifiedBy, lastModifiedOn
				String lastModifiedBy = getLastModifiedBy(child);
				String lastModifiedOn = getLastModifiedOn(child);
				
				DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(child.getGuid());
				
				// Get object operation permissions
				ObjectOperationPermissions opPermissions = OperationPermissionsManager.getObjectOperationPermissions(child, viewDef);
				
				String paragraphNumber = viewContent.getParaNum();
				int level = viewContent.getLevel();
		
				// Create the RequirementImpl
				String linkRenderingURL = rmaddressing.makeLinkRenderingResourceUri(GuidFactory.makeModuleGuid(child.getGuid()), child.getGuid(), LINK_RENDERING_PATH);
				
				URI childUri;
				try {
					childUri = new URI(child.getUri());
				} catch (URISyntaxException e) {	
					throw new InternalException(InternalException.Reason.INVALID_URI, "Error retrieving uri for guid: "+child.getGuid());
				}
				RequirementImpl part = new RequirementImpl(child.getGuid(), 
														   utilities.getUrn(child.getGuid()),	
														   childUri,		
														   paragraphNumber, 
														   level, 
														   child.getAbsoluteNumber(), 
														   hasInLinks, 
														   hasOutLinks,
														   hasEchoInLinksOnly && inExternalLinks.isEmpty(),
														   hasEchoOutLinksOnly && outExternalLinks.isEmpty(), 
														   !child.isBaselined(), 
														   lastModifiedBy,
														   lastModifiedOn,
														   opPermissions,
														   linkRenderingURL);

				part.setCellContents(cellContents);
				part.setLinks(linkContents);
				part.setExternalLinks(externalLinks);
				boolean deleted = (child.isSoftDeleted() || child.isHardDeleted());
				part.setDeleted(deleted);
				// Discussion indicators are keyed by live guids
				Guid childGuid = null;
				// The lookup key must match the live guids passed to the bulk discussion call
				// above, so baselined guids are mapped again here.
				if (baselinedDocument)
					childGuid = rmaddressing.getLiveFromBaseline(child.getGuid());
				else
					childGuid = child.getGuid();
				Boolean hasDiscussions = discussionIndicatorMap.get(childGuid);
				// An object absent from the map keeps the requirement's own default for
				// discussions.
				if(null != hasDiscussions) {
					part.setHasDiscussions(hasDiscussions);
				}

				// Object Data Timestamp
				if (child.getUserPermissions().isReadable())
				{
					// Long last Modified Time
					String lastModifiedTime = getLastModifiedTime(child);
					// An empty last modified time falls back to the last modified on value before
					// conversion to a long timestamp.
					if ("".equals(lastModifiedTime))
						lastModifiedTime = lastModifiedOn;
					long timestampAsLong = rmServicesCommons.convertDateAttributeValueToLong(lastModifiedTime);
					part.setObjectDataTimestamp(timestampAsLong);
				}
				
				viewPartList.add(part);
				++index;
			}
			// objectCount advances for every page object, cell or not, keeping it aligned with the
			// ViewContentElement list; index advances only once per requirement or completed row.
			++objectCount;
		}
	}	
	
	private boolean hasIncomingInternalLink(List<InternalLinkContent> linkContents)
	{
		boolean hasIncomingInternalLinks = false;
		for (InternalLinkContent linkContent : linkContents)
        {
        	if (linkContent.getDirection() == LinkContent.Direction.IN)
        	{
        		hasIncomingInternalLinks = true;
        		break;
        	}
        }
		return hasIncomingInternalLinks;
	}
	
	private boolean hasOutgoingInternalLink(List<InternalLinkContent> linkContents)
	{
		boolean hasOutgoingInternalLinks = false;
		for (InternalLinkContent linkContent : linkContents)
        {
        	if (linkContent.getDirection() == LinkContent.Direction.OUT)
        	{
        		hasOutgoingInternalLinks = true;
        		break;
        	}
        }
		return hasOutgoingInternalLinks;
	}
	
	private boolean hasEchoInLinks(List<InternalLinkContent> linkContents)
	{
		// Starts true so an empty list or a list with only echo links reports echo-only; the first
		// non-echo IN link clears it.
		boolean hasEchoInLinksOnly = true;
		for (InternalLinkContent linkContent : linkContents)
        {
			// Set the flag that there is a standard internal IN Link to false as soon as we get a single real link
        	if (!linkContent.isEcho() && linkContent.getDirection() == LinkContent.Direction.IN){
        		hasEchoInLinksOnly = false;
        	}
        	
        	if (!hasEchoInLinksOnly){
        		break;
        	}
        }
		return hasEchoInLinksOnly;
	}
	
	private boolean hasEchoOutLinks(List<InternalLinkContent> linkContents)
	{
		// Starts true so an empty list or a list with only echo links reports echo-only; the first
		// non-echo OUT link clears it.
		boolean hasEchoOutLinksOnly = true;
		for (InternalLinkContent linkContent : linkContents)
        {
			// Set the flag that there is a standard internal OUT Link to false as soon as we get a single real link
        	if (!linkContent.isEcho() && linkContent.getDirection() == LinkContent.Direction.OUT){
        		hasEchoOutLinksOnly = false;
        	}
        	if (!hasEchoOutLinksOnly){
        		break;
        	}
        }
		return hasEchoOutLinksOnly;
	}
	
	/**
	 * Creates a collection of CellContentImpl objects corresponding to a line of data from a view.
	 * 
	 * For the main column it iterates over the main column attributes of the object, creating an
	 * attribute value for each one, since the main column may be multi-lined. Eg, object heading & object text.
	 * For other columns the code makes a single attribute value for the corresponding column. 
	 * 
	 * Attribute values may be a DXL attribute, a standard attribute that is visible in the client view
	 * definition, or a column with no attribute name. 
	 * 
	 * The object number and level are taken from the ViewContentElement.
	 * 
	 * A picture value is treated as a special case and added to the main column.
	 * 
	 * @param moduleNode
	 * @param viewDefinition
	 * @param baselinedDocument
	 * @param childObject
	 * @param columnTypes
	 * @param kind
	 * @param viewContent
	 * @return the collection of cell content for this object
	 */
	private List<CellContent> makeCellContentFromHierarchyObject(Document moduleNode,
																 ViewDefinition viewDefinition,
																 boolean baselinedDocument,
																 HierarchyObject childObject,
																 List<ColumnType> columnTypes,
																 Kind kind,
																 ViewContentElement viewContent)
	{
		List<Column> viewColumns = viewDefinition.getColumns();
		List<CellContent> cellContents = new ArrayList<CellContent>(viewColumns.size());
		CellContent cellContent = null;
		Kind moduleKind = childObject.getContainer().getKind();
		// Column types are consumed in step with the view columns, so both lists must come from
		// the same view definition.
		assert viewColumns.size() == columnTypes.size() : "size mismatch between column types and view";
		Iterator<ColumnType> colTypeIter = columnTypes.iterator();
		for(Column col : viewColumns) {
			ColumnType columnType = colTypeIter.next();
			Guid definitionGuid = col.getGuid();
			
			// Colour from the column's colour attribute, if any
			Guid attrdefGuidForColour = col.getColourGuid();
			String colour = null;
			// Colour is only computed when the column names a colour attribute; otherwise it stays
			// null for every value in the cell.
			if(null != attrdefGuidForColour){
				AttributeDefinition attrdefForColour = kind.getAttributeDefinition(attrdefGuidForColour);
				AttributeValue colourAttributeValue = rmServicesCommons.makeAttributeValue(childObject, attrdefGuidForColour, null);
				colour = attrdefForColour.getAttrdefColourForValue(colourAttributeValue.getValue());
			}

			// The attribute definition is looked up with the column's live guid, before any
			// baseline remapping below.
			AttributeDefinition attributeDefinition = kind.getAttributeDefinition(definitionGuid);
			
			// We should handle the baselined case using the Guid for the Baseline document of the equivalent attribute column
			if(null != definitionGuid) {
				if( baselinedDocument && 
					(null==attributeDefinition || !attributeDefinition.isSystem()) &&
					!col.isDXL() ) {
					definitionGuid = rmaddressing.getBaselineEquivalentFromLive(col.getGuid(), moduleNode.getGuid());
				}
			}
			String displayName = col.getAttrName();
			
			// Identifier is always fetched from childObject
			if(col.isIdentifier()) {
				String prefix = null;
				String idString = "";
				UserPermissions attrDefUserPermissions = moduleKind.getUserPermissions(moduleKind.getAttributeDefinition("Prefix").getGuid());
				UserPermissions userPermissions = rmServicesCommons.getUserPermissions(childObject.getUserPermissions(),
						attrDefUserPermissions, baselinedDocument, false, childObject.isHardDeleted() || childObject.isSoftDeleted());
				AttributeValuePermissions attrValPerms = RmVoBuilderUtils.getAttributeValuePermissions(userPermissions);
				if(userPermissions.isReadable()) {
					prefix = childObject.getContainer().getAttribute("Prefix");
					if(null != prefix) {
						idString = prefix;
					}
					idString += String.valueOf(childObject.getAbsoluteNumber());
					DrmlValue drmlValue = new DrmlValueImpl(idString);
					
					AttributeValue attrVal = new AttributeValueImpl(drmlValue,
					        displayName, definitionGuid, columnType.getType(), attrValPerms , colour);
					
					cellContent = new CellContentImpl(attrVal);
				} else {
					AttributeValue attrVal = new AttributeValueImpl(DrmlValueImpl.EMPTY_DRML, 
							displayName, definitionGuid, columnType.getType(), 
							attrValPerms , colour);
					cellContent = new CellContentImpl(attrVal);
				}
			}
			// Object Number is always fetched from viewContent 
			else if(col.isObjectNumber())				
			{
				UserPermissions userPermissions = rmServicesCommons.getUserPermissions(childObject.getUserPermissions(), baselinedDocument, false, childObject.isHardDeleted() || childObject.isSoftDeleted());
				AttributeValuePermissions attrValPerms = RmVoBuilderUtils.getAttributeValuePermissions(userPermissions);
				DrmlValue drmlValue = new DrmlValueImpl(viewContent.getParaNum());
				
				AttributeValue attrVal = new AttributeValueImpl(drmlValue,
				        displayName, definitionGuid, columnType.getType(), attrValPerms , colour);
				cellContent = new CellContentImpl(attrVal);
			}
			// Object Level is always fetched from viewContent 
			else if(col.isObjectLevel())
			{
				UserPermissions userPermissions = rmServicesCommons.getUserPermissions(childObject.getUserPermissions(), baselinedDocument, false, childObject.isHardDeleted() || childObject.isSoftDeleted());
				AttributeValuePermissions attrValPerms = RmVoBuilderUtils.getAttributeValuePermissions(userPermissions);
				int level = viewContent.getLevel();
				DrmlValue drmlValue = new DrmlValueImpl(Integer.toString(level));
				
				AttributeValue attrVal = new AttributeValueImpl(drmlValue,
						        displayName, definitionGuid, columnType.getType(), attrValPerms , colour);
				
				cellContent = new CellContentImpl(attrVal);
			}

			else if(col.isMainColumn()) {
				cellContent = new CellContentImpl();
				int index = 0;
				// Values are taken by the same position as their attribute definitions, so the two
				// lists must line up.
				List<Guid> attrDefs = childObject.getMainColumnAttributes();
				List<DrmlValue> values = childObject.getMainColumnValues();
				for (Guid attrDefGuid : attrDefs)
				{
					AttributeDefinition mainColAttributeDefinition = kind.getAttributeDefinition(attrDefGuid);
					AttributeValue attrVal = rmServicesCommons.makeMainColumnAttributeValue(childObject, mainColAttributeDefinition, values.get(index), colour);
					((CellContentImpl)cellContent).addAttributeValue(attrVal);
					++index;
				}
				// A picture, when present, is appended to the main column after the attribute
				// values.
				DrmlValue pictureValue = childObject.getPicture();
				if (null != pictureValue) {
					UserPermissions userPermissions = rmServicesCommons.getUserPermissions(childObject.getUserPermissions(), baselinedDocument, false, childObject.isHardDeleted() || childObject.isSoftDeleted());
					AttributeValuePermissions attrValPerms = RmVoBuilderUtils.getAttributeValuePermissions(userPermissions);
					
					AttributeValue attrVal = new AttributeValueImpl(pictureValue, displayName, definitionGuid, columnType.getType(), attrValPerms , colour);
					((CellContentImpl)cellContent).addAttributeValue(attrVal);
				}
			}			
			else if (col.isDXL()) {
				AttributeValue attrVal;
				// Enhanced DXL columns carry a localised placeholder text and read-only
				// permissions instead of a computed value.
				if(col.isEnhanced()){
					attrVal = new AttributeValueImpl(
					        new DrmlValueImpl(this.getMessageSource().getMessage(RmServicesGlobalisationKey.DWA_ENHANCED_COLUMN)),
					        displayName,
					        definitionGuid,
					        columnType.getType(), 
					        RmVoBuilderUtils.getAttributeValuePermissions(UserPermissionsImpl.readOnlyPermissions),
					        colour);
	
			    } else {
			    	attrVal = rmServicesCommons.makeReadOnlyAttributeValue(childObject, definitionGuid, colour);
			    }
				
	
			    cellContent = new CellContentImpl(attrVal);
			}
			else if(null != col.getAttrName())	{
				AttributeValue attrVal = rmServicesCommons.makeAttributeValue(childObject, definitionGuid, colour);			
				cellContent = new CellContentImpl(attrVal);
			}																					
			else { // no name
				AttributeValue attrVal = new AttributeValueImpl(DrmlValueImpl.EMPTY_DRML,
				        displayName,
				        definitionGuid, 
				        columnType.getType(), 
				        RmVoBuilderUtils.getAttributeValuePermissions(UserPermissionsImpl.readOnlyPermissions),
				        colour);
				cellContent = new CellContentImpl(attrVal);
			}
			cellContents.add(cellContent);
		}
		return cellContents;
	}

	/**
	 * Returns a collection of link content for a single object in a view
	 * 	
	 * @param object
	 * @return the collection of link content
	 */
	private List<InternalLinkContent> makeLinkContentFromHierarchyObject(HierarchyObject object)
	{
		List<InternalLinkContent> linkContentList = new ArrayList<InternalLinkContent>();
		Collection<Link> inLinks = object.getInLinks();
		Collection<Link> outLinks = object.getOutLinks();
		linkContentList.addAll(createLinkContentContainer(inLinks, LinkContent.Direction.IN, object));
		linkContentList.addAll(createLinkContentContainer(outLinks, LinkContent.Direction.OUT, object));
		
		return linkContentList;
	}
	
	/**
	 * Returns a collection of link content for a single object in a view as per configuration
	 * 	
	 * @param child
	 * @param configurationContext
	 * @return the collection of link content
	 */
	private List<InternalLinkContent> makeLinkContentFromHierarchyObjectAsPerConfiguration(HierarchyObject child, String configurationContext)
	{
			
		List<InternalLinkContent> linkContentList = new ArrayList<InternalLinkContent>();
		
	    Collection<Link> inLinks = new ArrayList<Link>();
	    Collection<Link> outLinks = new ArrayList<Link>();
		for(Link link : child.getInLinks())
		{
			if(isInternalLinkValidAsPerCurrentConfig(link, configurationContext , LinkContent.Direction.IN))
				inLinks.add(link);
		}
		for(Link link : child.getOutLinks())
		{
			if(isInternalLinkValidAsPerCurrentConfig(link, configurationContext , LinkContent.Direction.OUT))
				outLinks.add(link);
		}
		
		linkContentList.addAll(createLinkContentContainer(inLinks, LinkContent.Direction.IN, child));
		linkContentList.addAll(createLinkContentContainer(outLinks, LinkContent.Direction.OUT, child));
		
		return linkContentList;
	}
	
	/**
	 * Returns a collection of external link content for a single object in a view
	 * 	the linkOperationPermissions object is shared by all the link content created for an object
	 * 	
	 * @param object
	 * @param direction
	 * @return the collection of external link content
	 */
	private List<ExternalLinkContent> makeExternalLinkContent(HierarchyObject object,ExternalLink.Direction direction )
	{
		List<ExternalLinkContent> externalLinkContentList =null;
		
		Collection<ExternalLink> externalLinks = object.getExternalLinks();
		
		LinkOperationPermissions linkOperationPermissions = OperationPermissionsManager.getExternalLinkOperationPermission(object);
		
		externalLinkContentList = createExternalLinkContent(externalLinks, direction, linkOperationPermissions);
		
		return externalLinkContentList;
	}
	
	/**
	 * Creates and returns a collection of link content objects
	 * 
	 * The per-object operation permissions are set here for the lists of links.
	 * 
	 * If the link direction is OUT, then the guid is for the target. Otherwise, it is the source.
	 * 
	 * @param linkObjects - the list of links to turn into link content objects 
	 * @param linkDirection - the direction of the links
	 * @param linkObject - the object holding the links
	 * @return the link content list to be added to the view content
	 */
	private List<InternalLinkContent> createLinkContentContainer(	Collection<Link> linkObjects,
                                                                 	LinkContent.Direction linkDirection,
                                                                 	HierarchyObject linkObject)
	{
		List<InternalLinkContent> linkContentList = new ArrayList<InternalLinkContent>();

		LinkOperationPermissions opPermissions = OperationPermissionsManager.getInternalLinkOperationPermission(linkObject, linkDirection);
		
		for (Link link : linkObjects) 
		{			
			// For OUT links the content points at the target module and object; for IN links at
			// the source.
			if (LinkContent.Direction.OUT.equals(linkDirection)) 
			{
				Guid documentGuid = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkTargetModuleGuid(link.getGuid());
				int absoluteNumber = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkTargetAbsoluteNumber(link.getGuid());
				Guid targetGuid = GuidFactory.makeGuid(link.getTargetGuid().getObjectId());
				
				InternalLinkContent linkContent = new InternalLinkContentImpl(	absoluteNumber,
                                                                              	this.getMessageSource().getMessage(RmServicesGlobalisationKey.LINKS_LOADING),
                                                                              	documentGuid, 
                                                                              	linkDirection , 
                                                                              	link.getGuid(),
                                                                              	targetGuid, 
                                                                              	link.isEcho(),
                                                                              	null,
                                                                              	opPermissions, 
                                                                              	true,
                                                                              	null
                                                                              );
				linkContentList.add(linkContent);
			}
			else 
			{
				Guid documentGuid = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkSourceModuleGuid(link.getGuid());
				int absoluteNumber = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkSourceAbsoluteNumber(link.getGuid());
				Guid sourceGuid = GuidFactory.makeGuid(link.getSourceGuid().getObjectId());
				
				InternalLinkContent linkContent = new InternalLinkContentImpl(	absoluteNumber,
                                                                              	this.getMessageSource().getMessage(RmServicesGlobalisationKey.LINKS_LOADING),
                                                                              	documentGuid,
                                                                              	linkDirection,
                                                                              	link.getGuid(), 
                                                                              	sourceGuid, 
                                                                              	link.isEcho(),
                                                                              	null,
                                                                              	opPermissions,
                                                                              	true,
                                                                              	null
                                                                              );
				linkContentList.add(linkContent);
			}
		}
		return linkContentList;
	}

	/**
	 * Iterating over a row of table cells to build a row of table data.
	 * 
	 * The row parameter is fed in and appended to, as the cells are processed. The most immediately recognisable 
	 * difference to processing a single object is that attribute values get added for the actual cell object,
	 * rather than all of them. That is, the cell may be the main column, but only the one corresponding to the 
	 * cell itself is returned.
	 *  
	 * @param rowDataSourceObjects 
	 * @param rowViewContent 
	 * @param row
	 * @param viewContentStructure
	 * @param kind
	 * @param discussionIndicatorMap
	 * @param baselinedDocument
	 * @param viewDef
	 * @param configContext
	 */
	private void makeCellContentFromRow(	List<HierarchyObject> rowDataSourceObjects,
											List<ViewContentElement> rowViewContent,
											TableRow row,
											ViewContentElement viewContentStructure,
											Kind kind,
											Map<Guid,Boolean> discussionIndicatorMap,
											boolean baselinedDocument,
                                            ViewDefinition viewDef,
                                            String configContext)
    {
		assert rowDataSourceObjects.size() > 0 : "empty table row";
		assert areIdenticalKinds_ForAssert(rowDataSourceObjects)	: "Kinds in table row are not all identical";
		AttributeDefinition cellWidthAttrDef = kind.getAttributeDefinition("TableCellWidth");
		int cellWidth = 0;
		int cellIndex;
		ViewContentElement cellViewContent;
		TableCellImpl cell;
		HierarchyObject childObject = null;
		List<Guid> attrDefs;
		List<DrmlValue> values;
		AttributeValue attrVal;
		String lastModifiedOn, lastModifiedBy, lastModifiedTime,cellWidthStr;
		// A null guid here means the table is built from the main column attributes; otherwise
		// each cell shows only this one attribute.
		Guid definitionGuid = viewContentStructure.getTableAttrGuid();	// there is either a table attribute, or the table is made of the main columns
		long timestampAsLong;
		boolean hasInLinks = false;
		boolean hasOutLinks = false;
		Boolean hasDiscussions = false;
		boolean isModifiedSinceBaseline =true;
		boolean deleted = false;
		
		for(cellIndex =0; cellIndex < rowDataSourceObjects.size(); ++cellIndex)
        {
			childObject = rowDataSourceObjects.get(cellIndex);
			cellViewContent = rowViewContent.get(cellIndex);

			// Populate the inLinks and outLinks
			List<InternalLinkContent> linkContents = new ArrayList<InternalLinkContent>(); 
			if(configContext != null && !configContext.isEmpty() )
				linkContents = makeLinkContentFromHierarchyObjectAsPerConfiguration(childObject,configContext);
			else
				linkContents = makeLinkContentFromHierarchyObject(childObject);
			
			ObjectOperationPermissions opPermissions = 
            OperationPermissionsManager.getObjectOperationPermissions(childObject, viewDef);
			// Cells get at most link-only permissions, whatever the object itself allows.
			opPermissions = opPermissions.combineToLessPermissivePermissions(OperationPermissionsManager.LINK_ONLY_PERMISSIONS);
			
			// Get the external link types for traceability
			List<ExternalLinkContent> inExternalLinks = makeExternalLinkContent(childObject, ExternalLink.Direction.IN);
			List<ExternalLinkContent> outExternalLinks = makeExternalLinkContent(childObject, ExternalLink.Direction.OUT);
			List<ExternalLinkContent> externalLinks = new ArrayList<ExternalLinkContent>();
			externalLinks.addAll(inExternalLinks);
			externalLinks.addAll(outExternalLinks);

			hasInLinks = hasIncomingInternalLink(linkContents)|| !inExternalLinks.isEmpty();
			hasOutLinks =hasOutgoingInternalLink(linkContents)|| !outExternalLinks.isEmpty();
			
			isModifiedSinceBaseline = !childObject.isBaselined();
			deleted = (childObject.isSoftDeleted() || childObject.isHardDeleted());			
			
			boolean hasEchoInLinksOnly = hasEchoInLinks(linkContents);
			boolean hasEchoOutLinksOnly = hasEchoOutLinks(linkContents);
			Guid childGuid = childObject.getGuid();
			
			URI childUri;
			try {
				childUri = new URI(getUrl(childGuid));
			} catch (URISyntaxException e) {	
				throw new InternalException(InternalException.Reason.INVALID_URI, "Error retrieving uri for guid: "+childGuid);
			}
			
			// Get lastModifiedBy,lastModifiedOn
			lastModifiedBy = getLastModifiedBy(childObject);
			lastModifiedOn = getLastModifiedOn(childObject);
			
			DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(childGuid);
			
			cell = new TableCellImpl(  	childGuid, 	
										utilities.getUrn(childGuid),	
										childUri,		
										cellViewContent.getParaNum(),
										cellViewContent.getLevel(),
										cellViewContent.getAbsNo(),
										hasInLinks,
										hasOutLinks,
										hasEchoInLinksOnly && inExternalLinks.isEmpty(),
										hasEchoOutLinksOnly && outExternalLinks.isEmpty(),
										isModifiedSinceBaseline,
										lastModifiedOn,
										lastModifiedBy,
										opPermissions
									);
			cell.setDeleted(deleted);			
			//set the cell content which contains operation permissions
			CellContentImpl cellContent = new CellContentImpl();	
			
			// Main column values are matched to attribute definitions by position, so both lists
			// must have the same length and order.
			if(null == definitionGuid) { 	// no table attribute
				int index = 0;
				values = childObject.getMainColumnValues();
				attrDefs = childObject.getMainColumnAttributes();
				for (Guid attrDefGuid : attrDefs)
                {
					AttributeDefinition mainColAttributeDefinition = kind.getAttributeDefinition(attrDefGuid);
					attrVal = rmServicesCommons.makeTableCellAttributeValue(childObject, mainColAttributeDefinition, values.get(index));
					cellContent.addAttributeValue(attrVal);
					++index;
                }			
			} else {
				AttributeDefinition attributeDefinition = kind.getAttributeDefinition(definitionGuid);
				attrVal = rmServicesCommons.makeTableCellAttributeValue(childObject, attributeDefinition,childObject.getValue(attributeDefinition));
				// Object Data Timestamp
				// Long last Modified Time
				lastModifiedTime = getLastModifiedTime(childObject);
				// Same fallback as for requirements: an empty time uses the last modified on
				// value.
				if ("".equals(lastModifiedTime))
					lastModifiedTime = lastModifiedOn;
				timestampAsLong = rmServicesCommons.convertDateAttributeValueToLong(lastModifiedTime);
				cellContent.setObjectDataTimestamp(timestampAsLong);
				cellContent.addAttributeValue(attrVal);
			}
			
			cell.setLinks(linkContents);
			cell.setExternalLinks(externalLinks);
			
			// Cells without an entry have no discussions
			hasDiscussions = discussionIndicatorMap.get(childGuid);
			if (null == hasDiscussions)
				hasDiscussions = false;
			cell.setHasDiscussions(hasDiscussions);
			// An empty width string leaves the width at 0; a non-empty value must parse as an
			// integer or parsing throws.
			cellWidthStr = childObject.getAttribute(cellWidthAttrDef);
			cellWidth = 0;  										// fall back to default width
			if(cellWidthStr.length() > 0)
				cellWidth = Integer.parseInt(childObject.getAttribute(cellWidthAttrDef));

			cellContent.setCellWidth(cellWidth);
			cellContent.setCellGuid(childGuid);
			cell.setCellContent(cellContent);
			row.getRow().add(cell);
        }
	}
	
	/**
	 * Returns the "Last Modified By" attribute of the object.
	 * 
	 * If the attribute definition is not available, the value is fetched using the attribute name.
	 * 
	 * @param object
	 * @return Value for "Last Modified By"
	 */
	private String getLastModifiedBy(HierarchyObject object)
	{
		String lastModifiedBy = null;
	  Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(object.getGuid());
	  Guid lastModifiedByAttributeDefinitionGuid = dataModelFinder.getLastModifiedByAttributeDefinitionGuid(repositoryUrn);
	  try
	  {
	    // If the attribute definition is not available by guid, the value is read by attribute
	    // name instead; any other error is rethrown.
	    lastModifiedBy = object.getAttribute(lastModifiedByAttributeDefinitionGuid);
	  }
	  catch(DataModelException ex)
	  {
	    if ( ex.getReason() == DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE)
	    {
	      lastModifiedBy = object.getAttribute("Last Modified By");
	    }
	    else
	      throw ex;
	  }
	   
		return lastModifiedBy;
	}
	
	/**
	 * Returns the "Last Modified On" attribute of the object 
	 * 	
	 * @param object
	 * @return Value for "Last Modified On"
	 */
	private String getLastModifiedOn(HierarchyObject object)
	{
		String lastModifiedOn = null;
		Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(object.getGuid());
		Guid lastModifiedOnAttributeDefinitionGuid = dataModelFinder.getLastModifiedOnAttributeDefinitionGuid(repositoryUrn);
    try
    {
      lastModifiedOn = object.getAttribute(lastModifiedOnAttributeDefinitionGuid);
    }
    catch(DataModelException ex)
    {
      if ( ex.getReason() == DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE)
      {
        lastModifiedOn = object.getAttribute("Last Modified On");
      }
      else
        throw ex;
    }
				
		return lastModifiedOn;
	}
	
	/**
	 * Returns the "Last Modified Time" attribute of the object 
	 * 	
	 * @param object
	 * @return Value for "Last Modified Time"
	 */
	private String getLastModifiedTime(HierarchyObject object)
	{
		String lastModifiedTime = null;
		Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(object.getGuid());
		Guid lastModifiedTimeAttributeDefinitionGuid = dataModelFinder.getLastModifiedTimeAttributeDefinitionGuid(repositoryUrn);
    try
    {
      lastModifiedTime = object.getAttribute(lastModifiedTimeAttributeDefinitionGuid);
    }
    catch(DataModelException ex)
    {
      if ( ex.getReason() == DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE)
      {
        lastModifiedTime = object.getAttribute("Last Modified Time");
      }
      else
        throw ex;
    }
				
		return lastModifiedTime;
	}
	
	/**
	 * Creates and returns a collection of external link content objects
	 * 
	 * @param linkObjects - the list of links to turn into external link content objects 
	 * @param direction - only links in this direction are of interest
	 * @param linkOperationPermissions - the permissions shared by the created link content
	 * @return the link content list to be added to the view content
	 */
	private List<ExternalLinkContent> createExternalLinkContent(Collection<ExternalLink> linkObjects,
																ExternalLink.Direction direction,
                                                                LinkOperationPermissions linkOperationPermissions)
	{
		List<ExternalLinkContent> externalLinkContentList = new ArrayList<ExternalLinkContent>();

		for (ExternalLink el : linkObjects) 
		{			
			if(el.getDirection().equals(direction)) 
			{
				ExternalLinkContent linkContent = new ExternalLinkContentImpl(el, linkOperationPermissions);
				
				externalLinkContentList.add(linkContent);
			}
		}
		return externalLinkContentList;
	}

	/**
	 * Builds a Value Object from a DataModel ViewDefinition Object.
	 */
	private DocumentViewDefinition constructViewDefinitionValueObject(ViewDefinition viewDef)
	{
		List<Column> dataColumns = viewDef.getColumns();
	    ViewDefinitionImpl viewDefinitionVO = new ViewDefinitionImpl(viewDef.getViewName(),
																	 viewDef.getViewDescription(),
																	 viewDef.getGuid(),
																	 viewDef.getVisibility(),
																	 viewDef.showSorted(),
																	 viewDef.showFiltered(),
																	 viewDef.showGraphicsLinks(),
																	 viewDef.showSorted_Setting(),
																	 viewDef.showDocExplorerLinks(),
																	 viewDef.showFiltered_Setting(),
																	 viewDef.showDocExplorer_Setting(),
																	 viewDef.isDefault(),
																	 viewDef.isShowPictures(),
																	 viewDef.isShowChangeBars(),
																	 viewDef.showDeleted(),
																	 viewDef.getShowLevel(),
																	 viewDef.isShowOutlining(),
																	 viewDef.isShowGraphicsMode(),
																	 viewDef.getCompressedNodes(),
                                                                     viewDef.isPartial(),
                                                                     viewDef.getUri()
    				                                                     );
	    List<DocumentViewDefinition.Column> columnVOList = new ArrayList<DocumentViewDefinition.Column>(dataColumns.size());
	    for(Column col : dataColumns) {
	      DocumentViewDefinition.Column columnVO = new ColumnImpl(col.getTitle(),
	              col.getGuid(),
	              col.getWidth(),
	              col.getAlignment(),
	              col.isIdentifier(),
	              col.getAttrName(),
	              col.isMainColumn(),
	              col.isLink(),
	              col.isObjectLevel(),
	              col.isObjectNumber(),
	              col.isEnhanced());
	      columnVOList.add(columnVO);
	    }
	    viewDefinitionVO.setColumns(columnVOList);	
	    return viewDefinitionVO;
	}
					
	/**
	 * Checks, for assertions, whether all the kinds in a list of hierarchy objects are identical
	 * @param page
	 * @return true if all kinds are identical
	 */
	private boolean areIdenticalKinds_ForAssert(List<HierarchyObject>page)
	{
		Kind refKind = page.get(0).getKind(); 
		for(HierarchyObject ho : page) {
			// Kinds are compared by reference, so equal but distinct kind objects count as
			// different.
			if(ho.getKind() != refKind) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Guid getStandardViewGuid(Guid moduleGuid) {

		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(moduleGuid);
		Guid viewGuid = moduleNode.getStandardViewGuid();
		return viewGuid;
	}
  
  private boolean isInternalLinkValidAsPerCurrentConfig(Link link, String configurationContext , LinkContent.Direction linkDirection)
  {
    Boolean isInternalLinkValidAsPerGC = false;
    
    GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(link.getGuid());
    HierarchyObject targetHierarchyObject;
    // The document to check is the link's source for IN links and its target for OUT links.
    if(linkDirection == LinkContent.Direction.IN)
    {  // its an in-link so, get the source document
      Guid sourceModuleGuid = guidHelper.getLinkSourceModuleGuid(link.getGuid());
      targetHierarchyObject = dataModelFinder.findHierarchyObject(sourceModuleGuid, true);      
    }
    else
    { // its an out-link so, get the target document
      Guid destinationModuleGuid = guidHelper.getLinkTargetModuleGuid(link.getGuid());
      targetHierarchyObject = dataModelFinder.findHierarchyObject(destinationModuleGuid, true);
    }
    
    Document targetDocument = (Document)targetHierarchyObject; 
    //check if document is optedIn for GC and if it is valid as per current config
    if( targetDocument.getOptedIn() )
    {
      String associatedVersion = targetDocument.getVersionForGC(configurationContext);
      if(associatedVersion != null && !associatedVersion.isEmpty() )
      {
        String baselineIndex = targetDocument.getBaselineIndex().toString();
        // With an associated version, the link is valid only when it matches the document's
        // baseline index, compared ignoring case.
        if(associatedVersion.equalsIgnoreCase(baselineIndex))
          isInternalLinkValidAsPerGC = true;
      }
      else if(targetDocument.getGCAssociations().containsKey(configurationContext))
      { // no associated version: check that the document is associated with the configuration
        GuidHelper helper = GuidFactory.getGuidTypeHelper(targetDocument.getGuid());
        // Without an associated version, an association counts only when the document is not a
        // baseline.
        if(!helper.isGuidABaseline(targetDocument.getGuid()))
        {
          // its linked with the configuration but not as a baseline
          isInternalLinkValidAsPerGC = true;
        }
      }
    }
    return isInternalLinkValidAsPerGC;
  }
			
  @Override
  public void refreshStaleViews(Guid guid)
  {
    // Null guids and unknown documents are logged and reported as invariant violations rather than
    // ignored.
    if (guid == null)
    {
      String msg = "Unable to refresh document because the guid is null.";
      LogSystem.error(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, msg);
    }

    Document document = (Document) dataModelFinder.findHierarchyObject(guid);
    if (document == null)
    {
      String msg = "Unable to find a document to refresh for guid <" + guid + ">";
      LogSystem.error(this.getClass(), msg);
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, msg);
    }

    // Refresh any stale views in this document.
    document.refreshStaleViews();
  }	
  			
}
