/*
 * Queues creation of a link from a source hierarchy object to a target that is known only by its
 * guid.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;

public class CreateLinkOperation extends Operation
{
  private final Guid targetGuid;
  
  public CreateLinkOperation (HierarchyObject source, Guid target)
  {
    super(OperationType.CREATE_LINK, source);
    this.targetGuid = target;
    // Besides the CREATE_LINK type given to the superclass, the source also gets a second
    // reference of type ADD_LINK_SOURCE_AUX.
    super.add(new Operation.Reference(OperationType.ADD_LINK_SOURCE_AUX, source));
  }
  
  public Guid getTargetGuid ()
  {
    return this.targetGuid;
  }
}
