package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The OperationQueue collects and maintains a set of operations on objects.
 * <p/>
 * The OperationQueue itself maintains reference counts for modified objects. All references to the same remote
 * object must use the same instance the queue used when the first operation referring to it was added.
 * <p/>
 * This object is not thread safe and as such must have external synchronization whenever it is accessed. Iterators
 * must add/remove entries only as expected by the implementation classes.
 *
 */

public class OperationQueue
{
  /**
   * Linked list because removal is always at the head or through the iterator.
   */
  private List<Operation> operationList = new LinkedList<Operation>();
  /**
   * Keyed by guid object id, so the map must be re-keyed when an object's guid changes; see
   * notifyGuidChange.
   */
  private Map<String, ModifiedRemoteObject> modifiedObjectMap = new HashMap<String, ModifiedRemoteObject>();
  /**
   * One counter per operation type, indexed by ordinal; SIZE must cover every ordinal.
   */
  private int[] globalReferenceCounts = new int[Operation.OperationType.SIZE];

  public OperationQueue() { }

  public void add(Operation entry)
  {
    Collection<Operation.Reference> references = entry.getReferences();
    // Check every reference before changing anything, so a rejected entry leaves the queue as it
    // was.
    for (Operation.Reference ref : references)
    {
      if (!canAdd(ref.getModifiedObjectInstance()))
      {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                    new Object[]{"attempt to add entry with non-matching instance"});
      }
    }

    operationList.add(entry);

