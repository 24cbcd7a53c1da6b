/*
 * Keeps client-side copies of hierarchy objects and routes reads, edits and locks between callers
 * and a server interface. Lookups search four layers in a fixed order: queued operations, locked
 * objects, a dynamic cache and a set of permanent objects. Reads go to the server only when no
 * usable copy is found, and each server load ends with a type-system synchronize. Edits are queued
 * and then written one operation at a time. Writing re-caches the edited objects, sends the
 * operation to the server, mirrors tree changes into the document's view content and finally
 * releases all tracked locks.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.Signature;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.ViewDelta;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.RemoteObjectCache;
import com.torlavex.festival.datamodel.impl.base.RemoteObjectCacheFactory;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.datamodel.impl.operations.AbstractTreeOperation;
import com.torlavex.festival.datamodel.impl.operations.CopyObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.CreateLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperation;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.DeleteLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.MoveObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.operations.OperationQueue;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemManager;
import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Shares state across four object layers. An object under edit lives in the operation queue and is
 * removed from the dynamic cache, and it only returns to that cache when changes are written or
 * discarded.
 */
public class DataObjectManagerImp implements DataObjectManager
{
    //-------------------------------------------------------------------------------------------
    /// Constructors
    //-------------------------------------------------------------------------------------------
    
    /** Creates a new instance of DataObjectManagerImp */
    public DataObjectManagerImp(final ServerInterface serverInterface,
                                final TypeSystemManager projectCache,
                                final SessionFactory.SessionParameter[] parameters)
    {
        // Hands this manager to the server interface first, so that the server interface holds a
        // reference to it before the caches exist.
        serverInterface.setObjectManager(this);
        
        mTypeSystemManager = projectCache;
        mServerInterface = serverInterface;
        dynamicCache = RemoteObjectCacheFactory.getFactory().makeCache();
        lockedObjects = new IdentifiableObjectSet<HierarchyObject>();
        // Registers this manager as an event handler of the type system manager, which is also the
        // component synchronized after every server load.
        projectCache.addEventHandler(this);
    }

    //-------------------------------------------------------------------------------------------
    /// Implementation of interface DataObjectManager
    //-------------------------------------------------------------------------------------------

    public void loadTree(HierarchyObject obj, int level)
    {
        // Loads the subtree first and then synchronizes the type system, so types brought in by
        // the load are reconciled before the caller continues.
        mServerInterface.loadTree(obj, level);
        mTypeSystemManager.synchronize();
    }
    
    public HierarchyObject get(Guid guid, boolean basicInfo)
    {
        return get(guid, basicInfo, null);
    }

    /**
     * A link guid is resolved by loading one end of the link and asking that object for the link.
     * The source end is preferred. The target is used only when the source is not held locally and
     * the target is. When neither is held, the source is fetched from the server.
     */
    public HierarchyObject get(Guid guid, boolean basicInfo, String propertiesToAdd)
    {
        HierarchyObject loadedObject;
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
        boolean gettingLink = guidHelper.isGuidALink(guid);
        
        if(gettingLink)
        {
            Guid sourceGuid = guidHelper.getLinkSource(guid);

            Guid objectToLoad = sourceGuid;
            HierarchyObject source = find(sourceGuid);

            if(null == source)
            {
                // try loading the target of the link
                Guid targetGuid = guidHelper.getLinkTarget(guid);
                HierarchyObject target = find(targetGuid);

                if(null != target)
                {
                    objectToLoad = targetGuid;
                }
            }

            loadedObject =loadOrGetfromCache(objectToLoad, basicInfo, propertiesToAdd );
            return loadedObject.getLink(guid);
        }
        else
        {
            return loadOrGetfromCache(guid, basicInfo, propertiesToAdd );
        }
    }

    /**
     * Returns a local copy when its state allows it, and otherwise fetches the object from the
     * server. A copy that is missing, forced to reload, unresolved or out of sync is fetched.
     */
    private HierarchyObject loadOrGetfromCache(Guid objectToLoad, boolean basicInfo, String propertiesToAdd)
    {
        // try to find it in one of the caches
        HierarchyObject obj = find(objectToLoad);
        if (obj != null)
        {
            RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
            
            // Example: a cached DocumentImp holding only basic info, requested with
            // basicInfo=false, must be reloaded to get the full data.
            boolean forceReload = ro instanceof DocumentImp && ((DocumentImp)ro).containsBasicInfo() && !basicInfo;
            // A reload is also forced when the cached properties string differs from the requested
            // one. Example: cached "a,b" and requested "a" reloads. A cached non-null string and a
            // requested null also reloads, because equals(null) is false.
            forceReload = forceReload || (ro instanceof HierarchyObject && null!=obj.getProperties() && !obj.getProperties().equals(propertiesToAdd)); 
            
            if (!forceReload)
            {
                // Unresolved and out-of-sync copies break out of the switch and fall through to
                // the server fetch. Any state not listed here throws an exception.
                switch (ro.getState())
                {
                    case UNRESOLVED:
                    case NOT_IN_SYNC:
                    {
                        break;
                    }
                    case IN_SYNC:
                    {
                        //this is ok since we know it is in sync
                        return obj;
                    }
                    // Modified and hard-deleted copies are returned as they are, with no server
                    // call.
                    case MODIFIED:
                    case HARD_DELETED:
                    {
                        return obj;
                    }
                    default:
                    {
                        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION);
                    }
                }
            }
            // The fetch uses the guid the cached object now carries, rather than the guid the
            // caller passed in.
            objectToLoad = obj.getGuid();
        }

