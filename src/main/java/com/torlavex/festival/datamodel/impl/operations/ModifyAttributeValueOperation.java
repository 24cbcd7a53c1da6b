package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Queued change of one attribute value; sent as EditObjectAttribute (newVal, objectGuid,
 * attrdefGuid). A null new value removes the value.
 */
public class ModifyAttributeValueOperation extends Operation
{
  private final AttributeDefinition attributeDefinition;
  /**
   * Taken once, so every call returns the same instance (the rollup writer compares them with ==).
   */
  private final Guid attributeDefinitionGuid;
  private final DrmlValue newValue;
  private final Guid viewGuid;

  /**
   * @param viewGuid the view the edit was made in, or null
   */
  public ModifyAttributeValueOperation(HierarchyObject hierarchyObject, AttributeDefinition attributeDefinition,
                                       DrmlValue newValue, Guid viewGuid)
  {
    super(OperationType.VALUE_CHANGE, hierarchyObject);
    this.attributeDefinition = attributeDefinition;
    // Throws NullPointerException at construction when the attribute definition is null.
    this.attributeDefinitionGuid = attributeDefinition.getGuid();
    // Null is kept as given and means the value is removed.
    this.newValue = newValue;
    this.viewGuid = viewGuid;
  }

  public AttributeDefinition getAttributeDefinition()
  {
    return attributeDefinition;
  }

  public Guid getAttributeDefinitionGuid()
  {
    return attributeDefinitionGuid;
  }

  public DrmlValue getNewValue()
  {
    return newValue;
  }

  public Guid getViewGuid()
  {
    return viewGuid;
  }
}
