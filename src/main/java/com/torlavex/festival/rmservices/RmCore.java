package com.torlavex.festival.rmservices;

import com.torlavex.festival.datamodel.api.BaselineDocument;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.rmservices.impl.ExternalLinkTypeGroup;
import com.torlavex.festival.rmservices.impl.vo.core.CreateOperationResult;
import com.torlavex.festival.rmservices.impl.vo.core.ModifyOperationResult;
import com.torlavex.festival.rmservices.impl.vo.discussions.DiscussionPermissions;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.core.TreeViewDefinition;
import com.torlavex.festival.rmservices.vo.oslc.RmAclInfo;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An interface for the structure and core operations of RM
 *
 */
public interface RmCore
{
	
	/**
	 * RM-level object kinds, each bound one-to-one to a HierarchyObject type so callers can
	 * convert without a lookup table.
	 */
	public static enum RmObjectType
	{
		/**
		 * Constant order follows the hierarchy, database down to object, with modules and links
		 * after; ordinal-based code depends on this order.
		 */
		DATABASE( HierarchyObject.HierarchyObjectType.DATABASE ),
		PROJECT( HierarchyObject.HierarchyObjectType.PROJECT ),
		FOLDER( HierarchyObject.HierarchyObjectType.FOLDER ),
		OBJECT( HierarchyObject.HierarchyObjectType.OBJECT ),
		MODULE( HierarchyObject.HierarchyObjectType.MODULE ),
		LINK( HierarchyObject.HierarchyObjectType.LINK );
		
		/**
		 * Fixed at construction, so each constant always maps to the same hierarchy type.
		 */
		private final HierarchyObject.HierarchyObjectType hoTypeEquivalent;
		
		RmObjectType( HierarchyObject.HierarchyObjectType hoTypeEquivalent )
		{
			this.hoTypeEquivalent = hoTypeEquivalent;
		}
		
		/**
		 * Returns the hierarchy type this constant was declared with; never null for the constants
		 * shown.
		 */
		public HierarchyObject.HierarchyObjectType getHierarchyObjectType()
		{
			return this.hoTypeEquivalent;
		}
	}
	
	/**
	 * Returns the root Guid of the specified RM service
	 * @param serviceUrn
	 * @return The Guid representing the service root
	 */
	public Guid getRootGuid(Urn serviceUrn);
	
	/**
	 * Returns the parent Guid (live document) of the specified object
	 * @param objectGuid The Guid representing the specific object
	 * @return The Guid representing the parent Guid of the specified object
	 */
	public Guid getContainingDocument(Guid objectGuid);
	
	/**
	 * Returns all (inline) attribute values for the specified object
	 * The objectGuid parameter can either point to the object itself, or a baseline
	 * @param objectGuid
	 * @return
	 */
	public AttributeValueList getAllAttributeValues(Guid objectGuid);
	
	/**
	 * Returns the AttributeValue (containing formatted and plain text values) for the specified 
	 * object and attribute definition guid.
	 * The objectGuid parameter can either point to the object itself, or a baseline
	 * @param objectGuid
	 * @param attributeDefinitionGuid
	 * @return
	 */
	public AttributeValue getAttributeValue(Guid objectGuid, Guid attributeDefinitionGuid);
	/**
	 * Same as the Guid-based lookup but identifies the attribute definition by name.
	 */
	public AttributeValue getAttributeValue(Guid objectGuid, String attributeDefinitionName);
	
	/**
	 * Returns the standard tree view, or the view that should be used to 
	 * retrieve the structure of a database
	 * @return
	 */
	public TreeViewDefinition getDefaultTreeViewDefinition();
	
	/**
	 *  Returns a list of tree view nodes included in the returned (hierarchical) structure 
	 * @param view
	 * @param parentGuid
	 * @return
	 */
	public NodeResults<TreeNode> getTreeRoot(TreeViewDefinition view, Guid parentGuid);
	
