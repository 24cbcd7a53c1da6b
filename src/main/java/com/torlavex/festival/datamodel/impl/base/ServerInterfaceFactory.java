/*
 * Picks a server-interface factory for a repository id from a list fixed when the class loads. The
 * static block reads a comma-separated list of class names from configuration and instantiates
 * each one, keeping configuration order. getFactory then asks each factory in turn through
 * canConnectTo, and the first to accept supplies the concrete server, attachments, addressing,
 * security, discussions and generic-operations objects through its make methods.
 */
package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.FactoryHelper;
import com.torlavex.festival.generic.ServerGenericOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public abstract class ServerInterfaceFactory {
    private static final ServerInterfaceFactory[] factories;

    static {
        final List<ServerInterfaceFactory> factList = new ArrayList<>();
        final String factoryNames = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SERVER_INTERFACE_FACTORIES);
        // StringTokenizer yields no empty token for adjacent commas, and trim drops surrounding
        // spaces, so "a.B, c.D" gives two factories.
        final StringTokenizer st = new StringTokenizer(factoryNames, ",");
        while (st.hasMoreTokens()) {
            final String factoryClassname = st.nextToken().trim();
            // A configured class that is not a ServerInterfaceFactory fails this cast during class
            // initialization, which makes every lookup unusable.
            final ServerInterfaceFactory factory = (ServerInterfaceFactory) FactoryHelper.createInstance(factoryClassname);
            factList.add(factory);
        }

        factories = factList.toArray(new ServerInterfaceFactory[factList.size()]);
    }

    /**
     * When two factories both accept an id, the one listed earlier in configuration wins.
     */
    public static ServerInterfaceFactory getFactory(final String repositoryId) {
        for (final ServerInterfaceFactory factory : factories) {
            if (factory.canConnectTo(repositoryId)) {
                return factory;
            }
        }
        // Reached when no factory accepts the id, including when the configured list is empty.
        throw new DataModelException(DataModelException.Reason.NO_ADAPTER, repositoryId);
    }

    public abstract ServerInterface makeServerInterface(String serverUrl, String auth, String repositoryId);

    public abstract ServerInterface makeServerInterface(ServerContext serverContext, String repositoryId);

    public abstract ServerAttachments makeAttachmentsInterface(String repositoryId);

    public abstract ServerAddressing makeAddressingInterface(Urn repositoryId);

    public abstract SecurityProvider makeSecurityProviderInterface(String repositoryId);

    public abstract ServerDiscussions.DiscussionsOperationManager makeDiscussionsOperationManager(final String repositoryId, final IdentifiableObjectManager idManager);


    /**
     * getFactory calls this before any make method, so it decides which implementation serves that
     * repository.
     */
    public abstract boolean canConnectTo(String repositoryId);

    public abstract ServerGenericOperations makeGenericOperationsInterface(final String repositoryId);
}
