/*
 * Supplies the ERS implementations of each server-side interface the data model requests from a
 * ServerInterfaceFactory: server connections, attachments, addressing, discussions operation
 * managers, security providers and generic operations. canConnectTo decides whether this factory
 * should serve a given repository id. Each make method builds a new object on every call, and most
 * pass their identifier straight to that object's constructor.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generic.ServerGenericOperations;

public class ErsInterfaceFactory extends ServerInterfaceFactory {

	@Override
	public ServerInterface makeServerInterface(String repositoryId, String user, String password) {
		return new ErsServerInterface(repositoryId, user, password);
	}

	@Override
	public ServerInterface makeServerInterface(ServerContext context, String repositoryId) {
		return new ErsServerInterface(context, repositoryId);
	}	

	/**
	 * It returns true if repositoryId starts with "ers-" or is configured as a DOORS ERS
	 * repository, otherwise false.
	 * 
	 * @param repositoryId 
	 */
	@Override
	public boolean canConnectTo(String repositoryId) {
		// A null id is rejected first, so null never reaches startsWith or the configuration
		// lookup.
		if (repositoryId == null) {
			return false;
		} else if (repositoryId.startsWith("ers-")) {
			return true;
		} else {
			// Ids without the prefix match only through the configured repository type. Any other
			// type, including none, gives false.
			Configuration config = ConfigurationImpl.getInstance();
			Configuration.RepositoryType type = config.getRepositoryType(repositoryId);
			if (Configuration.RepositoryType.DOORS_ERS == type) {
				return true;
			}
			return false;
		}
	}

	/**
	 * @return the implementation of the <code>ServerAttachments</code> interface
	 */
	@Override
	public ServerAttachments makeAttachmentsInterface(String serverId) {
		return new ErsAttachments(serverId);
	}

	/**
	 * @return the implementation of the <code>ServerAddressing</code> interface
	 */
	@Override
	public ServerAddressing makeAddressingInterface(Urn urn) {
		return new ErsAddressing(urn);
	}
	
	@Override
	public ServerDiscussions.DiscussionsOperationManager makeDiscussionsOperationManager(String serverAndItemIdentifier, IdentifiableObjectManager identifiableObjectManager) {
		// A new communications object is created for each manager, so no two managers returned
		// here share one.
		ErsDiscussionsServerCommunicationsImpl ersDiscussionsServerCommunicationsImpl = 
			new ErsDiscussionsServerCommunicationsImpl();
		
		ErsDiscussionsOperationManager ersDiscussionsOperationManager = new ErsDiscussionsOperationManager(ersDiscussionsServerCommunicationsImpl);
		// The object manager is set before the manager is returned, so callers never receive a
		// manager that lacks it.
		ersDiscussionsOperationManager.setIdentifiableObjectManager(identifiableObjectManager);
		 
		return ersDiscussionsOperationManager;
	}

	@Override
	public SecurityProvider makeSecurityProviderInterface(String serverAndItemIdentifier) {
		return new ErsSecurityProvider(serverAndItemIdentifier);
	}

	@Override
	public ServerGenericOperations makeGenericOperationsInterface(String repositoryId) {
		return new ErsGenericOperations(repositoryId);
	}
	
	
}