        //attempt to get object from server
        IdentifiableObjectSet<HierarchyObject> list = mServerInterface.getObjects(Collections.singleton(objectToLoad), basicInfo, propertiesToAdd);
        // When the server returns nothing, the error reason is chosen by guid kind. Baseline is
        // checked first, then module (reported as a missing document), and anything else is
        // reported as a missing object.
        if (list.size() == 0)
        {
            // determine if guid is a baseline
            GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(objectToLoad);

            if(guidHelper.isGuidABaseline(objectToLoad) )
            {
                throw new DataModelException(DataModelException.Reason.BASELINE_NOT_FOUND, objectToLoad);
            }
            
            // determine if guid is a Document
            if(guidHelper.isGuidAModule(objectToLoad) )
            {
                throw new DataModelException(DataModelException.Reason.DOCUMENT_NOT_FOUND, objectToLoad);
            }
            
            // throw an exception for all other objects
            throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, objectToLoad);
        }
        
        // Each returned object gets the requested properties string before its remote object is
        // told it was updated from the server. Later cache checks compare against this string.
        for (HierarchyObject hierarchyObj : list)
        {
            RemoteObject ro = InterfaceBroker.getRemoteObject(hierarchyObj);
            hierarchyObj.setProperties(propertiesToAdd);
            ro.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
        }

        // Synchronizes the type system only after the events have been delivered, so any kinds the
        // loaded objects refer to are reconciled.
        synchronize();

        // This code depends on non-cached objects being returned *iff*
        // they were requested via GUID (therefore should be guaranteed to be included in the return)...
        HierarchyObject loadedObject = list.singleObject();
        
        return loadedObject;
    }
    
    /**
     * Builds the result in the caller's order. A null placeholder marks each object to fetch, and
     * its fetch guid is appended to unloadedGuids in the same order. Example: with A in sync, B
     * uncached and C partial, the result is [A, null, null] and the fetch list is [B, C's current
     * guid].
     */
    public List<HierarchyObject> get(Collection<Guid> guids, boolean basicInfo, String properties)
    {
        ArrayList<Guid> unloadedGuids = null;
        ArrayList<HierarchyObject> retList = new ArrayList<HierarchyObject>(guids.size());
        for (Guid aGuid : guids)
        {
            HierarchyObject obj = find(aGuid);
            
            // This check runs before any server request, so one missing temporary guid fails the
            // whole call and nothing is fetched.
            if( ( null == obj ) && TempGuid.isTemp(aGuid) )
            {
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "object with temporary guid not found in data manager." );
            }
            
            // if it is in the cache and it is resolved return it
            if (obj != null)
            {
                RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
                // If it's in the cache but needs an update from remote, or if it's not fully loaded, or if the 
                // properties have changed then 
                // reload it.
                if (ro == null || ro.needsUpdate() || ro.isPartial() ||
                    (properties != null && properties.length()>0 &&
                     ((ro instanceof HierarchyObject && null != ((HierarchyObject)ro).getProperties()) &&
                     !((HierarchyObject)ro).getProperties().equals(properties))) ||
                    (!basicInfo && (ro instanceof DocumentImp) && ((DocumentImp)ro).containsBasicInfo()))
                {
                    // Make a note to load this one from the server
                    if (unloadedGuids == null)
                    {
                        unloadedGuids = new ArrayList<Guid>();
                    }
                    
                    // Could be either still be transient, or it's in sync and actually has a GUID
                    Guid guidToFetch = (ro == null) ? aGuid : ro.getGuid();
                    unloadedGuids.add(guidToFetch);
                    
                    // Make a note of which object to fill at the load point
                    retList.add(null);
                }
                else
                {
                    retList.add(obj);
                }
            }
            else
            {
                // not cached, so fetch it from the server
                if (unloadedGuids == null)
                {
                    unloadedGuids = new ArrayList<Guid>();
                }
                unloadedGuids.add(aGuid);
                retList.add(null);
            }
        }
        
        // When every object is usable locally, the call makes no server request and skips the
        // type-system synchronize.
        if (unloadedGuids == null)
        {
            // We're finished - everything was found in the cache so no need to call the server.
            return retList;
        }
        
        // Load the rest from the server
        IdentifiableObjectSet<HierarchyObject> newObjects = mServerInterface.getObjects(unloadedGuids, basicInfo, properties);
        
        // Applies the same per-object update as the single-object load: the properties string is
        // stored first, then the update event is sent.
        for (HierarchyObject hierarchyObj : newObjects)
        {
            RemoteObject ro = InterfaceBroker.getRemoteObject(hierarchyObj);
            hierarchyObj.setProperties(properties);
            ro.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
        }
        
        // And finally patch the list with the new objects
        int unloadedObjIndex = 0;
        ListIterator<HierarchyObject> iterator = retList.listIterator();
        while (iterator.hasNext())
        {
            HierarchyObject retObj = iterator.next();
            
            if (retObj == null)
            {
                Guid retGuid = unloadedGuids.get(unloadedObjIndex++);
                
                // The lookup uses the fetch guid. For an object that was already cached, that is
                // its current guid, not the guid the caller asked for.
                retObj = newObjects.find(retGuid);
                if (retObj != null)
                {
                    iterator.set(retObj);
                }
                else
                {
                    // server did not send us the object we requested
                    // log a warning and remove the element
                    LogSystem.warn(getClass(), "requested object missing from server response: {0}", retGuid);
                    // Dropping a missing object makes the result shorter and shifts later entries.
                    // Example: [A, null, null] with C missing from the response becomes [A, B].
                    iterator.remove();
                }
            }
        }

        synchronize();
        
        return retList;
    }
    
    /**
     * Never calls the server. Guids with no local copy, or whose copy has no remote object, are
     * skipped, so the result can be shorter than the input.
     */
    public List<HierarchyObject> getIffCached(Collection<Guid> guids)
    {
        ArrayList<HierarchyObject> retList = new ArrayList<HierarchyObject>(guids.size());
        for (Guid aGuid : guids)
        {
            HierarchyObject obj = find(aGuid);
            
            if( ( null == obj ) && TempGuid.isTemp(aGuid) )
            {
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "object with temporary guid not found in data manager." );
            }
            
            // if it is in the cache return it
            if (obj != null)
            {
                RemoteObject ro = InterfaceBroker.getRemoteObject(obj);

                if ( (null != obj) && (null != ro) )
                    retList.add(obj);
            }
        }

        return retList;
    }
    
    public List<HierarchyObject> getOrdered(Collection<Guid> guids)
    {
        return null;
    }

    public void refresh(HierarchyObject obj)
    {
        try
        {
            // Fetches the full object with no properties string. The returned set is not used
            // here, and only a type-system synchronize follows.
            mServerInterface.getObjects(Collections.singleton(obj.getGuid()), false, null);
            mTypeSystemManager.synchronize();
        }
        catch (ServerException se)
        {
            // Only the not-found reason is handled. Every other ServerException is rethrown
            // unchanged.
            if (se.getReason() == ServerException.Reason.NODE_NOT_FOUND)
            {
                // the object no longer exists on the server: drop its lock,
                // mark it hard deleted and evict it from the cache
                if (obj.hasExplicitLock())
                {
                    // This must happen before the eviction below. notifyLockReleased looks the
                    // object up again through find, and it may still be reachable only through the
                    // dynamic cache, where its lock type is reset.
                    notifyLockReleased(obj.getGuid());
                }
                RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
                ro.notifyEvent(RemoteObject.Event.HARD_DELETE_WRITTEN);
                // Evicts the object, so later lookups of this guid no longer reach it through the
                // dynamic cache.
                dynamicCache.remove(obj.getGuid());
            }
            else
            {
                throw se;
            }
        }
    }
    
    public ViewDefinition getView(Guid document, Guid view)
    {
        return mServerInterface.getView(document, view);
    }

    public void loadModule(Guid mod)
    {
        mServerInterface.loadModule(mod);
    }

    public ViewContent getViewContent(Guid document, Guid view)
    {
        // Uses no view filter and leaves the load-deleted setting in effect.
        return mServerInterface.getViewContent(document, view, null, false);
    }
    
    public ViewContent getViewContent(Guid document, Guid view, String viewFilterUrn)
    {
        // Same as the shorter form, but passes the filter URN through and still leaves the
        // load-deleted setting in effect.
        return mServerInterface.getViewContent(document, view, viewFilterUrn, false);
    }

    public ViewContent getViewContent(Guid document, Guid view, String viewFilterUrn, boolean overrideLoadDeletedSetting)
    {
        return mServerInterface.getViewContent(document, view, viewFilterUrn, overrideLoadDeletedSetting);
    }


    public void synchronize()
    {
        mTypeSystemManager.synchronize();
    }
    
    public GuidList obtainLock(final HierarchyObject obj, Guid attributeDefinition, LockInfo.LockType lockType) throws ObjectLockFailedException
    {
        // The locked-object set is not changed here. In this class it only grows through
        // notifyLockAcquired.
        return mServerInterface.lockObject(obj, attributeDefinition, lockType);
    }
        
    public void releaseLock(HierarchyObject obj )
    {
        mServerInterface.unlockObject(obj);
    }
    
    /**
     * Asks the server interface to unlock every tracked object, then removes only the objects it
     * reports as unlocked. Objects it does not report stay tracked for a later call.
     */
    public void releaseLocks()
    {
        if (!lockedObjects.isEmpty())
        {
            Collection<HierarchyObject> unlockedObjects = null;
            
            try
            {
                // hand those objects to the interface function so it can tell
                // me which ones were unlocked.
                unlockedObjects = mServerInterface.unlockObjects(lockedObjects);
            }
            finally
            {
                // When unlockObjects throws, unlockedObjects is still null, so the tracked set is
                // left as it was while the exception propagates.
                if (unlockedObjects != null && !unlockedObjects.isEmpty())
                {
                    // Remove those from the collection of locked objects
                    lockedObjects.removeAll(unlockedObjects);
                }
            }
        }
    }

    /**
     * True for operation types that modify or create a node. Those are the two scopes
     * addRollupOperation accepts as roots.
     */
    private boolean isRollupStarter(Operation op)
    {
        Operation.OperationType type = op.getType();
        return ( type.isNodeModify() || type.isNodeCreate() );
    }
    
    /**
     * Writes the single queued operation, and releases locks whether or not writing succeeds.
     */
    public void writeAllChanges()
    {
        // With nothing to write, the call only releases the locks.
        if (operationQueue.isEmpty())
        {
            // release the locks
            releaseLocks();
            
            return;
        }
        
        // This check comes before the try block, so a queue with more than one operation throws
        // before any caches change.
        if (operationQueue.size() > 1)
        {
            // only a single queued operation can be written at a time
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Only one queued operation supported.  operationQueue.size(): " + operationQueue.size() );
        }

        try
        {
            // recache all modified objects
            recacheAllModfiedObjects();

            Operation currentOperation = operationQueue.removeHead();
            executeOperation(currentOperation);
        }
        finally
        {
            releaseLocks();
        }
    }
    
    /**
     * Dispatches on the scope of the operation type. Link operations go to the matching server
     * call, and tree, modify and create operations also update local state after the server call.
     */
    private void executeOperation(Operation operation)
    {
        Operation.OperationType opType = operation.getType();
        
        switch (opType.getScope())
        {
            case LINK:
                switch (opType)
                {
                    case CREATE_LINK:
                        mServerInterface.createLink((CreateLinkOperation)operation);
                        break;
                    case DELETE_LINK:
                        mServerInterface.deleteLink((DeleteLinkOperation)operation);
                        break;
                    default:
                        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                                    "unrecognised or invalid link operation: " + operation);
                }
                break;
                
            case TREE:
            {
                // Runs after the operation has left the queue, so the reference count checked
                // inside covers only operations still queued.
                notifyLastModifies( operation );
                mServerInterface.modifyTree(operation);
                AbstractTreeOperation operationT = (AbstractTreeOperation)operation;

                // Parents are told about the change in order: the old parent loses the child, then
                // the new parent gains it. Either parent may be absent.
                HierarchyObject parent = operationT.getFromParent();
                if (parent != null)
                {
                    parent.notifyChildRemovedAtServer(operation.getPrimaryObject());
                }
                parent = operationT.getToParent();
                if (parent != null)
                    parent.notifyChildAddedAtServer(operation.getPrimaryObject(), true);
                // Mirrors the tree change into the document's view after the server and the
                // parents have been updated.
                applyTreeOperation(operationT);
                break;
            }
                
            case NODE_MODIFY:
                {
                    notifyLastModifies( operation );
                    mServerInterface.modifyObject(operation);
                    break;
                }
                
            case NODE_CREATE:
                {
                    // The temporary guid is read before createObject. The comment below relies on
                    // the created object carrying a new guid after that call.
                    HierarchyObject objToCreate = operation.getPrimaryObject();
                    Guid createdObjTemporaryGuid = objToCreate.getGuid();

                    notifyLastModifies( operation );
                    mServerInterface.createObject(operation);
                    
                    // we need to notify interested parties of the created objects new
                    // guid
                    operationQueue.notifyGuidChange(createdObjTemporaryGuid);
                    
                    // Flush it and place the new object in...
                    HierarchyObject cachedInstance = dynamicCache.remove(createdObjTemporaryGuid);

                    if (cachedInstance != null)
                    {
                        dynamicCache.put(cachedInstance);
                    }
                    
                    // Passes the old temporary guid so that references held under it can be
                    // updated.
                    objToCreate.updateDependentGuids(createdObjTemporaryGuid);

                    CreateObjectOperation createOp = (CreateObjectOperation)operation;
                    HierarchyObject parent = createOp.getParent();
                    parent.notifyChildAddedAtServer(objToCreate, false);
                    // The CREATE branch of applyTreeOperation casts the operation to
                    // CreateObjectOperationRelativePlacement.
                    applyTreeOperation(createOp);
                }
                break;
            
            default:
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                            "unrecognised or invalid modification scope for operation: " + opType);
        }
    }
    
    /**
     * Mirrors a tree operation into the view content of the primary object's container, which must
     * be a Document. The resulting fragments are stored back on the operation.
     */
    private void applyTreeOperation(Operation treeOperation)
    {
        // mirror the tree change in the document's view content
        List<ViewDelta> viewDeltas = new ArrayList<ViewDelta>();
        Document document = (Document)treeOperation.getPrimaryObject().getContainer();
        
        if (treeOperation instanceof MoveObjectOperationRelativePlacement)
        {
            MoveObjectOperationRelativePlacement moveObjectOperationRelativePlacement = (MoveObjectOperationRelativePlacement) treeOperation;
            Guid viewGuid = moveObjectOperationRelativePlacement.getViewGuid();
            // The remove delta is added before the insert delta. The fragments come back in delta
            // order, so index 0 is the source fragment and index 1 is the target fragment.
            ViewDelta removeDelta = new ViewDeltaImpl(ViewDelta.DeltaAction.REMOVE, moveObjectOperationRelativePlacement.getSourceViewElements());
            viewDeltas.add(removeDelta);
            
            ViewDelta insertDelta = new ViewDeltaImpl(ViewDelta.DeltaAction.INSERT, moveObjectOperationRelativePlacement.getTargetViewElements());
            viewDeltas.add(insertDelta);
            
            List<Document.ViewFragment> viewFragments = document.applyViewDeltas(viewGuid, viewDeltas);
            Document.ViewFragment targetFragment = viewFragments.get(1);
            moveObjectOperationRelativePlacement.setSourceViewFragment(viewFragments.get(0));
            moveObjectOperationRelativePlacement.setTargetViewFragment(targetFragment);
        }
        else if (treeOperation instanceof CopyObjectOperationRelativePlacement)
        {
            CopyObjectOperationRelativePlacement copyObjectOperationRelativePlacement = 
                (CopyObjectOperationRelativePlacement) treeOperation;
            Guid viewGuid = copyObjectOperationRelativePlacement.getViewGuid();
            // A copy adds only an insert, so its single fragment at index 0 is the target.
            ViewDelta insertDelta = new ViewDeltaImpl(ViewDelta.DeltaAction.INSERT,
                    copyObjectOperationRelativePlacement.getTargetViewElements());
            viewDeltas.add(insertDelta);
            
            List<Document.ViewFragment> viewFragments = document.applyViewDeltas(viewGuid, viewDeltas);
            Document.ViewFragment targetFragment = viewFragments.get(0);
            copyObjectOperationRelativePlacement.setTargetViewFragment(targetFragment);
        }
        else
        {
            switch(treeOperation.getType())
            {
                case UNDELETE:
                {
                    // ignore the view delta and settle for getting
                    // the view fragment of where this object has landed.
                    DeleteOperation deleteOperation = (DeleteOperation)treeOperation;
                    Guid viewGuid = deleteOperation.getViewGuid();
                    
                    // No delta is applied here. The fragment is read from the view, anchored at
                    // the guid of the first source element.
                    Document.ViewFragment viewFragment = document.getViewFragment(viewGuid,
                            deleteOperation.getSourceViewElements().get(0).getGuid(), 1, 
                            deleteOperation.getSourceViewElements().size()+2);
                    deleteOperation.setSourceViewFragment(viewFragment);
                    break;
                }
                case SOFT_DELETE:
                {
                    // apply the delete as a vetoable removal of the source view elements
                    DeleteOperation deleteOperation = (DeleteOperation)treeOperation;
                    Guid viewGuid = deleteOperation.getViewGuid();
                    // A soft delete is applied as a vetoable removal of the source elements, and
                    // the first fragment is stored as the source fragment.
                    ViewDelta removeDelta = new ViewDeltaImpl(ViewDelta.DeltaAction.VETOABLE_REMOVE, deleteOperation.getSourceViewElements());
                    viewDeltas.clear();
                    viewDeltas.add(removeDelta);
                    
                    List<Document.ViewFragment> viewFragments = document.applyViewDeltas(viewGuid, viewDeltas);
                    deleteOperation.setSourceViewFragment(viewFragments.get(0));
                    break;
                }
                case CREATE:
                {
                    CreateObjectOperationRelativePlacement createObjectOperation = (CreateObjectOperationRelativePlacement) treeOperation;
                    Guid viewGuid = createObjectOperation.getViewGuid();
                    // A relative-placement create inserts its target elements and stores the
                    // resulting fragment as the target fragment. Tree types not listed here leave
                    // the view unchanged.
                    ViewDelta addDelta = new ViewDeltaImpl(ViewDelta.DeltaAction.INSERT, createObjectOperation.getTargetViewElements());
                    viewDeltas.add(addDelta);
                    
                    List<Document.ViewFragment> viewFragments = document.applyViewDeltas(viewGuid, viewDeltas);
                    createObjectOperation.setTargetViewFragment(viewFragments.get(0));
                    break;
                }
            }
        }
    }

    /**
     * Puts each modified, non-permanent object back into the dynamic cache. Removing by guid first
     * means the queued instance replaces any other entry under that guid.
     */
    private void recacheAllModfiedObjects()
    {
        Iterator<HierarchyObject> objIter = operationQueue.getModifiedObjectIterator();
        while (objIter.hasNext())
        {
            HierarchyObject modObject = objIter.next();
            
            // permanent objects are exempt from this.
            if (permanentObjects.contains(modObject))
            {
                continue;
            }
            
            // Remove and place the object with the guid back in the cache
            dynamicCache.remove(modObject.getGuid());
            dynamicCache.put(modObject);
        }
    }
    
    private void notifyLastModifies(Operation operation)
    {
        HierarchyObject obj = operation.getPrimaryObject();
        // When the count is zero or less, no queued operation still has this object as its primary
        // object.
        int primaryOperationRefCount = operationQueue.getPrimaryReferenceCount(obj);
        
        if (primaryOperationRefCount <= 0)
        {
            // Notify the remote object that all modifications have been
            // written because this technically means that all
            // modifications have gone out because this is the last
            // one.
            RemoteObject ro = InterfaceBroker.getRemoteObject(obj);
            ro.notifyEvent(RemoteObject.Event.ALL_MODIFICATIONS_WRITTEN);
        }
    }
    
    /**
     * Groups operations by the object id of their primary guid, and create roots are checked
     * before modify roots. Example: a create of X followed by a modify of X attaches the modify to
     * the create root. An operation with no existing root becomes a root if its scope is create or
     * modify, and any other scope throws.
     */
    private void addRollupOperation(final Map<String, Operation> creates,
                                    final Map<String, Operation> modifies,
                                    final Operation operation)
    {
        String key = operation.getPrimaryObject().getGuid().getObjectId();
        Operation rollupRoot;
        
        if ((rollupRoot = creates.get(key)) != null)
        {
            rollupRoot.addRollupOperation(operation);
            return;
        }
        if ((rollupRoot = modifies.get(key)) != null)
        {
            rollupRoot.addRollupOperation(operation);
            return;
        }
        
        switch (operation.getType().getScope())
        {
            case NODE_MODIFY:
                modifies.put(key, operation);
                break;
            case NODE_CREATE:
                creates.put(key, operation);
                break;
                
            default:
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION);
        }
    }
    
    /**
     * Adds a server-supplied object to the dynamic cache if its kind allows caching. Permanent
     * objects are rejected with an exception. Objects already in the operation queue are skipped
     * with a warning, so the queued instance stays the one that find returns.
     */
    public void introduce(HierarchyObject hierarchyObject, Kind.KindType kindType)
    {
        if (permanentObjects.contains(hierarchyObject))
        {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "object in permanent cache cannot be added to dynamic cache");
        }
        if (operationQueue.contains(hierarchyObject))
        {
            LogSystem.warn(getClass(), "object referenced in operation queue cannot be added to dynamic cache.");
            return;
        }
        // The data manager is set even when the kind is not cacheable. Such an object is then not
        // reachable through find unless another layer holds it.
        hierarchyObject.setDataManager(this);

        if( kindType.isCacheable() )
        {
            dynamicCache.put(hierarchyObject);
        }
    }

    /**
     * Combines the dynamic cache's objects for the document with every permanent object whose guid
     * lies in the same module. Queued and locked objects are not consulted.
     */
    public List<HierarchyObject> findIfCachedByDoc(Guid document)
    {
        List<HierarchyObject> results = dynamicCache.getByDocument(document);
        
        for (Iterator<HierarchyObject> iterator = permanentObjects.iterator(); iterator.hasNext();)
        {
            HierarchyObject hierarchyObject = iterator.next();
            Guid hoGuid = hierarchyObject.getGuid();
            if (GuidFactory.getGuidTypeHelper(hoGuid).areBothInSameModule(hoGuid, document))
            {
                results.add(hierarchyObject);
            }
        }
        return results;
    }
    
    /**
     * Looks only in the dynamic cache and then the permanent set. An object under edit, which
     * queueModification removed from the dynamic cache, is not returned here unless it is
     * permanent.
     */
    public HierarchyObject findIfCached(Guid guid)
    {
        HierarchyObject obj = null;
        obj = dynamicCache.get(guid);
        if (obj != null)
            return obj;

        obj = permanentObjects.find(guid);
        return obj;
    }
    
    /**
     * Lookup order matters: a queued instance with pending edits wins over a locked copy, which
     * wins over cached copies. The result is null only when no layer has the guid.
     */
    public HierarchyObject find(Guid guid)
    {
        HierarchyObject obj = null;
        obj = operationQueue.get(guid);
        if (obj != null)
            return obj;

        obj = lockedObjects.find(guid);
        if (obj != null)
            return obj;

        obj = dynamicCache.get(guid);
        if (obj != null)
            return obj;

        obj = permanentObjects.find(guid);
        return obj;
    }
    
    public void addPermanentObject(HierarchyObject permanentObject)
    {
        permanentObjects.add(permanentObject);
    }

    public void removePermanentObject(HierarchyObject permanentObject)
    {
        permanentObjects.remove(permanentObject);
    }
    
    public void removeCachedObject(Guid cachedObject)
    {
        dynamicCache.remove(cachedObject);
    }
    
    public Signature signBaseline(Guid baselineGuid, String username, String password, String label, String comments)
    {
        return mServerInterface.signBaseline(baselineGuid, username, password, label, comments);
    }

    /**
     * Builds a local object under a temporary guid in the repository of the kind's guid. The
     * object is neither queued nor cached here, so a caller must queue an operation for it to
     * reach the server.
     */
    public HierarchyObject createObject(final HierarchyObject parent, final Kind kind)
    {
        // Create a hierarchy object of the baseType of the kind, give it a temporary
        // guid, localize it, set its parentGuid, returns it...
        //
        final String repositoryId = UrnUtils.getRepositoryIdFromGuid(kind.getGuid());
        final HierarchyObject newObj = mServerInterface.createLocalHierarchyObject(
            new TempGuid(repositoryId), kind.getBaseType());
        newObj.setParentGuid(parent.getGuid());
        newObj.setKind(kind);
        // A container parent is its own child's container. Any other parent passes on its own
        // container's guid.
        if (parent instanceof ContainerObject)
        {
            newObj.setContainerGuid(parent.getGuid());
        }
        else
        {
            newObj.setContainerGuid(parent.getContainer().getGuid());
        }

        return newObj;
    }

    public void notifySpecializedAttributeCreate(AttributeDefinition ad, Guid containerGuid)
    {
        // Does nothing when the container is not held in any layer. Casting an object that is not
        // a ContainerObject throws ClassCastException.
        ContainerObject container = (ContainerObject) find (containerGuid);
        if (container != null)
        {
            container.addSpecializedAttributeDefinition(ad);
        }
    }
    
    public void notifySpecializedKindCreate(Kind kind, Guid containerGuid)
    {
        ContainerObject container = (ContainerObject) find (containerGuid);
        if (container != null)
        {
            container.addSpecializedKind(kind);
        }
    }
    
    /**
     * Passes a server-assigned guid to the remote object of the local copy, which decides how to
     * apply it.
     */
    public void notifyServerGuid(Guid guid)
    {
        // nothing to do for version zero guids
        if (guid.getVersion() == 0)
        {
            return;
        }
        
        // if the object isn't cached there is no action to take
        HierarchyObject cachedObject = find(guid);
        if (cachedObject != null)
        {
            // Get the RemoteObject to handle this
            RemoteObject ro = InterfaceBroker.getRemoteObject(cachedObject);
            ro.notifyServerGuid(guid);
        }
    }
    
    public void notifyServerGuids(Collection<Guid> guids)
    {
        for (Guid guid : guids)
        {
            notifyServerGuid(guid);
        }
    }
    
    /**
     * Checks and evicts each referenced object before queueing the operation. After this, find
     * reaches those objects through the queue rather than the dynamic cache.
     */
    public void queueModification(Operation operation)
    {
        for (Operation.Reference ref : operation.getReferences())
        {
            HierarchyObject opObject = ref.getModifiedObjectInstance();
            
            // an object may only be modified through the instance already queued
            HierarchyObject queuedObject = operationQueue.get(opObject.getGuid());
            // Only the instance already referenced by the queue may be edited again. A different
            // in-memory copy with the same guid is refused.
            if ((queuedObject != null) && (opObject != queuedObject))
            {
                throw new DataModelException(DataModelException.Reason.CANNOT_CHANGE_DIFFERENT_OBJECT_INSTANCE);
            }
            
            // clear it from the cache; the queued instance is found through the operation queue
            dynamicCache.remove(opObject.getGuid());
        }
        
        operationQueue.add(operation);
    }
    
    /**
     * Drops pending changes so the affected objects are fetched again on next use, and always
     * releases locks.
     */
    public void discardAllChanges()
    {
        try
        {
            // All the modified objects need to be refreshed
            // and flushed, then notified that the modifications
            // happened (to release waiters and set the status correctly)
            Iterator<HierarchyObject> iter = operationQueue.getModifiedObjectIterator();
            while (iter.hasNext())
            {
                HierarchyObject ho = iter.next();
                
                // All these objects (which were created or modified) must be downloaded again
                dynamicCache.remove(ho.getGuid());
    
                // In case they are permanent objects...
                if (permanentObjects.contains(ho))
                {
                    RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
                    ro.notifyEvent(RemoteObject.Event.ALL_MODIFICATIONS_WRITTEN);
                    refresh(ho);
                }
            }
            // The queue is cleared only after the loop. If a refresh throws, the queue keeps its
            // operations, but the finally block still releases the locks.
            operationQueue.clear();
        }
        finally
        {
            releaseLocks();
        }
    }

    public void notifyLockAcquired(final Guid guid, final LockInfo.LockType lockType, final LockId lockId)
    {
        // Unknown guids are ignored. A known object joins the locked set, so find keeps returning
        // this instance even after it leaves the queue or cache.
        HierarchyObject obj = find(guid);
        if (obj == null)
            return;
        lockedObjects.add(obj);
        obj.setLockType(lockType, lockId);
    }
    
    public void notifyLockReleased(final Guid guid)
    {
        // Removal by guid happens first. The lookup that follows then finds the instance in the
        // queue, the cache or the permanent set, and clears its lock type there.
        lockedObjects.remove(guid);
        
        HierarchyObject obj = find(guid);
        if (obj == null)
            return;
        obj.setLockType(LockInfo.LockType.NONE, null);
    }

    /**
     * The same sequence value goes to the dynamic cache and to each permanent object's remote
     * object. Queued and locked instances are reached only through those two layers.
     */
    public void invalidateAll(final long sequence)
    {
        // Invalidates all objects in the dynamic + permanent cache
        dynamicCache.invalidateAll( sequence );
        for (Iterator<HierarchyObject> iterator = permanentObjects.iterator(); iterator.hasNext();)
        {
            HierarchyObject ho = iterator.next();
            RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
            ro.invalidate(sequence);
        }
    }
    
    // navigator
    public Guid find(Guid documentId, Guid viewId, String searchTerm,
            Guid startObject, Guid endObject, boolean isRegExp, boolean matchCase, ViewContent fromScopeOfList, boolean backwards, String filterDefinitionXml)
    {
        // Delegates the search to the server interface and returns whatever guid findNext
        // produces, without touching any local layer.
        Guid guid = mServerInterface.findNext(documentId, viewId, searchTerm, startObject, endObject, isRegExp, 
                matchCase, fromScopeOfList, backwards, filterDefinitionXml);
        return guid;
    }

    // allow apps to take control and fetch deferred data as appropriate
    public void getDeferredData( List<Guid> requiredObjects, Guid view )
    {
        // Passes the request to the server interface and leaves all local layers unchanged.
        mServerInterface.getDeferredData( requiredObjects, view );
    }
    
    public List<HierarchyObject> getBasicInfo(List<Guid> guids)
    {
        ArrayList<HierarchyObject> retList = new ArrayList<HierarchyObject>(guids.size());
        
        return retList;
    }
    
    //-------------------------------------------------------------------------------------------
    /// class members
    //-------------------------------------------------------------------------------------------
   
    private final OperationQueue operationQueue = new OperationQueue();
    
    /**
     * Synchronized after each server load and registered with this manager as an event source in
     * the constructor.
     */
    private TypeSystemManager mTypeSystemManager;
 
    private final ServerInterface mServerInterface;
    
    /**
     * Holds server-loaded objects that are not under edit. queueModification evicts from it, and
     * writing or discarding changes puts objects back or drops them.
     */
    private final RemoteObjectCache dynamicCache;
    
    // objects kept outside the dynamic cache
    private final IdentifiableObjectSet<HierarchyObject> permanentObjects = new IdentifiableObjectSet<HierarchyObject>();
    
    /**
     * Tracks locked objects so releaseLocks can unlock them together. It grows only through
     * notifyLockAcquired and shrinks through lock-release notifications and releaseLocks.
     */
    private final IdentifiableObjectSet<HierarchyObject> lockedObjects;
}
