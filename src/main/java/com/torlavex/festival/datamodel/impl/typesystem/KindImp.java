/*
 * Describes a kind in the type system: a node linked by parentKind toward a base kind. It carries
 * the attribute definitions its objects may have, a fixed subset that cannot be removed, and user
 * permissions per definition. Child and specialised kinds are built as new objects under a
 * temporary guid, and they copy this kind's definition sets and primary attribute. The change, add
 * and remove methods check the MODIFIED_LOCALLY event and then signal it, while plain setters
 * serve population. Permission lookups fall back from this kind's map to the parent's map, then to
 * the manager's database map, then to no permissions.
 */
package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.datamodel.impl.data.UserPermissionsImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KindImp extends TypeObjectImp
    implements Kind
{
    private TypeObjectManager<Kind> typeObjectManager;
    private static final long serialVersionUID = 6803848340038383386L;
    private KindType baseType;
    private boolean system;
    private boolean privateAttr;
    private boolean unreadable;
    private String shortName;
    private Kind baseKind;
    private Kind parentKind;
    private Kind globalKind;
    private AttributeDefinition primaryAttribute;
    private AttributeDefinition objectNumberAttributeDefinition;
    /**
     * All attribute definitions of the kind. The field is final, so setters and reset change the
     * contents of this set, not the set object.
     */
    private final IdentifiableObjectSet<AttributeDefinition> attributeDefinitions = new IdentifiableObjectSet<AttributeDefinition>();
    /**
     * Subset of definitions that removeAttributeDefinition refuses to remove.
     */
    private final IdentifiableObjectSet<AttributeDefinition> fixedAttributeDefinitions = new IdentifiableObjectSet<AttributeDefinition>();

    /**
     * Permissions keyed by attribute definition guid. Entries are added through addUserPermissions
     * and read first by getUserPermissions(Guid).
     */
    private final Map<Guid, UserPermissions> attrDefUserPermissions = new HashMap<Guid, UserPermissions>();

    @Override
    protected TypeObjectManager<Kind> getManager()
    {
        return typeObjectManager;
    }

    private KindImp(Guid guid, TypeObjectManager<Kind> manager)
    {
        super(guid);
        this.typeObjectManager = manager;
        this.assertTypeSystemImmutability();
        resetLocalData();
    }

    public static KindImp create(UserPermissions userPermissions, Guid guid, TypeObjectManager<Kind> manager)
    {
        KindImp kind = new KindImp(guid, manager);
        return kind;
    }

    /*
     * @see com.torlavex.festival.datamodel.impl.typesystem.TypeObjectImp#resetLocalData()
     */
    public void resetLocalData()
    {
        super.resetLocalData();

        baseType = null;
        system = false;
        privateAttr = false;
        unreadable = false;
        shortName = "";
        baseKind = null;
        parentKind = null;
        globalKind = null;
        primaryAttribute = null;

        // drop the permissions of the definitions being cleared
        for (final AttributeDefinition attributeDefinition : attributeDefinitions)
        {
            attrDefUserPermissions.remove(attributeDefinition.getGuid());
        }
        for (final AttributeDefinition attributeDefinition : fixedAttributeDefinitions)
        {
            attrDefUserPermissions.remove(attributeDefinition.getGuid());
        }
        attributeDefinitions.clear();
        fixedAttributeDefinitions.clear();
    }

    // returns a clone
    public Collection<AttributeDefinition> getAttributeDefinitions()
    {
        // A clone, so callers cannot add or remove definitions on this kind through the result.
        Collection<AttributeDefinition> col = attributeDefinitions.clone();
        return col;
    }

    public boolean isPrivate()
    {
        return privateAttr;
    }

    public void setPrivate(boolean privateAttribute)
    {
        this.privateAttr = privateAttribute;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    public boolean isSystem()
    {
        return system;
    }

    public void setSystem(boolean system)
    {
        this.system = system;
    }

    public KindType getBaseType()
    {
        return baseType;
    }

    public void setBaseType(KindType baseType)
    {
        this.baseType = baseType;
    }

    public Kind getBaseKind()
    {
        return baseKind;
    }

    public void setBaseKind(Kind baseKind)
    {
        this.baseKind = baseKind;
    }

    public Kind getParentKind()
    {
        return parentKind;
    }

    public Kind getGlobalKind()
    {
        return globalKind;
    }

    public void setGlobalKind(Kind explicitKind)
    {
        this.globalKind = explicitKind;
    }

    public void setParentKind(Kind parentKind)
    {
        this.parentKind = parentKind;
    }

    public AttributeDefinition getPrimaryAttribute()
    {
        return primaryAttribute;
    }

    public void setPrimaryAttribute(AttributeDefinition primaryAttribute)
    {
        this.primaryAttribute = primaryAttribute;
    }

    // this is for the convenience of population...
    public void setAttributeDefinitions(IdentifiableObjectSet<AttributeDefinition> defs)
    {
        this.attributeDefinitions.set(defs);
    }

    // returns a clone
    public Collection<AttributeDefinition> getFixedAttributeDefinitions()
    {
        return fixedAttributeDefinitions.clone();
    }

    public boolean isFixed(AttributeDefinition ad)
    {
        return fixedAttributeDefinitions.contains(ad);
    }

    // this is for the convenience of population...
    public void setFixedAttributeDefinitions(IdentifiableObjectSet<AttributeDefinition> fixed)
    {
        this.fixedAttributeDefinitions.set(fixed);
    }

    public void changeShortName(String newShortName)
    {
        assertValidEvent(RemoteObject.Event.MODIFIED_LOCALLY);
        this.shortName = newShortName;
        notifyEvent(RemoteObject.Event.MODIFIED_LOCALLY);
    }

    public Kind createChildKind()
    {
        // A kind still in the new state cannot have children, so the call throws
        // TYPE_SYSTEM_MUST_BE_CREATED.
        if (this.isNew()){
             throw new DataModelException(DataModelException.Reason.TYPE_SYSTEM_MUST_BE_CREATED);
        }

        // The child's temporary guid takes its repository id from the base kind's guid, whereas
        // createSpecializedKind uses the container guid.
        String repositoryId = UrnUtils.getRepositoryIdFromGuid(this.baseKind.getGuid());
        Kind childKind = new KindImp(new TempGuid(repositoryId), getManager());
        childKind.setParentKind(this);
        childKind.setBaseKind(this.baseKind);
        // Cloned sets let the child add or remove definitions without changing this kind's sets.
        childKind.setAttributeDefinitions(this.attributeDefinitions.clone());
        childKind.setFixedAttributeDefinitions(this.fixedAttributeDefinitions.clone());
        childKind.setPrimaryAttribute(this.primaryAttribute);

        return childKind;
    }

    public Kind createSpecializedKind(Guid containerGuid)
    {
        // The container guid sets both the repository of the temporary guid and the child's
        // container.
        String repositoryId = UrnUtils.getRepositoryIdFromGuid(containerGuid);
        Kind childKind = new KindImp(new TempGuid(repositoryId), getManager());
        childKind.setParentKind(this);
        childKind.setBaseKind(this.baseKind);
        childKind.setAttributeDefinitions(this.attributeDefinitions.clone());
        childKind.setFixedAttributeDefinitions(this.fixedAttributeDefinitions.clone());
        childKind.setPrimaryAttribute(this.primaryAttribute);
        childKind.setContainerGuid(containerGuid);
        return childKind;
    }

    public void addAttributeDefinitions(Collection<AttributeDefinition> definitions)
    {
        assertValidEvent(RemoteObject.Event.MODIFIED_LOCALLY);
        // The event is checked and signalled once for the whole batch. Removal, by contrast, goes
        // one definition at a time.
        Iterator<AttributeDefinition> it = definitions.iterator();
        while (it.hasNext())
        {
            AttributeDefinition ad = it.next();
            attributeDefinitions.add(ad);
        }
        notifyEvent(RemoteObject.Event.MODIFIED_LOCALLY);
    }

    public void removeAttributeDefinitions(Collection<AttributeDefinition> definitions)
    {
        Iterator<AttributeDefinition> it = definitions.iterator();
        while (it.hasNext())
        {
            AttributeDefinition ad = it.next();
            // Each removal checks and signals its own event. The first fixed definition throws,
            // and definitions removed before it stay removed.
            removeAttributeDefinition(ad);
        }
    }

    public void addAttributeDefinition(AttributeDefinition definition)
    {
        assertValidEvent(RemoteObject.Event.MODIFIED_LOCALLY);
        attributeDefinitions.add(definition);
        notifyEvent(RemoteObject.Event.MODIFIED_LOCALLY);
    }

    public void removeAttributeDefinition(AttributeDefinition definition)
    {
        if(attributeDefinitions == null)
        {
            return;
        }

        // The fixed check comes before the event check, so removing a fixed definition fails with
        // CANNOT_REMOVE_FIXED_DEFINITION whatever the object's state.
        if(isFixed(definition))
        {
            throw new DataModelException(DataModelException.Reason.CANNOT_REMOVE_FIXED_DEFINITION);
        }
        else
        {
            assertValidEvent(RemoteObject.Event.MODIFIED_LOCALLY);
            attributeDefinitions.remove(definition);
            notifyEvent(RemoteObject.Event.MODIFIED_LOCALLY);
        }
        return;
    }

    public boolean hasAttributeDefinition(AttributeDefinition definition)
    {
        if(attributeDefinitions == null)
            return false;
        return attributeDefinitions.contains(definition);
    }

    public void writeChanges()
    {
        if (this.isState(RemoteObject.State.MODIFIED)){
            TypeObjectManager<Kind> manager = getManager();
            manager.writeChanges(this);
        }
    }

    public AttributeDefinition getAttributeDefinition(String displayName)
    {
        //Returns the definition that matches displayName.
        if (displayName == null) {
            return null;
        }
        Iterator<AttributeDefinition> it = attributeDefinitions.iterator();
        while (it.hasNext()) {
            AttributeDefinition ad = it.next();
            // Returns the first match in the set's iteration order, so with duplicate display
            // names only one is found.
            if (displayName.equals(ad.getDisplayName())) {
                return ad;
            }
        }
        return null;
    }

    public AttributeDefinition getAttributeDefinition(Guid guid)
    {
        //Returns the definition that is a version of guid.
        if (guid == null) {
            return null;
        }
        Iterator<AttributeDefinition> it = attributeDefinitions.iterator();
        while (it.hasNext()) {
            AttributeDefinition ad = it.next();
            // Matches by version, so a guid of any version of a definition finds it.
            if (guid.isVersionOf(ad.getGuid())) {
                return ad;
            }
        }
        return null;
    }
    public boolean isA(Kind thisKind)
    {
        if (thisKind == null) {
            return false;
        }
        if (((Object)thisKind).equals(this)) {
            return true;
        }

        //Walk up this kind's hierarchy looking for thisKind
        Kind aKind = this; 
        // Climbs parent links. Example: C's parent is B, and B's parent is the base A. For
        // C.isA(A), the first step reaches B, which neither matches nor is base, and the next step
        // reaches A and matches. When a kind that is base is reached without a match, the result
        // is false.
        do {
        	aKind = aKind.getParentKind();
            if (((Object)aKind).equals(thisKind)) {
                return true;
            }	
            if (aKind.isBase()) {
            	return false;
            }
        }while(true); // Always return within loop

    }

    public boolean isBase()
    {
        // A kind is the base kind exactly when its baseKind refers to itself.
        return ((Object)this).equals(getBaseKind());
    }

    public boolean isUnreadable()
    {
        return unreadable;
    }

    // For population
    public void setUnreadable(boolean unreadable)
    {
        this.unreadable = unreadable;
    }
    
    public boolean canMove()
    {
    	return baseType.canMove();
    }

    /*
     *  returns guid, display name and whether this is the base kind
     *  
     */
    public String toString()
    {
        return "" + getGuid() + "[" + getDisplayName() + "]" + (isBase() ? "[Base]" : "[Non-Base]");
    }

    public UserPermissions getUserPermissions(Guid attributeDefinitionGuid){
        // The lookup order is this kind's map, then the parent's map, then the manager's database
        // map, then no permissions. A guid stored on this kind therefore overrides the parent's
        // entry.
        UserPermissions userPermissions = attrDefUserPermissions.get(attributeDefinitionGuid);

        if(null != userPermissions){
            return userPermissions;
        }

        // get explicitly from parent if exists
        if(null != parentKind){
            // Reads only the parent's map. For a KindImp parent, that map holds only its own
            // entries, not those of its ancestors.
            userPermissions = parentKind.getUserPermissions().get(attributeDefinitionGuid);
            if(null != userPermissions){
                return userPermissions;
            }
        }

        // get explicitly from database if exists
        final Map<Guid, UserPermissions> databaseAttrDefUserPermissions = ((KindManager) typeObjectManager).getDatabaseAttrDefUserPermissions();
        if(null != databaseAttrDefUserPermissions){
            userPermissions = databaseAttrDefUserPermissions.get(attributeDefinitionGuid);
            if(null != userPermissions){
                return userPermissions;
            }
        }

        //return "no permissions"
        return UserPermissionsImpl.noPermissions;
    }

    public void addUserPermissions(Map<Guid, UserPermissions> attrDefUserPermissions){
        // Entries for guids already present are overwritten by the new values.
        this.attrDefUserPermissions.putAll(attrDefUserPermissions);
    }
    
    // returns a copy
    public Map<Guid, UserPermissions> getUserPermissions(){
        // Returns a copy, so changes made by the caller do not reach this kind's map.
        Map<Guid, UserPermissions> attrDefUserPermissionsCopy = new HashMap<Guid, UserPermissions>();
        attrDefUserPermissionsCopy.putAll(attrDefUserPermissions);
        return attrDefUserPermissionsCopy;
    }

    @Override
    public void setObjectNumberAttributeDefinition(AttributeDefinition objectNumberAttributeDefinition)
    {
        this.objectNumberAttributeDefinition = objectNumberAttributeDefinition;
    }

    @Override
    public AttributeDefinition getObjectNumberAttributeDefinition()
    {
        return objectNumberAttributeDefinition;
    }
    

}
