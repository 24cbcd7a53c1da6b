package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.data.DataObjectManager;
import com.torlavex.festival.datamodel.impl.data.LockId;
import com.torlavex.festival.datamodel.impl.operations.CopyObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.MoveObjectOperationRelativePlacement;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.identity.RelativePlacement;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * A HierarchyObject represents any object which lives in the hierarchy of a Database, 
 * such as a Project, Folder, Object or Link.
 */
public interface HierarchyObject extends DataModelObject {

	/**
	 * The kinds of node that can appear in the database hierarchy.
	 */
	public  enum HierarchyObjectType {DATABASE, PROJECT, FOLDER, OBJECT, MODULE, LINK};
	
	static public enum LockStatus {NONE, EXPLICIT_NODE}
	
	static public enum MoveOptions {INCLUDE_LINKS, OBJECTS_ONLY};
	
	static public enum UndeleteScope {SINGLE_OBJECT, TREE};
	
	public enum BaselineState { BASELINED, MODIFIED_SINCE_BASELINE };
	
	
	void setType( HierarchyObjectType o);
	HierarchyObjectType getType ();
	/**
	 * Locks this object under the given lock guid and returns the guids the lock covers; throws
	 * ObjectLockFailedException when the lock cannot be obtained.
	 */
	GuidList obtainLock (Guid lockGuid) throws ObjectLockFailedException;
	/**
	 * Records a lock that has already been obtained, without contacting the server.
	 */
	void setLockType (LockInfo.LockType lockType, LockId lockId);
	
	/**
	 * True only for a lock placed on this node itself, not one inherited from an ancestor.
	 */
	public boolean hasExplicitLock ();
	
	public void releaseLock ();
	
	boolean isLocked ();
	
	LockStatus getLockStatus ();
	
	public LockId getLockId();
	
	/**
	 * True when the lock must be released once pending work completes.
	 */
	public boolean isMandatoryLockReleasePending();
	
	/**
	 * Test whether this Object has pending changes.
	 * 
	 * @return true if there are pending changes, false otherwise
	 */
	public boolean isChanged();
	
	/**
	 * Update the attribute value
	 * @param attribute 
	 * @param value
	 * @param context
	 */
	public void changeAttribute ( Guid attribute, DrmlValue value, Guid context);
	
	/**
	 * Update attribute
	 * @param attributeDefinition
	 * @param value use private table also
	 */
	public void changeAttribute ( AttributeDefinition attributeDefinition, String value);
	
	/**
	 * Update attribute
	 * @param attribute
	 * @param value
	 */
	public void changeAttribute ( String attribute, String value);

	/** Change the primary attribute value directly. */
	public void changePrimaryAttribute(String value);
	
	/**
	 * Retrieve the string value of the attribute
	 * @param attributeDefinition
	 * @return
	 */
	public String getAttribute (AttributeDefinition attributeDefinition);

	/**
	 * Retrieve the string value of the attribute
	 * @param guid
	 * @return
	 */
	public String getAttribute (Guid guid);
	
	/**
	 * Retrieve the Drml value of the attribute
	 * @param attributeDefinition
	 * @return DrmlValue
	 */
	public DrmlValue getValue (AttributeDefinition attributeDefinition);
	
	/**
	 * Retrieves the Drml value of the attribute identified by its guid.
	 */
	public DrmlValue getValue (Guid guid);
	
	/**
	 * Retrieves the Drml value of the attribute identified by its name.
	 */
	public DrmlValue getValue (String attributeName);

	public String getAttribute (String attributeName);
	
	public String getPrimaryAttribute ();
	
	/**
	 * Retrieve the lisit of values for the object
	 * @return
	 */
	public List <DrmlValue> getMainColumnValues();
	
	/**
	 * Retrieve the list of guids for the object 
	 * @return
	 */
	public List <Guid> getMainColumnAttributes();
	
	/**
	 * Check whether the object contains the attribute
	 * @param attribute
	 * @return
	 */
	public boolean hasAttributeDefinition (String attribute);
	
	/**
	 * Checks whether the object has the given attribute definition.
	 */
	public boolean hasAttributeDefinition (AttributeDefinition attribute);
	
