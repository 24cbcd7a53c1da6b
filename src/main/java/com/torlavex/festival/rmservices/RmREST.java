package com.torlavex.festival.rmservices;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * An interface for the REST and OSLC resource operations of RM: addressing resources by urn,
 * their uris, titles and public attributes, and creating or changing requirements from command xml.
 */
public interface RmREST
{
	/**
	 * Creates a requirement placed relative to the object.
	 */
	public void postRequirementFactory(Guid guid, RelativePlacement placement, String commandXML);

	/**
	 * Changes a requirement as the command xml says.
	 */
	public void putRequirement(Guid guid, String commandXML);

	/**
	 * Changes a requirement collection (a module as seen through a view) as the command xml says.
	 */
	public void putRequirementCollection(Guid moduleGuid, Guid viewGuid, String commandXML);

	/**
	 * @return the uris of the requirements of the collection; a null view means the standard view
	 */
	public Set<String> getRequirementCollectionRequirementUris(Guid moduleGuid, Guid viewGuid, String view);

	/**
	 * The same query, with the flag isRepositoryIdPresent also passed in.
	 */
	public Set<String> getRequirementCollectionRequirementUris(Guid moduleGuid, Guid viewGuid, String view, boolean isRepositoryIdPresent);

	/**
	 * Each overload adds one argument to the one before it: a view id, then a configuration
	 * context, then whether an opted-in error is ignored.
	 */
	public DocumentAddress getDocumentAddress(TorlavexUrn urn);

	public DocumentAddress getDocumentAddress(TorlavexUrn urn, String viewId);

	public DocumentAddress getDocumentAddress(TorlavexUrn urn, String viewId, String configurationContext);

	public DocumentAddress getDocumentAddress(TorlavexUrn urn, String viewId, String configurationContext, boolean ignoreOptedinError);

	/**
	 * Object addresses are overloaded in the same way, but without a view id.
	 */
	public ObjectAddress getObjectAddress(TorlavexUrn urn);

	public ObjectAddress getObjectAddress(TorlavexUrn urn, String configContext);

	public ObjectAddress getObjectAddress(TorlavexUrn urn, String configContext, boolean ignoreOptedinError);

	/**
	 * getUri and getConceptUri take the same urn and view id; getVersionedUrl also takes a
	 * configuration context.
	 */
	public String getUri(TorlavexUrn urn, String viewId);

	public String getConceptUri(TorlavexUrn urn, String viewId);

	public String getVersionedUrl(TorlavexUrn urn, String viewId, String configurationContext);

	/**
	 * The guid forms take no urn; the second also names the view.
	 */
	public String getUri(Guid guid);

	public String getUri(Guid guid, Guid viewGuid);

	/**
	 * @return the uri of the resource a back link of the link type points to, read from the xml
	 */
	public String getBackLinkResourceUri(String linkTypeUri, String xml);

	/**
	 * The longer overload also takes the required attribute predicates, whether all are included,
	 * the module namespace and a node.
	 */
	public AttributeValueList getPublicAttributeValues(Guid guid, List<String> additionalAttributeNames);

	public AttributeValueList getPublicAttributeValues(Guid guid, List<String> additionalAttributeNames, Collection<String> requiredAttrPredicates,
			boolean includeAll, String moduleNamespace, HierarchyObject node);

	/**
	 * The longer overload also takes additional attribute names, as getPublicAttributeValues does.
	 */
	public Collection<AttributeDefinition> getPublicAttributeDefinitions(Guid documentGuid, boolean isRequirement);

	public Collection<AttributeDefinition> getPublicAttributeDefinitions(Guid documentGuid, boolean isRequirement, List<String> additionalAttributeNames);

	/**
	 * @return the destination type of the urn, which must be one of the expected ones
	 */
	public Address.DestinationType verifyAddressType(Set<Address.DestinationType> expectedDestinationTypes, Urn urn);

	/**
	 * These overloads add a configuration context, then whether an opted-in error is ignored.
	 */
	public Address.DestinationType verifyAddressType(Set<Address.DestinationType> expectedDestinationTypes, Urn urn, String configContext);

	public Address.DestinationType verifyAddressType(Set<Address.DestinationType> expectedDestinationTypes, Urn urn, String configContext,
			boolean ignoreOptedInError);

	/**
	 * Takes a single expected type instead of a set, and returns nothing.
	 */
	public void verifyAddressType(Address.DestinationType expectedDestinationType, Urn urn);

	/**
	 * Each overload adds one argument, in this order: whether soft-deleted resources count, a
	 * configuration context, and whether an opted-in error is ignored.
	 */
	public void verifyResourceExists(Address.DestinationType type, TorlavexUrn urn);

	public void verifyResourceExists(Address.DestinationType type, TorlavexUrn urn, boolean allowSoftDeleted);

	public void verifyResourceExists(Address.DestinationType type, TorlavexUrn urn, boolean allowSoftDeleted, String configContext);

	public void verifyResourceExists(Address.DestinationType type, TorlavexUrn urn, boolean allowSoftDeleted, String configContext,
			boolean ignoreOptedinError);

	public Urn getDefaultRepositoryUrn();

	public String getDefaultRepositoryName();

	/**
	 * A title can be asked for by guid or by urn.
	 */
	public String getTitle(Guid guid);

	public String getTitle(Urn urn);

	public String getDescription(Guid guid);

	public String getLinkLabel(Guid guid);

	/**
	 * The second form names the view that the label is made for.
	 */
	public String getLinkLabel(Guid guid, Guid viewGuid);

	/**
	 * @return the picture of the object; node may be null, then the object is looked up by guid
	 */
	public DrmlValue getPictureValue(Guid guid, HierarchyObject node);

	/**
	 * The services the method uses are passed in as rmCore, rmRest and rmOslc, so rmRest may
	 * differ from the instance it is called on.
	 */
	public OslcV2Requirement getOslcRequirement(RmCore rmCore, RmREST rmRest, TorlavexUrn urn, String resourceURI,
			Collection<OslcV2Resource.Specialisation> specialisations, List<String> additionalAttributeNames,
			Collection<String> propertyList, boolean includeAll, String rmPropertyUri, String queryString, RmOSLC rmOslc,
			String configContext, boolean ignoreOptedinError, String projectUri, boolean projectAreaIsPublished);
}
