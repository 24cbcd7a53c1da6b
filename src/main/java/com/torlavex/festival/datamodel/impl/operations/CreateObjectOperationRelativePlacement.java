/*
 * Creates a child placed relative to other content in a view instead of at a numeric index. The
 * kind, view guid and RelativePlacement are fixed at construction. The target view elements and
 * the view fragment are filled in afterwards, through addTargetViewElement and
 * setTargetViewFragment. Those two are the only members that can change after the object is built.
 */
package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;

import java.util.ArrayList;
import java.util.List;

@ImmutableByConvention
public class CreateObjectOperationRelativePlacement extends CreateObjectOperation
{
  final private RelativePlacement relativePlacement;
  /**
   * Starts empty; elements are appended in call order, and this class never removes any.
   */
  final private List<ViewContentElement> targetViewElements = new ArrayList<ViewContentElement>();
  private final Guid viewGuid;
  /**
   * Stays null until setTargetViewFragment is called, because the constructor does not set it.
   */
  private Document.ViewFragment targetViewFragment;

  public CreateObjectOperationRelativePlacement (HierarchyObject parent,
                                                 HierarchyObject newObject,
                                                 Kind kind,
                                                 Guid viewGuid,
                                                 RelativePlacement relativePlacement)
  {
    super(parent, newObject, kind);
    this.relativePlacement = relativePlacement;
    this.viewGuid = viewGuid;
  }

  public RelativePlacement getRelativePlacement ()
  {
    return relativePlacement;
  }

  public void addTargetViewElement (ViewContentElement viewContentElement)
  {
    this.targetViewElements.add(viewContentElement);
  }

  /**
   * Returns the list held by this operation rather than a copy, so changes made by the caller show
   * up here.
   */
  public List<ViewContentElement> getTargetViewElements()
  {
    return this.targetViewElements;
  }

  public Guid getViewGuid()
  {
    return this.viewGuid;
  }

  public void setTargetViewFragment(Document.ViewFragment viewFragment)
  {
    this.targetViewFragment = viewFragment;
  }

  public Document.ViewFragment getTargetViewFragment()
  {
    return this.targetViewFragment;
  }

}
