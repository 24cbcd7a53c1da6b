/*
 * Assembles OSLC v2 requirement and requirement collection objects from data gathered through the
 * RmCore, RmREST and RmView services passed into each call. Each public method first resolves the
 * request URN to an address, then builds resource shape, service provider and access-control URIs
 * with a fresh OslcUriBuilder. It picks reporting shapes when REPORTING_RR11 or REPORTING_LQE is
 * among the specialisations. The query variant filters the view before reading member URIs, while
 * the plain variant refreshes stale views first and adds external links. Private helpers turn
 * contributor and creator attribute values into UserRecords, reusing one record when both names
 * match.
 */
package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2;

import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datalayer.util.OslcUriBuilder.ResourceShapeType;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV2RequirementCollectionImpl;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV2RequirementImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.oslc.RmAclInfo;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource.Specialisation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * Has no fields, so one instance can serve any number of calls; every service it reads from
 * arrives as an argument.
 */
public class OslcV2ResourceBuilder {
	
	/**
	 * Resolves the URN to an object address, then collects the object's kind, links, public
	 * attributes, picture, soft-delete flag and etag. It adds the containing module's URI and
	 * Prefix attribute and passes everything to one OslcV2RequirementImpl;
	 * additionalAttributeNames only widens the public attribute set.
	 */
	public OslcV2Requirement getRequirement(RmCore rmCore, RmREST rmRest, TorlavexUrn urn, 
			List<String> additionalAttributeNames,
			Collection<Specialisation> specialisations,
			String configContext,
			boolean ignoreOptedinError){

		ObjectAddress objAddress = rmRest.getObjectAddress(urn, configContext, ignoreOptedinError);
		Guid objectGuid = objAddress.getObjectGuid();
		Kind kind = rmCore.getKind(objectGuid);
		// False when specialisations is null; otherwise true only if ALL_FLAG is present, and it
		// only affects the service provider URI.
		boolean hasAllFlag = (specialisations != null) && (specialisations.contains(OslcV2Resource.Specialisation.ALL_FLAG));
		// The || is parenthesised so the null check guards both contains calls; with
		// specialisations {REPORTING_LQE} this is true and the ReportingRequirement shape is
		// chosen below.
		boolean isReporting = (specialisations != null) && (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11) ||
				specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE));
		
		// Attributes are read from the containing document, not the object, so Prefix is the
		// module's value and is the same for every requirement in that module.
		AttributeValueList documentAttrs = rmCore.getAllAttributeValues(objAddress.getDocumentGuid());
		AttributeValue prefix = documentAttrs.getAttributeValue("Prefix");

		
		String moduleUri = rmRest.getUri(objAddress.getDocumentGuid());
		OslcUriBuilder uriBuilder = new OslcUriBuilder();
		// Shape and service provider URIs are built from the URN taken out of the module URI, not
		// from the request URN, which names the object itself.
		TorlavexUrn moduleUrn = UriUtils.extractUrn(moduleUri);
		ResourceShapeType resourceShapeType = (isReporting)?OslcUriBuilder.ResourceShapeType.ReportingRequirement:OslcUriBuilder.ResourceShapeType.Requirement;
		// These predicate mappings and the default predicate are only used to type the internal
		// links gathered below.
		Map<Guid, String> linkModulePredicateUrisMappings = rmCore.getLinkModulePredicateMappings();
		String defaultLinkTypePredicateUri = rmCore.getDefaultLinkPredicateMapping();

		String resourceShapeUri = uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(), resourceShapeType, moduleUrn.toUrnString());
		String serviceProviderUri = uriBuilder.getServiceProviderUri(moduleUrn.toUrnString(),hasAllFlag);
		// The ACL is read per object with a null second argument, while the collection methods
		// read it by URN or by document and view GUIDs.
		RmAclInfo aclInfo = rmCore.getAppliedAclInfo(objectGuid, null);
		String acpUri = uriBuilder.getAcpUri(aclInfo.getResourceUri(),aclInfo.getHash());


		String rdfAboutUrl = rmCore.getUri(objectGuid);
		Collection<OslcLinkTypeGroup> externalLinks = rmCore.getOslcExternalLinks(objectGuid, isReporting);
		Collection<OslcLinkTypeGroup> internalLinks = rmCore.getOslcInternalLinks(objectGuid, linkModulePredicateUrisMappings, defaultLinkTypePredicateUri);
		AttributeValueList avl = rmRest.getPublicAttributeValues(objAddress.getObjectGuid(), additionalAttributeNames);
		
		// Built per call only to translate the CONTRIBUTOR and CREATED_BY keys into the display
		// names under which avl holds those values.
		OslcV2RmRequirementAttributeMapping oslcV2RmAttributeMappings = new OslcV2RmRequirementAttributeMapping();
		UserRecord lastModifiedByUserRecord = getUserRecord(rmCore,avl, oslcV2RmAttributeMappings.getDisplayName("CONTRIBUTOR"));
		// The contributor record is passed in so that, when the same user created and last
		// modified the object, the creator reuses it instead of a second lookup.
		UserRecord createdByUserRecord = getUserRecord(rmCore,avl, oslcV2RmAttributeMappings.getDisplayName("CREATED_BY"), lastModifiedByUserRecord);
		boolean isObjectSoftDeleted = rmCore.isSoftDeleted(objAddress.getObjectGuid());
		DrmlValue pictureDrmlValue = getRequirementPicture(rmRest, objectGuid);
		String etag = rmCore.getEtag(objectGuid);
		
		OslcV2Requirement requirement = new OslcV2RequirementImpl(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, 
				acpUri, objectGuid, kind, prefix, avl, externalLinks, internalLinks, isObjectSoftDeleted, 
				lastModifiedByUserRecord, createdByUserRecord, specialisations, 
				pictureDrmlValue, etag);
		
		return requirement;
	}
	
	/**
	 * Reads the picture value with a null second argument and returns it unchanged.
	 */
	private DrmlValue getRequirementPicture(RmREST rmRest, Guid objectGuid) {
		DrmlValue pictureDrmlValue = rmRest.getPictureValue(objectGuid, null);
		return pictureDrmlValue;
	}

	/**
	 * Forwards to the full overload with ignoreOptedinError set to false.
	 */
	public OslcV2RequirementCollection getRequirementCollectionForQuery(RmCore rmCore, RmREST rmRest, RmView rmView, TorlavexUrn urn, String viewId, String filter, 
			Collection<Specialisation> specialisations,
			String configContext){
		return getRequirementCollectionForQuery(rmCore, rmRest, rmView, urn, viewId, filter,specialisations, configContext, false);
	}
			
	/**
	 * Builds a collection from a filtered view by applying the view, applying the filter string to
	 * it and reading member URIs from the filtered result. Unlike getRequirementCollection, it
	 * does not refresh stale views, requests no additional module attributes and leaves external
	 * links null. Specialisations only steer the shape and the all flag and are not handed to the
	 * collection.
	 */
	public OslcV2RequirementCollection getRequirementCollectionForQuery(RmCore rmCore, RmREST rmRest, RmView rmView, TorlavexUrn urn, String viewId, String filter, 
			Collection<Specialisation> specialisations,
			String configContext,
			boolean ignoreOptedinError){

		// get module and view addresses
		DocumentAddress documentAddress = rmRest.getDocumentAddress(urn, viewId, configContext, ignoreOptedinError);
		
		// The about URI names the document and view pair, while moduleUri below names the document
		// alone.
		String rdfAboutUrl = rmView.getUri(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		
		String moduleUri = rmRest.getUri(documentAddress.getDocumentGuid());
		
		String viewDesc = rmView.getDescription(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		
		// create applied view
		AppliedViewId appliedViewId = rmView.getAppliedViewId(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		boolean hasAllFlag = (specialisations != null) && (specialisations.contains(OslcV2Resource.Specialisation.ALL_FLAG));
		// The returned GUID, not the view GUID of the document address, drives the member URI
		// lookup, so only requirements passing the filter are listed.
		Guid appliedFilterViewGuid = rmView.applyFilter(appliedViewId, filter, hasAllFlag);

		// get requirement URIs
		Set<String> requirementUris = rmRest.getRequirementCollectionRequirementUris(documentAddress.getDocumentGuid(), appliedFilterViewGuid, viewId);
		
		// get module attributes
		List<String> additionalAttributeNames = null;
		// Passing null additional names requests only the default public attributes of the module.
		AttributeValueList avl = rmRest.getPublicAttributeValues(documentAddress.getDocumentGuid(), additionalAttributeNames);
		
		// get upstream links - not implemented
		Collection<OslcLinkTypeGroup> externalLinks = null;
		
		// get view name
		DocumentViewDefinition viewDefinition = (DocumentViewDefinition) rmView.getViewDefinition(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		String viewName = viewDefinition.getViewName();
		OslcUriBuilder uriBuilder = new OslcUriBuilder();
		// Same choice as the isReporting flag elsewhere, written negated: null or no reporting
		// specialisation gives RequirementCollection, while either REPORTING_RR11 or REPORTING_LQE
		// gives ReportingRequirementCollection.
		ResourceShapeType resourceShapeType = (specialisations == null || (!specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11) && !specialisations.contains(Specialisation.REPORTING_LQE)))?OslcUriBuilder.ResourceShapeType.RequirementCollection:OslcUriBuilder.ResourceShapeType.ReportingRequirementCollection;
		// Uses the request URN directly, unlike getRequirement, which derives its URN from the
		// module URI.
		String resourceShapeUri = uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(), resourceShapeType, urn.toUrnString());
		String serviceProviderUri = uriBuilder.getServiceProviderUri(urn.toUrnString(),viewId, hasAllFlag);
		
		// ACL info comes from rmCore by URN here, whereas getRequirementCollection asks rmView
		// with document and view GUIDs.
		RmAclInfo aclInfo = rmCore.getAppliedAclInfo(urn);
		String acpUri = uriBuilder.getAcpUri(aclInfo.getResourceUri(),aclInfo.getHash());

		Kind kind = rmCore.getKind(documentAddress.getDocumentGuid());
		
		OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeCollectionMappings = new OslcV2RmRequirementCollectionAttributeMapping();
		UserRecord lastModifiedByUserRecord = getUserRecord(rmCore,avl, oslcV2RmAttributeCollectionMappings.getDisplayName("CONTRIBUTOR"));
		UserRecord createdByUserRecord = getUserRecord(rmCore,avl, oslcV2RmAttributeCollectionMappings.getDisplayName("CREATED_BY"), lastModifiedByUserRecord);
		String projectUri = rmCore.getProjectUri(documentAddress.getDocumentGuid());
		// hasText is false for null, empty or whitespace-only strings, so viewId "view1" yields
		// the AppliedView type URI, and null or " " yields the Module type URI.
		String rmAppliedViewTypeUri = (StringUtils.hasText(viewId))?Rm.AppliedView.getURI():Rm.Module.getURI();
		OslcV2RequirementCollection requirementCollection = new OslcV2RequirementCollectionImpl(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri, 
				documentAddress.getDocumentGuid(), documentAddress.getViewGuid(), kind, viewName, viewDesc, avl, requirementUris, externalLinks, 
				lastModifiedByUserRecord, createdByUserRecord, projectUri, rmAppliedViewTypeUri);
		return requirementCollection;
	}
	
	/**
	 * Builds the unfiltered collection for a module or one of its views. It gathers URIs, ACL,
	 * description, member URIs, module attributes widened by additionalAttributeNames, external
	 * links scoped by viewId and user records, and passes them with the specialisations to an
	 * OslcV2RequirementCollectionImpl.
	 */
	public OslcV2RequirementCollection getRequirementCollection(RmCore rmCore, RmREST rmRest, RmView rmView, TorlavexUrn urn, String viewId, List<String> additionalAttributeNames,
			Collection<Specialisation> specialisations,
			String configContext,boolean ignoreOptedinError){
		// get module and view addresses
		DocumentAddress documentAddress = rmRest.getDocumentAddress(urn, viewId, configContext, ignoreOptedinError);
		
		// Called before every view read below; moving it later would let the URI, ACL, description
		// and member lookups run before the refresh.
		rmView.refreshStaleViews(documentAddress.getDocumentGuid());

		String rdfAboutUrl = rmView.getUri(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		
		String moduleUri = rmRest.getUri(documentAddress.getDocumentGuid());
		
		OslcUriBuilder uriBuilder = new OslcUriBuilder();
		
		boolean isReporting = (specialisations != null) && (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11) ||
				specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE));
		// Reporting requests, meaning REPORTING_RR11 or REPORTING_LQE, get
		// ReportingRequirementCollection and all others get RequirementCollection, the same
		// outcome as the query variant.
		ResourceShapeType resourceShapeType = (!isReporting)?OslcUriBuilder.ResourceShapeType.RequirementCollection:OslcUriBuilder.ResourceShapeType.ReportingRequirementCollection;
		String resourceShapeUri = uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(), resourceShapeType, urn.toUrnString());
		// The third argument here is the all flag, as in the query builder.
		boolean hasAllFlag = (specialisations != null) && (specialisations.contains(OslcV2Resource.Specialisation.ALL_FLAG));
		String serviceProviderUri = uriBuilder.getServiceProviderUri(urn.toUrnString(),viewId, hasAllFlag);
		
		RmAclInfo aclInfo = rmView.getAppliedAclInfo(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		String acpUri = uriBuilder.getAcpUri(aclInfo.getResourceUri(),aclInfo.getHash());
		
		// Member URIs below come from the address's own view GUID, so every requirement in the
		// view is listed, with no filter applied.
		String viewDesc = rmView.getDescription(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		
		// get requirement URIs
		Set<String> requirementUris = rmRest.getRequirementCollectionRequirementUris(documentAddress.getDocumentGuid(), documentAddress.getViewGuid(), viewId);
		
		// get module attributes
		AttributeValueList avl = rmRest.getPublicAttributeValues(documentAddress.getDocumentGuid(), additionalAttributeNames);
		
		// get upstream links
		Collection<OslcLinkTypeGroup> externalLinks = rmCore.getOslcExternalLinks(documentAddress.getDocumentGuid(), viewId, isReporting);
		
		// get view name
		DocumentViewDefinition viewDefinition = (DocumentViewDefinition) rmView.getViewDefinition(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		String viewName = viewDefinition.getViewName();
		
		Kind kind = rmCore.getKind(documentAddress.getDocumentGuid());
		
		
		OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeCollectionMappings = new OslcV2RmRequirementCollectionAttributeMapping();
		UserRecord lastModifiedByUserRecord = getUserRecord(rmCore,avl, oslcV2RmAttributeCollectionMappings.getDisplayName("CONTRIBUTOR"));
		// As in getRequirement, the creator reuses the contributor record when both attributes
		// hold the same user name.
		UserRecord createdByUserRecord = getUserRecord(rmCore,avl, oslcV2RmAttributeCollectionMappings.getDisplayName("CREATED_BY"), lastModifiedByUserRecord);
		String projectUri = rmCore.getProjectUri(documentAddress.getDocumentGuid());
		// Same rule as the query variant: a viewId with text marks the collection as an applied
		// view, otherwise as a module.
		String rmAppliedViewTypeUri = (StringUtils.hasText(viewId))?Rm.AppliedView.getURI():Rm.Module.getURI();
		OslcV2RequirementCollection requirementCollection = new OslcV2RequirementCollectionImpl(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri, 
				documentAddress.getDocumentGuid(), documentAddress.getViewGuid(), kind, viewName, viewDesc, avl, requirementUris, externalLinks, 
				lastModifiedByUserRecord, createdByUserRecord, specialisations, projectUri, rmAppliedViewTypeUri);
		return requirementCollection;
	}
	
	/**
	 * When the attribute is absent, it returns a placeholder record with an empty user name and
	 * null other fields rather than null; otherwise the record comes from rmCore by user name.
	 */
	private UserRecord getUserRecord(RmCore rmCore, AttributeValueList avl, String attributeName){
		UserRecord userRecord = null;
		String userName = getAttributeValue(avl, attributeName);
		if(userName == null){
			userRecord = new UserRecord("", null, null, null);
		}else{
			userRecord = rmCore.getUserRecord(userName);
		}
		return userRecord;
	}

	/**
	 * Example: contributor "user1" and creator "user1" return the same record object. A creator of
	 * "user2", a null creator or a null existing record falls through to the lookup above, which
	 * builds the empty placeholder for a null name.
	 */
	private UserRecord getUserRecord(RmCore rmCore, AttributeValueList avl, String attributeName, UserRecord existingUserRecord){
		UserRecord userRecord = null;
		String userName = getAttributeValue(avl, attributeName);
		if((userName != null) && (existingUserRecord != null) && (userName.equals(existingUserRecord.getUserName()))){
			userRecord = existingUserRecord;
		}else{
			userRecord = getUserRecord(rmCore, avl, attributeName);
		}
		return userRecord;
	}

	/**
	 * Looks the attribute up by display name and returns the toString of its value, or null when
	 * avl has no such attribute; both getUserRecord overloads treat null as absent.
	 */
	private String getAttributeValue(AttributeValueList avl, String displayName){
		String value  = null;
		AttributeValue av = avl.getAttributeValue(displayName);
		if(av != null){
			value = av.getValue().toString();
		}
		return value;
	}
}