    for (Operation.Reference ref : references)
    {
      HierarchyObject remObj = ref.getModifiedObjectInstance();
      String key = remObj.getGuid().getObjectId();
      ModifiedRemoteObject queueModObj = modifiedObjectMap.get(key);
      // The first reference to an object fixes the instance that every later reference must use.
      if (null == queueModObj)
      {
        queueModObj = new ModifiedRemoteObject(remObj);
        modifiedObjectMap.put(key, queueModObj);
      }

      Operation.OperationType modType = ref.getModificationType();
      queueModObj.increment(modType);
      globalReferenceCounts[modType.ordinal()]++;
    }
  }

  public boolean canAdd(HierarchyObject remoteObject)
  {
    boolean retVal;

    String key = remoteObject.getGuid().getObjectId();
    ModifiedRemoteObject modRem = modifiedObjectMap.get(key);

    if (null == modRem)
    {
      retVal = true;
    }
    else
    {
      // Compared by identity: an equal object under the same id is still refused.
      retVal = remoteObject == modRem.getHierarchyObject();
    }

    return retVal;
  }

  public int size()
  {
    return operationList.size();
  }

  public boolean isEmpty()
  {
    return operationList.size() == 0;
  }

  public int getUniqueReferenceCount()
  {
    return modifiedObjectMap.size();
  }

  /**
   * Removing the head also drops its counts and forgets objects that have no references left.
   */
  public Operation removeHead()
  {
    if (operationList.size() == 0)
    {
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                  new Object[]{"attempted remove from empty modify queue"});
    }
    Operation head = operationList.get(0);
    operationList.remove(0);
    decrementReferenceCounts(head);
    return head;
  }

  public Operation readHead()
  {
    if (operationList.size() == 0)
    {
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                  new Object[]{"attempted read from empty modify queue"});
    }
    return operationList.get(0);
  }

  public boolean contains(HierarchyObject remoteObject)
  {
    String key = remoteObject.getGuid().getObjectId();
    return modifiedObjectMap.containsKey(key);
  }

  public HierarchyObject get(Guid remoteObjGuid)
  {
    String key = remoteObjGuid.getObjectId();
    ModifiedRemoteObject mro = modifiedObjectMap.get(key);
    if (mro == null)
    {
      return null;
    }
    else
    {
      return mro.getHierarchyObject();
    }
  }

  /**
   * Notify the modification queue that an object that is already in the queue now has a new guid. To maintain
   * correct operation, the queue must update its internal hash map.
   *
   * @param oldGuid The guid used previously.
   * @return True if the guid was in the hash map before and the change was required. False if this change is
   *         uninteresting.
   */
  public boolean notifyGuidChange(Guid oldGuid)
  {
    String oldKey = oldGuid.getObjectId();
    // Reached through the stored instance, which already carries the new guid; that is why the new
    // key is read from it.
    ModifiedRemoteObject modObj = modifiedObjectMap.remove(oldKey);
    if (modObj == null)
    {
      return false;
    }
    else
    {
      String newKey = modObj.getHierarchyObject().getGuid().getObjectId();
      modifiedObjectMap.put(newKey, modObj);
      return true;
    }
  }

  private void decrementReferenceCounts(Operation entry)
  {
    Collection<Operation.Reference> references = entry.getReferences();
    for (Operation.Reference ref : references)
    {
      String key = ref.getModifiedObjectInstance().getGuid().getObjectId();
      ModifiedRemoteObject modRemObj = modifiedObjectMap.get(key);
      if (null == modRemObj)
      {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                    new Object[]{"cannot find reference counts for queue entry"});
      }
      Operation.OperationType modType = ref.getModificationType();
      modRemObj.decrement(modType);
      // The object is dropped as soon as its counts reach zero, so contains and get then treat it
      // as unknown.
      globalReferenceCounts[modType.ordinal()]--;
      if (!modRemObj.hasRefs())
      {
        modifiedObjectMap.remove(key);
      }
    }
  }


  /**
   * Get the reference count of a particular remote object for a particular operation type.
   *
   * @param remObj remote object to count
   * @param opType operation type to count
   * @return reference count of operation type for remObj
   */
  public int getReferenceCount(HierarchyObject remObj, Operation.OperationType opType)
  {
    String key = remObj.getGuid().getObjectId();
    ModifiedRemoteObject modRemObj = modifiedObjectMap.get(key);
    if (modRemObj == null)
    {
      return 0;
    }

    return modRemObj.getReferenceCount(opType);
  }

  /**
   * Get global reference counts for an operation type. Note that the counters will include all auxiliary
   * references that may have been submitted along with the original operation, for example, the ADD_CHILD_AUX
   * reference of an object creation.
   *
   * @param opType operation type to count
   * @return current number of references in the queue with that operation type
   */
  public int getReferenceCount(Operation.OperationType opType)
  {
    return globalReferenceCounts[opType.ordinal()];
  }

  public int getAuxiliaryReferenceCount(HierarchyObject remObj)
  {
    String key = remObj.getGuid().getObjectId();
    ModifiedRemoteObject modRemObj = modifiedObjectMap.get(key);
    if (modRemObj == null)
    {
      return 0;
    }

    int total = modRemObj.getReferenceCount(Operation.OperationType.ADD_CHILD_AUX) +
                modRemObj.getReferenceCount(Operation.OperationType.REMOVE_CHILD_AUX);

    return total;
  }

  public int getPrimaryReferenceCount(HierarchyObject remObj)
  {
    String key = remObj.getGuid().getObjectId();
    ModifiedRemoteObject modRemObj = modifiedObjectMap.get(key);
    if (modRemObj == null)
    {
      return 0;
    }

    // Primary count is the total less the two auxiliary child types; for a CREATE plus
    // ADD_CHILD_AUX on one object, 2 - 1 = 1.
    int total = modRemObj.getTotalReferenceCount() -
                (modRemObj.getReferenceCount(Operation.OperationType.ADD_CHILD_AUX) +
                 modRemObj.getReferenceCount(Operation.OperationType.REMOVE_CHILD_AUX));

    return total;
  }

  public void clear()
  {
    operationList.clear();
    modifiedObjectMap.clear();
    for (int i = 0; i < globalReferenceCounts.length; ++i)
    {
      globalReferenceCounts[i] = 0;
    }
  }

  public Iterator<Operation> getIterator()
  {
    return new Iterator<Operation>()
    {
      Iterator<Operation> modListIter = operationList.iterator();
      Operation lastReturned = null;

      public boolean hasNext()
      {
        return modListIter.hasNext();
      }

      public Operation next()
      {
        lastReturned = modListIter.next();
        return lastReturned;
      }

      public void remove()
      {
        // Blocks a second remove for one next(), which would decrement the counts twice.
        if (lastReturned == null)
        {
          throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                      new Object[]{"cannot remove from iterator before reading next."});
        }
        else
        {
          // Removing through the list iterator keeps the traversal valid; the counts are then
          // decremented for the removed entry.
          modListIter.remove();
          decrementReferenceCounts(lastReturned);
          lastReturned = null;
        }
      }
    };
  }

  public Iterator<HierarchyObject> getModifiedObjectIterator()
  {
    return new Iterator<HierarchyObject>()
    {
      // A live view of the map; changing the queue while iterating makes next fail.
      Iterator<ModifiedRemoteObject> modObjIterator = modifiedObjectMap.values().iterator();

      public boolean hasNext()
      {
        return modObjIterator.hasNext();
      }

      public HierarchyObject next()
      {
        return modObjIterator.next().getHierarchyObject();
      }

      public void remove()
      {
        throw new UnsupportedOperationException();
      }
    };
  }
}
