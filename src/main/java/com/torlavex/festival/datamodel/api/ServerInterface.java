/*
 * Declares the contract that a repository connection offers to the data model. It receives an
 * object manager, a type-system accessor and a configuration accessor through setters. It then
 * serves hierarchy objects, locks, operations, views, type-system objects, requirements and user
 * data. Most calls identify things by Guid, Urn or URI string. Changes arrive either as Operation
 * objects or as type objects to create, modify or hard-delete. Several void methods take
 * collections, lists or a store object, and those parameters are the only route by which results
 * can come back.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.datamodel.impl.operations.CreateLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ServerInterface
{
	public void setObjectManager(ObjectManager objectManager);
	public void setTypeSystemManager(TypeSystemAccesser typeSystemAccesser);
	public void close();
	public ServerContext suspend();
	public void keepAlive();
	public String getInstanceName();
	public Guid getDatabaseRootNodes();
	public void updateBaseInformation(Database naturalRootNode);
	public void setupHomeDatabase(Database mainDatabaseNode);
	public void initialiseOSLCConfiguration();
	public void loadTree(HierarchyObject container, int levels);
	/**
	 * The Guid type is written here fully qualified, but it is the same Guid imported above.
	 */
	public IdentifiableObjectSet<HierarchyObject> getObjects(Collection<com.torlavex.festival.generalservices.identity.Guid> items, boolean forceLoad,String loadScope);
	/**
	 * Returns a GuidList rather than a single value, so one call can report several Guids. The
	 * scope is given twice, as a Guid and as a LockInfo.LockType.
	 */
	public GuidList lockObject(HierarchyObject object, Guid scopeGuid, LockInfo.LockType scope);
	public void unlockObject(HierarchyObject object);
	/**
	 * Unlike unlockObject, this takes a batch and hands a collection of HierarchyObject back to
	 * the caller.
	 */
	public Collection<HierarchyObject> unlockObjects(Collection<HierarchyObject> items);
	public Signature signBaseline(Guid baselineGuid, String comment, String description, String details, String password);
	/**
	 * createObject, modifyObject and modifyTree accept the base Operation type. Link creation and
	 * deletion below take the dedicated CreateLinkOperation and DeleteLinkOperation types.
	 */
	public void createObject(Operation createHo);
	public HierarchyObject createLocalHierarchyObject(Guid guid,Kind.KindType kind);
	public void modifyObject(Operation moveObject);
	public void modifyTree(Operation changeShare);
	public void createLink(CreateLinkOperation link);
	public void deleteLink(DeleteLinkOperation deleteLinkOperation);
	public void loadModule(Guid moduleGuid);
	
	public ViewDefinition getView(Guid viewGuid, Guid documentGuid);
	/**
	 * Takes the same view and document Guid pair as getView, plus a fragment id and a lastOnly
	 * flag.
	 */
	public ViewContent getViewContent(Guid viewGuid, Guid documentGuid,String fragmentId, boolean lastOnly);
	public Guid getContainingDocument(Guid elementOfInterest);
	public void pingException();
	public Urn getUrn(Guid objectGuid);
	public Guid getGuid(Urn urn);
	/**
	 * Receives the ViewContent as well as lastGuid and the search options, and returns a Guid.
	 * ViewContent declares its own search state, namely the last compared and currently matched
	 * object Guids.
	 */
	public Guid findNext(Guid viewGuid, Guid documentGuid, String startWith, Guid searchParameter, Guid lastGuid, boolean matchCase,
			boolean wrapAround, ViewContent viewContent, boolean searchForward, String searchString);
	public void getDeferredData(List<Guid> loadedGuids, Guid viewId);
	
	/**
	 * The type-system section repeats one pattern for kinds, attribute definitions and attribute
	 * types. Each has a call for the server's Guid set for a module, a load by Guid collection,
	 * and calls to create, modify or hard-delete a single object.
	 */
	public Collection<Guid> getServerKindSet(Guid moduleGuid);
	public void getKinds(Collection<Guid> identifiersToLoad);
	public void createKind(Kind kind);
	public void modifyKind(Kind kind);
	public void hardDeleteKind(Kind kind);
	public Collection<Guid> getServerAttributeDefinitionSet(Guid moduleGuid);
	public void getAttributeDefinitions(Collection<Guid> identifiersToLoad);
	public void createAttributeDefinition(AttributeDefinition attributeDefinition);
	public void modifyAttributeDefinition(AttributeDefinition attributeDefinition);
	public void hardDeleteAttributeDefinition(AttributeDefinition attributeDefinition);
	public Collection<Guid> getServerAttributeTypeSet(Guid moduleGuid);
	public void getAttributeTypes(Collection<Guid> identifiersToLoad);
	public void createAttributeType(AttributeType attributeType);
	public void modifyAttributeType(AttributeType attributeType);
	public void hardDeleteAttributeType(AttributeType attributeType);

	public boolean needsSyncOnInit();
	public IdentifiableObjectSet<HierarchyObject> getProjects();

	public void registerActiveSessions(InstanceIdentifier clientSession, List<String> activeSessions);
	
	public void setConfigurationManager(ConfigurationAccessor loginInfo);

	
	/**
	 * Requirement calls exchange their payloads as plain strings. createRequirement places the new
	 * item relative to a parent Guid through RelativePlacement and returns a String, while the
	 * edit calls return nothing.
	 */
	public String createRequirement(Guid parentGuid, RelativePlacement relativePlacement, String reqData);
	public void editRequirement(Guid guid, String reqData);
	public void editRequirementCollection(Guid guid, Guid documentGuid, String reqColData);
	public String runOSCLDXLService(String serviceURI, String propertiesJson);
	public void filterResources(Collection<String> urlsList, String descriptorsListJson);
	
	public Collection<String> getAllRequirements(String containerUri);
	public boolean checkAccess(String uri);
	public Collection<String> getAclInheritingResources(String Url);
	public Collection<String> getAttributeInheritingRequirements(String Url, String attributeName);
	
	public String getRepositoryId();
	
	public UserRecord getUserResource(String resourceUri);
	public UserRecord getUserRecord(String resourceUri);
	public String getUserSettings();
	public void setUserSettings(String jsonUserSettings);
	/**
	 * Returns void, so the outgoing and incoming collections are the only parameters through which
	 * links can come back to the caller.
	 */
	public void getLinks(final String controlEntityUri, Collection<ExternalLink> outgoing, Collection<ExternalLink> incoming, String predicateNotShacl);
	/**
	 * The boolean result is separate from the data itself, which is exchanged through the supplied
	 * DatabaseConfigurationImpl store.
	 */
	public boolean getDatabaseConfiguration(DatabaseConfigurationImpl databaseConfigurationTemporaryStore);
	public void getVocabularies();
	public Map<String, Boolean> getLinkDiscoveryUserSettings();
}
