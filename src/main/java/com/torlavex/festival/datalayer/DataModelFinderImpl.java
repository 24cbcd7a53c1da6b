/*
 * Resolves data-model lookups and OSLC configuration queries to a DataModelSession from the
 * injected factory, then forwards each call to that session, its root database or its
 * configuration manager. A session is chosen in one of four ways: by the repository URN derived
 * from a guid or resource URI; by the current user's universal session id; by that id plus the
 * default repository URN; or by the repository of the current user's first credential. As a
 * TransactionResourceManager it also writes, discards and commits changes for the session of each
 * credential in the current user session context. Each of those steps is also passed on to the
 * IdentifiableObjectManager.
 */
package com.torlavex.festival.datalayer;

import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datalayer.session.DataModelSession;
import com.torlavex.festival.datalayer.session.DataModelSessionFactory;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Provider;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.impl.data.DXLServicesConfigImpl;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.transaction.GenericServiceTransactionManager;
import com.torlavex.festival.generalservices.transaction.TransactionResourceManager;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataModelFinderImpl implements DataModelFinder, TransactionResourceManager {

    /**
     * The source of every DataModelSession used here, keyed by repository URN, universal session
     * id, or both.
     */
    private final DataModelSessionFactory dataModelSessionFactory;
    /**
     * Receives the transaction context on each write, discard and commit, once for every
     * credential visited.
     */
    private final IdentifiableObjectManager identifiableObjectManager;

    public DataModelFinderImpl(final DataModelSessionFactory dataModelSessionFactory, final IdentifiableObjectManager identifiableObjectManager) {
        this.dataModelSessionFactory = dataModelSessionFactory;
        this.identifiableObjectManager = identifiableObjectManager;
    }

    @Override
    public HierarchyObject findHierarchyObject(Guid guid) {
        // A null guid yields null before any repository lookup. The other overloads derive the
        // repository from the guid with no such check.
        if (null == guid) {
            return null;
        }
        // basicInfo false requests the full object rather than only the metamodel information.
        return findHierarchyObject(guid, false);
    }

    @Override
    public HierarchyObject findHierarchyObject(Guid guid, boolean basicInfo) {

        DataModelSession dataModelSession = getDataModelSession(guid);

        // The lookup runs in the root database of the guid's repository session, with null passed
        // as the query string.
        return dataModelSession.getRootDatabase().findHierarchyObject(guid, basicInfo, null);

    }

    @Override
    public HierarchyObject findHierarchyObject(Guid guid, String queryString) {

        DataModelSession dataModelSession = getDataModelSession(guid);

        // Same as the two-argument overload, but with basicInfo fixed to false and the caller's
        // query string passed through.
        return dataModelSession.getRootDatabase().findHierarchyObject(guid, false, queryString);

    }

    @Override
    public HierarchyObject findHierarchyObject(Guid guid, boolean basicInfo, String queryString) {

        DataModelSession dataModelSession = getDataModelSession(guid);

        return dataModelSession.getRootDatabase().findHierarchyObject(guid, basicInfo, queryString);

    }

    @Override
    public HierarchyObject findHierarchyObjectIfCached(Guid guid) {

        DataModelSession dataModelSession = getDataModelSession(guid);

        // Consults only what the root database already holds for this guid, in the session of the
        // guid's repository.
        return dataModelSession.getRootDatabase().findHierarchyObjectIfCached(guid);
    }

    @Override
    public Guid getRootGuid(Urn repositoryUrn) {
        // The root guid is the guid of the root database in that repository's session.
        return dataModelSessionFactory.getDataModelSession(repositoryUrn).getRootDatabase().getGuid();
    }

    @Override
    public Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> getDataModelSessionIterator()
    {
        return dataModelSessionFactory.getDataModelSessionIterator();
    }

    @Override
    public DataModelUtilities getDataModelUtilities(Guid guid)
    {
        // The repository URN comes from the guid, so the utilities belong to the repository that
        // holds the object.
        Urn respositoryUrn = UrnUtils.getRepositoryUrnFromGuid(guid);
        DataModelSession dMSession = dataModelSessionFactory.getDataModelSession(respositoryUrn);
        return dMSession.getDataModelUtilities();
    }


    @Override
    public DataModelUtilities getDataModelUtilities(Urn objectUrn) {

        // Only the repository id of the object URN is kept and rebuilt into a repository URN. Any
        // two object URNs with the same repository id therefore share one session.
        String repositoryId = objectUrn.getRepositoryId();
        Urn repositoryUrn = UrnUtils.getUrnFromRepository(repositoryId);

        DataModelSession dMSession = dataModelSessionFactory.getDataModelSession(repositoryUrn);
        return dMSession.getDataModelUtilities();
    }

    @Override
    public Guid getLastModifiedTimeAttributeDefinitionGuid(Urn repositoryUrn) {
        // The three LastModified lookups differ only in which attribute guid the repository's root
        // database returns.
        return dataModelSessionFactory.getDataModelSession(repositoryUrn).getRootDatabase().getLastModifiedTimeAttributeGuid();
    }

    @Override
    public Guid getLastModifiedOnAttributeDefinitionGuid(Urn repositoryUrn) {
        return dataModelSessionFactory.getDataModelSession(repositoryUrn).getRootDatabase().getLastModifiedOnAttributeGuid();
    }

    @Override
    public Guid getLastModifiedByAttributeDefinitionGuid(Urn repositoryUrn) {
        return dataModelSessionFactory.getDataModelSession(repositoryUrn).getRootDatabase().getLastModifiedByAttributeGuid();
    }

    /**
     * The guid-based lookups above all pass through here, which maps the guid to its repository
     * URN.
     */
    public DataModelSession getDataModelSession(Guid guid) {
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(guid);
        return dataModelSessionFactory.getDataModelSession(repositoryUrn);
    }

    public DataModelSession getDataModelSession(Urn repositoryUrn)
    {
        return dataModelSessionFactory.getDataModelSession(repositoryUrn);
    }


    /**
     * The session is keyed by universal session id alone, with no repository.
     */
    public DataModelSession getDataModelSession(String universalSessionId) {
        return dataModelSessionFactory.getDataModelSession(universalSessionId);
    }

    public DataModelSession getDataModelSession(String universalSessionId, Urn repositoryUrn) {
        return dataModelSessionFactory.getDataModelSession(universalSessionId, repositoryUrn);
    }

    /**
     * For each credential's session, the root database writes all its changes first, then the
     * manager writes with the same context. With two credentials the manager therefore receives
     * the context twice.
     */
    public void writeChanges(final GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable {
        foreachDataModelSession(new DataModelSessionOperation() {

            @Override
            public void executeAction(DataModelSession dataModelSession)
            {
                LogSystem.debug(getClass(), "writing changes in: {0}", new Object[] {dataModelSession});
                dataModelSession.getRootDatabase().writeAllChanges();
                try
                {
                    identifiableObjectManager.writeChanges(transactionContext);
                }
                catch (Throwable e)
                {
                    // executeAction declares no checked exceptions, so the Throwable is wrapped in
                    // InternalException, which must be unchecked. It ends the loop, and sessions
                    // after the failing one are not visited.
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
                }
            }
        });
    }

    public void discardChanges(final GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable {

        foreachDataModelSession(new DataModelSessionOperation() {
            @Override
            public void executeAction(DataModelSession dataModelSession)
            {
                LogSystem.debug(getClass(), "discarding changes in: {0}", new Object[] {dataModelSession});
                // Same order as writeChanges: the root database discards its changes, then the
                // manager discards with the same context.
                dataModelSession.getRootDatabase().discardAllChanges();
                try
                {
                    identifiableObjectManager.discardChanges(transactionContext);
                }
                catch (Throwable e)
                {
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
                }
            }
        });

    }

    public void commitChanges(final GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext) throws Throwable
    {
        // Sessions are visited here only to drive the manager's commit once per credential. No
        // root database is touched.
        foreachDataModelSession(new DataModelSessionOperation() {
            @Override
            public void executeAction(DataModelSession dataModelSession)
            {
                try
                {
                    // nothing to do for dataModelSession, only the identifiableObjectManager commits
                    identifiableObjectManager.commitChanges(transactionContext);
                }
                catch (Throwable e)
                {
                    throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
                }
            }
        });
    }

    /**
     * Failures are logged and not rethrown, so a caller cannot tell whether the caches were
     * discarded.
     */
    public void discardDataModelCachesForSession(String universalSessionId) {
        try {
            dataModelSessionFactory.discardDataModelCachesForSession(universalSessionId);
        } catch (Exception e) {
            LogSystem.error(DataModelFinderImpl.class,
                    "Error discarding datamodel caches {0}", new Object[] {e});

        }
    }

    /**
     * Although this declares throws Exception, execute can raise only unchecked exceptions.
     */
    private void foreachDataModelSession(DataModelSessionOperation dataModelSessionOperation) throws Exception
    {
        dataModelSessionOperation.execute();
    }

    /**
     * Template for the transaction methods: execute walks the credentials, and each subclass
     * supplies the work done per session.
     */
    private abstract class DataModelSessionOperation
    {
        public abstract void executeAction(DataModelSession dataModelSession);

        public void execute()
        {
            UserSessionContext userSessionContext = UserSession.getUserSessionContext();
            // iterate through open connections, override to do work
            for (Iterator iterator = userSessionContext.getCredentials().iterator(); iterator.hasNext();) {
                Credentials credentials = (Credentials) iterator.next();
                // Each credential yields the session for its repository URN. With no credentials,
                // no action runs at all.
                DataModelSession dataModelSession = dataModelSessionFactory.getDataModelSession(credentials.getRepositoryUrn());
                executeAction(dataModelSession);
            }
        }
    }

    //OSLC methods

    @Override
    public void updateOSLCConfiguration() {
        // The OSLC configuration is refreshed on the session found by universal session id alone.
        DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext().getUniversalSessionIdentifier());
        dataModelSession.updateOSLCConfiguration();

    }

    @Override
    public Map<String, String> getCalmLinkTypes() {

        Urn urn = UrnUtils.getDefaultRepositoryUrn();
        // The session is found by session id plus the default repository URN. As in
        // getGlobalConfigurationServers, the root database is fetched only for its side effect
        // before the configuration manager is read.
        DataModelSession dataModelSession = getDataModelSession(UserSession
                .getUserSessionContext().getUniversalSessionIdentifier(), urn);
        dataModelSession.getRootDatabase();
        return dataModelSession.getConfigurationManager().getCalmLinkTypes();

    }

    @Override
    public Map<String, String> getServicesForLinkType(String linkURI) {
        // Link-type services, display strings and provider lookups all use the session found by
        // universal session id alone.
        DataModelSession dataModelSession = getDataModelSession(UserSession
                .getUserSessionContext().getUniversalSessionIdentifier());
        return dataModelSession.getConfigurationManager().getServicesForLinkType(linkURI);

    }

    @Override
    public String getDisplayString(String linkTypeURI) {
        DataModelSession dataModelSession = getDataModelSession(UserSession
                .getUserSessionContext().getUniversalSessionIdentifier());
        return dataModelSession.getConfigurationManager().getDislayString(linkTypeURI);
    }

    @Override
    public String getProviderName(String providerURL) {
        DataModelSession dataModelSession = getDataModelSession(UserSession
                .getUserSessionContext().getUniversalSessionIdentifier());
        return dataModelSession.getConfigurationManager().getProviderName(providerURL);
    }

    @Override
    public Provider getProvider(String serviceDocumentURL) {
        DataModelSession dataModelSession = getDataModelSession(UserSession
                .getUserSessionContext().getUniversalSessionIdentifier());
        return dataModelSession.getConfigurationManager().getProvider(serviceDocumentURL);
    }

    @Override
    public Map<String, DXLServicesConfigImpl> getDXLServices() {
        // DXL services come from the session of the first credential's repository, with the root
        // database fetched first and its result discarded.
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext());
        dataModelSession.getRootDatabase();

        return dataModelSession.getConfigurationManager().getDXLServices();
    }


    @Override
    public void filterResources(Collection<String> uris, String filter) {
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext().getUniversalSessionIdentifier());
        dataModelSession.filterResources(uris, filter);

    }

    @Override
    public String runOSCLDXLService(String serviceName, String argList) {
        // The DXL service runs in the first credential's session, the same one getDXLServices
        // reads.
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext());
        return dataModelSession.runOSCLDXLService(serviceName, argList);
    }

    private DataModelSession getDataModelSession(UserSessionContext userSessionContext) {
        Urn repositoryUrn = null;
        // The assert runs only with assertions enabled. Without them and with no credentials,
        // repositoryUrn stays null and is passed to getDataModelSession(Urn).
        assert userSessionContext.getCredentials().size() == 1;
        // only the first credential's repository is used
        Iterator iterator = userSessionContext.getCredentials().iterator();
        if (iterator.hasNext())
        {
            Credentials userCreds = (Credentials) iterator.next();
            repositoryUrn = userCreds.getRepositoryUrn();
        }
        final DataModelSession dataModelSession = getDataModelSession(repositoryUrn);

        return dataModelSession;
    }

    @Override
    public boolean checkAccess(String resourceUri) {
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext().getUniversalSessionIdentifier());
        return dataModelSession.checkAccess(resourceUri);
    }

    @Override
    public Collection<String> getAllRequirements(String resourceUri) {
        // The URN embedded in the resource URI supplies the repository id. The session is
        // therefore picked by repository URN alone, independent of the current user session.
        TorlavexUrn urn = UriUtils.extractUrn(resourceUri);
        String repositoryId = urn.getRepositoryId();
        Urn repositoryUrn = UrnUtils.getUrnFromRepository(repositoryId);

        DataModelSession dataModelSession = dataModelSessionFactory.getDataModelSession(repositoryUrn);

        return dataModelSession.getAllRequirements(resourceUri);
    }

    @Override
    public Collection<String> getAclInheritingResources(String resourceUri) {
        // Same URI-to-repository resolution as getAllRequirements.
        TorlavexUrn urn = UriUtils.extractUrn(resourceUri);
        String repositoryId = urn.getRepositoryId();
        Urn repositoryUrn = UrnUtils.getUrnFromRepository(repositoryId);

        DataModelSession dataModelSession = dataModelSessionFactory.getDataModelSession(repositoryUrn);

        return dataModelSession.getAclInheritingResources(resourceUri);
    }

    @Override
    public Collection<String> getAttributeInheritingRequirements(String resourceUri, String attrdefId) {
        // Same URI-to-repository resolution, with the attribute definition id passed through to
        // the session.
        TorlavexUrn urn = UriUtils.extractUrn(resourceUri);
        String repositoryId = urn.getRepositoryId();
        Urn repositoryUrn = UrnUtils.getUrnFromRepository(repositoryId);

        DataModelSession dataModelSession = dataModelSessionFactory.getDataModelSession(repositoryUrn);

        return dataModelSession.getAttributeInheritingRequirements(resourceUri, attrdefId);
    }

    @Override
    public String getRepositoryId(Guid guid) {
        // The id comes from the session of the guid's repository, not from parsing the guid here.
        DataModelSession dataModelSession = getDataModelSession(guid);
        return dataModelSession.getRepositoryId();
    }

    @Override
    public UserRecord getUserRecord(String userName) {
        // User records are looked up in the session found by universal session id alone.
        final DataModelSession dataModelSession = getDataModelSession(UserSession
                .getUserSessionContext().getUniversalSessionIdentifier());

        return dataModelSession.getUserRecord(userName);
    }

    @Override
    public UserRecord getUserResource(String uri) {

        // Like getCalmLinkTypes, this uses the default repository with the session id, and fetches
        // the root database first for its side effect.
        Urn urn = UrnUtils.getDefaultRepositoryUrn();

        DataModelSession dataModelSession= getDataModelSession(UserSession
                .getUserSessionContext().getUniversalSessionIdentifier(), urn);
        dataModelSession.getRootDatabase();

        return dataModelSession.getUserResource(uri);
    }

    @Override
    public String getUserSettings() {
        // Reading and writing user settings both go through the first credential's session, so a
        // value set is read back from that same session.
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext());
        return dataModelSession.getUserSettings();
    }

    @Override
    public void setUserSettings(String userSettings) {
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext());
        dataModelSession.setUserSettings(userSettings);
    }

    @Override
    public Map<String, Boolean> getLinkDiscoveryUserSettings() {
        // Unlike the other user settings, these come from the session found by universal session
        // id, not from the first credential.
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext().getUniversalSessionIdentifier());
        return dataModelSession.getLinkDiscoveryUserSettings();
    }

    @Override
    public void loadHierarchyObjects(Set<Guid> guids, String properties) {

        // guids must be non-empty, or next() throws NoSuchElementException. The first element the
        // set's iterator returns picks the session, and every guid is loaded through that one root
        // database.
        final DataModelSession dataModelSession = getDataModelSession(guids.iterator().next());

        dataModelSession.getRootDatabase().loadHierarchyObjects(guids, properties);


    }

    @Override
    public boolean linkPointsToKnowRemoteService(String path) {
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext().getUniversalSessionIdentifier());
        // Both link-target queries use the configuration manager of the session found by universal
        // session id.
        return dataModelSession.getConfigurationManager().linkPointsToKnowRemoteService(path);
    }

    @Override
    public List<String> getTargetResources(String linkTypeUri, Resource sourceType) {
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext().getUniversalSessionIdentifier());
        return dataModelSession.getConfigurationManager().getTargetReources(linkTypeUri, sourceType);
    }

    @Override
    public Map<String, String> getGlobalConfigurationServers() {
        // Opens the session if this is the first call after login (the lookup by session id alone
        // finds none then); the servers come with the OSLC configuration the root database loads.
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext());
        dataModelSession.getRootDatabase();
        return dataModelSession.getConfigurationManager().getAllGCServers();
    }

    @Override
    public ViewDefinition getView(Guid docGuid, Guid viewGuid)
    {
        final DataModelSession dataModelSession = getDataModelSession(UserSession.getUserSessionContext().getUniversalSessionIdentifier());

        // The view is built by the session found by universal session id. docGuid's repository
        // does not take part in choosing the session.
        ViewDefinition vd = dataModelSession.getView(docGuid, viewGuid);

        return vd;
    }


}