	/**
	 * Check whether the object contains the attribute value
	 * @param attribute
	 * @return
	 */
	public boolean  hasAttributeValue (String attribute);
	
	/**
	 * Checks whether the object holds a value for the given attribute definition.
	 */
	public boolean hasAttributeValue (AttributeDefinition atDefinition);
	
	/**
	 * Remove the value of the attribute
	 * 
	 * @param attributeDefinition
	 */
	public void removeAttributeValue ( String attributeDefinition);
	
	/**
	 * Removes the value held for the given attribute definition.
	 */
	public void removeAttributeValue ( AttributeDefinition attributeDefinition);
	
	/**
	 * Reloads this object's state so that it matches the server.
	 */
	public void refresh();
	
	/**
	 * Query the absolute number of the object.
	 * 
	 * A HierarchyObject always has an absolute number.
	 * <p>
	 * Note: This is the global number for the Object (such as OAT-71), and is 
	 * different from the number of the object within the parent object 
	 * </p>
	 * @return A non-negative int value, or IntUtil.NULL if not assigned.
	 */
	public int getAbsoluteNumber();
	
	/**
	 * The position of this object among its parent's children, unlike the absolute number which is
	 * global.
	 */
	public int getChildSequence();
	
	
	
	/**
	 * Query the child guids of the hierarchy object.
	 * 
	 * 
	 * @return A GuidList, or null if the tree has not been loaded.
	 */
	public List <Guid>  getChildGuids ();
	
	/**
	 * The closest base kind of this object's kind.
	 */
	public Kind getBaseKind();
	
	public Kind getKind ();
	
	/**
	 * Resolves a kind by guid, using the given standard kind type when the guid does not identify
	 * one.
	 */
	public Kind getKind (Guid kindGuid, Kind.KindType standardKind);
	
	public boolean isSoftDeleted ();
	
	public boolean isBaselined (); 

	public boolean isContainedInBaseline ();
	
	/**
	 * Test to see whether the database object is deleted, but 
	 * not softdeleted.
	 * <p>
	 * This method is for use by internal code in reacting to calls made on deleted 
	 * objects.  External API's will never see these objects returned, and 
	 * external clients of th API should never call such methods explicitly.
	 * <p>
	 * @return True if the object has been deleted.
	 */
	public boolean isHardDeleted();
	
	/**
	 * Marks the object as deleted so it can still be restored, and returns the operation that
	 * performs this.
	 */
	public DeleteOperation softDelete(Guid baselineTicket);
	
	/**
	 * Removes the object permanently; afterwards isHardDeleted reports true.
	 */
	public void hardDelete ();
	
	/**
	 * Restores a soft-deleted object, either alone or with its whole subtree, depending on scope.
	 */
	public DeleteOperation undelete ( UndeleteScope scope, Guid baselineTicket); 
	
	/**
	 * Reorder a module
	 * @param parent HierarchyObject
	 * @param options MoveOptions
	 */
	public void moveTo(HierarchyObject parent, MoveOptions options);
	
	/**
	 * Copy a module
	 * 
	 * @param parent
	 * @param acePolicy
	 * @param relativePlacement
	 * @param includeLinks
	 * @return
	 */
	public CopyObjectOperationRelativePlacement  copyTo(HierarchyObject parent, Guid acePolicy, RelativePlacement relativePlacement, boolean includeLinks );	
	
	/**
	 * Reorder an object
	 * @param parent
	 * @param acePolicy
	 * @param relativePlacement
	 * @return
	 */
	public MoveObjectOperationRelativePlacement moveTo (HierarchyObject parent, Guid acePolicy, RelativePlacement relativePlacement);

	/**
	 * Reorder an object
	 * @param parent
	 * @param sequenceNumber
	 * @param options
	 * 
	 */
	public void moveTo (HierarchyObject parent, int sequenceNumber, MoveOptions options);
	
	/**
	 * Query the parent.
	 * <p>
	 * A HierarchyObjects parent may be any other HierarchyObject.
	 * @return The parent, or null if no parent is available in this context.
	 */
	public HierarchyObject getParent();

