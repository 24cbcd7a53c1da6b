package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;

/**
 * Queued copy of an object, with or without its descendants, before, after or below a target
 * object; sent as CopyPasteObject (guid, targetGuid, copyTree, below).
 */
public class CopyObjectOperationRelativePlacement extends AbstractTreeOperation
{
  private final RelativePlacement relativePlacement;
  private final boolean includeDescendants;

  /**
   * @param sourceParent the parent of the copied object; the copy leaves the object there, so it is
   *                     not referenced as a parent left
   * @param target       the object the copy is placed relative to
   */
  public CopyObjectOperationRelativePlacement(HierarchyObject object, HierarchyObject sourceParent, HierarchyObject target,
                                              RelativePlacement relativePlacement, boolean includeDescendants, Guid viewGuid)
  {
    super(OperationType.COPY, object, null, target, 0, viewGuid);
    this.relativePlacement = relativePlacement;
    this.includeDescendants = includeDescendants;
  }

  public RelativePlacement getRelativePlacement()
  {
    return relativePlacement;
  }

  public boolean isIncludeDescendants()
  {
    return includeDescendants;
  }
}
