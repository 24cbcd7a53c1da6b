/*
 * Represents a container object whose real type is not known. It is built from a guid alone, and
 * every construction is logged as a warning. It passes the hierarchy-object type OBJECT to its
 * ContainerObjectImp superclass. It then overrides nearly the whole object surface so that each
 * call throws an InternalException with reason CODE_INVARIANT_VIOLATION. A few members still act:
 * the position and parent setters and setKind delegate to the superclass, getPrimaryAttribute
 * returns null, toString adds a marker, and the data-manager, state-change and local-reset hooks
 * do nothing. Callers must recognise an instance of this class before using it, because even
 * read-only queries such as isLocked or getKind throw.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Collection;
import java.util.List;

/**
 * Stands in for a hierarchy object of an unknown {@link HierarchyObject.HierarchyObjectType} type.
 * Almost every operation on it is rejected.
 */

public class UnknownObjectImp extends ContainerObjectImp {

    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 7805109078906520974L;

    /**
     * Every instance gets the type OBJECT whatever the guid refers to, and each construction
     * writes one warning to the log, so frequent creation shows up as repeated log lines.
     */
    public UnknownObjectImp(Guid guid) {
        super(guid, HierarchyObjectType.OBJECT);
        LogSystem.warn(getClass(),"Unknown Object Instantiated!");
    }

    /**
     * Returns null instead of throwing, unlike most accessors here, so callers reading the primary
     * attribute get no exception but must handle a null value.
     */
    public String getPrimaryAttribute() {
        return null;
    }

    /**
     * Empty hook: a state change on this object runs with no reaction here, and the superclass
     * version is not called.
     */
    public void notifyBeforeStateChangeInternal(RemoteObject.State toState) {
    }

    /**
     * Delegates to the superclass, but getChildSequence below throws, so a sequence set here
     * cannot be read back through this class.
     */
    @Override
        public void setChildSequence(int childSequence) {
        super.setChildSequence(childSequence);
    }

    /**
     * Delegates to the superclass, while getContainerGuid and getContainer throw, so the value is
     * write-only through this class.
     */
    @Override
        public void setContainerGuid(Guid containerGuid) {
        super.setContainerGuid(containerGuid);
    }

    /**
     * Ignores the manager and does not call the superclass, so nothing is done with the argument,
     * including null.
     */
    @Override
        public void setDataManager(DataObjectManager dataManager) {
    }

    /**
     * Delegates to the superclass even though getKind and getKind(Kind, boolean) below throw, so
     * the kind cannot be read back here.
     */
    @Override
        public void setKind(Kind kind) {
        super.setKind(kind);
    }

    /**
     * Delegates to the superclass, but getParentGuid and getParent throw, so the parent can be set
     * yet not read through this class.
     */
    @Override
        public void setParentGuid(Guid guid) {
        super.setParentGuid(guid);
    }

    public boolean canTakeUpdate() {
        return false; // If we are still unknown, then we can't take updates.
    }

    public boolean needsUpdate() {
        return false;   // We don't need an update since we are unknown.
    }

    /**
     * Does not throw, so it can be used in log and error messages; for example, if the superclass
     * gives "X", this returns "[UNKNOWN OBJECT]:X".
     */
    public String toString() {
        return "[UNKNOWN OBJECT]:" + super.toString();
    }

    public void resetLocalData() {
        // Does nothing.
    }

    /**
     * Each createChild overload throws, whether the kind is given as a Kind or a Kind.KindType and
     * with or without a position, so no child can be added beneath this object.
     */
    public HierarchyObject createChild(Kind theKind, int childPosition) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public HierarchyObject createChild(Kind theKind) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public HierarchyObject createChild(Kind.KindType kindType, int childPosition) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public HierarchyObject createChild(Kind.KindType kindType) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Attribute lookups by definition or display name throw rather than returning null or an empty
     * value, so callers cannot probe for attributes.
     */
    public AttributeValue findAttributeValue(AttributeDefinition ad) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public HierarchyObject findChild(String primaryAttribute) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public int getAbsoluteNumber() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public String getAttribute(AttributeDefinition ad) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public String getAttribute(String displayName) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public List<HierarchyObject> getChildren(boolean basicInfo) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Throws even though setKind accepts a kind; code that asks any object for its kind must
     * exclude this class first.
     */
    public Kind getKind() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Declares ObjectLockFailedException but throws InternalException instead. Since the other
     * methods throw it without a throws clause, it is unchecked, so a catch of
     * ObjectLockFailedException will not handle it.
     */
    public GuidList obtainLock(Guid attributeDefinition) throws ObjectLockFailedException {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void addSpecializedAttributeDefinition(AttributeDefinition ad) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * From here to findAttributeDefinition the messages name the operation, which identifies the
     * failing call from the message alone. The other throwing methods share one generic text, so
     * only the stack trace shows which was called.
     */
    public void addSpecializedKind(Kind kind) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation addSpecializedKind Not Valid on an Unknown Object");
    }