	/**
	 * Query the container of the hierarchy object.
	 * <p>
	 * An Object may be contained in a Project, Folder or Module.
	 * A Folder or Project may be contained in a Project or Folder. 
	 * The Database is never a container.
	 * </p>
	 * @return The container, or null if no container is available in this context.
	 */
	public HierarchyObject getContainer();
	
	/**
	 * Walks up the containers until one of the given type is found.
	 */
	public HierarchyObject getContainer (HierarchyObjectType type);
	
	public HierarchyObject getContainer (Guid containerGuid);
	
	/**
	 * Finds a container that matches both the guid and the type.
	 */
	public HierarchyObject getContainer (Guid containerGuid, HierarchyObjectType type);
	
	/**
	 * Get Children.
	 * Get the children of the current container
	 * @param includeNewItems
	 * @return
	 */
	public List<HierarchyObject> getChildren(boolean includeNewItems);
	
	/**
	 * Get in links pointing to this Hierarchyobject
	 * @return a collection of Link objects pointing to this object. 
	 */
	public IdentifiableObjectSet<Link> getInLinks ();
	
	/**
	 * Retrieve Inlinks for update
	 * @return a collection of Link objects pointing to this object so they can be modified 
	 */
	public IdentifiableObjectSet<Link> getInLinksForUpdate();
	
	/**
	 * Get out links pointing to other objects
	 * @return a collection of Link objects pointing from this Object. 
	 */
	public IdentifiableObjectSet<Link> getOutLinks ();
	
	/**
	 * Retrieve OutLinks for update
	 * @return collection of Link objects pointing from this object so they can be modified 
	 */
	public IdentifiableObjectSet<Link> getOutLinksForUpdate ();
	
	
	/**
	 * Get all the Links, both incoming and outgoing 
	 * @return
	 */
	public Collection<Link> getLinks ();
	
	/**
	 * Get the Link with this guid .
	 * @return Link.
	 */
	public Link getLink(Guid guid);
	
	/**
	 * Query the HierarchyObjects pointed to by outgoing links.
	 * @return A List of HierarchyObjects, or null if no such list is available in this context.
	 */
	public Collection<HierarchyObject> getOutLinkedObjects();

	/**
	 * Query the HierarchyObjects the point inwards to this HierarchyObject.
	 * @return A List of HierarchyObjects, or null if no such list is available in this context.
	 */
	public Collection<HierarchyObject> getInLinkedObjects();
	
	/**
	 * Creates a child of the given kind, placed after the existing children.
	 */
	public HierarchyObject createChild(Kind kind);
	
	public HierarchyObject createChild(Kind.KindType kindType);
	
	/** Create a child object of the specified kind at the specified index.
	 * @param kind
	 * @param index A 0-based index into the children of this object.
	 * @return
	 */
	public HierarchyObject createChild(Kind kind, int index);
	
	/**
	 * Same as createChild(Kind, int), with the kind chosen by its standard type; the index is
	 * 0-based.
	 */
	public HierarchyObject createChild(Kind.KindType kindType, int index);

	/**
	 * Creates a child placed relative to a sibling and returns the operation that performs this.
	 */
	public CreateObjectOperationRelativePlacement createObjectRelativePlacement(Kind kind, Guid acePolicy, RelativePlacement relativePlacement);
	
	/**
	 * Creates an outgoing link from this object to the object with the given guid.
	 */
	public void createLinkTo(Guid obj1);
	
	public void createExternalLink(String name, String description, String path, boolean isUrl, ExternalLink.Direction direction, String linkType, String sourceUri);
	
	/**
	 * Removes the given external link from the object identified by the owner guid.
	 */
	public void deleteExternalLink(Guid owner, ExternalLink linkToBeDeleted);
	
	public boolean instanceOf (Kind kind);
	
	public boolean instanceOf (Kind.KindType kindType);
	
	public HierarchyObject findChild(String  name);

	public DrmlValue getPicture ();
	
	public void setPicture (DrmlValue byteBuffer);
	
	
	
	/**
	 * The value this object receives from the attribute definition, such as a default, when it
	 * holds no value of its own.
	 */
	public AttributeValue getInheritedAttributeValue(AttributeDefinition attributeDefinition);
	
	public Database getDatabase();
	
	/**
	 * Updates only the local child list; the server is not involved.
	 */
	public void removeChildInternal ( HierarchyObject obj);
	
