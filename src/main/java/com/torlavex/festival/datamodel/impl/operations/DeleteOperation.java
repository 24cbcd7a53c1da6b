/*
 * Represents a soft delete, hard delete or undelete of a hierarchy object, either across its tree
 * or, for undelete only, on a single node. The constructor checks the type and the single-node
 * flag. addExecutionException later reverses the local hierarchy change when it receives a
 * ServerException: deletes are undeleted and an undelete is soft-deleted again.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;

public class DeleteOperation extends AbstractTreeOperation
{

  /**
   * True when only the object itself is affected rather than its tree; the constructor accepts
   * this only for UNDELETE.
   */
  private final boolean singleObj;

  public DeleteOperation(OperationType type, HierarchyObject delObj, final Guid baseline)
  {
    // Defaults to a tree operation, which each of the three accepted types allows.
    this(type, delObj, false, baseline);
  }

  public DeleteOperation(OperationType type, HierarchyObject delObj, boolean singleObj, final Guid baseline)
  {
    // Only the object and the baseline are given to the superclass; the other tree arguments are
    // null or 0.
    super(type, delObj, null, null, 0, baseline);
    // Any type other than the three delete kinds is rejected, and so is singleObj with SOFT_DELETE
    // or HARD_DELETE; for example, UNDELETE with singleObj true passes.
    switch (type)
    {
      case SOFT_DELETE:
      case HARD_DELETE:
        if (singleObj)
        {
          throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                      new Object[]{"Soft and hard delete operations must operate on a tree."});
        }
        break;
      case UNDELETE:
        break;
      default:
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                    new Object[]{"Illegal operation type " + type.toString()});
    }
    this.singleObj = singleObj;
  }

  @Override
  public void addExecutionException(Exception e)
  {
    // The superclass records the exception first, before any local change is reverted.
    super.addExecutionException(e);

    // On a server failure, revert the local hierarchy state that this operation changed.
    if (e instanceof ServerException)
    {
      // With no primary object there is no local state to revert, so the exception is only
      // recorded.
      if (null != getPrimaryObject())
      {
        switch (getType())
        {
          case SOFT_DELETE:
          case HARD_DELETE:
            getPrimaryObject().undeleteLocalHierarchy();
            break;
          case UNDELETE:
            getPrimaryObject().softDeleteLocalHierarchy();
            break;
          default:
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                        new Object[]{"Illegal operation type " + getType().toString()});
        }
      }
    }
  }

  public boolean isSingleNode()
  {
    return singleObj;
  }
}
