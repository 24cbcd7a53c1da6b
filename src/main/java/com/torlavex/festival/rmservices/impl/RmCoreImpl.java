/*
 * Serves requirement-management requests by resolving Guids to hierarchy objects through the
 * DataModelFinder and answering reads, permission checks, lock handling, structural edits and
 * address lookups from them. Link queries each build a fresh RmLinkUtils from the four constructor
 * collaborators plus rmRest, so setRmRest has to be called before link work if that helper relies
 * on it. Tree navigation funnels through getChildren and makeTreeNode, which turns documents and
 * baselines into document tree nodes and everything else into plain tree nodes. Mutating calls
 * first run assertDeleteState, which checks the target and, for an object, its containing
 * document. Predicate-mapping and shape lookups read the shared DatabaseConfigurationImpl instance
 * rather than any per-object state.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.BaselineDocument;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.datamodel.api.PredicateMapping;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.datamodel.impl.operations.CopyObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.MoveObjectOperationRelativePlacement;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.ContainerAddress;
import com.torlavex.festival.generalservices.addressing.DatabaseAddress;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.impl.util.RmServicesCommons;
import com.torlavex.festival.rmservices.impl.vo.core.AttributeValueListImpl;
import com.torlavex.festival.rmservices.impl.vo.core.CreateOperationResult;
import com.torlavex.festival.rmservices.impl.vo.core.DefaultTreeViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.core.DocumentTreeNodeImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ExternalLinkContentImpl;
import com.torlavex.festival.rmservices.impl.vo.core.LockStatusImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ModifyOperationResult;
import com.torlavex.festival.rmservices.impl.vo.core.NodeResultsImpl;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeImpl;
import com.torlavex.festival.rmservices.impl.vo.discussions.DiscussionPermissions;
import com.torlavex.festival.rmservices.impl.vo.view.AppliedViewIdImpl;
import com.torlavex.festival.rmservices.impl.vo.view.TreeAppliedViewIdImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkOperationPermissions;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.core.TreeViewDefinition;
import com.torlavex.festival.rmservices.vo.oslc.RmAclInfo;
import com.torlavex.festival.rmservices.vo.oslc.impl.RmAclInfoImpl;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RmCoreImpl implements RmCore {
	/**
	 * Every Guid-to-object lookup, URN conversion and repository query in this class goes through
	 * this finder, so its caching and exception behaviour decides what callers see.
	 */
	private final DataModelFinder dataModelFinder;

	/**
	 * Builds attribute values and performs the base deleted-state check that assertDeleteState
	 * extends to containing documents.
	 */
	private final RmServicesCommons rmServicesCommons;
	private final RmAddressing rmaddressing;
	private final RmOSLC rmOslc;
	
	//Set via setRmRest
	private RmREST rmRest;

	public RmCoreImpl(DataModelFinder dataModelFinder, RmServicesCommons rmServicesCommons,
			RmAddressing rmaddressing, RmOSLC rmOslc) {
		this.dataModelFinder = dataModelFinder;
		this.rmServicesCommons = rmServicesCommons;
		this.rmaddressing = rmaddressing;
		this.rmOslc = rmOslc;
	}

	/**
	 * Wires the REST service after construction; it affects only link helpers created after this
	 * call, since each one copies the reference when it is built.
	 */
	public void setRmRest(RmREST rmRest) {
		this.rmRest = rmRest;
	}

	@Override
	public Guid getRootGuid(Urn repositoryUrn) {
		return dataModelFinder.getRootGuid(repositoryUrn);
	}

	@Override
	public AttributeValueList getAllAttributeValues(Guid hierarchyObject) {
		// The deleted and baseline flags are worked out before the permission check, so even an
		// unreadable object reports them, just with no values.
		HierarchyObject node = dataModelFinder.findHierarchyObject(hierarchyObject);
		boolean deleted = node.isSoftDeleted() || node.isHardDeleted();
        boolean isBaselinedDocument = (node.getKind().getBaseType() == Kind.KindType.BASELINE);

        if (node.getUserPermissions().isReadable()) {
			List<AttributeValue> namedValues = new ArrayList<AttributeValue>();
			Kind kind = node.getKind();
			
			Collection<AttributeDefinition> attrs = kind.getAttributeDefinitions();
			// Walks every attribute definition of the object's kind and builds one value per
			// definition, with a single exclusion for information objects.
			for (AttributeDefinition ad : attrs) {
				// the object number attribute definition is not retrieved for information objects
	            if (Kind.KindType.INFORMATION_OBJECT == kind.getBaseType() 
	                    && ad.getGuid().isVersionOf(node.getBaseKind().getObjectNumberAttributeDefinition().getGuid())) {
	                // A definition is skipped when its Guid is a version of the base kind's object
	                // number definition, and only for information objects; if such a kind has 5
	                // definitions and one matches, the list ends up with 4 values.
	                continue;
	            }

	            // Values come from the node and definition together, so any per-object formatting
	            // lives in rmServicesCommons.
	            AttributeValue nav = rmServicesCommons.makeAttributeValue(node, ad);
				namedValues.add(nav);
			}
			
			return new AttributeValueListImpl(namedValues, deleted, isBaselinedDocument);
		}
		
		// An unreadable object gets an empty list but still carries its deleted and baseline
		// flags, so callers can tell a deleted unreadable object from a live one.
		List<AttributeValue> empty = Collections.emptyList();
		return new AttributeValueListImpl(empty, deleted, isBaselinedDocument);
	}

	@Override
	public AttributeValue getAttributeValue(Guid hierarchyObject, Guid attrDefGuid) {
		HierarchyObject node = dataModelFinder.findHierarchyObject(hierarchyObject);
		// Same lookup as getAllAttributeValues but for one definition Guid, with no permission
		// check here and no object number exclusion.
		AttributeValue nav = rmServicesCommons.makeAttributeValue(node, attrDefGuid);
		return nav;
	}

	@Override
	public AttributeValue getAttributeValue(Guid hierarchyObject, String attrName) {
		HierarchyObject node = dataModelFinder.findHierarchyObject(hierarchyObject);
		// Looks the attribute up by its name instead of its definition Guid; resolving that name
		// is left to rmServicesCommons.
		AttributeValue nav = rmServicesCommons.makeAttributeValue(node, attrName);
		return nav;
	}

	@Override
	public Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>> getLinkEndpoints(Guid objectGuid, String linkRenderingPath, String configurationContext){
		// The empty string literal binds to the String viewId overload, not the Guid one, so an
		// empty view id stands for no view.
		return getLinkEndpoints(objectGuid, linkRenderingPath, "", configurationContext);
	}

	
	/**
	 * Get the link endpoints from object content and view 
	 * @param objectGuid
	 * @param linkRenderingPath
	 * @param viewGuid
	 * @return Pair of internal link contents and external link type groups
	 */
	@Override
	public Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>> getLinkEndpoints(Guid objectGuid, String linkRenderingPath, Guid viewGuid, String configurationContext) {
		// Starts as the empty view id so that a null viewGuid reaches the main overload as no
		// view.
		String viewId = "";
		if(viewGuid != null){
			// The view id is taken from the view Guid by the helper for that Guid's type, so the
			// caller does not need to know the Guid format.
			GuidHelper guidHelper=GuidFactory.getGuidTypeHelper(viewGuid);
			viewId = guidHelper.getViewId(viewGuid);
		}
		return getLinkEndpoints(objectGuid, linkRenderingPath, viewId, configurationContext);
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>> getLinkEndpoints(Guid objectGuid, String linkRenderingPath, String viewId, String configurationContext) {
	    // This lookup sits before the try, so only failures raised while building link content are
	    // turned into the null pair below.
	    HierarchyObject node = dataModelFinder.findHierarchyObject(objectGuid);
        try {
	        // A new helper per call, built from this service and its collaborators; it keeps no
	        // state between requests.
	        RmLinkUtils rmLinkUtils = new RmLinkUtils(dataModelFinder,this,rmaddressing,rmOslc, rmRest);
	        
	        // The empty list is always replaced by one of the two branches below.
	        List<InternalLinkContent> internalLinkContentList = new ArrayList<InternalLinkContent>();
	        
	        // with a configuration context in the request, build the link content as per that configuration
	        if(configurationContext != null && !configurationContext.isEmpty()) {
	            // With a non-empty configuration context the internal links are resolved in that
	            // configuration, so link ends may point at other versions than the plain lookup
	            // would give.
	            internalLinkContentList = rmLinkUtils.makeLinkContentFromHierarchyObjectAsPerConfiguration(node,linkRenderingPath,configurationContext);
            }
	        else{
	            // A null or empty configuration context falls back to the links stored on the
	            // object itself.
	            internalLinkContentList = rmLinkUtils.makeInternalLinkContentFromHierarchyObject(node,linkRenderingPath);
	        }
	        
	        // External link groups depend only on the view id; the configuration context has no
	        // effect on them.
	        List<ExternalLinkTypeGroup> externalLinkContentList = rmLinkUtils.makeExternalLinkContentFromHierarchyObject(node, viewId);
	        return new Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>>(internalLinkContentList,externalLinkContentList);
        }
        catch(DataModelException e) {
            //With an invalid link this exception may be raised.
            if(DataModelException.Reason.OBJECT_NOT_FOUND.equals(e.getReason())){
              // A link pointing at a missing object gives a pair of two nulls rather than empty
              // lists, so callers must check both sides for null; any other reason is rethrown.
              return new Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>>(null,null);
            }
            else
                throw e;
        }
    }

	@Override
	public Collection<OslcLinkTypeGroup> getOslcInternalLinks(Guid guid, Map<Guid,String> linkModulePredicateUrisMappings, String defaultLinkTypePredicateUri){
		// Unlike getLinkEndpoints, a missing object is reported as an OBJECT_NOT_FOUND exception
		// instead of an empty result.
		HierarchyObject object = dataModelFinder.findHierarchyObject(guid);
		if (null == object){
			throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND,guid);
		}
		RmLinkUtils rmLinkUtils = new RmLinkUtils(dataModelFinder,this,rmaddressing,rmOslc, rmRest);
		// The module-to-predicate map and default predicate URI are passed through as given;
		// getLinkModulePredicateMappings and getDefaultLinkPredicateMapping below give the
		// configured values.
		Collection<OslcLinkTypeGroup> internalLinks = rmLinkUtils.getOslcInternalLinks(object, linkModulePredicateUrisMappings, defaultLinkTypePredicateUri);
		return internalLinks;
	}



	@Override
	public Map<String, List<String>> getExternalLinksByGroups(List<ExternalLinkTypeGroup> linkTypeGroupList) {
		// Works only on groups the caller already has, so no object lookup is needed here.
		RmLinkUtils rmLinkUtils = new RmLinkUtils(dataModelFinder,this,rmaddressing,rmOslc, rmRest);

		Map<String, List<String>> externalLinkGroups = rmLinkUtils.getExternalLinksByGroups(linkTypeGroupList);
		
		return externalLinkGroups;
	}
	
	/**
	 * For external links return a collection of groups one per link type, each group containing the set of links of that type.
	 * 
	 * @param guid
	 * @return
	 */
	@Override
	public Collection<OslcLinkTypeGroup> getOslcExternalLinks(Guid guid) {
	    // Defaults to no view and non-reporting mode.
	    return getOslcExternalLinks(guid, "", false);
	}

	@Override
	public Collection<OslcLinkTypeGroup> getOslcExternalLinks(Guid guid, boolean isReporting){
	    // Defaults to no view and keeps the caller's reporting flag.
	    return getOslcExternalLinks(guid, "", isReporting);
	}
	                                                                                                                               
	@Override
	public Collection<OslcLinkTypeGroup> getOslcExternalLinks(Guid guid, String viewId) {
	    // Keeps the view but uses non-reporting mode.
	    return getOslcExternalLinks(guid, viewId, false);
	}
                                                                                               
	/** 
	 * For external links return a collection of groups one per link type, each group containing the set of links of that type.
	 * @param guid 
	 * @param viewId
	 * @param isReporting
	 * @return collection of OslcLinkTypeGroup
	 */
	@Override
	public Collection<OslcLinkTypeGroup> getOslcExternalLinks(Guid guid, String viewId, boolean isReporting) {
		// All three shorter overloads end here; a missing object raises OBJECT_NOT_FOUND before
		// any link work starts.
		HierarchyObject object = dataModelFinder.findHierarchyObject(guid);
		if (null == object) {
			throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
		}

		RmLinkUtils rmLinkUtils = new RmLinkUtils(dataModelFinder, this, rmaddressing, rmOslc, rmRest);
		// The reporting flag is passed on unchanged; how it changes the groups is up to the link
		// helper.
		Collection<OslcLinkTypeGroup> externalLinks = rmLinkUtils.getOslcExternalLinks(object, viewId, isReporting);
		
		return externalLinks;
	}
	
	
	/**
	 * For external links return a Calm collections of groups one per link type, each group containing the set of links of that type.
	 * 
	 * @param guid
	 * @return
	 * @see getExternalLinksByGroups
	 */
	@Override
	public Map<String, List<String>> getCalmLinksByGroups(Guid guid) {
	    // Uses the empty view id, meaning no view, as the other overloads do.
	    return getCalmLinksByGroups(guid, "");
	}

	/**
	 * @param guid
	 * @param viewId
	 * @return
	 * @see getExternalLinksByGroups
	 */
	@Override
	public Map<String, List<String>> getCalmLinksByGroups(Guid guid, String viewId) {
		// A missing object raises OBJECT_NOT_FOUND rather than producing an empty map.
		HierarchyObject object = dataModelFinder.findHierarchyObject(guid);
		if (null == object) {
			throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
		}
		RmLinkUtils rmLinkUtils = new RmLinkUtils(dataModelFinder, this, rmaddressing, rmOslc, rmRest);
		// Two stages: external link groups are built for the view first, then regrouped into the
		// map keyed by group name.
		List<ExternalLinkTypeGroup> externalLinks = rmLinkUtils.makeExternalLinkContentFromHierarchyObject(object, viewId);
		Map<String, List<String>> calmLinkTypeGroups = rmLinkUtils.getCalmLinksByGroups(externalLinks);
		
		return calmLinkTypeGroups;
	}

	/**
	 * Get linked source and target object GUIDs from link object
	 * @param linkGuid
	 * @return Pair <source, target>
	 */
	@Override
	public Pair<Guid,Guid> getLinkedObjects(Guid linkGuid){
	    // Only an existing link object can be answered; a missing Guid raises OBJECT_NOT_FOUND.
	    HierarchyObject node = dataModelFinder.findHierarchyObject(linkGuid);
        if (null == node){
            throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND,linkGuid);
        }
        Link link;
        try {
            // A hierarchy object of another type fails this cast, and the catch below turns that
            // into INVALID_PARAMETER naming the Guid.
            link = (Link)node;
        } catch (ClassCastException cce){
            throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER,"link object expected. " + linkGuid + " is not a link.");
        }
	    // The pair is ordered source first, target second.
	    Guid source = link.getSourceGuid();
	    Guid target = link.getTargetGuid();
	    return new Pair<Guid, Guid>(source,target); 
	}

	
	/**
	 * For external links return a collections of groups one per link type, each group containing the set of links of that type.
	 * 
	 * @param linkTypeGroupList
	 * @return
	 */
	@Override
	public Map<String, List<String>> getCalmLinksByGroups(List<ExternalLinkTypeGroup> linkTypeGroupList) {
		// Same regrouping as the Guid overload but starts from groups the caller already built.
		RmLinkUtils rmLinkUtils = new RmLinkUtils(dataModelFinder, this, rmaddressing, rmOslc, rmRest);
		return rmLinkUtils.getCalmLinksByGroups(linkTypeGroupList);
	}

	@Override
	public boolean isSoftDeleted(Guid objectGuid) {
	    // Uses the two-argument lookup with true; an unknown Guid raises OBJECT_NOT_FOUND rather
	    // than returning false.
	    HierarchyObject node = dataModelFinder.findHierarchyObject(objectGuid, true);
	    if (null == node) {
            throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, objectGuid);
        }
	    // Only the soft-deleted flag is reported; a hard-deleted object that is not soft-deleted
	    // gives false here.
	    boolean softDeleted = node.isSoftDeleted();
        return softDeleted;
	}
	
	
	@Override
    public DiscussionPermissions getDiscussionPermissions(Guid hierarchyObjectGuid) {
		// All three flags start false; removable is never changed in this method, so it is always
		// false in the result.
		boolean readable = false;
		boolean creatable = false;
		boolean removable = false;
		
		// A null Guid gives all-false permissions instead of an exception.
		if (hierarchyObjectGuid == null) {
			return new DiscussionPermissions(readable, creatable, removable);
		}
		
		HierarchyObject node = dataModelFinder.findHierarchyObject(hierarchyObjectGuid);

        // A missing or unreadable object leaves every flag false; from here on readable is true.
        if (node != null && node.getUserPermissions().isReadable()) {
			readable = true;

			Kind kind = node.getKind();
			// Set to the document whose mayCreateDiscussions setting decides creatable; it stays
			// null for kinds handled by the default branch.
			Document docNode = null;

			switch (kind.getBaseType()) {

                case INFORMATION_OBJECT:
                    // An information object takes its discussion rights from its container, which
                    // must be a document or a baseline.
                    HierarchyObject container = node.getContainer();

                    if (container.getKind().getBaseType().equals(Kind.KindType.DOCUMENT)) {
                        docNode = (Document) container;
                    } else if (container.getKind().getBaseType().equals(Kind.KindType.BASELINE)) {
                        // For a baseline container, the rights come from the live document the
                        // baseline was taken from, not from the baseline itself.
                        Guid docNodeGuid = ((BaselineDocument) container).getLiveDocument();
                        docNode = (Document) dataModelFinder.findHierarchyObject(docNodeGuid);
                    } else {
                        // Any other container type is treated as an error rather than as no
                        // permission.
                        throw new InternalException(InternalException.Reason.DISCUSSION_OBJECT_ERROR);
                    }
                    creatable = true;
                    break;

				case DOCUMENT:
				    // A document decides its own discussion rights.
				    docNode = (Document) node;
					creatable = true;
					break;

                case BASELINE:
                    // A baseline uses its live document, as in the container case above.
                    Guid docNodeGuid = ((BaselineDocument) node).getLiveDocument();
                    docNode = (Document) dataModelFinder.findHierarchyObject(docNodeGuid);
                    creatable = true;
                    break;

                default:
					// Other kinds, such as folders or projects, stay readable but never allow
					// creating discussions.
					creatable = false;
					break;
			}
			
			if (creatable && docNode != null) {
				// Narrows the provisional true to the document's own setting; a readable document
				// that disallows discussions gives readable true, creatable false, removable
				// false.
				creatable = docNode.mayCreateDiscussions();
			}
		}

		return new DiscussionPermissions(readable, creatable, removable);	
	}
	
	
	@Override
    public ObjectOperationPermissions getDocumentPermissions(Guid documentGuid) {
		// The Guid must refer to a document, since the result of the lookup is cast straight to
		// Document.
		Document document = (Document) dataModelFinder.findHierarchyObject(documentGuid);
		return OperationPermissionsManager.getObjectOperationPermissionsForDocument(document);
	}

	@Override
	public NodeResults<TreeNode> getTreeRoot(TreeViewDefinition definition, Guid rootGuid) {
        // A null root is rejected at once with INVALID_GUID.
        if (null == rootGuid){
            throw new InternalException(InternalException.Reason.INVALID_GUID,"rootGuid as null");
        }
		NodeResultsImpl<TreeNode> results = new NodeResultsImpl<TreeNode>();

		HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(rootGuid);
		// A deleted root, or an object in a deleted document, is rejected before any node is
		// built.
		assertDeleteState(hierarchyObject);

		// The root is built without forceURI, so a baseline root gets an empty URI while a
		// document root keeps its own.
		TreeNode node = makeTreeNode(hierarchyObject, hierarchyObject.getUri());
		List<TreeNode> children = new ArrayList<TreeNode>();
		children.add(node);
		
		results.setNodes(children);
		// The result always holds exactly one node, so the estimated size is 1.
		results.setEstimatedTotalSize(children.size());

		// The applied view id records the root Guid so later requests can tell which tree the
		// nodes came from.
		AppliedViewId treeAppliedViewId = new TreeAppliedViewIdImpl(rootGuid);

		results.setAppliedViewId(treeAppliedViewId);
		
		return results;
	}

	@Override
	public NodeResults<TreeNode> getChildren(AppliedViewId treeAppliedViewId, Guid parentGuid, boolean basicInfo) {

        // A null parent is rejected at once with INVALID_GUID.
        if (null == parentGuid){
            throw new InternalException(InternalException.Reason.INVALID_GUID,"rootGuid as null");
        }
        NodeResultsImpl<TreeNode> results = new NodeResultsImpl<TreeNode>();
        try {
            // Stays null when a document is listed with basicInfo, which leads to an empty result
            // below.
            List<TreeNode> children = null;

            // This listing never pages, so there are never more nodes and there is no applied view
            // id.
            results.setHasMoreNodes(false);
            results.setAppliedViewId(null);

            // basicInfo is passed to the finder so a lighter object can be loaded when only basic
            // information is needed.
            HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(parentGuid, basicInfo);

            // A document's children in this tree are its baselines; its objects are not listed
            // here.
            if (hierarchyObject.getKind().getBaseType() == Kind.KindType.DOCUMENT ) {
                if (!basicInfo) {
                    // Baselines are listed only when full information is asked for; with basicInfo
                    // a document shows no children.
                    children = getBaselines((Document) hierarchyObject);
                }
            } else {
                // Any other object lists its non-deleted children, built by makeTreeNode without
                // forceURI.
                children = getContainerChildren(hierarchyObject,basicInfo);
            }
            if (children != null) {
                for (TreeNode child : children) {
                    // Every node from this path is marked active for the current configuration,
                    // since no configuration selection took place.
                    child.setActiveResourceAsPerCurrentGC(true);
                }
            }

            // An empty or null list is reported as an empty immutable list with size 0, never as
            // null.
            if (children != null && !children.isEmpty()) {
                results.setEstimatedTotalSize(children.size());
                results.setNodes(children);
            } else {
                results.setEstimatedTotalSize(0);
                results.setNodes(Collections.<TreeNode>emptyList());
            }
        }
        catch (Exception ex) {
            // Any exception, including a missing parent, gives an empty result, so callers cannot
            // tell a failure from a parent with no children.
            results.setEstimatedTotalSize(0);
            results.setNodes(Collections.<TreeNode>emptyList());
        }
        return results;
    }
    
    @SuppressWarnings("incomplete-switch")
    @Override
    public NodeResults<TreeNode> getChildren(AppliedViewId treeAppliedViewId, Guid parentGuid, String configurationContext, boolean basicInfo, boolean isDelegatedUI) {
        // A null parent is rejected here too, before any configuration handling.
        if (null == parentGuid){
            throw new InternalException(InternalException.Reason.INVALID_GUID,"rootGuid as null");
        }
        NodeResultsImpl<TreeNode> results = new NodeResultsImpl<TreeNode>();
        List<TreeNode> children = new ArrayList<TreeNode>();
        results.setHasMoreNodes(false);
        results.setAppliedViewId(null);
        
        //Without a configuration context (and outside the delegated UI) the children are retrieved as usual
        if((configurationContext == null || configurationContext.isEmpty()) && !isDelegatedUI) {
            // Without a configuration context, and outside the delegated UI, the plain listing is
            // used; the cast holds because that overload always returns a NodeResultsImpl.
            results = (NodeResultsImpl<TreeNode>) getChildren(treeAppliedViewId, parentGuid, basicInfo);
        }
        else{ 
    	    // In the configuration path each child Guid is resolved one at a time through
    	    // addressing, so a failure for one child can be caught without losing the others.
    	    HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(parentGuid, basicInfo);
        	
            List<Guid> childrenGUIDList = hierarchyObject.getChildGuids();
            for(Guid childGUID : childrenGUIDList){
                try{
                    /*
                    * If the exception is NODE_NOT_FOUND, OPTED_IN_MISMATCH or CONTAINER_ID_NOT_FOUND
                    * the child is fetched from the latest configuration instead (except in the delegated UI).
                    */
    
				Address address = rmaddressing.getAddress((TorlavexUrn) getUrn(childGUID), null, configurationContext);
                	
                	// A module child is replaced by the document version the addressing chose for
                	// this configuration, whose Guid can differ from the child Guid.
                	if(address.getDestinationType() == Address.DestinationType.MODULE) {
                	    DocumentAddress childGuidDocumentAddress = (DocumentAddress) address;
                	    
                	    Guid versionedChildGuid = childGuidDocumentAddress.getDocumentGuid();
                	    // The versioned document is looked up and shown only if it is neither
                	    // soft- nor hard-deleted.
                	    HierarchyObject versionedChildHierarchyObject = dataModelFinder.findHierarchyObject(versionedChildGuid);
                	    if (!versionedChildHierarchyObject.isSoftDeleted() && !versionedChildHierarchyObject.isHardDeleted()) {
                            // forceURI is true so baseline versions keep their URI instead of
                            // getting an empty one.
                            TreeNode childNode = makeTreeNode(versionedChildHierarchyObject, versionedChildHierarchyObject.getUri(),true);
                            childNode.setActiveResourceAsPerCurrentGC(true);
                            children.add(childNode);
                	    }
                	}
                	else {
        				// Non-module destinations use the child Guid itself; the configuration
        				// only decides whether addressing succeeds.
        				HierarchyObject containerHierarhcyObject = dataModelFinder.findHierarchyObject(childGUID);
        				if (!containerHierarhcyObject.isSoftDeleted() && !containerHierarhcyObject.isHardDeleted()) {
                            TreeNode childNode = makeTreeNode(containerHierarhcyObject, containerHierarhcyObject.getUri(),true);
                            childNode.setActiveResourceAsPerCurrentGC(true);
                            children.add(childNode);
        				}
                	}
                }
                catch(AddressingException addressingException) {
                	// Only OPTED_IN_MISMATCH and CONTAINER_ID_NOT_FOUND lead to the fallback
                	// lookup; any other addressing reason drops the child.
                	if(
                		(AddressingException.Reason.OPTED_IN_MISMATCH == addressingException.getReason()) 
                					|| 
                		(AddressingException.Reason.CONTAINER_ID_NOT_FOUND == addressingException.getReason())
                	  )
                    {
                        // In the delegated UI no fallback happens, so a child that cannot be
                        // addressed in the configuration is left out.
                        if (!isDelegatedUI) {
                            try {
                                HierarchyObject childObject = dataModelFinder.findHierarchyObject(childGUID);
                                if (!childObject.isSoftDeleted() && !childObject.isHardDeleted()) {
                                    TreeNode childNode = makeTreeNode(childObject, childObject.getUri(), true);
                                    // Fallback nodes are not marked active for the current
                                    // configuration, which lets callers tell them apart from
                                    // addressed ones.
                                    children.add(childNode);
                                }
                            } catch (DataModelException dataModelException) {
                                if (dataModelException.getReason() == DataModelException.Reason.DOCUMENT_NOT_FOUND
                                        || dataModelException.getReason() == DataModelException.Reason.BASELINE_NOT_FOUND
                                        || dataModelException.getReason() == DataModelException.Reason.OBJECT_NOT_FOUND) {
                                    //TODO add logging
                                    continue;
                                }
                            }
                        }
                    }
                    else { 
                        //TODO Need to check for the existence of these child elements (at sibling level) and related logging
                        continue;
                    }
                }
                catch(ServerException serverException) {
                    // NODE_NOT_FOUND from the server leads to the same fallback as the addressing
                    // reasons above; other server reasons drop the child.
                    if( ServerException.Reason.NODE_NOT_FOUND == serverException.getReason()) {
                        // Build ChildNode with latest Configuration Context
                        if (!isDelegatedUI) {
                            try {
                                HierarchyObject childObject = dataModelFinder.findHierarchyObject(childGUID);
                                if (!childObject.isSoftDeleted() && !childObject.isHardDeleted()) {
                                    TreeNode childNode = makeTreeNode(childObject, childObject.getUri(), true);
                                    children.add(childNode);
                                }
                            } catch (DataModelException dataModelException) {
                                if (dataModelException.getReason() == DataModelException.Reason.DOCUMENT_NOT_FOUND
                                        || dataModelException.getReason() == DataModelException.Reason.BASELINE_NOT_FOUND
                                        || dataModelException.getReason() == DataModelException.Reason.OBJECT_NOT_FOUND) {
                                    //TODO add logging
                                    continue;
                                }
                            }
                        }
                    }
                    else  {
                        //TODO Need to check for the existence of these child elements (at sibling level) and related logging
                        continue;
                    }
                }
                catch(DataModelException dme){
                    // A data model failure on the main path drops just this child whatever the
                    // reason; the three listed reasons only make the skip explicit.
                    if (dme.getReason() == DataModelException.Reason.DOCUMENT_NOT_FOUND
                            || dme.getReason() == DataModelException.Reason.BASELINE_NOT_FOUND
                            || dme.getReason() == DataModelException.Reason.OBJECT_NOT_FOUND) {
                        //TODO add logging
                        continue;
                    }
                }
                catch(UncheckedException ue) {
                    //TODO Need to check for the existence of these child elements (at sibling level) and related logging
                    continue;
                }
                catch(Exception ee) {
                    //TODO Need to check for the existence of these child elements (at sibling level) and related logging
                    continue;
                }
            }
            // children is never null in this branch, so an empty list is the only case that gives
            // size 0.
            if (children != null && !children.isEmpty()) {
                results.setEstimatedTotalSize(children.size());
                results.setNodes(children);
            } 
            else {
                results.setEstimatedTotalSize(0);
                results.setNodes(Collections.<TreeNode>emptyList());
            }
        }
		return results;
	}


	

	@Override
	public BaselineDocument getBaseline(Guid baselineGuid) {
		// A null Guid is rejected with INVALID_GUID rather than returning null.
		if (null == baselineGuid) {
			throw new InternalException(InternalException.Reason.INVALID_GUID, "baselineGuid as null");
		}

		HierarchyObject hoBaseline = dataModelFinder.findHierarchyObject(baselineGuid);

		// Null is returned both for a Guid that is not a baseline and for a baseline whose
		// metadata is marked deleted.
		if (hoBaseline.getKind().getBaseType() == Kind.KindType.BASELINE) {

			BaselineDocument baseline = (BaselineDocument) hoBaseline;
			BaselineMetadata baselineMetadata = baseline.getBaselineMetadata();

			if (!baselineMetadata.isDeleted()) {
				return baseline;
			}
		}
		return null;
	}

	private List<TreeNode> getBaselines(Document documentObject) {

		List<TreeNode> children = new ArrayList<TreeNode>();

		// A document's baselines can include other kinds, so each one is checked before being
		// cast.
		List<HierarchyObject> hoChildren = documentObject.getBaselines();
		for (HierarchyObject hoChild : hoChildren) {
		    
		    if (hoChild.getKind().getBaseType() == Kind.KindType.BASELINE) {
		    	
		    	BaselineDocument baseline = (BaselineDocument) hoChild;
		    	BaselineMetadata baselineMetadata = baseline.getBaselineMetadata();

		        // Deleted baselines are left out of the tree, unlike getBaselineMetadata, which
		        // keeps them.
		        if (!baselineMetadata.isDeleted()) {
		            // The entry borrows the document's primary attribute and permissions, so a
		            // baseline appears under the document's name with the document's access
		            // rights.
		            TreeNode child = makeBaselineTreeNode(baselineMetadata, hoChild.getGuid(), documentObject.getGuid(),documentObject.getPrimaryAttribute(),documentObject.getUserPermissions(),hoChild.getUri());
		            children.add(child);
		        }
		    }
		}
		return children;
	}
	
	/**
	 * Its only caller passes baselines that are not deleted, so the deleted flag set below is
	 * always false here.
	 */
	private TreeNode makeBaselineTreeNode(BaselineMetadata baselineInfo, Guid baselineGuid, Guid docGuid, String primaryAttributeValue, UserPermissions userPermissions,String uri)
	{

		//TODO:Have to check about baselineCount and revision and for the objectCount after DataModel is done

		DocumentTreeNodeImpl node = new DocumentTreeNodeImpl(
		        baselineGuid,
                baselineInfo.getIndex(),
				0L,
				0,
                true,
				userPermissions,
				uri,
				false); // OptedIn is always false for baseline entries

		// The type is set to BASELINE_ENTRY directly instead of through KindTypeMapper, keeping
		// baseline entries separate from baseline nodes built by makeTreeNode.
		node.setType(Node.Type.BASELINE_ENTRY);
		node.setParent(docGuid);
		node.setDeleted(baselineInfo.isDeleted());
		node.setPrimaryAttributeValue(primaryAttributeValue);	// the document's primary attribute value is used for the baseline entry
		node.setBaselineName(baselineInfo.getName());
		node.setSignable(baselineInfo.isSignable());

		return node;
	}
	
	private List<TreeNode> getContainerChildren(HierarchyObject hierarchyObject, boolean basicInfo)
	{

		List<TreeNode> children = new ArrayList<TreeNode>();
        
		// basicInfo is passed on so the children can be loaded with less detail.
		List<HierarchyObject> hoChildren = hierarchyObject.getChildren(basicInfo);
		for (HierarchyObject hoChild : hoChildren) {

		    // Soft- and hard-deleted children are both left out of the listing.
		    if (!hoChild.isSoftDeleted() && !hoChild.isHardDeleted()) {

		        TreeNode child = makeTreeNode(hoChild, hoChild.getUri());
	            children.add(child);
		    }
		}
		return children;
	}

	@Override
	public NodeResults<TreeNode> getMoreChildren(AppliedViewId childListAppliedViewId,int startIndex) {
		throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED,"getMoreChildren");
	}
	
	private TreeNode makeTreeNode(HierarchyObject hierarchyObject, String uri, boolean forceURI) {
		// Documents and baselines become document tree nodes with timestamp, baseline count and
		// optional URI; every other kind becomes a plain tree node.
		Kind kind = hierarchyObject.getKind();
		
		TreeNodeImpl node = null;
		switch (kind.getBaseType()) {
		case DOCUMENT:
		case BASELINE:
			Document document = (Document) hierarchyObject;
            // The Last Modified Time attribute is tried first; an empty string falls back to Last
            // Modified On.
            String lastModifiedTime = getLastModifiedTime(document);
            if("".equals(lastModifiedTime)){
                lastModifiedTime = getLastModifiedOn(document);
            }
            // When both attributes are empty the timestamp is 0; otherwise the date string is
            // converted to a long by rmServicesCommons.
            long timestampAsLong = "".equals(lastModifiedTime) ? 0L : rmServicesCommons.convertDateAttributeValueToLong(lastModifiedTime);
            
            // A module with no baseline list gets a count of 0 rather than failing on a null list.
            int baselineCount = 0;
            
            // the module may have no baselines attached
            if(null != document.getBaselineGuids())
            	baselineCount = document.getBaselineGuids().size();
			
            // The URI is kept for a document, and for a baseline only when forceURI is set;
            // otherwise it is empty, so getTreeRoot and getChildren give baselines no URI while
            // the configuration listing keeps it.
            node = new DocumentTreeNodeImpl(
                hierarchyObject.getGuid(),
				document.getBaselineIndex(),
                timestampAsLong,
				baselineCount, 
				kind.getBaseType() == Kind.KindType.BASELINE,
				document.getUserPermissions(),
				((Kind.KindType.DOCUMENT == kind.getBaseType()) || (forceURI && (Kind.KindType.BASELINE == kind.getBaseType()))) ? uri : "",
				document.getOptedIn());
			// Baselines also carry their name and signable flag from the baseline metadata.
			if (kind.getBaseType() == Kind.KindType.BASELINE) {
				BaselineMetadata baselineMetadata = ((BaselineDocument) document).getBaselineMetadata();
				((DocumentTreeNodeImpl)node).setBaselineName(baselineMetadata.getName());
				((DocumentTreeNodeImpl)node).setSignable(baselineMetadata.isSignable());
			}
			break;
		default:
			// Plain nodes always keep the object's own URI; the uri parameter is used only in the
			// document branch.
			node = new TreeNodeImpl(hierarchyObject.getGuid(),hierarchyObject.getUserPermissions(),hierarchyObject.getUri());
			break;
		}

		// The node type comes from the kind's base type for both branches.
		Node.Type nodeType = KindTypeMapper.getVOKind(kind.getBaseType());
		node.setType(nodeType);

        try {
            // Parent and path to root come from the data model and can fail for objects whose
            // parent cannot be found.
            if (null!=hierarchyObject.getParent()){
                node.setParent(hierarchyObject.getParent().getGuid());
            }
            node.setPathToRoot(hierarchyObject.getPathToRoot());

        }catch (DataModelException ex){
            // Only a project whose parent lookup raises OBJECT_NOT_FOUND is tolerated; it is
            // returned without parent or path, and any other failure is rethrown.
            HierarchyObject.HierarchyObjectType hoType = hierarchyObject.getType();
            if ((hoType==HierarchyObject.HierarchyObjectType.PROJECT) &&
                    (ex.getReason()== DataModelException.Reason.OBJECT_NOT_FOUND)) {
                // a project whose parent details cannot be found is still returned
                if (LogSystem.isTraceEnabled(getClass())) {
                    LogSystem.trace(getClass(), "Ignoring exception when retreiving parent details for child guid <{0}>", hierarchyObject.getGuid());
                }
            } else {
                throw ex;
            }
        }
		// Ancestors and primary attribute are set after the try, so a tolerated project still gets
		// them.
		node.setAncestors(hierarchyObject.getAncestorGuids());
        node.setPrimaryAttributeValue(hierarchyObject.getPrimaryAttribute());
		return node;
	}

	private TreeNode makeTreeNode(HierarchyObject hierarchyObject, String uri) {
		return makeTreeNode(hierarchyObject, uri, false);
	}

    private String getLastModifiedOn(HierarchyObject object) {

        String lastModifiedOn = null;
        // The attribute definition is looked up per repository, since each repository has its own
        // Guid for Last Modified On.
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(object.getGuid());
        Guid lastModifiedOnAttributeDefinitionGuid = dataModelFinder.getLastModifiedOnAttributeDefinitionGuid(repositoryUrn);
        try{
            lastModifiedOn = object.getAttribute(lastModifiedOnAttributeDefinitionGuid);
        }catch(DataModelException ex){
            // Only a missing definition falls back to the display name; other data model failures
            // propagate.
            if (ex.getReason()!= DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE){
                throw ex;
            }
            // The fallback reads the attribute by its display name instead of its definition Guid.
            lastModifiedOn = object.getAttribute("Last Modified On");
        }

        return lastModifiedOn;
    }

    private String getLastModifiedTime(HierarchyObject object) {

        String lastModifiedTime = null;
        // Same two-step lookup as getLastModifiedOn, by repository definition Guid first and then
        // by display name.
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(object.getGuid());
        Guid lastModifiedTimeAttributeDefinitionGuid = dataModelFinder.getLastModifiedTimeAttributeDefinitionGuid(repositoryUrn);
        try{
            lastModifiedTime = object.getAttribute(lastModifiedTimeAttributeDefinitionGuid);
        }catch(DataModelException ex){
            // Any reason other than a missing definition is rethrown unchanged.
            if (ex.getReason()!= DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE){
                throw ex;
            }
            lastModifiedTime = object.getAttribute("Last Modified Time");
        }

        return lastModifiedTime;
    }

    @Override
    public Guid getContainingDocument(Guid object) {
    	// A module Guid is its own containing document, so no data model lookup is needed for it.
    	GuidHelper gth = GuidFactory.getGuidTypeHelper(object);
    	if(gth.isGuidAModule(object))
    		return object;
    	// Other Guids are resolved by the utilities for their repository.
    	DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(object);
        return utilities.getContainingDocument(object);
    }

	@Override
	public TreeViewDefinition getDefaultTreeViewDefinition() {
		return new DefaultTreeViewDefinitionImpl();
	}

	@Override
	public Guid getGuid(Urn urn) {
        // A null URN gives a null Guid instead of an exception.
        if (null==urn){
            return null;
        } 
        // The utilities are chosen by the URN so that the conversion uses that repository's rules.
        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(urn);
		return utilities.getGuid(urn);
	}
	
	@Override
	public Urn getUrn(Guid guid){
	    // Utilities are chosen by Guid; unlike getGuid there is no null check here.
	    DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(guid);
	    return utilities.getUrn(guid);
	}
	
	@Override
	public boolean isReadable(Guid guid){
	    HierarchyObject node = dataModelFinder.findHierarchyObject(guid);
	    // A Guid the finder cannot resolve to an object counts as unreadable.
	    if (node != null){
	    	return node.getUserPermissions().isReadable();
	    }
	    return false;
	}

	@Override
	public Map<BaselineIndexType , BaselineMetadata> getBaselineMetadata(Guid documentGuid) {
		
		// The map is keyed by baseline index, so two baselines with the same index would leave
		// only the later one.
		Map<BaselineIndexType , BaselineMetadata> baselineMetadata = new HashMap<BaselineIndexType, BaselineMetadata>();

		Document document = (Document) dataModelFinder.findHierarchyObject(documentGuid);
		
		// A baseline passed in is swapped for its live document, so asking about any baseline
		// gives the same map as asking about its document.
		if(document.isBaselined()) {		
			document = (Document) dataModelFinder.findHierarchyObject(((BaselineDocument) document).getLiveDocument());
		}		
		// Deleted baselines are included here, unlike in getBaselines for the tree.
		List<HierarchyObject> baselines = document.getBaselines();
		if(null != baselines) {
			for (HierarchyObject hoChild : baselines) {
				// Only children of baseline kind are added; others in the list are ignored.
				if (hoChild.getKind().getBaseType() == Kind.KindType.BASELINE) {
					BaselineDocument baseline = (BaselineDocument) hoChild;
					baselineMetadata.put(baseline.getBaselineMetadata().getIndex(), baseline.getBaselineMetadata());
				}
			}
		}

		return baselineMetadata;
	}
	
	@Override
	public BaselineMetadata getBaselineMetaDataForBaseline(Guid baselineGuid) {
		// The cast expects a baseline Guid; null comes back only when the finder returns null.
		BaselineDocument baselineDocument = (BaselineDocument) dataModelFinder.findHierarchyObject(baselineGuid);
		
		if (null != baselineDocument) {
			return baselineDocument.getBaselineMetadata();
		}
			
		return null;
	}

	@Override
	public List<TreeNode> getProjects(Guid object) {
		List<TreeNode> children = new ArrayList<TreeNode>();
		
		// The utilities for the Guid's repository supply the projects, so the Guid only picks the
		// repository.
		DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(object);
		Collection<HierarchyObject> hoChildren = utilities.getProjects();
		for (HierarchyObject hoChild : hoChildren) {
		    
		    // Deleted projects are left out; each remaining one is built with makeTreeNode and
		    // gets its parent-lookup tolerance.
		    if (!hoChild.isSoftDeleted() && !hoChild.isHardDeleted()) {
		        
		        TreeNode child = makeTreeNode(hoChild, hoChild.getUri());
		        children.add(child);
		    }
		}
		return children;
	}

	@Override
	public LockStatus lockObject(Guid hierarchyObject, Guid attributeDefinition) {
		// The lock is refused for a deleted object or one in a deleted document, before anything
		// is locked.
		HierarchyObject node = dataModelFinder.findHierarchyObject(hierarchyObject);
		assertDeleteState(node);	// TODO:  Consider null pattern as an alternative to explicitly checking and throwing.
		// Stays empty when the lock attempt fails, since the failure branch returns its own
		// status.
		GuidList inheritors = GuidList.EMPTY_LIST;
		try
		{
			// The Guids returned are the objects that inherit the lock along with this one, and
			// they are passed on in the status.
			inheritors = node.obtainLock(attributeDefinition);
		}
		catch(ObjectLockFailedException olfe)
		{
			// A refused lock is reported as a status rather than an exception, carrying the
			// current owner, lock date and scope.
			boolean held = false;
			String user = olfe.getExistingLockOwner();						// TODO:  Ensure something sensible if not held
			String lockedAt = olfe.getExistingLockDate();
			FailedLock existingLock = olfe.getExistingLock();
			String scope = existingLock.getScope();
			LockStatus status = new LockStatusImpl(held, user, lockedAt,scope,GuidList.EMPTY_LIST);
			LogSystem.debug(getClass(),"Failed To Lock: {0}, {1}",hierarchyObject,olfe);
			return status;
		}

		// Success is read back from the node rather than assumed, and is reported together with
		// the inheriting Guids.
		boolean held = node.isLocked();							// TODO:  For now - should always be true
		LogSystem.debug(getClass(),"Locked: {0}",hierarchyObject);
		LockStatus status = new LockStatusImpl(held, inheritors);
		return status;
	}

	@Override
	public LockStatus releaseLock(Guid hierarchyObject) {
		HierarchyObject node = dataModelFinder.findHierarchyObject(hierarchyObject);
		// The lock state is read again after the release so the status shows the node's actual
		// state.
		node.releaseLock();
		boolean held = node.isLocked();										// TODO:  For now - should always be false
		LogSystem.debug(getClass(),"Lock released: {0}",hierarchyObject);
		LockStatus status = new LockStatusImpl(held);
		return status;
	}

	@Override
	public void writeValueAndUnlock(DrmlValue newValue, Guid hierarchyObject, Guid attributeDefinition, AppliedViewId appliedViewId) {
		HierarchyObject node = dataModelFinder.findHierarchyObject(hierarchyObject);
		// The applied view id must be an AppliedViewIdImpl, since the change is made through its
		// view.
		node.changeAttribute(attributeDefinition, newValue,((AppliedViewIdImpl)appliedViewId).getView());
	}
	
	@Override
	public LockStatus getLockStatus(Guid hierarchyObject) {
		// Reports only whether the object is locked, with no owner or date.
		HierarchyObject node = dataModelFinder.findHierarchyObject(hierarchyObject);
		boolean held = node.isLocked();
		LockStatus status = new LockStatusImpl(held);
		return status;
	}

	@Override
	public CreateOperationResult createObject(Guid currentObject, AppliedViewId appliedViewId, RelativePlacement relativePlacement) {
		HierarchyObject node = dataModelFinder.findHierarchyObject(currentObject);
		// The new object always gets the database's base information object kind.
		Kind infoObjectKind = node.getDatabase().getBaseKind(Kind.KindType.INFORMATION_OBJECT);
		// The delete check depends on placement: below checks the current object, before or after
		// check its parent.
		assertDeleteState(node, relativePlacement);
		CreateObjectOperationRelativePlacement createObjectOperationRelativePlacement = 
				node.createObjectRelativePlacement(infoObjectKind, ((AppliedViewIdImpl)appliedViewId).getView(), relativePlacement);
		// The result wraps only the primary object of the create operation.
		CreateOperationResult createOperationResult = new CreateOperationResult(createObjectOperationRelativePlacement.getPrimaryObject());// TODO:  Need to be referring to the relative piece
		return createOperationResult;
	}

	@Override
	public ModifyOperationResult softDeleteObject(Guid currentObject, AppliedViewId appliedViewId){
		HierarchyObject node = dataModelFinder.findHierarchyObject(currentObject);
		// Objects already deleted, or inside a deleted document, are refused before the soft
		// delete.
		assertDeleteState(node);	// TODO:  Consider null pattern as an alternative to explicitly checking and throwing.
		// The returned delete operation is wrapped so callers can see what the soft delete
		// changed.
		DeleteOperation deleteOperation = node.softDelete(((AppliedViewIdImpl)appliedViewId).getView());
		ModifyOperationResult deleteOperationResult = new ModifyOperationResult(true, deleteOperation);
		return deleteOperationResult;
	}
	
	@Override
	public ModifyOperationResult undeleteObject(Guid currentObject, AppliedViewId appliedViewId){
	    HierarchyObject node = dataModelFinder.findHierarchyObject(currentObject);
	    // Works in reverse: only an OBJECT_DELETED failure from the delete check allows the
	    // undelete.
	    try {
	        assertDeleteState(node);
	    } catch (DataModelException e) {
	        if (DataModelException.Reason.OBJECT_DELETED == e.getReason()){
	            // Object is deleted, so go ahead to undelete
	            DeleteOperation deleteOperation = node.undelete(HierarchyObject.UndeleteScope.TREE, ((AppliedViewIdImpl)appliedViewId).getView());
	            ModifyOperationResult deleteOperationResult = new ModifyOperationResult(true, deleteOperation);
	            return deleteOperationResult;
	        }
	    }
        // Reached when the object is not deleted or the check failed for another reason; both give
        // OBJECT_NOT_DELETED.
        throw new DataModelException(DataModelException.Reason.OBJECT_NOT_DELETED, currentObject);
    } 
	
	
	@Override
	public ModifyOperationResult moveObject(Guid currentObject, Guid referenceObjectGuid, AppliedViewId appliedViewId, RelativePlacement relativePlacement) {
		HierarchyObject node = dataModelFinder.findHierarchyObject(currentObject);
		HierarchyObject referenceObject = dataModelFinder.findHierarchyObject(referenceObjectGuid);
		// The moved object must be live; the reference is checked according to where the object
		// will land.
		assertDeleteState(node);
		assertDeleteState(referenceObject, relativePlacement);
		// The move goes through the applied view, so the applied view id must be an
		// AppliedViewIdImpl.
		MoveObjectOperationRelativePlacement moveTreeOperation = node.moveTo(referenceObject, ((AppliedViewIdImpl)appliedViewId).getView(), relativePlacement);
		ModifyOperationResult treeOperationResult = new ModifyOperationResult(true, moveTreeOperation);
		return treeOperationResult;
	}

	@Override
	public ModifyOperationResult copyObject(Guid currentObject, Guid referenceObjectGuid, AppliedViewId appliedViewId, RelativePlacement relativePlacement, boolean includeDescendants) {
		HierarchyObject node = dataModelFinder.findHierarchyObject(currentObject);
		HierarchyObject referenceObject = dataModelFinder.findHierarchyObject(referenceObjectGuid);
		// Same checks as moveObject: the source itself, and the reference or its parent depending
		// on placement.
		assertDeleteState(node);
		assertDeleteState(referenceObject, relativePlacement);
		// includeDescendants decides whether the copy takes the subtree or only the object.
		CopyObjectOperationRelativePlacement copyTreeOperation = node.copyTo(referenceObject, ((AppliedViewIdImpl)appliedViewId).getView(), relativePlacement, includeDescendants);
		ModifyOperationResult treeOperationResult = new ModifyOperationResult(true, copyTreeOperation);
		return treeOperationResult;
	}	
	
	private void assertDeleteState(HierarchyObject hierarchyObject, RelativePlacement relativePlacement) {
		// BELOW puts the item under the reference, so the reference itself must be live; AFTER and
		// BEFORE make it a sibling, so the reference's parent is checked; other placements are not
		// checked.
		switch(relativePlacement)
		{
		case BELOW:
			assertDeleteState(hierarchyObject);
			break;
		case AFTER:
		case BEFORE:
			assertDeleteState(hierarchyObject.getParent());
			break;
		}
	}

	private void assertDeleteState(HierarchyObject hierarchyObject){
		// The object's own state is checked first by the shared helper.
		rmServicesCommons.assertDeleteState(hierarchyObject);
		GuidHelper guidHelper=GuidFactory.getGuidTypeHelper(hierarchyObject.getGuid());
		//For an object, the state of the containing document is checked as well
		if(guidHelper.isGuidAnObject(hierarchyObject.getGuid())) {
	        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(hierarchyObject.getGuid());
	        Guid containerGuid = utilities.getContainingDocument(hierarchyObject.getGuid());
			HierarchyObject containerObject = dataModelFinder.findHierarchyObject(containerGuid);
			rmServicesCommons.assertDeleteState(containerObject);
		}
	}
	
	@Override
	public void createLink(Guid sourceObjectGuid, Guid targetObjectGuid) {
		HierarchyObject source = dataModelFinder.findHierarchyObject(sourceObjectGuid);
		HierarchyObject target = dataModelFinder.findHierarchyObject(targetObjectGuid);
		// Both ends are checked, so a link cannot start or end in a deleted object or document.
		assertDeleteState(source);
		assertDeleteState(target);
		// The link is created from the source; the target is passed by Guid only.
		source.createLinkTo(targetObjectGuid);
	}
	
	@Override
	public void deleteLink(Guid linkGuid){
	    HierarchyObject ho = dataModelFinder.findHierarchyObject(linkGuid);
	    Link link;
	    try {
	        // A Guid that is not a link fails this cast and is reported as INVALID_PARAMETER.
	        link = (Link)ho;
	    } catch (ClassCastException cce){
            throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER,"link object expected. " + linkGuid + " is not a link.");
	    }
	    link.delete();
	}
	
	@Override
	public void createExternalLink(Guid objectGuid, String name, String description, String path, boolean url, boolean outgoing){
	    // Defaults type and view id to empty strings.
	    createExternalLink(objectGuid, name, description, path, url, outgoing, "", "");
	}
	
	@Override
	public void createExternalLink(Guid objectGuid, String name, String description, String path, boolean url, boolean outgoing, String type, String viewId) {
		HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(objectGuid);
		// A deleted object, or one in a deleted document, cannot get new external links.
		assertDeleteState(hierarchyObject);
		// The outgoing flag picks the direction: true is OUT, false is IN.
		hierarchyObject.createExternalLink(name, description, path, url, outgoing ? ExternalLink.Direction.OUT : ExternalLink.Direction.IN, type, viewId);
	}

	@Override
	public void deleteExternalLink(Guid objectGuid, String externalLinkId) {
	   HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(objectGuid);
	   List<ExternalLink> externalLinks = hierarchyObject.getExternalLinks();
	   // Permissions are worked out once and used only to build the content objects that give each
	   // link's external id.
	   LinkOperationPermissions permissions = OperationPermissionsManager.getExternalLinkOperationPermission(hierarchyObject);
	   for (ExternalLink externalLink : externalLinks) {
		   // Links are matched by the external id their content object reports, so the id must
		   // have come from the same representation.
		   if (externalLinkId.equals(new ExternalLinkContentImpl(externalLink, permissions).getExternalId())){
			   // Only the first match is deleted and the method returns at once.
			   hierarchyObject.deleteExternalLink(objectGuid, externalLink);
			   return;
	       }
	   }
	   // Reached when no link matches the id.
	   throw new DataModelException(DataModelException.Reason.EXTERNAL_LINK_NOT_FOUND);
	}

	@Override
	public String getUri(Guid guid , Guid viewGuid) {
		// The second lookup argument is true only when no view is given.
		HierarchyObject resource = dataModelFinder.findHierarchyObject(guid , null==viewGuid);
	    GuidHelper guidHelper=GuidFactory.getGuidTypeHelper(guid);
	    
		// A missing resource is reported by Guid type: module as DOCUMENT_NOT_FOUND, object as
		// OBJECT_NOT_FOUND, anything else as an internal invariant failure.
		if (resource == null) {
		    if(guidHelper.isGuidAModule(guid))
		        throw new DataModelException(DataModelException.Reason.DOCUMENT_NOT_FOUND, guid);
		    if(guidHelper.isGuidAnObject(guid))
		        throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error retrieving resource for unrecognised guid: " + guid);
		}
		String uri;
		// A view URI is used only for a module with a view Guid; a view Guid given for any other
		// type is ignored.
		if(null!=viewGuid && guidHelper.isGuidAModule(guid)){
			ViewDefinition view = ((Document)resource).getView(viewGuid);
			uri = view.getUri();
		}else{
			uri = resource.getUri();
		}
		return uri;
	}
	
	@Override
	public String getUri(Guid guid) {
		return getUri(guid, null);
	}
	
	@Override
	public String getUrl(Guid guid , Guid viewGuid) {
	    // Same as getUri but with the one-argument lookup and the URL instead of the URI.
	    HierarchyObject resource = dataModelFinder.findHierarchyObject(guid);
	    GuidHelper guidHelper=GuidFactory.getGuidTypeHelper(guid);
	    
        if (resource == null) {
            if(guidHelper.isGuidAModule(guid))
                throw new DataModelException(DataModelException.Reason.DOCUMENT_NOT_FOUND, guid);
            if(guidHelper.isGuidAnObject(guid))
                throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error retrieving resource for unrecognised guid: " + guid);
        }
        String url;
        // As in getUri, the view's URL applies only to modules with a view Guid.
        if(null!=viewGuid && guidHelper.isGuidAModule(guid)){
            ViewDefinition view = ((Document)resource).getView(viewGuid);
            url = view.getUrl();
        }else{
            url = resource.getUrl();
        }
        return url;
	}
	
	@Override
	public String getUrl(Guid guid) {
		return getUrl(guid , null);
	}

	@Override
	public RmAclInfo getAppliedAclInfo(Urn urn) {
		// Converts the URN to a Guid and leaves the object lookup to the main overload.
		Guid guid = getGuid(urn);
		return getAppliedAclInfo(guid, null);
	}

    @Override
    public RmAclInfo getAppliedAclInfo(Guid guid, HierarchyObject resource) {
        // A resource the caller already has saves the lookup; null means look it up by Guid.
        if (null == resource) {
            resource = dataModelFinder.findHierarchyObject(guid);
        }
        // Missing resources raise the same type-based errors as getUri.
        if (resource == null) {
            GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
            if (guidHelper.isGuidAModule(guid))
                throw new DataModelException(DataModelException.Reason.DOCUMENT_NOT_FOUND, guid);
            if (guidHelper.isGuidAnObject(guid))
                throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error retrieving acl resource url for unrecognised guid: " + guid);
        }
        // The ACL info pairs the resource's ACL URL with its ACL hash.
        return new RmAclInfoImpl(resource.getAclResourceUrl(), resource.getAclHash());
    }

	@Override
	public String getPathToRoot(Guid guid) {
	    // Missing resources raise the same type-based errors as getUri before the path is read.
	    HierarchyObject resource = dataModelFinder.findHierarchyObject(guid);
	    if (resource == null) {
            GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
            if (guidHelper.isGuidAModule(guid))
                throw new DataModelException(DataModelException.Reason.DOCUMENT_NOT_FOUND, guid);
            if (guidHelper.isGuidAnObject(guid))
                throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error retrieving resource for unrecognised guid: " + guid);
        }
        return resource.getPathToRoot();
	}
	
    @Override
    public String createAndInitialseObject(Guid guid,RelativePlacement relativePlacement, String commandXML) {
        HierarchyObject node = dataModelFinder.findHierarchyObject(guid);
        // Placement decides which object the delete check covers, as in createObject.
        assertDeleteState(node, relativePlacement);
        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(guid);
        // The object is created from the command XML by the repository's utilities and identified
        // by the URN string returned.
        String createdObjectUrn = utilities.createRequirement(guid, relativePlacement, commandXML);
        // Made on the server only, past this session's own operations that keep its views: its
        // notification invalidates cached objects but no view, so the views are read again.
        Document document = (Document) dataModelFinder.findHierarchyObject(getContainingDocument(guid));
        document.setStaleViews(true);
        document.refreshStaleViews();
        
        return createdObjectUrn;
    }
    
	@Override
	public boolean isAttributeDefinitionAttributeDxl(Guid guid, String displayName) {
		// Guarded in order: a null Guid, a missing object, then a null display name, each as an
		// exception.
		boolean isAttributeDxl = false;
		if(guid == null) 
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to check if attribute definition is attribute dxl because the guid is invalid.");
		
		HierarchyObject ho = dataModelFinder.findHierarchyObject(guid);
		if (ho == null)
			throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
		
		if(displayName == null) 
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to check if attribute definition is attribute dxl for guid <" + guid + "> because the display name is invalid.");
		
		Kind kind = ho.getKind();
		// Definitions are looked up by display name on the object's kind; an unknown name gives
		// false rather than an error.
		AttributeDefinition attributeDefinition = kind.getAttributeDefinition(displayName);
		if(attributeDefinition != null) {
			isAttributeDxl = attributeDefinition.isAttributeDxl();
		}		
		return isAttributeDxl;
	}
	
	@Override
	public boolean isAttributeDefinitionLayoutDxl(Guid guid, String displayName) {
		// Same guards and lookup as the attribute dxl check, returning the layout flag instead.
		boolean isLayoutDxl = false;
		if(guid == null) 
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to check if attribute definition is layout dxl because the guid is invalid.");
		
		HierarchyObject ho = dataModelFinder.findHierarchyObject(guid);
		if (ho == null)
			throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
		
		if(displayName == null) 
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to check if attribute definition is layout dxl for guid <" + guid + "> because the display name is invalid.");
		
		Kind kind = ho.getKind();
		AttributeDefinition attributeDefinition = kind.getAttributeDefinition(displayName);
		if (attributeDefinition != null) {
			isLayoutDxl = attributeDefinition.isLayoutDxl();
		}
		
		return isLayoutDxl;
	}
	
	@Override
	public Kind getKind(Guid guid) {
		// A null Guid or missing object raises an exception rather than returning null.
		if(guid == null) 
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to get the attribute definition because the hierarchy object guid is invalid.");
		
		HierarchyObject ho = dataModelFinder.findHierarchyObject(guid);
		if (ho == null)
			throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
		
		Kind kind = ho.getKind();
		return kind;
	}
	
    @Override
    public Collection<String> getAllRequirements(String resourceUri) {    
        // Passed straight to the finder; this class adds no filtering.
        return dataModelFinder.getAllRequirements(resourceUri);
    }
    
    @Override
    public Collection<String> getAclInheritingResources(String resourceUri) { 
        return dataModelFinder.getAclInheritingResources(resourceUri);
    }
    
    @Override
    public Collection<String> getAttributeInheritingRequirements(String resourceUri, String attrdefId) { 
        return dataModelFinder.getAttributeInheritingRequirements(resourceUri, attrdefId);
    }
	
	@Override
	public boolean checkAccess(String resourceUri) {
		// Passed straight to the finder, which gives the access answer for the URI.
		return dataModelFinder.checkAccess(resourceUri);
	}

    @Override
    public Boolean isAccessGranted(TorlavexUrn urn, String viewId) {
		// Three-way result: true for a granted resource, null when no answer is possible from
		// cache; false is never returned.
		Boolean hasAccess = null; 	
		Guid guid = null;
        // The URN is resolved to an address first so that each destination type gives the Guid to
        // check.
        Address address = rmaddressing.getAddress(urn, viewId);
        
        switch(address.getDestinationType()) {
            case OBJECT:
            	ObjectAddress objAddress = (ObjectAddress) address;
                guid = objAddress.getObjectGuid();
                break;
            case MODULE:
                DocumentAddress docAddress = (DocumentAddress) address;
                // For a module the view Guid is preferred over the document Guid when the address
                // has one.
                guid = docAddress.getViewGuid() != null ? docAddress.getViewGuid() : docAddress.getDocumentGuid();
                break;
            case CONTAINER:
        		ContainerAddress containerAddress = (ContainerAddress) address;
        		guid = containerAddress.getContainerGuid();
        		break;
            case DATABASE:
            	DatabaseAddress databaseAddress = (DatabaseAddress) address;
            	guid = databaseAddress.getDatabaseGuid();
            	break;
        }
   
    	// Only cached objects are checked, so nothing is loaded; an uncached resource gives null.
    	HierarchyObject resource = dataModelFinder.findHierarchyObjectIfCached(guid);
    	if (resource != null) {
    		GuidHelper guidHelper=GuidFactory.getGuidTypeHelper(guid);
		    // Only object Guids need the readable permission; a cached module, container or
		    // database is granted at once.
		    if(guidHelper.isGuidAnObject(guid)) {
		    	if (resource.getUserPermissions().isReadable()) {
		    		hasAccess = true;
		    	} 
		    } else {
		    	hasAccess = true;
		    }
    	}
    	
    	return hasAccess;
    }
    
    @Override
    public String getRepositoryId(Guid guid) {    
		String repositoryId = dataModelFinder.getRepositoryId(guid);
		return repositoryId;
    }
    
    @Override
    public UserRecord getUserResource(String uri) {
    	// A null URI is rejected as an invariant failure instead of being passed to the finder.
    	if(uri == null) 
    		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to get the Doors user resource because the uri is invalid or missing.");
    	
		UserRecord userRecord = dataModelFinder.getUserResource(uri);		
		return userRecord;
    }
    
    @Override
    public UserRecord getUserRecord(String userName) {
    	// A null user name is rejected in the same way.
    	if(userName == null) 
    		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to get the Doors user record because the username is invalid or missing.");
    	
		UserRecord userRecord = dataModelFinder.getUserRecord(userName);		
		return userRecord;
    }
    
    @Override
    public ViewDefinition getView(Guid docGuid, Guid viewGuid) {
    	try {
    		// Any unchecked failure in the view lookup gives null, so callers cannot tell a
    		// missing view from a failed lookup.
    		ViewDefinition vd = dataModelFinder.getView(docGuid, viewGuid);
    		return vd;
    	} catch (UncheckedException ue) {
    		return null;
    	}
    }
    
    @Override
    public boolean hasWorkingSet(Guid guid, Mapping.WorkingSet workingSet) {
    	boolean hasWorkingSet = false;
		// Guarded in order: null Guid, missing object, null working set.
		if(guid == null) 
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to check if resource is in the working set because the guid is invalid.");
		
		HierarchyObject ho = dataModelFinder.findHierarchyObject(guid);
		if (ho == null)
			throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, guid);
		
		if(workingSet == null) 
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to check if resource is in the working set for guid <" + guid + "> because the working set id is invalid.");
				
        // Only Reporting is handled, using the object's reportable flag; any other working set
        // gives false.
        switch(workingSet) {
	        case Reporting:
	        	hasWorkingSet = ho.getReportable();
	        	break;	        
        }
		
		return hasWorkingSet;
    }
    
    @Override
    public String getPredicateMappingPublishedDate() {
    	// The predicate mapping comes from the shared database configuration, not from any object.
    	DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
    	PredicateMapping predicateMapping = databaseConfiguration.getPredicateMapping();
    	// A missing mapping is a configuration error, not an empty date.
    	if (predicateMapping == null)
    		 throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR,"Unable to get the published date because the predicate mappings is missing or invalid");
    		
    	String publishedDate = predicateMapping.getPublishedDate();
    		
		return publishedDate;
    }
    
    @Override
    public Shapes getShapes(String shapeId) {
    	// A null shape id gives null rather than an error.
    	if(shapeId == null)
    		return null;
    		
    	DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
    	PredicateMapping predicateMapping = databaseConfiguration.getPredicateMapping();
    	// A missing mapping is a configuration error here too.
    	if (predicateMapping == null)
    		 throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR,"Unable to get the shape for <" + shapeId + "> because the predicate mappings is missing or invalid");
    		
    	Shapes shapes = predicateMapping.getShapes(shapeId);
    	
    	return shapes;
    }

	@Override
	public Map<Guid, String> getLinkModulePredicateMappings() {
	    DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
	    PredicateMapping predicateMapping = databaseConfiguration.getPredicateMapping();
	    // The map is returned as the configuration holds it, with no null check on the mapping.
	    Map<Guid, String> linkModulePredicateMappings = predicateMapping.getLinkModulePredicateMappings();
	    return linkModulePredicateMappings;
	}

	@Override
	public String getDefaultLinkPredicateMapping() {
	    DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
        PredicateMapping predicateMapping = databaseConfiguration.getPredicateMapping();
        // Read from the same shared mapping, with no null check on the mapping.
        String defaultLinkPredicateMapping = predicateMapping.getDefaultLinkPredicateMapping();
        return defaultLinkPredicateMapping;
	}
	
	@Override
	public Set<String> getInternalLinkPredicateUris() {
	    //fill the link-predicate mappings from the provision
	    DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
	    PredicateMapping predicateMapping = databaseConfiguration.getPredicateMapping();
	    Map<Guid, String> linkModulePredicateMappings = predicateMapping.getLinkModulePredicateMappings();
	    // A set so that predicates shared by several modules count once; mappings A to p1 and B to
	    // p1 with default p2 give the set of p1 and p2.
	    Set<String> internalLinkPredicateUris = new HashSet<String>();
	    if (linkModulePredicateMappings != null) {
	        internalLinkPredicateUris.addAll(linkModulePredicateMappings.values());
	    }
	    String defaultLinkTypePredicateMapping = predicateMapping.getDefaultLinkPredicateMapping();
	    if (defaultLinkTypePredicateMapping != null) {
	        internalLinkPredicateUris.add(defaultLinkTypePredicateMapping);
	    }
	    // Returned as an unmodifiable view, so callers cannot change the collected predicates.
	    return Collections.unmodifiableSet(internalLinkPredicateUris);
	}
	
    @Override
    public RmObjectType getObjectType(TorlavexUrn urn) {
        RmObjectType rmType = null;
    	
		// The URN goes through getGuid, so its repository rules decide which object is found.
		Guid guid = getGuid(urn);
		HierarchyObject resource = dataModelFinder.findHierarchyObject(guid);

		HierarchyObject.HierarchyObjectType hierarchyObjectType = resource.getType();
		
		if(hierarchyObjectType == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to determine the type of the object because the type is missing or invalid");
		}
		
		// Each hierarchy type maps to the RM type of the same name; any other value is an
		// invariant failure.
		switch(hierarchyObjectType) {
		case DATABASE: rmType = RmObjectType.DATABASE; break;
    	case PROJECT: rmType = RmObjectType.PROJECT; break;
    	case FOLDER: rmType = RmObjectType.FOLDER; break;
    	case MODULE: rmType = RmObjectType.MODULE; break;
        case OBJECT: rmType = RmObjectType.OBJECT; break;
        case LINK: rmType = RmObjectType.LINK; break;
        default:
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to determine the RM object type because the type <{0}> is unknown", hierarchyObjectType.name());
		}
		
		if(LogSystem.isTraceEnabled(getClass())) {
			LogSystem.trace(getClass(), "Found type <{0}> for object urn <{1}>", rmType.name(), urn.toUrnString());
		}
		return rmType;
    }

	@Override
	public String getProjectUri(Guid docGuid) {
		// A null Guid, missing object, or non-module object is refused before the project URI is
		// read.
		if(docGuid == null) 
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to retrieve the project uri because the guid is invalid.");
		
		HierarchyObject ho = dataModelFinder.findHierarchyObject(docGuid);
		if (ho == null)
			throw new DataModelException(DataModelException.Reason.DOCUMENT_NOT_FOUND, docGuid);
		
		if(ho.getType() != HierarchyObject.HierarchyObjectType.MODULE)
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to retrieve the project uri for expected module <{0}> because the resource is a <{1}>", docGuid, ho.getType());
		
		Document doc = (Document) ho;
		String projectUri = doc.getProjectUri();
		
		if(LogSystem.isTraceEnabled(getClass()))
			LogSystem.trace(getClass(), "Found project uri <{0}> for document guid <{1}>", projectUri == null ? "" : projectUri, docGuid);
		
		return projectUri;
	}
	
	@Override
	public HierarchyObject getProject(Guid docGuid) {
		if(docGuid == null) 
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to retrieve the project uri because the guid is invalid.");
		
		HierarchyObject ho = dataModelFinder.findHierarchyObject(docGuid);
		if (ho == null)
			throw new DataModelException(DataModelException.Reason.DOCUMENT_NOT_FOUND, docGuid);
		
		if(ho.getType() != HierarchyObject.HierarchyObjectType.MODULE)
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to retrieve the project uri for expected module <{0}> because the resource is a <{1}>", docGuid, ho.getType());
		
		Document doc = (Document) ho;
		
		// The project is found by turning the document's project URI into a URN, then a Guid, then
		// an object.
		HierarchyObject project = dataModelFinder.findHierarchyObject(getGuid(UriUtils.extractUrn(doc.getProjectUri())));
		
		return project;
	}
	
	@Override
	public void loadHierarchyObjects(Set<Guid> guids,String properties) {
		// Batch loading is left to the finder; the properties string is passed on unchanged.
		dataModelFinder.loadHierarchyObjects(guids, properties);
	}
	
    /**
     * Return the etag for this object, or empty string
     *
     * @param objectGuid
     * @return
     */
    @Override
    public String getEtag(Guid objectGuid){
        HierarchyObject ho = dataModelFinder.findHierarchyObject(objectGuid);
        String etag = "";
        // A missing object gives an empty etag, not an error.
        if (null != ho){
            etag = ho.getEtag();
        }
        return etag;
    }
    
    /**
	 * For opted-in modules return true.
	 * For all others return false.
	 * @param guid
	 * @return
	 */
	@Override
	public boolean isOptedIn(Guid guid) {
		boolean isOptedIn = false;
		// The Guid must refer to a document, since the lookup result is cast straight to Document.
		Document node = (Document) dataModelFinder.findHierarchyObject(guid);
		if (node != null && node.getOptedIn())
			isOptedIn = true;
		
		return isOptedIn;
	}

     /**
     * Returns whether the document reports a baseline as present.
     * 
     * @param parentGuid
     * @param basicInfo
     */     
	@Override
	public boolean isBaselinePresent(Guid parentGuid, boolean basicInfo) {
		
		boolean isBaselinePresent = false;
		// The result is whatever the document reports through getIsBaselinePresent, with no
		// baseline list read here.
		Document document = (Document) dataModelFinder.findHierarchyObject(parentGuid);
		if (document.getIsBaselinePresent()) {
			
			isBaselinePresent = document.getIsBaselinePresent();
			
		}
		
		return isBaselinePresent;
	}	
}
