/*
 * Resolves identifiers and requirement data through a ServerInterface built on each call by the
 * ServerInterfaceFactory registered for a repository id. The guid-based methods derive that id
 * from the guid itself. The URI-based methods always use the default repository. Nothing is
 * cached, so each call builds its own interface.
 */
package com.torlavex.festival.datalayer;

import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.Collection;

public class DataLayerUtils {
    public Urn getUrn(Guid guid) {
        String repositoryId = UrnUtils.getRepositoryIdFromGuid(guid);
        ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(repositoryId);
        // The two trailing arguments are empty strings on every call in this class.
        ServerInterface serverInterface = factory.makeServerInterface(repositoryId, "", "");
        Urn urn = serverInterface.getUrn(guid);
        return urn;
    }

    public Urn getContainerDocument(Guid objectGuid) {
        String repositoryId = UrnUtils.getRepositoryIdFromGuid(objectGuid);
        ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(repositoryId);
        ServerInterface serverInterface = factory.makeServerInterface(repositoryId, "", "");
        Guid containerGuid = serverInterface.getContainingDocument(objectGuid);

        // getUrn derives the repository again from the container guid, so the container gets an
        // interface for its own repository.
        Urn urn = getUrn(containerGuid);
        return urn;
    }

    public void populateLinks(String uri, Collection<ExternalLink> requirementCollectionLinks, Collection<ExternalLink> requirementLinks, String configurationContext) {

        // The uri does not select the repository. The caller's two collections are handed to
        // getLinks unchanged, and nothing is returned here.
        Urn urn = UrnUtils.getDefaultRepositoryUrn();
        String databaseId = urn.getRepositoryId();

        ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(databaseId);
        ServerInterface serverInterface = factory.makeServerInterface(databaseId, "", "");
        serverInterface.getLinks(uri, requirementCollectionLinks, requirementLinks, configurationContext);
    }

    public Collection<String> getAllRequirements(String resourceUri) {
        Urn urn = UrnUtils.getDefaultRepositoryUrn();

        String databaseId = urn.getRepositoryId();
        ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(databaseId);
        ServerInterface serverInterface = factory.makeServerInterface(databaseId, "", "");
        Collection<String> requirementUris = serverInterface.getAllRequirements(resourceUri);
        return requirementUris;
    }


}