	/**
	 * Returns the first level of the children underneath the specified parent Guid
	 * The parent Guid parameter can either point to the object itself, or a baseline
	 * 
	 * @param view 
	 * @param parentGuid 
	 * @param folderSupport
	 * @return
	 */
	public NodeResults<TreeNode> getChildren(AppliedViewId view, Guid parentGuid, boolean folderSupport);
	
	/**
	 * Returns the baseline that the specified baseline Guid 
	 * (or the baseline that contains the specified object Guid)  
	 * belongs to, or null if not baselined
	 * @param objectGuid
	 * @return
	 */
	public BaselineDocument getBaseline(Guid objectGuid);
	
	/**
	 * Used to get more children, should be used after getChildren
	 * @param view
	 * @param nodesRemaining
	 * @return
	 */
	public NodeResults<TreeNode> getMoreChildren(AppliedViewId view, int nodesRemaining);
	
	/**
	 * Returns the URN equivalent of the specified GUID
	 * @param guid
	 * @return
	 */
	public Urn getUrn(Guid guid);
	
	/**
	 * Returns the GUID equivalent of the specified URN
	 * @param urn
	 * @return
	 */
	public Guid getGuid(Urn urn);
	
	
	/**
	 * True is access is allowed
	 * @param guid
	 * @return
	 */
	public boolean isReadable(Guid guid);
	
	/**
	 * tree views will show discussiions
	 * @return
	 */
	public DiscussionPermissions getDiscussionPermissions(Guid userGuid);
	
	/**
	 * tree views will show documents
	 * @return
	 */
	public ObjectOperationPermissions getDocumentPermissions(Guid userGuid);

	/**
	 * Returns a tuple of link content records and link type instance detailing all internal and external links for the specified Guid
	 * @param baselineGuid
	 * @param linkType Name of link type to retrieve. Pass empty string to retrieve links of all link types
	 * @param inOut "in", "out" or "both"
	 * @return
	 */
	public Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>> getLinkEndpoints(Guid baselineGuid, String linkType, String inOut);
	/**
	 * Restricts link endpoints to those of one predicate mapping that reach the given other
	 * object.
	 */
	public Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>> getLinkEndpoints(Guid baselineGuid, String predicateMappingUri, Guid otherGuid, String inOut);
	/**
	 * Restricts link endpoints by predicate mapping and link type name; inOut takes "in", "out" or
	 * "both" as above.
	 */
	public Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>> getLinkEndpoints(Guid baselineGuid, String predicateMappingUri, String linkTypeName, String inOut);
	
	/**
	 * Groups external links into lists keyed by group name.
	 */
	public Map<String, List<String>> getExternalLinksByGroups(List<ExternalLinkTypeGroup> linkTypeGroups);
	
	/**
	 * Returns all OSLC external links for all link types
	 * @param baselineGuid
	 * @return
	 */
	public Collection<OslcLinkTypeGroup> getOslcExternalLinks(Guid baselineGuid);
	
	/**
	 * Returns all OSLC external links for all link types
	 * @param baselineGuid
	 * @param inOut
	 * @return
	 */
	public Collection<OslcLinkTypeGroup> getOslcExternalLinks(Guid baselineGuid, boolean inOut);
	
	/**
	 * Returns all OSLC external links for the specified OSLC predicate
	 * @param baselineGuid
	 * @param predicate e.g. calm:requirement, calm:replaces
	 * @return
	 */
	public Collection<OslcLinkTypeGroup> getOslcExternalLinks(Guid baselineGuid, String predicate);
	
	/**
	 * Returns all OSLC external links for the specified OSLC predicate
	 * @param baselineGuid
	 * @param predicate e.g. calm:requirement, calm:replaces
	 * @param inOut
	 * @return
	 */
	public Collection<OslcLinkTypeGroup> getOslcExternalLinks(Guid baselineGuid, String predicate, boolean inOut);
	
