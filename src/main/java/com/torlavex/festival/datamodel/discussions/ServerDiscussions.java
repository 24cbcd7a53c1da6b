package com.torlavex.festival.datamodel.discussions;

import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationListener;

/**
 * Server to control Discussions.
 */
public class ServerDiscussions 
implements 
ApplicationListener<InitialConfigurationEvent> {

    /////// FIELDS ///////

    /** Operation Managers, keyed by repository id */
    private static final Map<String, DiscussionsOperationManager> discussionsOperationManagers = new HashMap<String, DiscussionsOperationManager>();

    /** Manager passed on to the operation managers */
    private final IdentifiableObjectManager identifiableObjectManager;

    /////// METHODS ///////

    /**
     * Constructor.
     */
    public ServerDiscussions(IdentifiableObjectManager identifiableObjectManager) {
        // Kept so each operation manager created at startup receives the same object manager.
        this.identifiableObjectManager = identifiableObjectManager;
    }

    /**
     * Creates instances of the Discussions Operation Managers.
     * Repositories without an implementation are skipped.
     */
    @Override
    public void onApplicationEvent(InitialConfigurationEvent applicationEvent) {
        // Only repositories visible in configuration at startup get a manager; lookups for any
        // other repository id return null.
        List<Urn> visibleRepositoryUrns = ConfigurationImpl.getInstance().visibleRepositoryUrns();
        for (Urn repositoryUrn : visibleRepositoryUrns) {
            try {
                // A factory may not support Discussions; that case surfaces as InternalException
                // with reason NOT_IMPLEMENTED.
                ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(repositoryUrn.getRepositoryId());
                DiscussionsOperationManager discussionsOperationManager = factory.makeDiscussionsOperationManager(repositoryUrn.getRepositoryId(), identifiableObjectManager);
                // The manager learns its own repository urn before it is published in the map.
                discussionsOperationManager.setRepositoryUrn(repositoryUrn);
                // Keyed by repository id, so a later urn with the same id replaces the earlier
                // manager.
                discussionsOperationManagers.put(repositoryUrn.getRepositoryId(), discussionsOperationManager);
            }
            catch (InternalException e) {
                // Only NOT_IMPLEMENTED is swallowed; any other internal error aborts startup and
                // leaves managers for later repositories uncreated.
                if (e.getReason()!= InternalException.Reason.NOT_IMPLEMENTED) {
                    throw e;
                }
            }
        }
    }

    /**
     * Gets the discussions operation manager.
     * @param repositoryId a repository id
     * @return the discussions operation manager
     */
    public static DiscussionsOperationManager getDiscussionsOperationManager(String repositoryId) {

        // Returns null for an unknown repository or one whose factory has no Discussions
        // implementation.
        return discussionsOperationManagers.get(repositoryId);  

    }

    /**
     * Gets the discussions operation manager.
     * @param repositoryUrn a repository urn
     * @return the discussions operation manager
     */
    public static DiscussionsOperationManager getDiscussionsOperationManager(Urn repositoryUrn) {

        // Same lookup by the repository id taken from the urn; null when no manager exists.
        return discussionsOperationManagers.get(repositoryUrn.getRepositoryId());   

    }

    /**
     * Gets the discussions operation manager.
     * @param guid A guid to a discussions object
     * @return the discussions operation manager
     */
    public static DiscussionsOperationManager getDiscussionsOperationManager(Guid guid) {

        // The repository is derived from the guid, so a guid from an unmanaged repository yields
        // null.
        String repositoryId = UrnUtils.getRepositoryIdFromGuid(guid);
        return discussionsOperationManagers.get(repositoryId);  

    }

    /**
     * DiscussionsOperationManager implementations manage and execute operations on Discussions.
     */
    public static interface DiscussionsOperationManager {

        /**
         * Set the identifiable object manager.
         *
         * @param identifiableObjectManager The identifiable object manager
         */
        void setIdentifiableObjectManager(IdentifiableObjectManager identifiableObjectManager);

        /**
         * Get the appropriate action operation to execute.
         *
         * @param actionOperationClass The class of the operation to execute
         * @return an action operation of the given class
         */
        AbstractDiscussionsOperation.AbstractDiscussionsActionOperation getActionOperation(Class<? extends AbstractDiscussionsOperation.AbstractDiscussionsActionOperation> actionOperationClass);        

        /**
         * Get the appropriate query operation to execute.
         *
         * @param queryOperationClass The class of the query operation to execute
         * @return a query operation of the given class
         */
        AbstractDiscussionsOperation.AbstractDiscussionsQueryOperation getQueryOperation(Class<? extends AbstractDiscussionsOperation.AbstractDiscussionsQueryOperation> queryOperationClass);

        /**
         * Execute one or more Discussions action operations.
         *
         * @param operations The list of operations to execute
         */
        void executeOperations(List<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation> operations);

        /**
         * Execute a Discussions query operation.
         *
         * @param queryOperation The operation to execute
         */
        void executeDiscussionQueryOperation(AbstractDiscussionsOperation.AbstractDiscussionsQueryOperation queryOperation);

        /**
         * Setter for the repository urn.
         */
        void setRepositoryUrn(Urn repositoryUrn);

        /**
         * Getter for the repository urn.
         *
         * @return the repository urn
         */
        Urn getRepositoryUrn();
    }

}
