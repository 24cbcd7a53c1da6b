/*
 * Records a pending creation of an external link on a hierarchy object as a CREATE_EXTERNAL_LINK
 * operation. The link's name, description, path, url flag, direction, link type and view id travel
 * with it for whatever executes the operation. The hierarchy object goes to the Operation
 * superclass, and every other value is only stored here and read back through getters.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;

public class CreateExternalLinkOperation extends Operation
{
  private final String name, description, path, type;
  private final boolean url;
  private final ExternalLink.Direction direction;

  /**
   * View_Id.
   */
  private String viewId;

  public CreateExternalLinkOperation(HierarchyObject hierarchyObject, String name, String description, String path, boolean url,
                                     ExternalLink.Direction direction, String type, String viewId)
  {
    super(OperationType.CREATE_EXTERNAL_LINK, hierarchyObject);

    this.name = name;
    this.description = description;
    this.path = path;
    this.url = url;
    this.direction = direction;
    this.type = type;

    this.viewId = viewId;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public String getPath()
  {
    return path;
  }

  public boolean isUrl()
  {
    return url;
  }

  public ExternalLink.Direction getDirection()
  {
    return direction;
  }

  /**
   * Named getLinkType because getType on an operation already returns its OperationType.
   */
  public String getLinkType()
  {
    return type;
  }

  public String getViewId()
  {
    return viewId;
  }
}
