/*
 * Builds OSLC v2 view objects for a requirement, a requirement collection, a project and a project
 * area by pulling document, view, ACL, attribute and user data from the RmCore, RmREST and RmView
 * services passed into each call. Each collection or project method resolves a document address or
 * GUID first, then derives the rdf:about, resource shape, service provider and access URIs through
 * a fresh OslcUriBuilder. Attribute values are read by display name from an AttributeValueList,
 * and the contributor's user record is looked up before the creator's so the creator can reuse it
 * when both names match. No state is kept between calls, so results depend only on the arguments
 * and the services.
 */
package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2;

import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datalayer.util.OslcUriBuilder.ResourceShapeType;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV2ProjectImpl;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV2RequirementCollectionImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.oslc.RmAclInfo;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.view.OslcV2Project;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource.Specialisation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * Has no fields, so every method works only on its arguments and the service objects passed in.
 */
public class OslcV2ResourceBuilderOptimised {
	
	/**
	 * Shorter overload that passes a null resourceURI and namespaceVersion and false for
	 * projectAreaIsPublished; includeAll becomes longForm and configContext becomes
	 * previousContext.
	 */
	public OslcV2Requirement getRequirement(RmCore rmCore, RmREST rmRest, TorlavexUrn urn, Collection<Specialisation> specialisations, 
			List<String> additionalAttributeNames,Collection<String> requiredAttrPredicates,
			boolean includeAll, String moduleNamespace, String queryString, RmOSLC oslc,String configContext,
			boolean ignoreOptedinError) {
		return getRequirement(rmCore, rmRest, urn, null, specialisations, additionalAttributeNames,requiredAttrPredicates, includeAll, moduleNamespace, queryString, oslc,configContext,ignoreOptedinError,null,false);
	}

	/**
	 * All the work is delegated to rmRest.getOslcRequirement, which also receives rmRest itself as
	 * an argument; no value is changed on the way in or out.
	 */
	public OslcV2Requirement getRequirement(RmCore rmCore,RmREST rmRest, TorlavexUrn urn, String resourceURI,
			Collection<Specialisation> specialisations, List<String> names,Collection<String> requiredAttrPredicates,
			boolean longForm, String moduleNamespace, String queryString,
			RmOSLC rmOslc,String previousContext,boolean ignoreOptedinError,String namespaceVersion,boolean projectAreaIsPublished) {
		
		// Returns an OSLC Requirement Object containing and abstraction of the RM OSLC Interface data
		OslcV2Requirement oslcV2Requirement = rmRest.getOslcRequirement(rmCore,rmRest,urn, resourceURI, specialisations, names,requiredAttrPredicates, longForm,moduleNamespace,queryString,rmOslc,previousContext,ignoreOptedinError,namespaceVersion,projectAreaIsPublished);
		return oslcV2Requirement;		
	}
	