	/**
	 * Returns all OSLC external links of CALM linktype types
	 * @param baselineGuid
	 * @return
	 */
	public Map<String, List<String>> getCalmLinksByGroups(Guid baselineGuid);
	/**
	 * Like the one-argument form, limited to links held on the attribute definition identified by
	 * the URI.
	 */
	public Map<String, List<String>> getCalmLinksByGroups(Guid baselineGuid, String attributeDefUri);
	
	/**
	 * Returns all OSLC internal links
	 * @param baselineGuid
	 * @param predicates
	 * @param linkType
	 * @return
	 */
	public Collection<OslcLinkTypeGroup> getOslcInternalLinks(Guid baselineGuid, Map<Guid, String> predicates, String linkType);
	
	
	/**
	 * Returns the full baseline metadata for the specified baseline document
	 * @param baselineDocumentGuid Guid of the baseline document for which the baseline metadata is required.
	 * @return
	 */
	public Map<BaselineIndexType, BaselineMetadata> getBaselineMetadata(Guid baselineDocumentGuid);
	
	/**
	 * Checks if the specified object has been soft deleted
	 * @param objectGuid
	 * @return
	 */
	public boolean isSoftDeleted(Guid objectGuid);
	
	/**
	 * Returns the baseline metadata for the specified baseline guid
	 * @param baselineGuid
	 * @return
	 */
	public BaselineMetadata getBaselineMetaDataForBaseline(Guid baselineGuid);
	
	/**
	 * Returns all projects for the database represented by the specified Guid
	 * NULL can be passed to return all projects for the default database
	 * @param databaseGuid
	 * @return
	 */
	public List<TreeNode> getProjects(Guid databaseGuid);
	/**
	 * Returns the status resulting from the specified locking operation:
	 * Took Lock
	 *  - The LockStatus record returned will detail who currently has the object locked, and who needs to be contacted if the MD_LOCKED_BY_OTHER indicator is set in bitFlags
	 *  - If the LockStatus record returned shows that the object is locked by the specified user, then we're done: we have the lock
	 * @param objectGuid
	 * @param userGuid
	 * @return
	 */
	public LockStatus lockObject(Guid objectGuid, Guid userGuid);
	/**
	 * Returns the status resulting from the specified locking operation:
	 * Released lock
	 * - The LockStatus record returned will not detail who is locking the object
	 * 
	 * @param objectGuid
	 * @return
	 */
	public LockStatus releaseLock(Guid objectGuid);
	
	/**
	 * Writes the new value to the object of a specified user
	 * @param value
	 * @param objectGuid
	 * @param userGuid
	 * @param appliedViewId
	 */
	public void writeValueAndUnlock(DrmlValue value, Guid objectGuid, Guid userGuid, AppliedViewId appliedViewId);
	
	/**
	 * Returns the status of the lock on the object which can be locked by a user
	 * @param objectGuid
	 * @return
	 */
	public LockStatus getLockStatus(Guid objectGuid);
	
	/**
	 * Creates a new object underneath the specified parent document Guid, returning
	 * the new object Guid (and etag) and any tree nodes that should have their properties updated (due to ordering changes)
	 * @param parentGuid
	 * @param view
	 * @param relativePlacement
	 * @return
	 */
	public CreateOperationResult createObject(Guid parentGuid, AppliedViewId view, RelativePlacement relativePlacement);
	
	/**
	 * Creates a new object underneath the specified parent document Guid, returning
	 * the basic data of the new object
	 * @param parentGuid
	 * @param relativePlacement
	 * @param initialisation Indicates whether the new object should be initialised
	 * @return
	 */
	public String  createAndInitialseObject(Guid parentGuid, RelativePlacement relativePlacement, String initialisation);
	
	/**
	 * Deletes the specified object
	 * @param objectGuid
	 * @param view
	 * @return
	 */
	public ModifyOperationResult softDeleteObject(Guid objectGuid, AppliedViewId view);
	