    public AttributeDefinition createSpecializedAttributeDefinition(AttributeDefinition parentDefinition) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation createSpecializedAttributeDefinition Not Valid on an Unknown Object");
    }

    public Kind createSpecializedKind(Kind parentKind) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation createSpecializedKind Not Valid on an Unknown Object");
    }

    public AttributeValue getInheritedAttributeValue(AttributeDefinition specializedAd) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation getInheritedAttributeValue Not Valid on an Unknown Object");
    }

    public AttributeDefinitionImp getSpecialization(AttributeDefinition globalAd, boolean recurse) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation getSpecialization Not Valid on an Unknown Object");
    }

    /**
     * Both getKind overloads throw, with or without a global kind and a recurse flag.
     */
    public Kind getKind(Kind globalKind, boolean recurse) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation getSpecialization Not Valid on an Unknown Object");
    }

    public Collection<AttributeDefinition> getSpecializedAttributeDefinitions() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation getSpecializedAttributeDefinitions Not Valid on an Unknown Object");
    }

    public Collection<Kind> getSpecializedKinds() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation getSpecializedKinds Not Valid on an Unknown Object");
    }

    public void setSpecializedAttributeDefinitions(Collection<AttributeDefinition> attributeDefinitions) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation setSpecializedAttributeDefinitions Not Valid on an Unknown Object");
    }

    public void setSpecializedKinds(Collection<Kind> kinds) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation setSpecializedKinds Not Valid on an Unknown Object");
    }

    /**
     * Throws for any old guid, so a guid change cannot be propagated through this object.
     */
    public void updateDependentGuids(Guid oldGuid) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation updateDependentGuids Not Valid on an Unknown Object");
    }

    /**
     * Protected, so subclasses and same-package code that acquire an attribute value through this
     * method also hit the exception.
     */
    protected AttributeValue acquireAttributeValue(AttributeDefinition ad) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation acquireAttributeValue Not Valid on an Unknown Object");
    }

    public void changeAttribute(AttributeDefinition ad, String value) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation changeAttribute Not Valid on an Unknown Object");
    }

    public void changeAttribute(String displayName, String newValue) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation changeAttribute Not Valid on an Unknown Object");
    }

    public void changePrimaryAttribute(String value) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation changePrimaryAttribute Not Valid on an Unknown Object");
    }

    /**
     * Throws, like the public createChild overloads, so the child-creation path is blocked through
     * this method as well.
     */
    public HierarchyObject createChildImpl(Kind theKind, int childPosition) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation createChildImpl Not Valid on an Unknown Object");
    }

    protected AttributeDefinition findAttributeDefinition(String displayName) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation findAttributeDefinition Not Valid on an Unknown Object");
    }

    /**
     * Throws when the list of child guids is computed, so callers of this protected method cannot
     * walk the children of this object.
     */
    protected List<Guid> getCalculatedChildGuids() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Throws although setChildSequence above delegates, so the order among siblings can be written
     * but not read here.
     */
    public int getChildSequence() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public ContainerObject getContainer() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public Guid getContainerGuid() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * All link and linked-object queries, in both directions, throw rather than returning an empty
     * list or set.
     */
    public List<HierarchyObject> getInLinkedObjects() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public IdentifiableObjectSet<Link> getInLinks() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public List<Link> getLinks() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Lock queries throw, so even checking the lock status or lock type needs a prior check that
     * the object is not of this class.
     */
    public LockStatus getLockStatus() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public LockInfo.LockType getLockType() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public List<HierarchyObject> getOutLinkedObjects() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public IdentifiableObjectSet<Link> getOutLinks() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public HierarchyObject getParent() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public Guid getParentGuid() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public String getSoftDeleteSet() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public AttributeDefinitionImp getSpecializedAttributeDefinition(AttributeDefinition ad) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Deletion is blocked in every form: hardDelete, softDelete and undelete all throw, and so do
     * isHardDeleted and isSoftDeleted.
     */
    public void hardDelete() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public boolean hasAttributeDefinition(AttributeDefinition ad) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public boolean hasAttributeDefinition(String tag) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public boolean hasAttributeValue(AttributeDefinition ad) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public boolean hasAttributeValue(String displayName) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Boolean queries from here on throw instead of answering false, so no check on this object
     * yields a default answer.
     */
    public boolean hasExplicitLock() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public boolean instanceOf(Kind theKind) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public boolean instanceOf(Kind.KindType kindType) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Throws instead of reporting false, so change tracking cannot be queried on this object.
     */
    public boolean isChanged() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public boolean isHardDeleted() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public boolean isLocked() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public boolean isSoftDeleted() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Both moveTo overloads throw, so the object cannot be moved to another parent, with or
     * without a child position.
     */
    public void moveTo(HierarchyObject newParent, int childPosition, MoveOptions options) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void moveTo(HierarchyObject newParent, MoveOptions options) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Server notifications of added or removed children throw, so such a notification aimed at
     * this object raises the exception.
     */
    public void notifyChildAddedAtServer(HierarchyObject child, boolean strictOrdering) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void notifyChildRemovedAtServer(HierarchyObject child) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Throws, as does refreshIfNecessary, while canTakeUpdate and needsUpdate return false, so
     * this object is never brought up to date through these methods.
     */
    public void refresh() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void refreshIfNecessary() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void releaseLock() {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void removeAttributeValue(AttributeDefinition attributeDefinition) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void removeAttributeValue(String displayName) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Throws, so an absolute number cannot be set, just as getAbsoluteNumber cannot read it.
     */
    public void setAbsoluteNumber(int absoluteNumber) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void setAttribute(AttributeDefinition ad, AttributeValue value) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Child guids and link sets cannot be assigned, in contrast with the position and parent
     * setters above, which delegate.
     */
    public void setChildGuids(GuidList list) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void setInLinks(IdentifiableObjectSet<Link> inLinks) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void setOutLinks(IdentifiableObjectSet<Link> inLinks) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public void setSoftDeleteSet(String softDeleteSet) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Throws for any view guid and returns no DeleteOperation.
     */
    public DeleteOperation softDelete(Guid viewGuid) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    public DeleteOperation undelete(UndeleteScope scope, Guid viewGuid) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Throws for every event, so this method never approves an event for this object.
     */
    public void assertValidEvent(RemoteObject.Event event) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }

    /**
     * Throws even for identity comparison, including when the argument is this same object, so
     * code comparing objects by id must exclude this class first.
     */
    public boolean isEqualId(RemoteObject remoteObject) {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Operation Not Valid on an Unknown Object");
    }
}
