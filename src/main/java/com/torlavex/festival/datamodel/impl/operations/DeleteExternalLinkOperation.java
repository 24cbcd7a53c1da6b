/*
 * Queues removal of an external link from a hierarchy object as a DELETE_EXTERNAL_LINK operation,
 * keeping the ExternalLink itself so the executor knows which link to delete.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;

public class DeleteExternalLinkOperation extends Operation
{
  private final ExternalLink externalLink;

  public DeleteExternalLinkOperation(HierarchyObject hierarchyObject, ExternalLink externalLink)
  {
    super(OperationType.DELETE_EXTERNAL_LINK, hierarchyObject);
    this.externalLink = externalLink;
  }

  public ExternalLink getExternalLink()
  {
    return externalLink;
  }
}
