package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;

/**
 * Queued move of an object (with its descendants) before, after or below a target object; sent as
 * MoveObject (guid, targetGuid = the to-parent reference object, below = placement).
 */
public class MoveObjectOperationRelativePlacement extends AbstractTreeOperation
{
  private final RelativePlacement relativePlacement;

  /**
   * @param target the object the moved object is placed relative to
   */
  public MoveObjectOperationRelativePlacement(HierarchyObject object, HierarchyObject sourceParent, HierarchyObject target,
                                              RelativePlacement relativePlacement, Guid viewGuid)
  {
    // Child sequence 0: the position comes from the relative placement. The target gets the
    // ADD_CHILD_AUX reference even when the object goes before or after it.
    super(OperationType.MOVE, object, sourceParent, target, 0, viewGuid);
    this.relativePlacement = relativePlacement;
  }

  public RelativePlacement getRelativePlacement()
  {
    return relativePlacement;
  }
}
