package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;
import java.util.Set;

/**
 * Root container that holds the global types and the cache of hierarchy objects.
 */
public interface Database extends ContainerObject {

    public HierarchyObject findHierarchyObject(Guid guid);

    /**
     * Same as {@link #findHierarchyObject(Guid)} except that you specify whether to load the hierarchy if necessary, and which repository to
     * load it from.
     * @param checkExtensions true to load the hierarchy if necessary
     * @param dcnServer the dcn server to load the hierarchy from
     */
    public HierarchyObject findHierarchyObject(Guid guid, boolean checkExtensions, String dcnServer);

    /**
     * Looks up the object only if it is already cached, without loading it.
     */
    public HierarchyObject findHierarchyObjectIfCached(Guid guid);
    
    public void addBaseKind(Kind.KindType kt, Kind k);

    AttributeDefinition createAttributeDefinition();

    AttributeDefinition findAttributeDefinition(Guid guid);

    AttributeDefinition findGlobalAttributeDefinition(String shortName);

    Collection<AttributeDefinition> getGlobalAttributeDefinitions();

    Enumeration createEnumeration();

    Enumeration findEnumeration(Guid guid);

    Collection<Enumeration> getGlobalEnumerations();

    Kind createKind();

    Kind findKind(Guid guid);

    Kind findGlobalKind(String shortName);

    Collection<Kind> getGlobalKinds();

    Kind getBaseKind(Kind.KindType baseKind);

    void writeAllChanges();

    void discardAllChanges();

    /**
     * Invalidates cached data dated on or before the given time.
     */
    void invalidateAll(long invalidateOnOrBefore);

    void invalidateTypeSystemForDoc(Guid docGuid, long invalidateOnOrBefore);

    public Guid getLastModifiedOnAttributeGuid();

    public Guid getLastModifiedTimeAttributeGuid();

    public Guid getLastModifiedByAttributeGuid();

	/**
	 * Loads the hierarchy objects for the given modules from the named repository.
	 */
	void loadHierarchyObjects(Set<Guid> moduleGuids, String repositoryId);

}
