/*
 * Queues deletion of a link, passing the link object itself to the superclass under DELETE_LINK.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;

public class DeleteLinkOperation extends Operation
{

  public DeleteLinkOperation(HierarchyObject link)
  {
    super(OperationType.DELETE_LINK, link);
  }

}
