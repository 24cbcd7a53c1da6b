package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * The OperationQueue's record of one object: the instance the queued operations refer to and how
 * many references of each operation type it has.
 */
class ModifiedRemoteObject
{
  private final HierarchyObject hierarchyObject;
  /**
   * Indexed by OperationType ordinal, so the array has one slot for each type.
   */
  private final int[] referenceCounts = new int[Operation.OperationType.SIZE];
  /**
   * Always equals the sum of referenceCounts, because both change together.
   */
  private int totalReferenceCount;

  ModifiedRemoteObject(HierarchyObject hierarchyObject)
  {
    this.hierarchyObject = hierarchyObject;
  }

  HierarchyObject getHierarchyObject()
  {
    return hierarchyObject;
  }

  void increment(Operation.OperationType type)
  {
    referenceCounts[type.ordinal()]++;
    totalReferenceCount++;
  }

  void decrement(Operation.OperationType type)
  {
    // A count never drops below zero: decrementing a type with no references left breaks the
    // queue's bookkeeping and throws.
    if (referenceCounts[type.ordinal()] == 0)
    {
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                  new Object[]{"no " + type + " reference left to remove"});
    }
    referenceCounts[type.ordinal()]--;
    totalReferenceCount--;
  }

  int getReferenceCount(Operation.OperationType type)
  {
    return referenceCounts[type.ordinal()];
  }

  int getTotalReferenceCount()
  {
    return totalReferenceCount;
  }

  boolean hasRefs()
  {
    // False once every reference has been decremented away.
    return totalReferenceCount > 0;
  }
}