	/**
	 * Inserts the child locally at the given child sequence.
	 */
	public void addChildInternal ( HierarchyObject obj, int childSequence) ;
	
	public void addChildInternal (HierarchyObject formerContainer, HierarchyObject oldParent, RelativePlacement relativePlacement) ;
	
	/**
	 * Set the child sequence.
	 * @param childSequence the number to set, cannot be integer null value.
	 */
	void setChildSequence ( int childSequence);
	
	/**
	 * Replaces a temporary guid in the child list once the server assigns the permanent one.
	 */
	public void updateChildTemporaryGuid(Guid oldGuid, Guid newGuid);
	
	public void setParentGuid (Guid parentGuid);
	
	/**
	 * Applies a soft delete to the locally held subtree.
	 */
	public void softDeleteLocalHierarchy ();
	
	/**
	 * Reverses softDeleteLocalHierarchy on the locally held subtree.
	 */
	public void undeleteLocalHierarchy ();
		
	void setAbsoluteNumber (int absoluteNumber);
	
	void setContainerGuid(Guid containerGuid);
	
	void setKind(Kind kind);
	
	/**
	 * @param snapshotGuid a snapshot guid, or null for 'all'
	 */
	void setSoftDeleteSet(String snapshotGuid);
	
	public void setInLinks(IdentifiableObjectSet<Link> linkMap);
	
	public void setOutLinks(IdentifiableObjectSet<Link> linkMap);

	public void setAttribute(AttributeDefinition attributeDefinition, AttributeValue value);
	
	public void setBaselineState(BaselineState state);
	
	public void setChildGuids(GuidList list);
	/**
	 * Called when the server reports that a child was removed, so the local tree stays in step.
	 */
	public void notifyChildRemovedAtServer (HierarchyObject object);
	/**
	 * Called when the server reports a new child; sequenced tells whether the child already
	 * carries its position.
	 */
	public void notifyChildAddedAtServer(HierarchyObject child, boolean sequenced);
	public void setDataManager (DataObjectManager dataManager);
	/**
	 * Updates references to this object after its guid changes.
	 */
	public void updateDependentGuids (Guid newGuid);
	public void setMainColumnAttributes(List<Guid> mainCols);
	public List<ExternalLink> getExternalLinks();
	public void setUserPermissions(UserPermissions userPermissions);
	public UserPermissions getUserPermissions();
	public UserPermissions getUserPermissions(AttributeDefinition def);
	/**
	 * True when some attribute values have not yet been loaded.
	 */
	public boolean containsDeferredData();
	/**
	 * Drops the cached deferred values for the given attributes, so they are fetched again.
	 */
	public void clearDeferredAttributes(List<Guid> attributeGuids);
       
	/** 
	 * Get the URL for the LQE API
	 * @return URL string 
	 */
	public String getUrl();
        /**
         * Sets the URL returned by getUrl.
         */
        public void setUrl(String url);
        
        /** 
         * Get the URI for the service (OSLC) API
         * @return the service URI 
         */
        public String getUri();
        public void   setUri(String url);
        
        /** 
         * Get the ACL Resource URL
         * @return the ACL URL
         */
        public String getAclResourceUrl();
        public void   setAclResourceUrl(String url);
        
        /**
         * The path from the root of the hierarchy down to this object.
         */
        public String getPathToRoot();
        public void   setPathToRoot(String pathToRoot);        
        
        /**
         * The guids of this object's ancestors.
         */
        public GuidList getAncestorGuids();
        public void setAncestorGuids(GuidList ancestorGuids);        
        
        /**
         * A hash of the access control list, compared to detect permission changes.
         */
        public String getAclHash();
        public void setAclHash(String aclHash);
        
        public boolean getReportable();
        public void setReportable(boolean reportable);
        
        public HashMap<AttributeDefinition, AttributeValue> getAttributeValues();
        
        /**
         * The HTTP entity tag, used to detect concurrent modification.
         */
        public void setEtag(String etag);
        public String getEtag();
        
        public String getProperties();
        public void setProperties(String properties);
        
        /**
         * The working sets this object belongs to, held as an int.
         */
        public void setWorkingSets(int workingSets);
        public int getWorkingSets();
}
