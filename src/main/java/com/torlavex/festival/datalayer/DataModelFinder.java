package com.torlavex.festival.datalayer;

import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.festival.datalayer.session.DataModelSession;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Provider;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.impl.data.DXLServicesConfigImpl;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for data layer components which require access to the data model.
 */
public interface DataModelFinder {

    /**
     * Get the hierarchy object associated with the given guid.
     */
    public HierarchyObject findHierarchyObject(Guid guid);

    /**
     * Get the hierarchy object associated with the given guid with the option
     * of populating only the metamodel information.
     */
    public HierarchyObject findHierarchyObject(Guid guid, boolean basicInfo);

    /**
     * Get the hierarchy object associated with the given guid using the given
     * query string.
     */
    public HierarchyObject findHierarchyObject(Guid guid, String queryString);

    /**
     * Get the hierarchy object associated with the given guid with the option
     * of populating only the metamodel information, using the given query
     * string.
     */
    public HierarchyObject findHierarchyObject(Guid guid, boolean basicInfo,
            String queryString);

    /**
     * Get the cached hierarchy object associated with the given guid.
     */
    public HierarchyObject findHierarchyObjectIfCached(Guid guid);

    /**
     * Get the root guid associated with a repository Urn.
     */
    public Guid getRootGuid(Urn repositoryUrn);

    /**
     * Both overloads return the utilities of the repository that owns the given guid or urn, not
     * of the current user session.
     */
    public DataModelUtilities getDataModelUtilities(Guid guid);

    public DataModelUtilities getDataModelUtilities(Urn objectUrn);

    /**
     * Implementations may swallow failures here; the shown implementation logs and continues.
     */
    public void discardDataModelCachesForSession(String universalSessionId);

    /**
     * Exposes the live session map entries keyed by DataModelSessionKey; callers iterate but
     * should not assume a snapshot.
     */
    public Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> getDataModelSessionIterator();

    /**
     * Looks up by the universal session id alone, with no repository given.
     */
    public DataModelSession getDataModelSession(String universalSessionId);

    /**
     * Pairs the session id with a repository, for callers needing a session on a specific
     * repository.
     */
    public DataModelSession getDataModelSession(String universalSessionId,
            Urn repositoryUrn);

    /**
     * Return the "stubbed" attribute definition for LastModifiedTime in the
     * repository associated with <code>repositoryUrn</code>.
     * 
     * @param repositoryUrn
     * @return {@link Guid} of the LastModifedTime of AttributeDefinition
     */
    public Guid getLastModifiedTimeAttributeDefinitionGuid(Urn repositoryUrn);

    /**
     * Companions to the LastModifiedTime lookup, each resolved per repository.
     */
    public Guid getLastModifiedOnAttributeDefinitionGuid(Urn repositoryUrn);

    public Guid getLastModifiedByAttributeDefinitionGuid(Urn repositoryUrn);

    /**
     * Runs the named service with argList passed through as a single string.
     */
    public String runOSCLDXLService(String serviceName, String argList);

    /**
     * Takes a resource URI whose embedded urn selects the repository.
     */
    public Collection<String> getAllRequirements(String resourceUri);

    public boolean checkAccess(String resourceUri);

    public Collection<String> getAclInheritingResources(String resourceUri);

    /**
     * attrdefId identifies the attribute definition whose inheritance is followed.
     */
    public Collection<String> getAttributeInheritingRequirements(
            String resourceUri, String attrdefId);

    public String getRepositoryId(Guid guid);

    public UserRecord getUserRecord(String userName);

    public UserRecord getUserResource(String uri);

    /**
     * Settings are kept per user session as an opaque string; getUserSettings returns what was
     * stored.
     */
    public void setUserSettings(String userSettings);

    public String getUserSettings();

    public Map<String, Boolean> getLinkDiscoveryUserSettings();

    public void updateOSLCConfiguration();

    public Map<String, java.lang.String> getServicesForLinkType(String linkURI);

    public Map<String, String> getCalmLinkTypes();

    public String getDisplayString(String linkTypeURI);

    public String getProviderName(String providerURL);

    public Provider getProvider(String serviceDocumentURL);

    public Map<String, DXLServicesConfigImpl> getDXLServices();

    /**
     * Filters uris in place; the collection must be mutable.
     */
    public void filterResources(Collection<String> uris, String filter);

    /**
     * All guids in the set are expected to share one repository, and the set must not be empty.
     */
    public void loadHierarchyObjects(Set<Guid> toLoadProj, String fieldList);

    public boolean linkPointsToKnowRemoteService(String path);

    public List<String> getTargetResources(String linkTypeUri, Resource sourceType);

    public Map<String, String> getGlobalConfigurationServers();

    /**
     * Called for constructing ViewDefinition instance for the specified view
     * 
     * @param docGuid   target document guid
     * @param viewGuid view guid
     * 
     * @return view definition for specified view
     */
    public ViewDefinition getView(Guid docGuid, Guid viewGuid);

}
