package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Queued move of an object to a position among the children of a new parent; written as
 * MoveDetails (parent id, position).
 */
public class MoveTreeOperation extends AbstractTreeOperation
{
  private final boolean includeLinks;

  /**
   * @param position zero-based position under newParent, -1 for the end; stored one-based like
   *                 CreateObjectOperationAbsolutePlacement, so -1 becomes 0
   */
  public MoveTreeOperation(HierarchyObject object, HierarchyObject sourceParent, HierarchyObject newParent, int position,
                           boolean includeLinks, Guid viewGuid)
  {
    // Zero-based to one-based: position 0 is stored as 1, position 2 as 3.
    super(OperationType.MOVE, object, sourceParent, newParent, position + 1, viewGuid);
    this.includeLinks = includeLinks;
  }

  public boolean isIncludeLinks()
  {
    return includeLinks;
  }
}
