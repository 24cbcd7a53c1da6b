/*
 * Serves as the root of the hierarchy and the entry point for finding hierarchy objects and
 * type-system entries. Hierarchy object lookups go through the data manager from getManager(),
 * after asserting that the session lock is held. Attribute definitions, enumerations and kinds are
 * delegated to the TypeSystemManager given to the constructor. New attribute definitions and
 * enumerations get a temporary guid built from the repository id of this database's guid. Write,
 * discard and invalidation calls pass through to the manager; invalidateAll also reaches the type
 * system with the same sequence number.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemManager;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DatabaseImp extends ContainerObjectImp implements Database 
{
	/**
	 * Base kinds keyed by kind type; addBaseKind replaces any earlier kind for the same type, and
	 * getBaseKind returns null for a type never added.
	 */
	private final Map<Kind.KindType, Kind>              baseKinds = new HashMap<Kind.KindType, Kind>();
	private final TypeSystemManager typeSystemManager;
   
    private static final long serialVersionUID = 7980966819363620203L;  
	
    public DatabaseImp(Guid guid, DataObjectManager dataManager,TypeSystemManager typeSystemManager )
    {
        super(guid, HierarchyObject.HierarchyObjectType.DATABASE);
        
        this.typeSystemManager = typeSystemManager;
        // Registers the data manager so that getManager() works in every later lookup, write and
        // invalidation call.
        setDataManager(dataManager);
    }
    
    /**
     * Databases are always roots.
     * @return null indicating a root node
     */
    public HierarchyObject getParent()
    {
        return null;
    }

    public Kind getBaseKind(Kind.KindType kindType)
    {
        return baseKinds.get(kindType);
    }
    
    public void addBaseKind(Kind.KindType kindType, Kind baseKind)
    {
        baseKinds.put(kindType, baseKind);
    }
    
    public AttributeDefinition createAttributeDefinition()
    {
    	// The repository id comes from this database's guid, so the temporary guid of the new
    	// definition belongs to the same repository.
    	String repositoryId = UrnUtils.getRepositoryIdFromGuid(getGuid());
        return typeSystemManager.createAttributeDefinition( new TempGuid(repositoryId));
    }

    public HierarchyObject findHierarchyObject(Guid guid )
    {

        // Shorthand for a full lookup: basicInfo false and no query string.
        return findHierarchyObject(guid, false, null);
    }
    /**
     * Fetches the hierarchy object for the given guid through the data manager.
     * Returns null if the server reports that the node does not exist.
     */
    public HierarchyObject findHierarchyObject(Guid guid, boolean basicInfo, String queryString )
    {
        // Callers must already hold the session lock; this assertion is checked before any manager
        // call.
        UserSession.assertSessionLockOwned();

        try
        {
            return  getManager().get(guid, basicInfo, queryString);
            
        }
        catch(ServerException se)
        {
            // Only the NODE_NOT_FOUND reason becomes a null result; a ServerException with any
            // other reason is rethrown unchanged.
            if(ServerException.Reason.NODE_NOT_FOUND == se.getReason())
            {
                return null;
            }
            throw se;
        }
    }

    public HierarchyObject findHierarchyObjectIfCached(Guid guid )
    {
        UserSession.assertSessionLockOwned();
        // Same lock precondition as findHierarchyObject; the lookup goes to the manager's
        // findIfCached rather than get.
        return getManager().findIfCached(guid);

    }
 
    public AttributeDefinition findAttributeDefinition(Guid guid)
    {
        return typeSystemManager.getAttributeDefinition(guid);
    }

    public  AttributeDefinition findGlobalAttributeDefinition(String displayName)
    {
        return typeSystemManager.findGlobalAttributeDefinition(displayName);
    }
    
    public Enumeration createEnumeration()
    {
    	String repositoryId = UrnUtils.getRepositoryIdFromGuid(getGuid());
        // An enumeration is created as an attribute type whose fundamental type is then switched
        // to ENUMERATION; the cast below relies on the created type also implementing Enumeration.
        AttributeType at= typeSystemManager.createAttributeType( new TempGuid(repositoryId));
        at.changeFundamentalType(AttributeDefinition.Type.ENUMERATION);
        return (Enumeration)at;

    }

    public  Enumeration findEnumeration(Guid guid)
    {
        AttributeType at= typeSystemManager.getAttributeType(guid);
        // Returns null both when the guid is unknown and when the type exists but its fundamental
        // type is not ENUMERATION.
        if(at != null && at.getFundamentalType()== AttributeDefinition.Type.ENUMERATION)
        {
            return (Enumeration)at;
        }
        return null;
    }

    public Kind createKind()
    {
        return null;
    }

    public  Kind findKind(Guid guid)
    {
        return typeSystemManager.getKind(guid);
    }
    
    public  Kind findGlobalKind(String displayName)
    {
        return typeSystemManager.findGlobalKind(displayName);
    }

    public  Collection<AttributeDefinition> getGlobalAttributeDefinitions()
    {
        return typeSystemManager.getGlobalAttributeDefinitions();
    }

    public Collection<Enumeration> getGlobalEnumerations()
    {
        // Builds a new list by filtering the global attribute types: for example, three global
        // types of which one is ENUMERATION give a one-element list.
        ArrayList<Enumeration> list = new ArrayList<Enumeration>();

        Collection<AttributeType> typeList = typeSystemManager.getGlobalAttributeTypes();
        
        for(AttributeType at: typeList)
        {
            if(at.getFundamentalType()== AttributeDefinition.Type.ENUMERATION)
            {
                list.add((Enumeration)at);
            }
        }
        return list;
    }
    
    public Collection<Kind> getGlobalKinds()
    {
        return typeSystemManager.getGlobalKinds();
    }
    public void writeAllChanges()
    {
        getManager().writeAllChanges();
        
    }

    public void discardAllChanges()
    {
        getManager().discardAllChanges();
    }

    @Override
    public String toString()
    {
        return "Database:" + getGuid();
    }
    /**
     * Data objects and the type system are invalidated with the same sequence number, data manager
     * first.
     */
    public void invalidateAll(long ersSequence)
    {
    	getManager().invalidateAll(ersSequence);
    	typeSystemManager.invalidateAll(ersSequence);
    }
    
    public void invalidateTypeSystemForDoc(Guid document,long ersSequence)
    {
    	// Only the type system entries for this document are invalidated; the data manager is left
    	// untouched.
    	typeSystemManager.invalidateAllByDoc(document,ersSequence);
   
    }
    
    
    public Guid getLastModifiedOnAttributeGuid()
    {
    	return typeSystemManager.getLastModifiedOnAttributeDefinitionGuid();
    }
    
    public Guid getLastModifiedTimeAttributeGuid()
    {
    	return typeSystemManager.getLastModifiedTimeAttributeDefinitionGuid();
    }
    
   
    public Guid getLastModifiedByAttributeGuid()
    {
    	return typeSystemManager.getLastModifiedByAttributeDefinitionGuid();
    }

	public void loadHierarchyObjects(Set<Guid> guids, String ersQuery) 
    {
		  // Same lock precondition as the single lookups; the returned value is ignored, so the
		  // call is made only for its effect on the manager.
		  UserSession.assertSessionLockOwned();
		  getManager().get(guids, false, ersQuery);
	}
}