	/**
	 * Unlike getRequirementCollection, this applies a filter condition to the applied view and
	 * reads member requirements from the filtered view, while rdf:about, description and view name
	 * still come from the unfiltered view; external links are left null.
	 */
	public OslcV2RequirementCollection getRequirementCollectionForQuery(RmCore rmCore, RmREST rmRest, RmView rmView,TorlavexUrn urn, 
			String reqId, String condition, Collection<Specialisation> specialisations){
		// Returns an OSLC RequirementCollection Object containing and abstraction of the RM OSLC Interface data
		
		DocumentAddress documentAddress = rmRest.getDocumentAddress(urn, reqId);
		
		// Build the RdfAbout url
		String rdfAboutUrl= rmView.getUri(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		
		//Build rdfsModule
		String moduleUri = rmRest.getUri(documentAddress.getDocumentGuid());
		
		OslcUriBuilder uriBuilder = new OslcUriBuilder();
		// The module URI is turned into an rdfs module property URI, which is then handed to
		// getPublicAttributeValues when reading the collection's attributes.
		String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(),moduleUri);

		
		// Get the Description
		String viewDesc = rmView.getDescription(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		
		//Filtered conditions
		AppliedViewId appliedViewId = rmView.getAppliedViewId(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		// True only when specialisations is non-null and holds ALL_FLAG; the same flag drives both
		// the filter and the service provider URI below.
		boolean allFlag = specialisations != null && specialisations.contains(Specialisation.ALL_FLAG);
		// The filtered view GUID, not the address's view GUID, is what the requirement URI lookup
		// below uses, so the condition limits which requirements are listed.
		Guid appliedFilterViewGuid=rmView.applyFilter(appliedViewId, condition,allFlag);
		
		// Get the requirements
		Set<String> requirements = rmRest.getRequirementCollectionRequirementUris(documentAddress.getDocumentGuid(),appliedFilterViewGuid,reqId);
		
		// Get the attributes
		List<String> attributes = null;
		// A null attribute-name list and true are passed here, with the module property URI as the
		// property argument.
		AttributeValueList avl = rmRest.getPublicAttributeValues(documentAddress.getDocumentGuid(),attributes,null,true,rmPropertyUri, null);
		
		// External links are not included
		Collection<OslcLinkTypeGroup> links = null;
		
		// Get the view
		DocumentViewDefinition viewDefinition=  (DocumentViewDefinition) rmView.getViewDefinition(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		// The cast requires the view definition to be a DocumentViewDefinition; any other type
		// throws ClassCastException.
		String viewName = viewDefinition.getViewName();
		
		// build resourceShapeUri
		ResourceShapeType resourceShapeType = (specialisations.contains(Specialisation.REPORTING_RR11) || specialisations.contains(Specialisation.REPORTING_LQE))? 
				ResourceShapeType.ReportingRequirementCollection : ResourceShapeType.RequirementCollection;
		// Either REPORTING_RR11 or REPORTING_LQE selects ReportingRequirementCollection here; this
		// method has no separate LQE shape, unlike getRequirementCollection.
		String resourceShapeUri= uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(),resourceShapeType,urn.toUrnString());
		
		// build serviceProviderUri
		String serviceProviderUri= uriBuilder.getServiceProviderUri(urn.toUrnString(), reqId,allFlag);
		
		// build acp
		RmAclInfo aclInfo = rmCore.getAppliedAclInfo(urn);
		// The ACP URI combines the resource URI and hash of the ACL applied at the URN level.
		String acpUri = uriBuilder.getAcpUri(aclInfo.getResourceUri(), aclInfo.getHash());
		
		// Get the kind
		Kind kind = rmCore.getKind(documentAddress.getDocumentGuid());
				
		// The mapping supplies the display names under which the contributor and creator
		// attributes appear in the attribute list.
		OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeCollectionMappings = new OslcV2RmRequirementCollectionAttributeMapping();
		
		// Resolved before the creator so the creator lookup can reuse this record when both
		// attributes hold the same user name.
		UserRecord lastModifiedByUserRecord = getUserRecord(rmCore,avl,oslcV2RmAttributeCollectionMappings.getDisplayName("CONTRIBUTOR"));
		
		UserRecord createdByUserRecord = getUserRecord(rmCore,avl,oslcV2RmAttributeCollectionMappings.getDisplayName("CREATED_BY"),lastModifiedByUserRecord);
		//Set containingProjectArea uri
		String projectUri=rmCore.getProjectUri(documentAddress.getDocumentGuid());
		// A reqId with text marks an applied view; null, empty or whitespace-only reqId marks the
		// whole module.
		String rmAppliedViewTypeUri = (StringUtils.hasText(reqId)? Rm.AppliedView.getURI() : Rm.Module.getURI());

		// Build the requirement collection and return it
		OslcV2RequirementCollection oslcV2RequirementCollection = new OslcV2RequirementCollectionImpl(rdfAboutUrl,moduleUri,resourceShapeUri,serviceProviderUri,acpUri,documentAddress.getDocumentGuid(),documentAddress.getViewGuid() , kind, viewName, viewDesc, avl, requirements, links, lastModifiedByUserRecord, createdByUserRecord,projectUri,rmAppliedViewTypeUri);
		return  oslcV2RequirementCollection;
	}
	
/**
 * Shorter overload that passes a null docUri and false for isRepositoryIdPresent and
 * projectAreaIsPublished, so rdf:about always comes from the view and the LQE branch gets a null
 * project URN.
 */
public OslcV2RequirementCollection getRequirementCollection(RmCore rmCore, RmREST rmRest, RmView rmView,
			TorlavexUrn urn, String reqId, AttributeValueList avl, Collection<Specialisation> specialisations,
			String previousContext, boolean ignoreOptedinError, String projectUri) {
		return getRequirementCollection(rmCore, rmRest, rmView, urn, reqId, null, avl,
				specialisations, previousContext, ignoreOptedinError,false,projectUri,false);
	}	
	
	/**
	 * Resolves the address with the previous configuration context, refreshes stale views of the
	 * document before any view data is read, then gathers URIs, ACL, description, requirements,
	 * external links, kind and user records into one collection object that also carries the
	 * specialisations.
	 */
	public OslcV2RequirementCollection getRequirementCollection(RmCore rmCore, RmREST rmRest, RmView rmView, TorlavexUrn urn, 
			String reqId, String docUri, AttributeValueList avl,Collection<Specialisation> specialisations,String previousContext,boolean ignoreOptedinError,boolean isRepositoryIdPresent,String projectUri,Boolean projectAreaIsPublished){
		
		// Returns an OSLC RequirementCollection Object containing and abstraction of the RM OSLC Interface data
		
		// Get the document/view address
		DocumentAddress documentAddress = rmRest.getDocumentAddress(urn, reqId,previousContext,ignoreOptedinError);
		
		// Refresh stale views
		 rmView.refreshStaleViews(documentAddress.getDocumentGuid());
		
		// Build the RdfAbout url
		String rdfAboutUrl;
		// The caller's docUri is used only when the repository-id flag is set and docUri is
		// non-empty; for example, a null or empty docUri falls back to the view URI even when the
		// flag is true.
		if(isRepositoryIdPresent && (docUri != null && !docUri.isEmpty())) {
			rdfAboutUrl = docUri;
		} else {
			rdfAboutUrl = rmView.getUri(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		}
	
		//Build rdfsModule
		String moduleUri = rmRest.getUri(documentAddress.getDocumentGuid());
		
		
		OslcUriBuilder uriBuilder = new OslcUriBuilder();
		// Here allFlag is true when a reporting specialisation is present, not when ALL_FLAG is,
		// unlike getRequirementCollectionForQuery.
		boolean allFlag = specialisations != null && (specialisations.contains(Specialisation.REPORTING_RR11) || specialisations.contains(Specialisation.REPORTING_LQE));
		
		// build resourceShapeUri
		String resourceShapeUri;
		// LQE takes precedence over RR11: a set holding both REPORTING_LQE and REPORTING_RR11
		// yields LqeReportingRequirementCollection, RR11 alone yields
		// ReportingRequirementCollection, and neither yields RequirementCollection.
		ResourceShapeType resourceShapeType = specialisations.contains(Specialisation.REPORTING_LQE)? 
				ResourceShapeType.LqeReportingRequirementCollection : 
					(specialisations.contains(Specialisation.REPORTING_RR11)? 
							ResourceShapeType.ReportingRequirementCollection : ResourceShapeType.RequirementCollection);
		// build serviceProviderUri
		String serviceProviderUri;
		if (specialisations.contains(Specialisation.REPORTING_LQE)){
			// For LQE the shape and service provider are tied to the project area: its URN is
			// extracted from projectUri only when projectAreaIsPublished is true, otherwise null
			// is passed; the Boolean is unboxed here, so it must be non-null on this branch.
			resourceShapeUri= uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(),resourceShapeType,(projectAreaIsPublished)? UriUtils.extractUrnFromUri(projectUri) : null);
			serviceProviderUri= uriBuilder.getProjectAreaServiceProviderUri((projectAreaIsPublished)? UriUtils.extractUrnFromUri(projectUri) : null);
		}else {
			// Outside LQE the shape and service provider use the collection's own URN, and the
			// service provider also takes reqId and allFlag.
			resourceShapeUri= uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(),resourceShapeType,urn.toUrnString());
			serviceProviderUri= uriBuilder.getServiceProviderUri(urn.toUrnString(), reqId,allFlag);
		}
		
		// build acp
		RmAclInfo aclInfo = rmView.getAppliedAclInfo(documentAddress.getDocumentGuid(),documentAddress.getViewGuid());
		String acpUri = uriBuilder.getAcpUri(aclInfo.getResourceUri(), aclInfo.getHash());
		
		// Get the Description
		String viewDesc = rmView.getDescription(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		
		// Get the requirements
		Set<String> requirements = rmRest.getRequirementCollectionRequirementUris(documentAddress.getDocumentGuid(), documentAddress.getViewGuid(), reqId,isRepositoryIdPresent);
		
		// Get the external links
		Collection<OslcLinkTypeGroup> links = rmCore.getOslcExternalLinks(documentAddress.getDocumentGuid(), reqId);
				
		// Get the view
		DocumentViewDefinition viewDefinition=  (DocumentViewDefinition) rmView.getViewDefinition(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		// Same cast precondition as in getRequirementCollectionForQuery: the definition must be a
		// DocumentViewDefinition.
		String viewName = viewDefinition.getViewName();

		// Get the kind
		Kind kind = rmCore.getKind(documentAddress.getDocumentGuid());
				
		OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeCollectionMappings = new OslcV2RmRequirementCollectionAttributeMapping();
		
		UserRecord lastModifiedByUserRecord = getUserRecord(rmCore,avl,oslcV2RmAttributeCollectionMappings.getDisplayName("CONTRIBUTOR"));
		
		// Reuses the contributor record from the line above when the creator's user name is the
		// same.
		UserRecord createdByUserRecord = getUserRecord(rmCore,avl,oslcV2RmAttributeCollectionMappings.getDisplayName("CREATED_BY"),lastModifiedByUserRecord);
		
		// Same rule as in getRequirementCollectionForQuery: a reqId with text gives the applied
		// view type, otherwise the module type.
		String rmAppliedViewTypeUri = (StringUtils.hasText(reqId)? Rm.AppliedView.getURI() : Rm.Module.getURI());

		// Build the requirement collection and return it
		OslcV2RequirementCollection oslcV2RequirementCollection = new OslcV2RequirementCollectionImpl(rdfAboutUrl,moduleUri,resourceShapeUri,serviceProviderUri,acpUri,documentAddress.getDocumentGuid(),documentAddress.getViewGuid() , kind, viewName, viewDesc, avl, requirements, links, lastModifiedByUserRecord, createdByUserRecord,specialisations,projectUri,rmAppliedViewTypeUri);
		return  oslcV2RequirementCollection;
	}
	
	/**
	 * Builds a project from its GUID: rdf:about and ACL come from rmCore, and title and
	 * description are read from the project's public attributes; the caller supplies the service
	 * provider URI.
	 */
	public OslcV2Project getProject(RmCore rmCore,RmREST rmRest,TorlavexUrn urn,Collection<Specialisation> specialisations ,String serviceProviderUri) {
         
		Guid projectGuid = rmCore.getGuid(urn);
		
			// get RdfAbout
			String rdfAboutUrl = rmCore.getUri(projectGuid);
			
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			// Only REPORTING_LQE selects the ReportingProject shape; REPORTING_RR11 alone still
			// gives the plain Project shape.
			String resourceShapeUri= uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(),specialisations.contains(Specialisation.REPORTING_LQE)?ResourceShapeType.ReportingProject:ResourceShapeType.Project,urn.toUrnString());
			// get ACP
			RmAclInfo aclInfo = rmCore.getAppliedAclInfo(projectGuid,null);
			String acpUri = uriBuilder.getAcpUri(aclInfo.getResourceUri(), aclInfo.getHash());
			
			// get properties
			AttributeValueList avl= rmRest.getPublicAttributeValues(projectGuid, null, null, true, null, null);		
			// Either value is null when the project has no attribute with that display name.
			String title = getAttributeValue(avl,"Name");
			String description =getAttributeValue(avl,"Description");
			
			OslcV2Project oslcV2Project = new OslcV2ProjectImpl(rdfAboutUrl,resourceShapeUri,acpUri,title,description,serviceProviderUri);
			return  oslcV2Project;
	}

/**
 * Differs from getProject in that rdf:about is the caller's url, the shape URI is fixed, an access
 * context URI built from the URN replaces the ACP URI, the service provider is the project-area
 * one, and a last-modified value is included.
 */
public OslcV2Project getProjectArea(RmCore rmCore, RmREST rmRest, TorlavexUrn urn, String url,
		Collection<Specialisation> specialisations) {
	OslcUriBuilder uriBuilder = new OslcUriBuilder();
	String projectAreaServiceProviderUri = uriBuilder.getProjectAreaServiceProviderUri(urn.toUrnString());
	Guid projectGuid = rmCore.getGuid(urn);

	// get RdfAbout
	String rdfAboutUrl = url;
	String resourceShapeUri= "http://jazz.net/ns/process/shapes/ProjectArea";
	OslcUriBuilder oslcUriBuilder = new OslcUriBuilder();
	String accessContextUri= oslcUriBuilder.getAccessContextUri(urn.toUrnString());
	
	// get properties
	AttributeValueList avl= rmRest.getPublicAttributeValues(projectGuid, null, null, true, null, null);		
	String title = getAttributeValue(avl,"Name");
	String description =getAttributeValue(avl,"Description");
	// Passed on as the attribute's raw toString text, or null when that attribute is absent.
	String modified = getAttributeValue(avl,"Last Modified On"); 
	
	OslcV2Project oslcV2ProjectArea = new OslcV2ProjectImpl(rdfAboutUrl,resourceShapeUri,accessContextUri,title,description,projectAreaServiceProviderUri,modified);
	return  oslcV2ProjectArea;
	}

	/**
	 * When the attribute is missing, a placeholder record with an empty user name and null
	 * remaining fields is built instead of calling rmCore.
	 */
	private UserRecord getUserRecord(RmCore rmCore,AttributeValueList avl,String attributeName){
	
		UserRecord userRecord = null;
		
		String userName = getAttributeValue(avl,attributeName);
		if(userName==null) {
			userRecord = new UserRecord("",null,null,null);
		} else {
			userRecord =  rmCore.getUserRecord(userName);
		}
		return userRecord;
	}
	
	/**
	 * Avoids a second rmCore lookup: if this attribute's user name equals existingUserRecord's
	 * name, that record is returned as is.
	 */
	private UserRecord getUserRecord(RmCore rmCore,AttributeValueList avl,String attributeName,UserRecord existingUserRecord){
		
		UserRecord userRecord = null;
		
		String userName = getAttributeValue(avl,attributeName);
		// For example, contributor and creator both set to "u1" give one lookup; a null name, a
		// null existing record or different names fall through to a normal lookup or the
		// placeholder.
		if(userName!=null && existingUserRecord!=null && userName.equals(existingUserRecord.getUserName())) {
			// Reuse the record already looked up for the same user
			userRecord =  existingUserRecord;
		} else {
			userRecord =  getUserRecord(rmCore,avl,attributeName);
		}
		return userRecord;
	}
	
	/**
	 * Finds the attribute by display name and returns its value's toString, or null when no such
	 * attribute exists; avl must not be null.
	 */
	private String getAttributeValue(AttributeValueList avl,String displayName){
		
		String value = null;
		
		AttributeValue av = avl.getAttributeValue(displayName);
		if(av!=null) {
			value =  av.getValue().toString();
		}
		return value;
	}

}
