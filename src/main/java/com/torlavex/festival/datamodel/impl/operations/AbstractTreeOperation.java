package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation that changes where an object (and its descendants) sits in the hierarchy. The
 * parent it leaves is referenced as REMOVE_CHILD_AUX, the parent it joins as ADD_CHILD_AUX.
 * <p/>
 * When the server has answered, the server interface fills in the view elements that leave
 * (source) and join (target) the view; the manager applies them to the document view and stores
 * the resulting fragments here for the caller.
 */
public abstract class AbstractTreeOperation extends Operation
{
  private final HierarchyObject fromParent;
  private final HierarchyObject toParent;
  private final int childSequence;
  private final Guid viewGuid;
  /**
   * Final and created empty, so the server interface only appends to these lists and never
   * replaces them.
   */
  private final List<ViewContentElement> sourceViewElements = new ArrayList<ViewContentElement>();
  private final List<ViewContentElement> targetViewElements = new ArrayList<ViewContentElement>();
  /**
   * Null until the manager has applied the elements to the document view.
   */
  private Document.ViewFragment sourceViewFragment;
  private Document.ViewFragment targetViewFragment;

  /**
   * @param fromParent    the parent the object leaves, or null
   * @param toParent      the parent the object is placed under, or null
   * @param childSequence the position under toParent, where the operation has one
   * @param viewGuid      the view the change is shown in
   */
  protected AbstractTreeOperation(OperationType type, HierarchyObject primaryObject, HierarchyObject fromParent,
                                  HierarchyObject toParent, int childSequence, Guid viewGuid)
  {
    // The primary reference is added first so it stays at index 0. The REMOVE_CHILD_AUX reference
    // comes next, then ADD_CHILD_AUX.
    super(type, primaryObject);
    this.fromParent = fromParent;
    this.toParent = toParent;
    this.childSequence = childSequence;
    this.viewGuid = viewGuid;
    // A null parent adds no reference. When both parents are the same object, that object gets two
    // references, one of each type.
    if (fromParent != null)
    {
      add(new Reference(OperationType.REMOVE_CHILD_AUX, fromParent));
    }
    if (toParent != null)
    {
      add(new Reference(OperationType.ADD_CHILD_AUX, toParent));
    }
  }

  public HierarchyObject getFromParent()
  {
    return fromParent;
  }

  public HierarchyObject getToParent()
  {
    return toParent;
  }

  public int getChildSequence()
  {
    return childSequence;
  }

  public Guid getViewGuid()
  {
    return viewGuid;
  }

  public void addSourceViewElement(ViewContentElement viewContentElement)
  {
    // Appends without checks, so the same element can appear twice.
    sourceViewElements.add(viewContentElement);
  }

  /**
   * The live list, in the order the elements were added.
   */
  public List<ViewContentElement> getSourceViewElements()
  {
    return sourceViewElements;
  }

  public void addTargetViewElement(ViewContentElement viewContentElement)
  {
    // Appends without checks, in the order given.
    targetViewElements.add(viewContentElement);
  }

  /**
   * The live list; the server interface may reorder it.
   */
  public List<ViewContentElement> getTargetViewElements()
  {
    return targetViewElements;
  }

  public Document.ViewFragment getSourceViewFragment()
  {
    return sourceViewFragment;
  }

  public void setSourceViewFragment(Document.ViewFragment sourceViewFragment)
  {
    this.sourceViewFragment = sourceViewFragment;
  }

  public Document.ViewFragment getTargetViewFragment()
  {
    return targetViewFragment;
  }

  public void setTargetViewFragment(Document.ViewFragment targetViewFragment)
  {
    this.targetViewFragment = targetViewFragment;
  }
}
