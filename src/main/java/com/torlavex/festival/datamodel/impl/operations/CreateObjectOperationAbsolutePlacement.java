/*
 * Creates a child at a fixed numeric position among its parent's children.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;

public class CreateObjectOperationAbsolutePlacement extends CreateObjectOperation
{
  private final int childSequence;
  
  public CreateObjectOperationAbsolutePlacement (HierarchyObject parent, HierarchyObject newChild, Kind kind, int position)
  {
    super(parent, newChild, kind);
    // Shifts the position up by one, so position 0 gives a childSequence of 1 and position 4 gives
    // 5.
    this.childSequence = position + 1;
  }

  public int getChildSequence ()
  {
    return this.childSequence;
  }
  
}