	/**
	 * Undeletes the specified object
	 * @param objectGuid
	 * @param view
	 * @return
	 */
	public ModifyOperationResult undeleteObject(Guid objectGuid, AppliedViewId view);
	
	/**
	 * Move the specified object
	 * @param objectGuid
	 * @param newParentGuid
	 * @param view
	 * @param relativePlacement
	 * @return
	 */
	public ModifyOperationResult moveObject(Guid objectGuid, Guid newParentGuid, AppliedViewId view, RelativePlacement relativePlacement);
	/**
	 * Copy the specified object
	 * @param objectGuid
	 * @param newParentGuid
	 * @param view
	 * @param relativePlacement
	 * @param withChildren
	 * @return
	 */
	public ModifyOperationResult copyObject(Guid objectGuid, Guid newParentGuid, AppliedViewId view, RelativePlacement relativePlacement, boolean withChildren);
	/**
	 * Add a new Link between the child and parent Guids.  Each Guid can be of any object / module / project
	 * @param childGuid
	 * @param parentGuid
	 */
	public void createLink(Guid childGuid, Guid parentGuid);
	
	/**
	 * Delete the specified link
	 * @param linkGuid the Guid of a link record
	 */
	public void deleteLink(Guid linkGuid);
	
	/**
	 * 
	 * Creates a new external link, with the specified link type and name
	 * @param object The Guid of the object to which the link is being applied
	 * @param linkTypeName Name of the link type that the new link should have
	 * @param LinkTypeUID UID of the link type that the new link should have
	 * @param linkName Name representing the link being created
	 * @param directOracle If true, then the new link should be set up as a direct oracle link
	 * @param isOutgoing If true, then the link to be created should be an outgoing link from the object
	 */
	public void createExternalLink(Guid object, String linkTypeName, String LinkTypeUID, String linkName,
			boolean directOracle, boolean isOutgoing);
	/**
	 * Fuller form that also takes the target URI, a baseline predicate and a link type URI;
	 * parameter order differs from the shorter overload, so boolean arguments are easy to swap.
	 */
	public void createExternalLink(Guid object, String linkName, String linkURI, String baselinePredicate, boolean isOutgoing,
			boolean directOracle, String linkTypeName, String linkTypeUri);
	
	/**
	 * Delete the specified external link from the object 
	 * @param objectGuid
	 * @param linkName
	 */
	public void deleteExternalLink(Guid objectGuid, String linkName);
	
	/**
	 * Returns a pair of the child and parent objects/modules/projects for a specified link record
	 * @param linkGuid the Guid of a link record
	 * @return a pair of the child and parent objects/modules/projects for the specified link record
	 */
	public Pair<Guid, Guid> getLinkedObjects(Guid linkGuid);
	
	/**
	 * Groups already-fetched external links by CALM link type instead of loading them from a
	 * baseline.
	 */
	public Map<String, List<String>> getCalmLinksByGroups(List<ExternalLinkTypeGroup> externalLinks);
	
	//Returns the Applied acl info for the specified project or folder guid
	public RmAclInfo getAppliedAclInfo(Guid guid, HierarchyObject hierarchyObject);
	
	/**
	 * Same ACL lookup, addressed by the project or folder URN instead of a Guid.
	 */
	public RmAclInfo getAppliedAclInfo(Urn projOrFolderUrn);
	
	/**
	 * Returns the path from the given object up to the root as a string.
	 */
	public String getPathToRoot(Guid parentGuid);
	
	/**
	 * Tests whether the attribute definition is a DXL attribute matching the given text.
	 */
	public boolean isAttributeDefinitionAttributeDxl(Guid attributeGuid, String toCheck);

	/**
	 * Tests whether the attribute definition is a layout DXL matching the given text.
	 */
	public boolean isAttributeDefinitionLayoutDxl(Guid attributeGuid, String toCheck);
	
