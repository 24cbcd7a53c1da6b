/*
 * Client-side cache of one node in a remote object hierarchy. It holds attribute values, in- and
 * out-links, lock state, delete state and an ordered child list, and turns each local edit into an
 * Operation queued on the DataObjectManager. The child list has two layers: serverChildGuids as
 * last known from the server, plus a FIFO of ChildListModification instructions whose replay gives
 * the cached calculatedChildGuids. Server add and remove notifications pop those instructions and
 * fold them into serverChildGuids. Many mutators share one order of steps: if the object is not
 * yet MODIFIED, optionally take a node lock, refresh if stale and raise MODIFIED_LOCALLY, then
 * change local state and queue the operation.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.RemoteObjectImp;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.datamodel.impl.operations.CopyObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.CreateExternalLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.CreateLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperationAbsolutePlacement;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.DeleteExternalLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.datamodel.impl.operations.MoveObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.MoveTreeOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

/**
 * Builds on RemoteObjectImp for identity and remote state (getState, notifyEvent, needsUpdate,
 * canTakeUpdate). All manager work goes through getManager(), so setDataManager must be called
 * before any refresh, lock, edit or child lookup.
 */
public class HierarchyObjectImp extends RemoteObjectImp implements
		HierarchyObject {

	private static final long serialVersionUID = -7099117088096015867L;

	/**
	 * The constructor does not set this; it stays null until setDataManager runs.
	 */
	private DataObjectManager dataManager;

	/**
	 * Local view of deletion. toString merges the variants: both soft-deleted states print
	 * SOFT_DELETED, both hard-deleted states print HARD_DELETED, and UNDELETED_LOCALLY prints as
	 * NOT_DELETED, so the string hides whether a change is local or came from the server. UNKNOWN
	 * means "not yet derived" and is resolved lazily by getDeleteState.
	 */
	public enum DeleteState {
		UNKNOWN, NOT_DELETED, SOFT_DELETED_LOCALLY {

			@Override
			public String toString() {
				return SOFT_DELETED;
			}
		},
		SOFT_DELETED_AT_SERVER {
			@Override
			public String toString() {
				return SOFT_DELETED;
			}
		},
		UNDELETED_LOCALLY {
			@Override
			public String toString() {
				return NOT_DELETED.toString();
			}
		},
		HARD_DELETED_LOCALLY {
			@Override
			public String toString() {
				return HARD_DELETED;
			}
		},
		HARD_DELETED_AT_SERVER {
			@Override
			public String toString() {
				return HARD_DELETED;
			}
		};
		
		/**
		 * Constant bodies can read these private statics because the reads happen inside toString,
		 * after the enum has finished initializing.
		 */
		private static final String SOFT_DELETED = "SOFT_DELETED";
		private static final String HARD_DELETED = "HARD_DELETED";
	}

	/**
	 * -1 means unset; resetLocalData puts it back to -1.
	 */
	private int absoluteNumber = -1;

	/**
	 * One-based position among siblings, -1 when unset; applyChildListModificationLocally
	 * subtracts 1 to get a list index.
	 */
	private  int childSequence = -1;

	/**
	 * Keys are always global definitions: setAttribute, findAttributeValue and
	 * acquireAttributeValue all swap a non-global definition for its global one first, so a
	 * specialized definition and its global one share a single entry.
	 */
	private  HashMap<AttributeDefinition, AttributeValue> attributeValues = new HashMap<AttributeDefinition, AttributeValue>();

	private Kind kind;
	private Guid containerGuid;
	private LockInfo.LockType lockType;
	private IdentifiableObjectSet<Link> inLinks;
	private IdentifiableObjectSet<Link> outLinks;
	private LockId lockId;
	/**
	 * Set to true after each queued attribute change and by releaseLock; setLockType clears it
	 * whenever a new lock state is installed.
	 */
	private boolean mandatoryLockReleasePending = false;
	private BaselineState baselineState;
	/**
	 * Null is treated as an empty list when the calculated list is rebuilt.
	 */
	private GuidList serverChildGuids; // These are the known children prior to queuing local changes
	private GuidList ancestorGuids;
	/**
	 * Pending child-list edits in the order they were queued. add/removeChildInternal create it
	 * lazily; it is set back to null to drop every pending edit when a server notification does
	 * not match.
	 */
	private Queue<ChildListModification> childModifyInstructions = null;
	// These are the known children assuming childModifyInstructions succeed
	private List<Guid> calculatedChildGuids = null;
	/**
	 * New instances start as NOT_DELETED; resetLocalData switches to UNKNOWN so the state is
	 * derived again from softDeleteSet and the parent.
	 */
	private DeleteState deleteState = DeleteState.NOT_DELETED;
	/**
	 * A non-null value marks a soft delete reported by the server; setSoftDeleteSet turns an empty
	 * string into null.
	 */
	private String softDeleteSet = null;

	private Guid parentGuid;
	/**
	 * Attribute definition guids whose values getMainColumnValues caches in mainColumnValues;
	 * setAttribute on one of these guids drops that cache.
	 */
	private List<Guid> mainColumnAttributes = new ArrayList<Guid>();
	private List<DrmlValue> mainColumnValues;
	private DrmlValue pictureValue;
	private ArrayList<ExternalLink> externalLinks = new ArrayList<ExternalLink>();
	private UserPermissions userPermissions;
	/**
	 * Scope of the lock from the last successful obtainLock. Together with inheritors, it lets a
	 * repeat call with the same scope return at once without asking the manager again.
	 */
	private Guid lockedAttributeDefinition;
	private GuidList inheritors;
	private String pathToRoot;
	/**
	 * One shared, unmodifiable empty set, returned by the link getters in place of null or an
	 * empty set.
	 */
	private static final IdentifiableObjectSet<Link> EMPTY_LINKS_COLLECTION = new IdentifiableObjectSet<Link>()
			.createUnmodifiableCopy();

	
	/**
	 * Starts with no lock and type OBJECT. The url, uri and ACL url fields keep their default null
	 * until resetLocalData sets them to empty strings.
	 */
	public HierarchyObjectImp(Guid guid) {
		super(guid);
		setLockType(LockInfo.LockType.NONE, null);
		setType(HierarchyObjectType.OBJECT);
		properties = null;
}

	/**
	 * Clears the cached working data so the next access loads it again. The lock, parentGuid, link
	 * sets and pending child instructions are kept. deleteState becomes UNKNOWN rather than
	 * NOT_DELETED so that getDeleteState derives it again.
	 */
	@Override
	public void resetLocalData() {
		super.resetLocalData();
		// Clear local working data, but not persistent data
		attributeValues.clear();
		absoluteNumber = -1;

		childSequence = -1; 

		serverChildGuids = null;
		calculatedChildGuids = null;
		ancestorGuids = null;
		kind = null;
		containerGuid = null;
		softDeleteSet = null;
		deleteState = DeleteState.UNKNOWN;
		pictureValue = null;
		externalLinks.clear();
		// Reset to empty strings rather than null, unlike the other cleared fields.
		url = "";
		uri = "";
		apppliedAclResourceUrl = "";
		properties = null;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#obtainLock(com.torlavex.festival.generalservices.identity.Guid)
	 */
	public GuidList obtainLock(Guid attributeDefinition) throws ObjectLockFailedException {
		// Already holding a node lock: this succeeds only if the scope matches, meaning both
		// scopes are null (whole object) or the held attribute definition is a version of the
		// requested one. Any other mix throws with a FailedLock naming this object. Example:
		// locked for attribute A, then asked with null, throws.
		if (getLockType() == LockInfo.LockType.NODE) {
			if ((lockedAttributeDefinition == null) && (attributeDefinition == null)
					|| ((lockedAttributeDefinition != null) && lockedAttributeDefinition.isVersionOf(attributeDefinition))) {
				return inheritors;
			} else {
				// lock on object
				FailedLock failedLock = new FailedLock("Object", getGuid(), "","");
				throw new ObjectLockFailedException(failedLock);
			}
		}
		// A new object has nothing on the server to lock, so an empty list comes back and the lock
		// fields stay as they are.
		if (isNew()) {
			return GuidList.EMPTY_LIST;
		}
		// The scope is recorded before the manager call, and the manager's inheritor list is
		// cached. A later call under a NODE lock returns that list directly.
		lockedAttributeDefinition = attributeDefinition;
		inheritors = getManager().obtainLock(this, attributeDefinition, LockInfo.LockType.NODE);
		return inheritors;
	}

	public LockInfo.LockType getLockType() {
		return lockType;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getLockId()
	 */
	public LockId getLockId() {
		return lockId;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#setLockType(com.torlavex.festival.datamodel.api.LockInfo.LockType,
	 *      com.torlavex.festival.datamodel.api.LockInfo.LockId)
	 */
	public void setLockType(LockInfo.LockType lockType, LockId lockId) {
		// Installing any lock state, NONE included, clears mandatoryLockReleasePending.
		this.lockType = lockType;
		this.lockId = lockId;
		mandatoryLockReleasePending = false;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getLockStatus()
	 */
	public LockStatus getLockStatus() {
		// Only NODE counts as locked. Any other non-NONE type gives LockStatus.NONE, so isLocked
		// and hasExplicitLock can disagree for such types.
		return (getLockType() == LockInfo.LockType.NODE ? LockStatus.EXPLICIT_NODE : LockStatus.NONE);
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#isMandatoryLockReleasePending()
	 */
	public boolean isMandatoryLockReleasePending() {
		return this.mandatoryLockReleasePending;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#isLocked()
	 */
	public boolean isLocked() {
		return (getLockStatus() != LockStatus.NONE);
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#hasExplicitLock()
	 */
	public boolean hasExplicitLock() {
		return (getLockType() != LockInfo.LockType.NONE);
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#releaseLock()
	 */
	public void releaseLock() {
		// Does nothing without an explicit lock, and throws CANNOT_RELEASE_LOCK while the state is
		// MODIFIED. Otherwise it marks the release pending, forgets the cached scope and
		// inheritors, and hands over to the manager. lockType itself changes only through
		// setLockType.
		if (hasExplicitLock() == false) {
			return;
		}
		if (isChanged()) {
			throw new DataModelException(DataModelException.Reason.CANNOT_RELEASE_LOCK);
		}
		mandatoryLockReleasePending = true;		
		lockedAttributeDefinition = null;
		inheritors = null;
		getManager().releaseLock(this);
	}

	/**
	 * False when this object's kind lacks the definition or the value is undefined. The lookup can
	 * add a default-valued entry as a side effect.
	 */
	public boolean hasAttributeValue(AttributeDefinition ad) {
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			return false;
		}
		return av.isDefined();
	}

	public boolean hasAttributeValue(String displayName) {

		// The definition is resolved by display name through getKind, so the container's
		// specialized kind is used.
		AttributeDefinition ad = findAttributeDefinition(displayName);
		if (ad == null) {
			return false;
		}
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			return false;
		}
		return av.isDefined();
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#refresh()
	 */
	public void refresh() {
		// Forced refresh, gated by canTakeUpdate; refreshIfNecessary is gated by needsUpdate
		// instead.
		if (canTakeUpdate() == false)
			return;

		LogSystem.debug(getClass(), "refresh");

		getManager().refresh(this);
	}

	public void refreshIfNecessary() {
		if (needsUpdate() == false)
			return;

		LogSystem.debug(getClass(), "refreshIfNecessary");

		getManager().refresh(this);
	}

	public String getAttribute(AttributeDefinition ad) {
		// Every attribute getter first refreshes stale data, then throws
		// ATTRIBUTE_DEFINITION_NOT_AVAILABLE when this object's kind has no such definition.
		refreshIfNecessary();
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, ad
							.getDisplayName());
		}

		return av.getValue().toString();
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getValue(com.torlavex.festival.datamodel.api.AttributeDefinition)
	 */
	public DrmlValue getValue(AttributeDefinition ad) {
		refreshIfNecessary();
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, ad
							.getDisplayName());
		}

		return av.getValue();
	}


	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getValue(com.torlavex.festival.generalservices.identity.Guid)
	 */
	public DrmlValue getValue(Guid attributeDefinitionGuid) {
		refreshIfNecessary();
		// Two lookups: the guid is turned into a definition through the kind, then into a value; a
		// miss at either step throws.
		AttributeDefinition ad = findAttributeDefinition(attributeDefinitionGuid);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					attributeDefinitionGuid);
		}
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, ad
							.getDisplayName());
		}

		return av.getValue();
	}

	public DrmlValue getValue(String displayName) {
		refreshIfNecessary();
		AttributeDefinition ad = findAttributeDefinition(displayName);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, displayName);
		}
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, ad
							.getDisplayName());
		}
		return av.getValue();

	}

	public String getAttribute(String displayName) {
		refreshIfNecessary();
		AttributeDefinition ad = findAttributeDefinition(displayName);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, displayName);
		}
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, displayName);
		}
		// A present but null value gives a null string rather than an exception.
		DrmlValue result = av.getValue();
		return (result != null ? result.toString() : null);
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getAttribute(com.torlavex.festival.generalservices.identity.Guid)
	 */
	public String getAttribute(Guid attributeDefinitionGuid) {
		refreshIfNecessary();
		AttributeDefinition ad = findAttributeDefinition(attributeDefinitionGuid);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					attributeDefinitionGuid);
		}
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE,
					attributeDefinitionGuid);
		}
		DrmlValue result = av.getValue();
		return (result != null ? result.toString() : null);
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getInheritedAttributeValue(com.torlavex.festival.datamodel.api.AttributeDefinition)
	 */
	public AttributeValue getInheritedAttributeValue(AttributeDefinition specializedAd) {
		// Walks up the parent chain until some level has a defined value, and returns null past
		// the root. Example: this object and its parent are undefined and the grandparent is
		// defined, so the grandparent's value is returned. Each level checks its own kind, so a
		// level that lacks the definition is passed over.
		AttributeValue av = findAttributeValue(specializedAd);
		if ((av != null) && av.isDefined()) {
			return av;
		}
		HierarchyObject parent = getParent();
		if (parent == null) {
			return null;
		}
		return parent.getInheritedAttributeValue(specializedAd);
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#hasAttributeDefinition(java.lang.String)
	 */
	public boolean hasAttributeDefinition(String tag) {
		// Checks the kind only, by tag. The overload below goes through findAttributeValue, which
		// also creates a default entry when the kind has the definition.
		return (null != findAttributeDefinition(tag));
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#hasAttributeDefinition(com.torlavex.festival.datamodel.api.AttributeDefinition)
	 */
	public boolean hasAttributeDefinition(AttributeDefinition ad) {
		return (null != findAttributeValue(ad));
	}

	/**
	 * Counts the replayed list, so queued but unconfirmed adds and removes are included.
	 */
	private int getChildCount() {
		return getCalculatedChildGuids().size();
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getChildGuids()
	 */
	public List<Guid> getChildGuids() {
		if (getCalculatedChildGuids() == null) {
			return Collections.emptyList();
		}
		// A read-only view of the current cached list. Any child edit replaces the cache with a
		// new list, so a view taken earlier keeps the old contents.
		return Collections.unmodifiableList(getCalculatedChildGuids());
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#setOutLinks(com.torlavex.festival.generalservices.identity.IdentifiableObjectSet)
	 */
	public void setOutLinks(IdentifiableObjectSet<Link> outLinks) {
		// Stored through createUnmodifiableCopy; the getters hand out this stored instance.
		this.outLinks = outLinks.createUnmodifiableCopy();
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#setInLinks(com.torlavex.festival.generalservices.identity.IdentifiableObjectSet)
	 */
	public void setInLinks(IdentifiableObjectSet<Link> inLinks) {
		this.inLinks = inLinks.createUnmodifiableCopy();
	}

	public int getChildSequence() {
		return childSequence;
	}

	/**
	 * Final so subclasses cannot route manager calls elsewhere.
	 */
	protected final DataObjectManager getManager() {
		return dataManager;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#setDataManager(com.torlavex.festival.datamodel.impl.data.DataObjectManager)
	 */
	public void setDataManager(DataObjectManager dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getBaseKind()
	 */
	public Kind getBaseKind() {
		return kind;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getKind()
	 */
	public Kind getKind() {
		// With a container, the container resolves the kind, which gives the specialized kind; a
		// partial container is fully loaded first. Without a container, the base kind set by
		// setKind is returned.
		ContainerObject container = getContainer();
		if (container != null) {
			Document doc = (Document)container;
			if(null != doc && doc.isPartial()){
				doc.loadFullModule();
			}
			return container.getKind(this.kind, true);
		}
		return kind;
	}

	 /**
	  * Same pattern for an explicit container guid, asking that container for its kind of the
	  * given type; falls back to the base kind.
	  */
	 public Kind getKind(Guid guid,Kind.KindType kindType) {
	        ContainerObject container = getContainer(guid);
	        if (container != null) {
	        	Document doc = (Document)container;
	        	if(null != doc && doc.isPartial()){
					doc.loadFullModule();
				}
	            return container.getKind(kindType);
	         }
	        return kind;
	    }

	/**
	 * Without a container, the definition comes back unchanged.
	 */
	public AttributeDefinition getSpecializedAttributeDefinition(AttributeDefinition ad) {
		ContainerObject container = getContainer();
		if (container != null) {
			return container.getSpecialization(ad, true);
		}
		return ad;
	}

	public Guid getParentGuid() {
		return parentGuid;
	}

	public String getPrimaryAttribute(){
		return getAttribute(getKind().getPrimaryAttribute());
	}
	
	/**
	 * Takes the DrmlValue path, which needs an existing lock and does not change the local
	 * attribute map; it only queues a ModifyAttributeValueOperation for the given view.
	 */
	public void changeAttribute(Guid attrDefGuid, DrmlValue value, Guid viewGuid) {
		AttributeDefinition ad = findAttributeDefinition(attrDefGuid);
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, ad
							.getDisplayName());
		}
		changeAttributeValue(ad, av, value, viewGuid);

	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#changeAttribute(com.torlavex.festival.datamodel.api.AttributeDefinition,
	 *      java.lang.String)
	 */
	public void changeAttribute(AttributeDefinition ad, String value) {
		AttributeValue av = findAttributeValue(ad);
		if (av == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, ad
							.getDisplayName());
		}
		changeAttributeValue(ad, av, value);
	}

	/**
	 * Climbs the parent chain recursively until it reaches an object that is itself a Database.
	 */
	public Database getDatabase() {
		if (this instanceof Database)
			return(Database) this;

		else
			return getParent().getDatabase();
	}

	public void changeAttribute(String displayName, String newValue) {
		AttributeDefinition ad = findAttributeDefinition(displayName);
		if (ad == null) {
			throw new DataModelException(
					DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_AVAILABLE, displayName);
		}
		// acquireAttributeValue is used here, so a definition found on the kind always gets a map
		// entry, created from the definition's default if needed.
		AttributeValue av = acquireAttributeValue(ad);
		changeAttributeValue(ad, av, newValue);
		
	}

	/**
	 * The first edit on an unmodified object takes a whole-object lock, refreshes, then raises
	 * MODIFIED_LOCALLY. The display value is written locally through the specialized definition
	 * and then converted to its server plain form. If the value ends up undefined, the queued
	 * server value wraps null; this is the path removeAttributeValue takes.
	 */
	private void changeAttributeValue(AttributeDefinition ad, AttributeValue av, String value) {

		if (isChanged() == false) {
			obtainLock(null);
			refreshIfNecessary();
			notifyEvent(Event.MODIFIED_LOCALLY);
		}
		AttributeDefinition specialised = getSpecializedAttributeDefinition(ad);
		av.setDisplayValue(specialised, value);
		String newValue = !av.isDefined() ? null : av.getServerPlainValue(getSpecializedAttributeDefinition(ad));
		DrmlValue serverValue = new DrmlValueImpl(newValue);
		Operation queueEntry = new ModifyAttributeValueOperation(this, ad, serverValue, null);
		getManager().queueModification(queueEntry);
		// Marks that a lock release is expected once the queued change is done; setLockType clears
		// the flag.
		mandatoryLockReleasePending = true;
	}

	/**
	 * Needs a lock the caller already holds (NO_LOCK otherwise), and neither refreshes nor locks
	 * by itself. The local AttributeValue is not touched; only the operation is queued.
	 */
	private void changeAttributeValue(AttributeDefinition ad, AttributeValue av, DrmlValue value, Guid viewGuid) {
		if (isLocked() == false) {
			throw new DataModelException(DataModelException.Reason.NO_LOCK,
					"changeAttributeValue", getGuid());
		}
		if (isChanged() == false) {
			notifyEvent(Event.MODIFIED_LOCALLY);
		}
		Operation queueEntry = new ModifyAttributeValueOperation(this, ad, value, viewGuid);
		getManager().queueModification(queueEntry);
		mandatoryLockReleasePending = true;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#changePrimaryAttribute(java.lang.String)
	 */
	public void changePrimaryAttribute(String value) {
		changeAttribute(getKind().getPrimaryAttribute(), value);
	}

	/**
	 * Stores under the global definition. If that definition's guid is one of the main column
	 * attributes, the cached main column values are dropped so they are read again.
	 */
	public void setAttribute(AttributeDefinition ad, AttributeValue value) {
		if (ad.isGlobal() == false) {
			ad = ad.getGlobalDefinition();
		}
		attributeValues.put(ad, value);
		if (mainColumnAttributes.contains(ad.getGuid())) {
			mainColumnValues = null;
		}
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getParent()
	 */
	public HierarchyObject getParent() {
		// Null for a root object; otherwise the parent is fetched through the manager by guid.
		if (parentGuid == null) {
			return null;
		}

		return getManager().get(parentGuid, false);
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getContainer()
	 */
	public ContainerObject getContainer() {
		
		return getContainer((HierarchyObjectType)null);
	}

	/**
	 * No container guid means no container, whatever type is asked for.
	 */
	public ContainerObject getContainer(HierarchyObjectType containerTypeToFind) {
		if (containerGuid == null) {
			return null;
		}
	    return getContainer(containerGuid,containerTypeToFind);
	    }
	

	public ContainerObject getContainer(Guid guid) {
		
		return getContainer(guid, null);

		}

	/**
	 * Recursive climb: if the object at this guid is not of the wanted type, the search moves to
	 * its parent's guid, and running past the top returns null. Example: wanted type X, container
	 * is type Y, its parent is type X, so the parent is returned. A null type returns the first
	 * container.
	 */
	public ContainerObject getContainer(Guid guid, HierarchyObjectType containerTypeToFind) {
	     if (guid == null)
	     {
	     return null;
	     }
	     ContainerObject containerObject = (ContainerObject) getManager().get(guid, false);

	     if(containerTypeToFind != null && containerTypeToFind != containerObject.getType()){
	           Guid parentGuid = (containerObject.getParent() != null ? containerObject.getParent().getGuid() : null);
	           return getContainer(parentGuid,containerTypeToFind);

	     } 
	     
	     return containerObject ;
	  }
	  

	public List<HierarchyObject> getChildren(boolean basicInfo) {
		// The children returned include pending local adds and removes, in replayed order, fetched
		// from the manager by guid.
		refreshIfNecessary();
		
		if (getChildCount() == 0) {
			return Collections.emptyList();
		}
		List<Guid> childGuids = getCalculatedChildGuids();

		List<HierarchyObject> children = getManager().get(childGuids, basicInfo , null);

		return children;

	}

	public List<HierarchyObject> getBasicChildInfo() {
		refreshIfNecessary();

		if (getChildCount() == 0) {
			return Collections.emptyList();
		}
		List<Guid> childGuids = getCalculatedChildGuids();

		// Same list as getChildren but fetched through getBasicInfo.
		List<HierarchyObject> children = getManager().getBasicInfo(childGuids);

		return children;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getInLinks()
	 */
	public IdentifiableObjectSet<Link> getInLinks() {
		// The ForUpdate variants return the same data without a refresh first.
		refreshIfNecessary();
		return getInLinksForUpdate();
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getInLinksForUpdate()
	 */
	public IdentifiableObjectSet<Link> getInLinksForUpdate() {
		// A null or empty set both come back as the shared empty collection.
		if ((null != inLinks) && (inLinks.size() != 0)) {
			return inLinks;
		}

		return EMPTY_LINKS_COLLECTION;
	}

	public IdentifiableObjectSet<Link> getOutLinks() {
		refreshIfNecessary();
		return getOutLinksForUpdate();
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getOutLinksForUpdate()
	 */
	public IdentifiableObjectSet<Link> getOutLinksForUpdate() {
		if ((null != outLinks) && (outLinks.size() != 0)) {
			return outLinks;
		}

		return EMPTY_LINKS_COLLECTION;
	}

	/**
	 * A new set is built only when at least one side is non-empty. Example: two in-links and no
	 * out-links give a new set holding those two; no links at all give the shared empty set.
	 */
	public Collection<Link> getLinks() {
		refreshIfNecessary();
		IdentifiableObjectSet<Link> links = null;

		if ((null != inLinks) && (inLinks.size() > 0)) {
			links = new IdentifiableObjectSet<Link>();
			links.addAll(inLinks);
		}

		if ((null != outLinks) && (outLinks.size() > 0)) {
			if (null == links) {
				links = new IdentifiableObjectSet<Link>();
			}

			links.addAll(outLinks);
		}

		if (null == links) {
			return EMPTY_LINKS_COLLECTION;
		}

		return links;
	}

	/**
	 * Out-links are searched before in-links, and each getter may refresh first. A guid found on
	 * neither side throws OBJECT_NOT_FOUND.
	 */
	public Link getLink(Guid linkGuid) {
		IdentifiableObjectSet<Link> links;
		Link link;

		links = getOutLinks();
		link = links.find(linkGuid);
		if (null != link) {
			return link;
		}

		links = getInLinks();
		link = links.find(linkGuid);
		if (null != link) {
			return link;
		}

		throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, linkGuid);
	}

	public List<HierarchyObject> getOutLinkedObjects() {
		return getLinkedObjects(getOutLinks());
	}

	public List<HierarchyObject> getInLinkedObjects() {
		return getLinkedObjects(getInLinks());
	}

	/**
	 * Maps each link to its far end as seen from this object's guid. The list is created lazily,
	 * so an empty link set returns an empty list without calling the manager.
	 */
	private List<HierarchyObject> getLinkedObjects(Collection<Link> links) {
		Collection<Guid> list = null;
		for (Link link : links) {
			if (list == null) {
				list = new ArrayList<Guid>();
			}
			Guid otherGuid = link.getOppositeGuid(getGuid());
			list.add(otherGuid);
		}
		if (list == null) {
			return Collections.emptyList();
		}
		return getManager().get(list, false, null);
	}

	public void setAbsoluteNumber(int absoluteNumber) {
		this.absoluteNumber = absoluteNumber;
	}

	public int getAbsoluteNumber() {
		return absoluteNumber;
	}

	/**
	 * createChildImpl sets this on a new child, and applyChildListModificationLocally reads it for
	 * server-confirmed adds.
	 */
	public void setChildSequence(int childSequence) {
		this.childSequence = childSequence;
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}

	public void setParentGuid(Guid guid) {
		parentGuid = guid;
	}

	/**
	 * isBaselined reads this; only BASELINED counts.
	 */
	public void setBaselineState(BaselineState baselineState) {
		this.baselineState = baselineState;
	}

	/**
	 * A null name gives null. getKind is used, so container specialization applies and a partial
	 * document is loaded in full.
	 */
	protected AttributeDefinition findAttributeDefinition(String displayName) {
		if (displayName == null) {
			return null;
		}
		Kind aKind = getKind();
		AttributeDefinition ad = aKind.getAttributeDefinition(displayName);
		LogSystem.debug(getClass(), "Looking up {0} on {1} resulted in: {2}", displayName,
				aKind.getGuid(), ad);
		return ad;
	}

	protected AttributeDefinition findAttributeDefinition(Guid attributeDefinitionGuid) {
		if (attributeDefinitionGuid == null) {
			return null;
		}
		Kind aKind = getKind();
		AttributeDefinition ad = aKind.getAttributeDefinition(attributeDefinitionGuid);
		LogSystem.debug(getClass(), "Looking up {0} on {1} resulted in: {2}",
				attributeDefinitionGuid, aKind.getGuid(), ad);
		return ad;
	}

	/**
	 * Normalizes to the global definition and returns the cached value if there is one. Otherwise,
	 * when the kind has the definition, it creates and stores a default-valued entry, so a valid
	 * definition always ends up in the map. A null definition or one the kind lacks returns null.
	 */
	public AttributeValue findAttributeValue(AttributeDefinition ad) {
		if (null == ad) {
			return null;
		}

		if (ad.isGlobal() == false) {
			ad = ad.getGlobalDefinition();
		}

		AttributeValue av = attributeValues.get(ad);
		if (av != null)
			return av;

		Kind aKind = getKind();
		if (aKind.hasAttributeDefinition(ad) == false) {
			return null;
		}
		return acquireAttributeValue(ad);
	}

	/**
	 * No kind check here. A missing entry is filled with whatever getDefaultValue returns and
	 * stored under the global definition.
	 */
	protected AttributeValue acquireAttributeValue(AttributeDefinition ad) {
		if (ad.isGlobal() == false) {
			ad = ad.getGlobalDefinition();
		}
		AttributeValue av = attributeValues.get(ad);
		if (av == null) {
			av = ad.getDefaultValue();
			attributeValues.put(ad, av);
		}
		return av;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#setChildGuids(com.torlavex.festival.generalservices.identity.GuidList)
	 */
	public void setChildGuids(GuidList list) {
		// Replaces the server base list but keeps the pending instructions, and drops the cache so
		// the next read replays them over the new base.
		serverChildGuids = list;
		calculatedChildGuids = null;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#addChildInternal(com.torlavex.festival.datamodel.api.HierarchyObject, int)
	 */
	public void addChildInternal(HierarchyObject child, int index) {
		// Only records the edit and drops the cache; nothing is sent to the server from here.
		if (childModifyInstructions == null) {
			childModifyInstructions = new LinkedList<ChildListModification>();
		}
		ChildListAbsoluteModification addInstruction = new ChildListAbsoluteModification(child.getGuid(), index);
		childModifyInstructions.add(addInstruction);
		calculatedChildGuids = null;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#addChildInternal(com.torlavex.festival.datamodel.api.HierarchyObject,
	 *      com.torlavex.festival.datamodel.api.HierarchyObject, com.torlavex.festival.generalservices.identity.RelativePlacement)
	 */
	public void addChildInternal(HierarchyObject child,
			HierarchyObject referenceObject, RelativePlacement relativePlacement) {
		if (childModifyInstructions == null) {
			childModifyInstructions = new LinkedList<ChildListModification>();
		}
		// Recorded relative to referenceObject; the replay in applyChildModifications does not
		// place relative adds.
		ChildListRelativeModification addInstruction = new ChildListRelativeModification(child.getGuid(), referenceObject.getGuid(), relativePlacement);
		childModifyInstructions.add(addInstruction);
		calculatedChildGuids = null;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#removeChildInternal(com.torlavex.festival.datamodel.api.HierarchyObject)
	 */
	public void removeChildInternal(HierarchyObject child) {
		if (childModifyInstructions == null) {
			childModifyInstructions = new LinkedList<ChildListModification>();
		}
		// Removal is matched by object id when replayed.
		ChildListModification removeInstruction = new ChildListRemoveModification(child.getGuid());
		childModifyInstructions.add(removeInstruction);
		calculatedChildGuids = null;
	}

	/**
	 * Lazy rebuild: copy the server list into a fresh LinkedList, then replay every queued
	 * instruction. The result is cached until the next edit, setChildGuids or guid update sets it
	 * to null.
	 */
	protected List<Guid> getCalculatedChildGuids() {
		if (calculatedChildGuids != null) {
			return calculatedChildGuids;
		}
		calculatedChildGuids = new LinkedList<Guid>();
		
		if (serverChildGuids != null)
			calculatedChildGuids.addAll(serverChildGuids);
		applyChildModifications(childModifyInstructions);
		return calculatedChildGuids;
	}

	/**
	 * size tracks the list length as instructions are applied. An absolute add outside 0..size
	 * goes to the end; for example, with size 3, index -1 or 7 inserts at 3 and index 1 inserts
	 * before the second entry. Relative adds are skipped here. A remove drops the first entry with
	 * the same object id and leaves the list unchanged if there is none.
	 */
	private void applyChildModifications(Queue<ChildListModification> instructions) {
		int size = calculatedChildGuids.size();
		if ((instructions == null) || (instructions.size() == 0)) {
			return;
		}
		for (ChildListModification instruction : instructions) {
			Guid childGuid = instruction.getChildGuid();
			if (instruction.isAdd()) {
				if (instruction instanceof ChildListAbsoluteModification) {
					int index = ((ChildListAbsoluteModification) instruction).getIndex();
					if ((index < 0) || (index > size))
						index = size;
					calculatedChildGuids.add(index, childGuid);
					size++;
				}
			} else {
				String childObjectId = childGuid.getObjectId();
				ListIterator<Guid> iterator = calculatedChildGuids.listIterator();
				while (iterator.hasNext()) {
					Guid curChild = iterator.next();
					if (curChild.getObjectId().equals(childObjectId)) {
						iterator.remove();
						size--;
						break;
					}
				}
			}
		}
	}


	/**
	 * Strict mode pops the front instruction; if it is not an add for this child's object id, the
	 * whole queue is dropped, and in either case the popped instruction is folded into
	 * serverChildGuids. Otherwise the first instruction for this child is searched for: an add is
	 * removed and applied, while a remove found first drops the queue without applying anything.
	 * No match only logs.
	 */
	public void notifyChildAddedAtServer(HierarchyObject child, boolean strictOrdering) {
		ChildListModification instruction;
		if ((childModifyInstructions == null) || (childModifyInstructions.isEmpty())) {
			LogSystem.error(getClass(), "Empty Child Modification Queue.  Expected Add instruction for child: {0} ", child);
			return;
		}
		if (strictOrdering) {
			// Take the first instruction; a mismatch drops the whole queue
			instruction = childModifyInstructions.remove();
				if ((instruction.isAdd() == false) || (instruction.getChildGuid().getObjectId().equals(child.getGuid().getObjectId()) == false)) {
					LogSystem.error(getClass(), "Child Modification Queue Mismatch for add - deleting queue.  front instruction: {0}. expected guid: {1}", instruction, child.getGuid());
					childModifyInstructions = null;
				}

			applyChildListModificationLocally(instruction, child);
			return;
		}
		// Check for matching add instruction - remove from queue only if an Add instruction is found
		Iterator<ChildListModification> iter = childModifyInstructions.iterator();
		while (iter.hasNext()) {
			instruction = iter.next();
			if (instruction.getChildGuid().getObjectId().equals(child.getGuid().getObjectId())) {
				if (instruction.isAdd()) {
					iter.remove();
					applyChildListModificationLocally(instruction, child);
				} else {
					LogSystem.error(getClass(), "Remove operation queued ahead of add - deleting queue.  instruction: {0}.", instruction);
					childModifyInstructions = null;
				}
				return;
			}
		}
		LogSystem.debug(getClass(), "Cannot find entry in Child Modification Queue.  Expected Add instruction for child: {0} ", child);
	}

	/**
	 * Always strict: the front instruction must be a remove for this child, or the whole queue is
	 * dropped. The popped instruction is applied to the server list either way.
	 */
	public void notifyChildRemovedAtServer(HierarchyObject child) {
		ChildListModification instruction;
		if ((childModifyInstructions == null) || (childModifyInstructions.isEmpty())) {
			LogSystem.debug(getClass(), "Empty Child Modification Queue.  Expected Remove instruction for child: {0}", child);
			return;
		}
		// Take the first instruction; a mismatch drops the whole queue
		instruction = childModifyInstructions.remove();
		if ((instruction.isRemove() == false) || (instruction.getChildGuid().getObjectId().equals(child.getGuid().getObjectId()) == false)) {
			LogSystem.error(getClass(), "Child Modification Queue Mismatch for remove - deleting queue.  front instruction: {0}. expected guid: {1}", instruction, child);
			childModifyInstructions = null;
		}

		applyChildListModificationLocally(instruction, child);
	}

	/**
	 * Chooses the insert index. Absolute adds use the queued index, but when this object is
	 * IN_SYNC they use the child's childSequence minus one (sequence 3 gives index 2), and they
	 * are skipped if the child now reports another parent. Relative adds are applied only for
	 * BELOW, at index 0; other placements leave the list untouched.
	 */
	private void applyChildListModificationLocally(ChildListModification instruction, HierarchyObject child) {
		int index = -1;
		if (instruction instanceof ChildListAbsoluteModification) {
			index = ((ChildListAbsoluteModification) instruction).getIndex();
			if (getState() == RemoteObject.State.IN_SYNC) {
				if (getGuid().equals(child.getParent().getGuid()) == false) {
					// local child being added to a different parent than what server says, skip adding to this parent
					return;
				}
				index = child.getChildSequence() - 1;
			}
		} else if (instruction instanceof ChildListRelativeModification) {
			ChildListRelativeModification childListRelativeModification = (ChildListRelativeModification) instruction;
			if (RelativePlacement.BELOW != childListRelativeModification.getRelativePlacement()) {
				return;
			}
			// Only BELOW is applied locally; the child goes to the top of the list
			index = 0;
		}

		if (serverChildGuids == null) {
			serverChildGuids = new GuidList();
		}
		// remove the child from the list if it is present
		String removeObjId = instruction.getChildGuid().getObjectId();
		Iterator<Guid> iter = serverChildGuids.iterator();
		while (iter.hasNext()) {
			Guid candidateGuid = iter.next();
			if (removeObjId.equals(candidateGuid.getObjectId())) {
				iter.remove();
				break;
			}
		}

		if (instruction.isAdd()) {

			// Example: two entries remain after removal; index 1 inserts in the middle, while
			// index 5 or -1 appends.
			if ((index >= 0) && (index <= serverChildGuids.size())) {
				serverChildGuids.add(index, instruction.getChildGuid());
			} else {
				serverChildGuids.add(instruction.getChildGuid());
			}

		}
	}

	public Guid getContainerGuid() {
		return containerGuid;
	}


	public void setContainerGuid(Guid containerGuid) {
		this.containerGuid = containerGuid;
	}


	/**
	 * MODIFIED means local edits are queued. Most mutators use this as their "first edit" test,
	 * and releaseLock refuses while it holds.
	 */
	public boolean isChanged() {
		return (getState() == State.MODIFIED);
	}

	public HierarchyObject createChild(Kind theKind) {
		return createChildImpl(theKind, -1);
	}

	public HierarchyObject createChild(Kind.KindType kindType) {
		return createChildImpl(getDatabase().getBaseKind(kindType), -1);
	}

	public HierarchyObject createChild(Kind aKind, int childPosition) {
		// -1 means append; anything lower is clamped to -1.
		if (childPosition < -1) {
			childPosition = -1;
		}
		return createChildImpl(aKind, childPosition);
	}
	
	public HierarchyObject createChild(Kind.KindType kindType, int childPosition) {
		return createChild(getDatabase().getBaseKind(kindType), childPosition);
	}


	/**
	 * Places the new child relative to this object itself (the reference object is this), queues
	 * the create and returns the operation rather than the child. The kind is turned into its
	 * global form first.
	 */
	public CreateObjectOperationRelativePlacement createObjectRelativePlacement(Kind theKind,
			Guid viewGuid, RelativePlacement relativePlacement) {

		if (theKind.isGlobal() == false) {
			theKind = theKind.getGlobalKind();
		}
		HierarchyObject newChild = getManager().createObject(this, theKind);
		addChildInternal(newChild, this, relativePlacement);

		CreateObjectOperationRelativePlacement command = new CreateObjectOperationRelativePlacement(this,
				newChild, theKind, viewGuid, relativePlacement);
		getManager().queueModification(command);
		return command;
	}
	
	/**
	 * The kind is turned into its global form, the child is created through the manager, and the
	 * add is queued locally before the operation, so the child count already includes the new
	 * child. Unlike attribute edits, no lock, refresh or MODIFIED_LOCALLY event happens on this
	 * object.
	 */
	public HierarchyObject createChildImpl(Kind theKind, int childPosition) {
		if (theKind.isGlobal() == false) {
			theKind = theKind.getGlobalKind();
		}
		HierarchyObject newChild = getManager().createObject(this, theKind);
		addChildInternal(newChild, childPosition);
		newChild.setChildSequence(getChildCount() + 1);

		Operation command = new CreateObjectOperationAbsolutePlacement(this,
				newChild, theKind, childPosition);
		getManager().queueModification(command);
		return newChild;
	}

	/**
	 * Only queues the operation; the local link sets and the object state are left unchanged.
	 */
	public void createLinkTo(Guid target) {
		CreateLinkOperation operation = new CreateLinkOperation(this, target);
		getManager().queueModification(operation);
		
	}
	
	/**
	 * Raises MODIFIED_LOCALLY on every call, without the isChanged guard other mutators use; the
	 * local externalLinks list is not changed here.
	 */
	public void createExternalLink(String name,String description,String path,boolean url,ExternalLink.Direction direction,String type,String viewId){
		notifyEvent(Event.MODIFIED_LOCALLY);
		CreateExternalLinkOperation createExternalLinkOperation = new CreateExternalLinkOperation(this,name,description,path,url,direction,type,viewId);
		getManager().queueModification(createExternalLinkOperation);
	}
	
	public void deleteExternalLink(Guid guid,ExternalLink externalLink){
		
		notifyEvent(Event.MODIFIED_LOCALLY);
		DeleteExternalLinkOperation deleteExternalLinkOperation = new DeleteExternalLinkOperation(this,externalLink);
		getManager().queueModification(deleteExternalLinkOperation);
	}
	
	/**
	 * Runs once this object's guid has been replaced, with getGuid returning the new value. The
	 * parent rewrites its queued instructions, and each cached child is pointed at the new parent
	 * guid; children missing from the cache are skipped.
	 */
	public void updateDependentGuids(Guid oldGuid) {
		HierarchyObject parent = getManager().find(parentGuid);
		if (parent != null) {
			parent.updateChildTemporaryGuid(oldGuid, getGuid());
		}
		Iterator<Guid> it = getCalculatedChildGuids().iterator(); 
		while(it.hasNext())
		{
			Guid guid = it.next(); 
			HierarchyObject child = getManager().find(guid);
			if (child == null) {
				continue;
			}
			child.setParentGuid(getGuid());
		}
		
	}

	/**
	 * Only instructions still carrying a temporary guid equal to oldGuid are rewritten; the cache
	 * is dropped so the next replay uses the new guid.
	 */
	public void updateChildTemporaryGuid(Guid oldGuid, Guid newGuid) {
		if (childModifyInstructions == null)
			return;
		for (ChildListModification instruction : childModifyInstructions) {
			Guid childGuid = instruction.getChildGuid();
			if (TempGuid.isTemp(childGuid)) {
				if (oldGuid.equals(childGuid)) {
					instruction.setChildGuid(newGuid);
					calculatedChildGuids = null; // reinit this so it will be recalculated with the new guid
				}
			}
		}
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#instanceOf(com.torlavex.festival.datamodel.api.Kind)
	 */
	public boolean instanceOf(Kind theKind) {
		return getKind().isA(theKind);
	}

	/**
	 * The kind type is turned into a base kind through the owning database before the isA test.
	 */
	public boolean instanceOf(Kind.KindType kindType) {
		return getKind().isA(getDatabase().getBaseKind(kindType));

	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#softDelete(com.torlavex.festival.generalservices.identity.Guid)
	 */
	public DeleteOperation softDelete(Guid viewGuid) {
		// Allowed only from NOT_DELETED or UNDELETED_LOCALLY; any other state throws
		// INVALID_STATE_FOR_SOFT_DELETE. The local subtree is marked first, then the operation is
		// queued. No lock is taken here, unlike hardDelete.
		if (isChanged() == false) {
			refreshIfNecessary();
			notifyEvent(Event.MODIFIED_LOCALLY);
		}
		switch (getDeleteState()) {
		case NOT_DELETED:
		case UNDELETED_LOCALLY:
			softDeleteLocalHierarchy();
			DeleteOperation deleteOperation = new DeleteOperation(Operation.OperationType.SOFT_DELETE, this, viewGuid);
			getManager().queueModification(deleteOperation);
			return deleteOperation;
		default:
			throw new DataModelException(DataModelException.Reason.INVALID_STATE_FOR_SOFT_DELETE, deleteState);
		}
	}
	
	/**
	 * Depth first, children before this object, over the replayed child list; children not in the
	 * manager's cache are skipped. softDeleteSet is cleared along with the state change.
	 */
	public void softDeleteLocalHierarchy() {
		DataObjectManager manager = getManager();
		for (Guid childGuid : getCalculatedChildGuids()) {
			HierarchyObject child = manager.find(childGuid);
			if (child == null)
				continue;
			child.softDeleteLocalHierarchy();
		}
		deleteState = DeleteState.SOFT_DELETED_LOCALLY;
		softDeleteSet = null;
	}
	

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#hardDelete()
	 */
	public void hardDelete() {
		// Only a soft-deleted object can be hard deleted. Only this object's local state changes;
		// descendants are left to later server notifications.
		if (isChanged() == false) {
			obtainLock(null);
			refreshIfNecessary();
			notifyEvent(Event.MODIFIED_LOCALLY);
		}
		switch (getDeleteState()) {
		case SOFT_DELETED_LOCALLY:
		case SOFT_DELETED_AT_SERVER:
			deleteState = DeleteState.HARD_DELETED_LOCALLY;
			getManager().queueModification(new DeleteOperation(Operation.OperationType.HARD_DELETE, this, null));
			break;
		default:
			throw new DataModelException(DataModelException.Reason.INVALID_STATE_FOR_HARD_DELETE, deleteState);
		}
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#undelete(UndeleteScope, com.torlavex.festival.generalservices.identity.Guid)
	 */
	public DeleteOperation undelete(UndeleteScope scope,Guid viewGuid) {
		
		if (isChanged() == false) {
			refreshIfNecessary();
			notifyEvent(Event.MODIFIED_LOCALLY);
		}
		switch (getDeleteState()) {
		case SOFT_DELETED_LOCALLY:
		case SOFT_DELETED_AT_SERVER:
			// SINGLE_OBJECT changes only this object's local state; any other scope walks the
			// cached subtree.
			boolean isSingleObj = (scope == UndeleteScope.SINGLE_OBJECT);
			if (isSingleObj) {
				deleteState = DeleteState.UNDELETED_LOCALLY;
			} else {
				undeleteLocalHierarchy();
			}
			DeleteOperation deleteOperation = new DeleteOperation(Operation.OperationType.UNDELETE, this, isSingleObj, viewGuid);
			getManager().queueModification(deleteOperation);
			return deleteOperation;
		default:
			throw new DataModelException(DataModelException.Reason.INVALID_STATE_FOR_HARD_DELETE, deleteState);
		}
	}

	/**
	 * Same traversal as softDeleteLocalHierarchy, setting UNDELETED_LOCALLY; softDeleteSet is left
	 * as it is.
	 */
	public void undeleteLocalHierarchy() {
		DataObjectManager manager = getManager();
		for (Guid childGuid : getCalculatedChildGuids()) {
			HierarchyObject child = manager.find(childGuid);
			if (child == null)
				continue;
			child.undeleteLocalHierarchy();
		}
		deleteState = DeleteState.UNDELETED_LOCALLY;
	}

	public String getSoftDeleteSet() {
		return softDeleteSet;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#setSoftDeleteSet(java.lang.String)
	 */
	public void setSoftDeleteSet(String softDeleteSet) {
		// An empty string is stored as null. A non-null set moves the state to
		// SOFT_DELETED_AT_SERVER, except while UNKNOWN, where getDeleteState later derives it from
		// this field. A null set leaves deleteState alone.
		if ((softDeleteSet != null) && (softDeleteSet.length() == 0)) {
			softDeleteSet = null;
		}

		this.softDeleteSet = softDeleteSet;
		 if (softDeleteSet != null && deleteState != DeleteState.UNKNOWN)
	            deleteState = DeleteState.SOFT_DELETED_AT_SERVER;
	    }

		public boolean isSoftDeleted() {
		switch (getDeleteState()) {
		case SOFT_DELETED_AT_SERVER:
		case SOFT_DELETED_LOCALLY:
			return true;
		default:
			return false;
		}
	}


	public boolean isHardDeleted() {
		// The remote state is checked first, so a HARD_DELETED object reports true even if
		// deleteState says otherwise.
		if (getState() == RemoteObject.State.HARD_DELETED)
			return true;

		switch (getDeleteState()) {
		case HARD_DELETED_AT_SERVER:
		case HARD_DELETED_LOCALLY:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Resolves UNKNOWN once and caches the result: soft-delete set present gives
	 * SOFT_DELETED_AT_SERVER, absent gives NOT_DELETED. A cached parent that is locally soft
	 * deleted or undeleted overrides this, recursively up the chain. Example: no set here, parent
	 * SOFT_DELETED_LOCALLY, so the result is SOFT_DELETED_LOCALLY.
	 */
	public DeleteState getDeleteState() {
		if (deleteState == DeleteState.UNKNOWN) {
			deleteState = (softDeleteSet == null ? DeleteState.NOT_DELETED : DeleteState.SOFT_DELETED_AT_SERVER);
			if (parentGuid != null) {
				HierarchyObjectImp parent = (HierarchyObjectImp) getManager().find(parentGuid);
				if (parent != null) {
					switch (parent.getDeleteState()) {
					case UNDELETED_LOCALLY:
					case SOFT_DELETED_LOCALLY:
						deleteState = parent.getDeleteState();
						break;
					}
				}
			}
		}
		return deleteState;
	}

	/**
	 * Acts only on a move to HARD_DELETED. It marks the server hard delete, sends
	 * NOT_FOUND_ON_SERVER to every cached child, then evicts this object from the manager's cache.
	 * The children are notified before eviction, while the child list is still reachable.
	 */
	public void notifyBeforeStateChangeInternal(State toState) {
		if (toState == State.HARD_DELETED) {
			deleteState = DeleteState.HARD_DELETED_AT_SERVER;
			softDeleteSet = null;

			DataObjectManager manager = getManager();

			for (Guid childGuid : getCalculatedChildGuids()) {
				HierarchyObject child = manager.find(childGuid);
				if (child == null)
					continue;
				RemoteObject ro = InterfaceBroker.getRemoteObject(child);
				ro.notifyEvent(Event.NOT_FOUND_ON_SERVER);
			}
			manager.removeCachedObject(getGuid());
		}
	}

	/**
	 * Loads full child objects and returns the first whose primary attribute text equals the
	 * argument; a null argument returns null without loading.
	 */
	public HierarchyObject findChild(String primaryAttribute) {
		if (primaryAttribute == null)
			return null;
		for (HierarchyObject obj : getChildren(false)) {
			String thisPrimaryAttribute = obj.getPrimaryAttribute();
			if (primaryAttribute.equals(thisPrimaryAttribute)) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Removes the attribute value.
	 * 
	 * @param displayName
	 *            display name of the attribute whose value will be removed.
	 */
	public void removeAttributeValue(String displayName) {
		// Goes through the display-name path, which takes a lock on the first edit and queues a
		// null server value when the value ends up undefined.
		changeAttribute(displayName, null);
	}

	/**
	 * Removes the attribute value.
	 * 
	 * @param attributeDefinition
	 *            definition of the attribute whose value will be removed.
	 */
	public void removeAttributeValue(AttributeDefinition attributeDefinition) {
		changeAttribute(attributeDefinition, (String) null);
	}

	/**
	 * -1 appends at the end of the new parent's children.
	 */
	public void moveTo(HierarchyObject newParent, MoveOptions options) {
		moveTo(newParent, -1, options);
	}
	
	/**
	 * Places this object relative to newParent itself. Unlike the absolute move, no lock is taken.
	 * The movable check and the no-parent check use the base kind and parentGuid, and the source
	 * and target child lists change before the operation is queued.
	 */
	public MoveObjectOperationRelativePlacement moveTo(HierarchyObject newParent,Guid viewGuid,
			RelativePlacement relativePlacement ) {
		
		if (isChanged() == false) {
			refreshIfNecessary();
			notifyEvent(Event.MODIFIED_LOCALLY);
		}

		DataObjectManager manager = getManager();

		if (kind.canMove() == false) {
			throw new DataModelException(DataModelException.Reason.CANNOT_MOVE_OBJECT_OF_THIS_KIND,
					kind.getDisplayName());
		}
		if (parentGuid == null) {
			throw new DataModelException(DataModelException.Reason.CANNOT_MOVE_OBJECT_WITH_NO_PARENT);
		}

		HierarchyObject sourceParent = manager.get(parentGuid, false);

		sourceParent.removeChildInternal(this);
		newParent.addChildInternal(this,newParent,relativePlacement);
		
		MoveObjectOperationRelativePlacement moveObjectOperationRelativePlacement = new MoveObjectOperationRelativePlacement(
					this, sourceParent, newParent, relativePlacement, viewGuid);		
			getManager().queueModification(moveObjectOperationRelativePlacement);
			return moveObjectOperationRelativePlacement;
	}
	
	
	/**
	 * Uses the same canMove test as moves but throws the copy-specific reasons. includeDescendants
	 * is passed through to the operation only.
	 */
	public CopyObjectOperationRelativePlacement copyTo(HierarchyObject newParent,
			Guid viewGuid, RelativePlacement relativePlacement,
			boolean includeDescendants) {

		if (isChanged() == false) {
			refreshIfNecessary();
			notifyEvent(Event.MODIFIED_LOCALLY);
		}

		DataObjectManager manager = getManager();

		if (kind.canMove() == false) {
			throw new DataModelException(
					DataModelException.Reason.CANNOT_COPY_OBJECT_OF_THIS_KIND,
					kind.getDisplayName());
		}
		if (parentGuid == null) {
			throw new DataModelException(
					DataModelException.Reason.CANNOT_COPY_OBJECT_WITH_NO_PARENT);
		}

		HierarchyObject sourceParent = manager.get(parentGuid, false);

		// A copy leaves this object under its source parent; only the new parent's child list
		// takes the queued addition.
		newParent.addChildInternal(this, newParent, relativePlacement);
		
		CopyObjectOperationRelativePlacement copyObjectOperationRelativePlacement = new CopyObjectOperationRelativePlacement(
				this, sourceParent, newParent, relativePlacement,
				includeDescendants, viewGuid);
		getManager().queueModification(copyObjectOperationRelativePlacement);
		return copyObjectOperationRelativePlacement;
	}
	
	
	
	
	
	/**
	 * Takes a lock on the first edit and clamps positions below -1 to -1. Links are carried only
	 * when options is INCLUDE_LINKS.
	 */
	public void moveTo(HierarchyObject newParent, int childPosition, MoveOptions options) {

		if (isChanged() == false) {
			obtainLock(null);
			refreshIfNecessary();
			notifyEvent(Event.MODIFIED_LOCALLY);
		}
		if (childPosition < -1) {
			childPosition = -1;
		}

		DataObjectManager manager = getManager();

		if (kind.canMove() == false) {
			throw new DataModelException(
					DataModelException.Reason.CANNOT_MOVE_OBJECT_OF_THIS_KIND, kind
							.getDisplayName());
		}
		if (parentGuid == null) {
			throw new DataModelException(
					DataModelException.Reason.CANNOT_MOVE_OBJECT_WITH_NO_PARENT);
		}

		HierarchyObject sourceParent = manager.get(parentGuid, false);

		sourceParent.removeChildInternal(this);
		newParent.addChildInternal(this, childPosition);

		boolean includeLinks = (options == MoveOptions.INCLUDE_LINKS);
		
		Operation moveOperation = new MoveTreeOperation(this, sourceParent, newParent, childPosition, includeLinks, null);
		getManager().queueModification(moveOperation);

	}

	/**
	 * Built on first use and cached as an unmodifiable list, one value per main column attribute
	 * in order. Each value goes through getValue, so a guid the kind lacks throws.
	 */
	public List<DrmlValue> getMainColumnValues() {
		if (null == mainColumnValues) {
			List<DrmlValue> mainValues = new ArrayList<DrmlValue>();

			for (Iterator<Guid> iterator = mainColumnAttributes.iterator(); iterator.hasNext();) {
				AttributeDefinition ad = getKind().getAttributeDefinition(iterator.next());
				DrmlValue value = getValue(ad);
				mainValues.add(value);
			}
			mainColumnValues = Collections.unmodifiableList(mainValues);
		}
		return mainColumnValues;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#setMainColumnAttributes(java.util.List)
	 */
	public void setMainColumnAttributes(List<Guid> mainColumnAttributes) {
		// Stored as given; the getter wraps it in an unmodifiable view.
		this.mainColumnAttributes = mainColumnAttributes;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getMainColumnAttributes()
	 */
	public List<Guid> getMainColumnAttributes() {
		return Collections.unmodifiableList(mainColumnAttributes);
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#setPicture(com.torlavex.festival.generalservices.drml.DrmlValue)
	 */
	public void setPicture(DrmlValue pictureValue) {
		this.pictureValue = pictureValue;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getPicture()
	 */
	public DrmlValue getPicture() {
		return pictureValue;
	}

	public String toString() {
		return "Obj:" + getGuid();
	}

	/** 
	 *Returns external links attached to an object
	 */
	public List<ExternalLink> getExternalLinks() {
		// Returns the live internal list, which resetLocalData clears.
		return externalLinks;
	}

	/**
	 * A value equal to the definition's default, and carrying the default permissions, falls back
	 * to the object-level permissions. A definition the kind lacks throws an InternalException.
	 */
	public UserPermissions getUserPermissions(AttributeDefinition attributeDefinition) {
		AttributeValue attributeValue = findAttributeValue(attributeDefinition);
		if (null != attributeValue) {
			UserPermissions userPermissions = attributeValue.getUserPermissions();
			if (attributeDefinition.getDefaultValue().equals(attributeValue)
					&& userPermissions.equals(UserPermissionsImpl.defaultPermissions)) {
				UserPermissions parentPermissions = getUserPermissions();
				return parentPermissions;
			}
			return userPermissions;
		} else
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"AttributeDefinition not found in Kind" + attributeDefinition.getGuid());
	}

	public void setUserPermissions(UserPermissions userPermissions) {
		this.userPermissions = userPermissions;

	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#getUserPermissions()
	 */
	public UserPermissions getUserPermissions() {
		return userPermissions;
	}

	/**
	 * Gets whether this object contains any deferred attribute.
	 * 
	 * @return true if this object has deferred attributes, false otherwise
	 */
	public boolean containsDeferredData() {
		// Scans every definition of the kind; each findAttributeValue call may add a
		// default-valued entry along the way.
		Kind aKind = getKind();
		Collection<AttributeDefinition> attrDefs = aKind.getAttributeDefinitions();
		for (AttributeDefinition attrDef : attrDefs) {
			AttributeValue av = findAttributeValue(attrDef);
			if (av != null) {
				if (av.isDeferred()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#isBaselined()
	 */
	public boolean isBaselined() {
		return (baselineState == BaselineState.BASELINED);
	}

	/**
	 * @see com.torlavex.festival.datamodel.api.HierarchyObject#isContainedInBaseline()
	 */
	public boolean isContainedInBaseline() {
		// False without a container; otherwise the container's baseline flag is used.
		ContainerObject container = getContainer();
		return (container != null ? container.isBaselined() : false);
	}

	/**
	 * Marks the given attributes of this object as deferred.
	 * 
	 * @param guids
	 *            attribute definition guids of deferred attributes that have not been populated
	 */
	public void clearDeferredAttributes(List<Guid> guids) {
		// Sets each listed attribute's value to deferred through findAttributeValue, which needs
		// the value to be an AttributeValueImpl.
		Kind aKind = getKind();
		for (Guid guid : guids) {
			AttributeDefinition attrDef = aKind.getAttributeDefinition(guid);
			AttributeValueImpl av = (AttributeValueImpl) findAttributeValue(attrDef);
			av.setDeferred();

		}
	}
	/**
	 * The three URL-like fields are lowercased by UriUtils in their setters, and resetLocalData
	 * sets them to empty strings.
	 */
	private String url;
	private String uri;
	private String apppliedAclResourceUrl;
	private String hashString;
	private boolean reportable;
	private HierarchyObjectType type;
	private String eTag;
	private String properties;
	
	@Override 
	public String getUrl() { return url; }
	
	@Override 
	public void setUrl(String url) {this.url = UriUtils.toLowerCase(url); }
	
	@Override 
	public String getUri() { return uri; }
	
	@Override 
	public void setUri(String uri) {this.uri = UriUtils.toLowerCase(uri); }
	
	@Override 
	public String getAclResourceUrl() { return apppliedAclResourceUrl; }
	
	@Override 
	public void setAclResourceUrl(String apppliedAclResourceUrl) {this.apppliedAclResourceUrl = UriUtils.toLowerCase(apppliedAclResourceUrl); }
	
	@Override 
	public String getPathToRoot() { return pathToRoot; }
	
	@Override 
	public void setPathToRoot(String pathToRoot) {this.pathToRoot = pathToRoot; }

	@Override
	public GuidList getAncestorGuids() {
		return ancestorGuids;
	}

	@Override
	public void setAncestorGuids(GuidList ancestorGuids) {
		this.ancestorGuids = ancestorGuids;
	}
	
	@Override 
	public String getAclHash() { return hashString; }
	
	@Override 
	public void setAclHash(String hashString) {this.hashString = hashString; }
	
	@Override 
	public void setReportable(boolean reportable){this.reportable = reportable; }
	
	@Override 
	public boolean getReportable() { return this.reportable; }
	
	@Override 
	public void setType(HierarchyObjectType type) {this.type = type; }
	
	@Override 
	public HierarchyObjectType getType() { return this.type; }

	/**
	 * Returns the live map keyed by global definitions, not a copy.
	 */
	@Override
	public HashMap<AttributeDefinition, AttributeValue> getAttributeValues() {
		return attributeValues;
	}

	@Override
	public void setEtag(String etag) {
		eTag = etag;
	}

	@Override
	public String getEtag() {
		return eTag;
	}

	@Override
	public String getProperties() {
		return properties;
	}

	@Override
	public void setProperties(String properties) {
		this.properties = properties;
	}
	
	/**
	 * Stored and returned as given; nothing else here reads it.
	 */
	private int workingSets;
	@Override
	public void setWorkingSets(int workingSets) {
		this.workingSets = workingSets;
	}

	@Override
	public int getWorkingSets() {
		return this.workingSets;
	}
}
