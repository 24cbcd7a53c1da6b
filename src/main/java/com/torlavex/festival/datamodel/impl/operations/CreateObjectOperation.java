/*
 * Base for operations that create a child under a parent: it stores the child's Kind and adds two
 * references in a fixed order, the new child as CREATE and then the parent as ADD_CHILD_AUX.
 * getParent and getParentGuid read the reference at index 1, so they rely on the parent being
 * added second.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;

public abstract class CreateObjectOperation extends Operation
{
  protected final Kind kind;
  
  /**
   * The superclass's no-argument constructor runs first, and only then are the CREATE and
   * ADD_CHILD_AUX references added, in that order.
   */
  public CreateObjectOperation (HierarchyObject parent, HierarchyObject newChild, Kind  childKind)
  {
    super.add(new Operation.Reference(OperationType.CREATE, newChild));
    super.add(new Operation.Reference(OperationType.ADD_CHILD_AUX, parent));
    this.kind = childKind;
  }
  
  public Guid getKindGuid ()
  {
    return this.kind.getGuid();
  }
  
  public Guid getParentGuid ()
  {
    return getReferences().get(1).getModifiedObjectInstance().getGuid();
  }
  
  public HierarchyObject getParent ()
  {
    return getReferences().get(1).getModifiedObjectInstance();
  }

}