	/**
	 * Returns the data kind of the attribute definition.
	 */
	public Kind getKind(Guid attributeDefinitionGuid);
	
	/**
	 * Lists requirement resources reachable through the given link type.
	 */
	public Collection<String> getAllRequirements(String linkType);
	/**
	 * Lists resources inheriting their access control for the given permissions.
	 */
	public Collection<String> getAclInheritingResources(String perms);
	/**
	 * Lists requirements inheriting the given attribute definition under the given permissions.
	 */
	public Collection<String> getAttributeInheritingRequirements(String perms, String attributeDefinition);
	
	public boolean checkAccess(String resourceType);
	
	/**
	 * Boxed result, so callers must allow for null as well as true and false.
	 */
	public Boolean isAccessGranted(TorlavexUrn resourceUrn, String perm);

	/**
	 * Returns the repository identifier of the database.
	 */
	public String getRepositoryId(Guid dbGuid);

	/**
	 * Looks up a user record by user name.
	 */
	public UserRecord getUserRecord(String userName);
	
	/**
	 * Also returns a user record by name; kept separate from getUserRecord.
	 */
	public UserRecord getUserResource(String userName);

	/**
	 * Reports whether the database has the given working set.
	 */
	public boolean hasWorkingSet(Guid dbGuid, Mapping.WorkingSet workingSet);

	/**
	 * Returns when the predicate mapping was published, as a string.
	 */
	public String getPredicateMappingPublishedDate();

	/**
	 * Takes the project Guid as a string rather than a Guid.
	 */
	public Shapes getShapes(String projectGuidStr);
	
	
	/**
	 * Maps link module Guids to their predicate mapping URIs.
	 */
	public Map<Guid, String> getLinkModulePredicateMappings();
	/**
	 * Predicate mapping used when a link module has no mapping of its own.
	 */
	public String getDefaultLinkPredicateMapping();
	/**
	 * Predicate URIs that identify internal links.
	 */
	public Set<String> getInternalLinkPredicateUris();
	
	/**
	 * Classifies a URN as one of the RmObjectType kinds.
	 */
	public RmObjectType getObjectType(TorlavexUrn fromUrn);
	
	/**
	 * Returns the URI of the project that owns the link.
	 */
	public String getProjectUri(Guid linkGuid);
	
	/**
	 * Returns the project containing any object Guid.
	 */
	public HierarchyObject getProject(Guid someGuid);
	
	/**
	 * Builds the URL of an object relative to the given database.
	 */
	public String getUrl(Guid objectGuid, Guid dbToUse);
	
	/**
	 * URL form using the default database.
	 */
	public String getUrl(Guid objectGuid);
	
	/**
	 * Builds the URI of an object relative to the given database.
	 */
	public String getUri(Guid objectGuid, Guid dbToUse);
	
	/**
	 * URI form using the default database.
	 */
	public String getUri(Guid objectGuid);
	
	/**
	 * Loads the given hierarchy objects in one call, limited to the named fields.
	 */
	public void loadHierarchyObjects(Set<Guid> guids, String fields);
	
	/**
	 * Returns the current etag of the object, used to detect concurrent changes.
	 */
	public String getEtag(Guid objectGuid);
	
	/**
	 * Reports whether the project is opted in.
	 */
	public boolean isOptedIn(Guid projectGuid);
	
	/**
	 * Children form that also filters by link type; likeParentGuid makes parentGuid a pattern
	 * rather than an exact Guid.
	 */
	public NodeResults<TreeNode> getChildren(AppliedViewId appliedViewId, Guid parentGuid, String linkType, boolean likeParentGuid, boolean folderSupport);
	
	/**
	 * Checks that a baseline or live version exists; wantLive chooses which.
	 */
	public boolean isBaselinePresent(Guid preferLiveGuid, boolean wantLive);
	
	/**
	 * Returns the data model view of the given object for the view Guid.
	 */
	public ViewDefinition getView(Guid objectGuid, Guid viewGuid);

}
