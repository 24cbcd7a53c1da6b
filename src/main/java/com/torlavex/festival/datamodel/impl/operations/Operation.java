package com.torlavex.festival.datamodel.impl.operations;

import com.torlavex.festival.datamodel.api.HierarchyObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A change queued on the data object manager and sent to the server when changes are written.
 * <p/>
 * An operation references the objects it changes; the first reference is the primary object and
 * gives the operation its type. Further (auxiliary) references, such as the parent an object is
 * added to, let the OperationQueue count every object the operation touches. Operations on the
 * same object that are written together are attached to the first one as rollup operations.
 */
public abstract class Operation
{
  /**
   * What an operation (or a reference) does. The scope decides how the manager sends it: NODE_CREATE
   * and NODE_MODIFY change one object, TREE changes its place in the hierarchy, LINK creates or
   * deletes a link object, and AUXILIARY types only mark the other objects an operation touches.
   */
  public enum OperationType
  {
    /**
     * Ordinals index the count arrays in ModifiedRemoteObject. Adding or reordering constants
     * changes SIZE and the meaning of each slot.
     */
    CREATE(Scope.NODE_CREATE),
    VALUE_CHANGE(Scope.NODE_MODIFY),
    CREATE_EXTERNAL_LINK(Scope.NODE_MODIFY),
    DELETE_EXTERNAL_LINK(Scope.NODE_MODIFY),
    SOFT_DELETE(Scope.TREE),
    HARD_DELETE(Scope.TREE),
    UNDELETE(Scope.TREE),
    MOVE(Scope.TREE),
    COPY(Scope.TREE),
    CREATE_LINK(Scope.LINK),
    DELETE_LINK(Scope.LINK),
    ADD_CHILD_AUX(Scope.AUXILIARY),
    REMOVE_CHILD_AUX(Scope.AUXILIARY),
    ADD_LINK_SOURCE_AUX(Scope.AUXILIARY);

    public enum Scope { NODE_CREATE, NODE_MODIFY, TREE, LINK, AUXILIARY }

    /**
     * Number of operation types, for arrays indexed by ordinal.
     */
    public static final int SIZE = values().length;

    private final Scope scope;

    OperationType(Scope scope)
    {
      this.scope = scope;
    }

    public Scope getScope()
    {
      return scope;
    }

    public boolean isNodeCreate()
    {
      return scope == Scope.NODE_CREATE;
    }

    public boolean isNodeModify()
    {
      return scope == Scope.NODE_MODIFY;
    }
  }

  /**
   * One object an operation changes, and how.
   */
  public static class Reference
  {
    private final OperationType modificationType;
    private final HierarchyObject modifiedObject;

    public Reference(OperationType modificationType, HierarchyObject modifiedObject)
    {
      this.modificationType = modificationType;
      this.modifiedObject = modifiedObject;
    }

    public OperationType getModificationType()
    {
      return modificationType;
    }

    public HierarchyObject getModifiedObjectInstance()
    {
      return modifiedObject;
    }
  }

  /**
   * Index 0 is the primary reference. Nothing here removes or reorders references, so the primary
   * reference never changes once added.
   */
  private final List<Reference> references = new ArrayList<Reference>();
  private final List<Operation> rollupOperations = new ArrayList<Operation>();
  /**
   * Grows by one for each recorded failure; an empty list means none was recorded.
   */
  private final List<Exception> executionExceptions = new ArrayList<Exception>();

  /**
   * For subclasses that add the primary reference themselves, as the first call of add.
   */
  protected Operation()
  {
  }

  protected Operation(OperationType type, HierarchyObject primaryObject)
  {
    // Adds the primary reference, so getType and getPrimaryObject are set from here on.
    add(new Reference(type, primaryObject));
  }

  /**
   * Adds a reference; the first one added is the primary reference.
   */
  protected void add(Reference reference)
  {
    references.add(reference);
  }

  /**
   * The references in the order they were added; index 0 is the primary one.
   */
  public List<Reference> getReferences()
  {
    return Collections.unmodifiableList(references);
  }

  public OperationType getType()
  {
    // Null only while no reference has been added, which can happen after the no-argument
    // constructor.
    return references.isEmpty() ? null : references.get(0).getModificationType();
  }

  public HierarchyObject getPrimaryObject()
  {
    return references.isEmpty() ? null : references.get(0).getModifiedObjectInstance();
  }

  /**
   * Attaches a later operation on the same primary object, to be written with this one.
   */
  public void addRollupOperation(Operation operation)
  {
    // Not checked against this operation's primary object; callers keep that rule.
    rollupOperations.add(operation);
  }

  public List<Operation> getRollupOperations()
  {
    // A read-only view of the live list, so later rollups show in it.
    return Collections.unmodifiableList(rollupOperations);
  }

  /**
   * Records a failure of sending this operation; subclasses undo the local changes the operation
   * made.
   */
  public void addExecutionException(Exception e)
  {
    executionExceptions.add(e);
  }

  public List<Exception> getExecutionExceptions()
  {
    return Collections.unmodifiableList(executionExceptions);
  }

  @Override
  public String toString()
  {
    HierarchyObject primary = getPrimaryObject();
    // Prints null for the guid when there is no primary object.
    return getClass().getSimpleName() + "[" + getType() + " " + (primary == null ? null : primary.getGuid()) + "]";
  }
}
