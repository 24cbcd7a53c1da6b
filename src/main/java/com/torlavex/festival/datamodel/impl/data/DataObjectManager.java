package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.Signature;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemEventHandler;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;

import java.util.Collection;
import java.util.List;

/**
 * Manages hierarchy (data) objects.
 */
public interface DataObjectManager extends ObjectManager, TypeSystemEventHandler {

	/**
	 * Loads the subtree under owner down to loadDepth levels.
	 */
	void loadTree(HierarchyObject owner, int loadDepth);

	/**
	 * Gets the object with the given guid.
	 * 
	 * @param guid
	 *            The guid of the object.
	 * @param checkDeferred
	 *            Whether deferred data is checked.
	 * @return The object.
	 */
	HierarchyObject get(Guid guid, boolean checkDeferred);

	/**
	 * Gets the object with the given guid.
	 * 
	 * @param guid
	 *            The guid of the object.
	 * @param checkDeferred
	 *            Whether deferred data is checked.
	 * @param errorDomain
	 *            The error domain.
	 * @return The object.
	 */
	HierarchyObject get(Guid guid, boolean checkDeferred, String errorDomain);

	/**
	 * Gets the objects with the given guids.
	 * 
	 * @param guids
	 *            The guids of the objects.
	 * @param loadIfUnavailable
	 *            Whether objects not available are loaded.
	 * @param errorDomain
	 *            The error domain.
	 * @return The objects.
	 */
	List<HierarchyObject> get(Collection<Guid> guids, boolean loadIfUnavailable, String errorDomain);

	/**
	 * Will obtain object from cache or offline cache if they exist for a
	 * container. Will pick up data objects for structures.
	 * 
	 * @param guids
	 *            The guids of the objects.
	 * @return The cached objects.
	 */
	List<HierarchyObject> getIffCached(Collection<Guid> guids);

	/**
	 * Get objects in the order that they were requested. objects will be loaded
	 * in intelligent batch sizes.
	 * 
	 * @param guids
	 *            The guids of the objects.
	 * @return The objects in requested order.
	 */
	List<HierarchyObject> getOrdered(Collection<Guid> guids);

	void refresh(HierarchyObject object);

	void loadModule(Guid moduleGuid);

	void synchronize();

	/**
	 * Locks the object in the given configuration and returns a guid list. The call throws
	 * ObjectLockFailedException when the lock cannot be taken.
	 */
	GuidList obtainLock(HierarchyObject object, Guid configGuid, LockInfo.LockType type)
            throws ObjectLockFailedException;

	void releaseLock(HierarchyObject object);

	void releaseLocks();

	/**
	 * Save off all changes that have been performed to any of the objects that
	 * are managed here.
	 */
	void writeAllChanges();

	/**
	 * Find the specified hierarchy object that is managed by this manager.
	 * 
	 * @param guid
	 *            The guid of the target object to find.
	 * @return The found object (could be null if not found).
	 */
	@Override
	HierarchyObject find(Guid guid);

	/**
	 * Finds the cached objects belonging to the given document.
	 * 
	 * @param guid
	 *            The document guid.
	 * @return The cached objects.
	 */
	List<HierarchyObject> findIfCachedByDoc(Guid guid);

	/**
	 * Finds the object only if it is cached.
	 * 
	 * @param guid
	 *            The guid of the object.
	 * @return The cached object.
	 */
	HierarchyObject findIfCached(Guid guid);

	void addPermanentObject(HierarchyObject object);

	void removePermanentObject(HierarchyObject object);

	/**
	 * Used to remove an object from the cache. This method is intended for use
	 * when you know an operation has been applied to the changes manager and
	 * you know that an update to the object will arrive via a notification as
	 * opposed to invalidation processing - e.g. when you do a reorder
	 * operation.
	 * 
	 * @param objectGuid
	 *            The guid of the object to remove.
	 */
	void removeCachedObject(Guid objectGuid);

	/**
	 * Assigns a new baseline label to the specified stream. <br/>
	 * 
	 * @param guid
	 *            the guid of the stream to baseline.
	 * @param label
	 *            The label to assign to the baseline.
	 * @param description
	 *            The description to assign to the baseline
	 * @param user
	 *            The user.
	 * @param contentDescription
	 *            The description of the baseline content.
	 * 
	 * @return The signature of the baseline.
	 */
	Signature signBaseline(Guid guid, String label, String description, String user, String contentDescription);

	HierarchyObject createObject(HierarchyObject parent, Kind kind);

	@Override
	void notifySpecializedAttributeCreate(AttributeDefinition ad, Guid containerGuid);

	@Override
	void notifySpecializedKindCreate(Kind kind, Guid containerGuid);

	@Override
	void notifyServerGuid(Guid serverGuid);

	@Override
	void notifyServerGuids(Collection<Guid> serverGuids);

	/**
	 * Gets the definition of the requested view for the given container.
	 * 
	 * @param containerGuid
	 *            The container from which to look under for the view.
	 * @param viewGuid
	 *            The view guid.
	 * @return The requested view definition - can be null.
	 */
	ViewDefinition getView(Guid containerGuid, Guid viewGuid);

	/**
	 * Get a view content for specified container (module/stream/project).
	 *
	 * @param viewGuid
	 *            the guid of the view
	 * @param containerGuid
	 *            the guid of the container (stream or project)
	 *
	 * @return The cached view content
	 */
	ViewContent getViewContent(Guid viewGuid, Guid containerGuid);

	ViewContent getViewContent(Guid viewGuid, Guid containerGuid, String errorDomain);

	ViewContent getViewContent(Guid viewGuid, Guid containerGuid, String errorDomain, boolean checkDeferred);

	void queueModification(Operation anOperation);

	void discardAllChanges();

	@Override
	void notifyLockAcquired(Guid objectGuid, LockInfo.LockType type, LockId lockId);

	@Override
	void notifyLockReleased(Guid objectGuid);

	/**
	 * Invalidates all cached objects relative to the given timestamp.
	 */
	void invalidateAll(final long timestamp);

	/**
	 * Finds the next object of a document view that matches the search term, starting at
	 * startObject; the match states are recorded on the given view content.
	 * 
	 * @param documentId
	 *            The document searched.
	 * @param viewId
	 *            The view whose order and filter apply.
	 * @param searchTerm
	 *            The text or regular expression to find.
	 * @param startObject
	 *            The object to start from.
	 * @param endObject
	 *            The object to stop at.
	 * @param isRegExp
	 *            Whether searchTerm is a regular expression.
	 * @param matchCase
	 *            Whether the case must match.
	 * @param fromScopeOfList
	 *            The view content that receives the match states.
	 * @param backwards
	 *            Whether to search towards the start of the view.
	 * @param filterDefinitionXml
	 *            The filter of the view, or null.
	 * @return The guid found.
	 */
	Guid find(Guid documentId, Guid viewId, String searchTerm, Guid startObject, Guid endObject, boolean isRegExp,
	        boolean matchCase, ViewContent fromScopeOfList, boolean backwards, String filterDefinitionXml);

	/**
	 * Fetches deferred data for the listed guids within the given container.
	 */
	void getDeferredData(List<Guid> guids, Guid containerGuid);

	/*
	 * Used by the navigator to obtain a basic info view on an object. There is
	 * no delay in hydration on this object and the view object itself should be
	 * allocated as a lightweight object thus the new interface.
	 */
	List<HierarchyObject> getBasicInfo(final List<Guid> guids);
}
