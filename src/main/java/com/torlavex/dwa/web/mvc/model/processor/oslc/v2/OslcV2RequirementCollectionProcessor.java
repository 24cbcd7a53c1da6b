/*
 * Serves OSLC v2 requirement collection resources (modules): GET renders a collection, PUT applies
 * edits to it, and POST is handed to notSupported. GET and PUT start the same way: they resolve
 * the request urn and configuration context, check that the address is an existing module, and
 * read its public attribute values filtered by oslc.properties. Then they build the collection
 * through OslcV2ResourceBuilderOptimised. Members are queried only when the properties select
 * nested properties under the uses property. PUT also checks content type and ETag, turns the
 * request RDF into a command list, and rebuilds the collection so the response shows the state
 * after the write. Any UncheckedException becomes an RDF/XML error view.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.query.DoorsQueryWriter;
import com.torlavex.dwa.web.mvc.model.query.Properties;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilderOptimised;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2PutByPropertyUtils;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.datamodel.impl.data.ShapesImpl.ShapesType;
import com.torlavex.festival.generalservices.addressing.Address.DestinationType;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource.ResourceType;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.oslc.parser.OslcParser;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2PropertyByNameParser;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectProperty;
import com.torlavex.festival.generalservices.oslc.v2.parser.writer.OslcV2PropertyByNameWriterImpl;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource.Specialisation;
import com.torlavex.festival.widget.WebConstants.HttpParameter;
import com.torlavex.festival.widget.WebConstants.HttpRequestMethod;
import com.torlavex.festival.widget.WebConstants.MimeType;
import com.torlavex.festival.widget.WebConstants.OslcV2GetRequirementCollectionViewDefinition;
import com.torlavex.festival.widget.WebConstants.OslcV2PutRequirementCollectionViewDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * Processor for a single module addressed as a requirement collection; the services passed to the
 * constructor are held by the base class and read back through getters or the inherited rmCore and
 * trackedResourceSetBuilder fields.
 */
public class OslcV2RequirementCollectionProcessor extends
		AbstractOslcV2ResourceProcessor implements ResourceProcessor {

	public OslcV2RequirementCollectionProcessor(final RmREST rmRest, final RmOSLC rmOslc, final RmView rmView, final RmCore rmCore, final TrackedResourceSetBuilder trackedResourceSetBuilder) {
		super(rmRest, rmOslc, rmView, rmCore, trackedResourceSetBuilder);
	}

	@Override
	public Set<String> getSupportedRequestMethods() {

		// A new set is built on every call and wrapped as unmodifiable, so callers cannot add
		// methods. POST is left out even though post() is overridden, because that override only
		// returns notSupported.
		Set<String> supportedMethods = new HashSet<String>();
		supportedMethods.add(HttpRequestMethod.GET.name());
		supportedMethods.add(HttpRequestMethod.PUT.name());
		final Set<String> unmodifiedMethods = Collections
				.unmodifiableSet(supportedMethods);

		return unmodifiedMethods;
	}

	@Override
	public ModelAndView get(
			final KeyValueStore<String, String> requestDetails,
			final KeyValueStore<String, String> requestHeaders,
			final KeyValueStore<String, String> requestParams) {

		ModelAndView modelAndView = null;

		try {
			final TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails,
					requestParams);

			final String configContext = getConfigContext(requestParams,
					requestHeaders);

			// The original request URL is handed to the builder as the resource URI, separately
			// from the requestUrl detail used for RDF_ABOUT_URL below.
			String resourceURI = requestDetails.getValue("originalRequestUrl");
			// Header values are lowercased so that the LQE check below matches regardless of the
			// case the client sent.
			Collection<String> userAgent = RequestUtils.toLowerCase(requestHeaders.getValues("user-agent"));
			boolean isRepositoryIdPresentInRequest = false;
			// A repository id counts as present only when the requested urn carries a non-empty one
			// (the path form and the ?urn= form alike); otherwise the flag stays false.
			if (urn.getRepositoryId() != null && !urn.getRepositoryId().isEmpty())
				isRepositoryIdPresentInRequest = true;
			// Collection.contains compares whole header values, so only a user agent exactly equal
			// to lqe/1.0 after lowercasing, with no configuration context, relaxes the opted-in
			// checks. For example, "LQE/1.0" qualifies, but "LQE/1.0 extra" does not.
			boolean ignoreOptedinError = false;
			if (null != userAgent && (userAgent.contains("lqe/1.0")) && (null == configContext || configContext.isEmpty()))
				ignoreOptedinError = true;
			// Both checks run before any document lookup, so a urn that is not a module, or does
			// not exist, never reaches the attribute reads below.
			RequestUtils.verifyAddressType(getRmRest(), DestinationType.MODULE, urn, "urn", configContext, ignoreOptedinError);
			RequestUtils.verifyResourceExists(getRmRest(), DestinationType.MODULE, urn, null, false, configContext, ignoreOptedinError);

			final String contentType = getContentType(requestHeaders);

			final Collection<Specialisation> specialisations = RequestUtils
					.getSpecialisations(requestDetails, requestHeaders,
							requestParams);

			final String viewId = RequestUtils.getRequestValue(requestDetails,
					requestParams, "view", true);

			// Unlike PUT, which passes an empty view, GET resolves the address with the requested
			// view id.
			final DocumentAddress docAddress = getRmRest().getDocumentAddress(
					urn, viewId, configContext, ignoreOptedinError);

			
			Shapes shape = null;
			String accessContext = null;
			String projectAreaUri = null;
			String projectUri = null;
			Boolean containingProjectExportedAsPA = false;
			// projectUri stays null when the document has no containing project; later steps treat
			// a null projectUri as "no project".
			HierarchyObject ho = rmCore.getProject(docAddress.getDocumentGuid());
			if (null != ho)
				projectUri = ho.getUri(); 
			// Add shapes to the RM Reporting namespace
			if (specialisations.contains(Specialisation.REPORTING_RR11))
			{
				// RR11 reporting gets only the reporting shape; access context and project area
				// stay null.
				shape = getRmCore().getShapes(ShapesType.REPORTING.getId());
			}
			else if (specialisations.contains(Specialisation.REPORTING_LQE))
			{
				shape = getRmCore().getShapes(ShapesType.REPORTING.getId());
					// A project urn is derived only from a non-empty project URI. Otherwise null
					// is passed to getProjectAreaUri.
					String projectUrn = null != projectUri && projectUri.length() > 0 ? UriUtils.extractUrn(projectUri).toUrnString() : null;
					projectAreaUri = getUriBuilder().getProjectAreaUri(projectUrn);
					// All four conditions must hold: a project exists, the lowest bit of its
					// working sets is set, a project area URI was produced, and that area is
					// already in the tracked resource feed. For example, getWorkingSets() of 5
					// (binary 101) passes the bit test, while 4 (binary 100) fails it.
					containingProjectExportedAsPA = (null != ho) && (1 == (1 & ho.getWorkingSets())) && (null != projectAreaUri) && trackedResourceSetBuilder.projectAreaExistsInFeed(projectAreaUri);

					// Per-project access context and project area are kept only when the database
					// is configured to generate project areas and the project is exported.
					// Otherwise both values are replaced by the defaults from the no-argument
					// builders.
					if (DatabaseConfigurationImpl.getInstance().generateProjectAreasForProjects() && containingProjectExportedAsPA)
					{
						accessContext = getUriBuilder().getAccessContextUri(projectUrn);
					}
					else
					{
						projectAreaUri = getUriBuilder().getProjectAreaUri();
						accessContext  = getUriBuilder().getAccessContextUri();
					}
			}
			
			
			String oslcWhere = requestParams
					.getValue("oslc.where");
			String oslcPrefix = requestParams
					.getValue("oslc.prefix");
			String oslcProperties = requestParams
					.getValue("oslc.properties");
			
			String requestUrl = requestDetails.getValue(HttpParameter.requestUrl.name());
			String requestQueryString = requestDetails.getValue(HttpParameter.queryString.name());	
			// The query URL is the request URL plus "?" and the raw query string when there is
			// one. For example, /m with a=b becomes /m?a=b, and with no query string it stays /m.
			String requestQueryUrl = requestUrl + (requestQueryString != null ? "?"+requestQueryString : "");
			
			String moduleUri = getRmRest().getUri(docAddress.getDocumentGuid());
			
			OslcV2ResourceBuilderOptimised oslcV2ResourceBuilderOptimised = new OslcV2ResourceBuilderOptimised();
			
			
			final String view = requestParams.getValue("view");
			
			
			
			// The display names mapped for collections are always requested, in addition to
			// whatever oslc.properties selects.
			List<String> additionalAttributeNames = getOslcV2RdfResourceGeneratorOptimised().getRequirementCollectionAttributeMapping().getDisplayNames();
			String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);
	
			// The query object parses prefix, where and properties against the module's rdfs
			// namespace; its Properties drive both the attribute filter and the member query.
			DoorsQueryWriter queryObject = getQueryObject(docAddress.getDocumentGuid(), rmPropertyUri, oslcPrefix, oslcWhere, oslcProperties);

			
			Properties properties = queryObject.getProperties();
			Collection<String> propertyList = null==properties ? null : properties.getPropertyCollection();
			// With no parsed properties every attribute is output. GET calls outputAll(false),
			// while PUT uses the no-argument form.
			boolean outputAll = null==properties ? true : properties.outputAll(false);
			
			
			AttributeValueList avl = getRmRest().getPublicAttributeValues(docAddress.getDocumentGuid(), additionalAttributeNames, propertyList, outputAll, rmPropertyUri, null);

			
			OslcV2RequirementCollection requirementCollection =
					oslcV2ResourceBuilderOptimised.getRequirementCollection(getRmCore(),getRmRest(), getRmView(), urn, view, resourceURI, avl, specialisations, configContext, ignoreOptedinError, isRepositoryIdPresentInRequest, projectUri, containingProjectExportedAsPA);
			
			Set<OslcV2Requirement> requirements = null;
			
			Properties rcProperties = queryObject.getProperties();
			Properties reqProperties = null;
			
			// Nested properties are looked up under the uses URI only when the top-level selection
			// exports uses.
			if (null != rcProperties && rcProperties.exportProperty(OslcV2Rm.uses)) {
				Map<String, Properties> tmp = rcProperties.getProperties();
				reqProperties = tmp.get(OslcV2Rm.uses.getURI());
			}

			// Members are fetched only when the nested selection is non-empty or a wildcard.
			// Otherwise MEMBERS stays null, which keeps a plain GET from querying every
			// requirement in the module.
			if (null != reqProperties && (0 != reqProperties.getProperties().size() || reqProperties.isWildcard()))
				requirements = runContainerQuery(urn, viewId, specialisations, ResourceType.Requirement, queryObject, false, configContext, ignoreOptedinError);
		
			
			// ModelAndView stores objects by name, so a second addObject with the same key
			// replaces the first. RDF_ABOUT_URL therefore ends as the request query URL, not the
			// collection's about URL.
			modelAndView = new ModelAndView(
					OslcV2GetRequirementCollectionViewDefinition.VIEW_NAME);
			modelAndView.addObject("ETAG", requirementCollection.getEtag());
			modelAndView.addObject("RDF_ABOUT_URL", requirementCollection.getRdfAboutUrl());
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			modelAndView.addObject("MEMBERS", requirements);
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("RDF_ABOUT_URL", requestQueryUrl);
			modelAndView.addObject("REQUIREMENT_COLLECTION", requirementCollection);
			modelAndView.addObject("QUERY_DEFINITION", queryObject);
			// SHAPE, ACCESS_CONTEXT and PROJECT_AREA are null unless a reporting specialisation
			// was requested.
			modelAndView.addObject("SHAPE", shape);
			modelAndView.addObject("ACCESS_CONTEXT", accessContext);
			modelAndView.addObject("PROJECT_AREA", projectAreaUri);
			
		} catch (final UncheckedException ue) {

			// Only UncheckedException is caught here, and its error view is always RDF/XML,
			// whatever content type was negotiated.
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
					MimeType.XML_RDF.getIdentifier(),
					getAdditionalHeaders());
		}

		return modelAndView;
	}

	
	/**
	 * The rm_property prefix is mapped to this module's rdfs namespace only when the client did
	 * not define it, so a client-supplied mapping wins.
	 */
	private void addPrefixDefinitionsForResource(Map<String, String> prefixDefintions, OslcV2RequirementCollection requirementCollection){
		//adding the rm_property
		if(prefixDefintions.get("rm_property")==null){
			String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), requirementCollection.getModuleUri());
			prefixDefintions.put("rm_property",  rmPropertyUri);
		}

	}
	
	/**
	 * Rebuilds a query string from just oslc.prefix and oslc.properties, parses it, and, when
	 * properties are selected, merges the request model with the current rendering of the
	 * collection. For example, prefix p=... and properties p:a give
	 * "oslc.prefix=p=...&oslc.properties=p:a". If parsing fails, the request model is returned
	 * unchanged.
	 */
	private Model processPropertiesForPut(KeyValueStore<String, String> requestDetails, 
											KeyValueStore<String, String> requestParams, 
											KeyValueStore<String, String> requestHeaders, 
											OslcV2RequirementCollection requirementCollection, 
											Collection<AttributeDefinition> attrDefs, 
											Model reqContentModel,
											Shapes shape){

		Model newModel = reqContentModel;
		String queryString = "";

		String oslcProperties = requestParams
				.getValue("oslc.properties");
		String oslcPrefix = requestParams
				.getValue("oslc.prefix");

		if(oslcPrefix != null){
			queryString += "oslc.prefix=" + oslcPrefix;
		}

		if(oslcProperties != null){
			if(queryString.length() > 0){
				queryString += "&";

			}
			queryString += "oslc.properties=" + oslcProperties;
		}
		OslcV2PropertyByNameWriterImpl writer = new OslcV2PropertyByNameWriterImpl();
		OslcParser parser = new OslcV2PropertyByNameParser(queryString, writer);
		boolean success = parser.parse();
		if (success) {
			Map<String, String> prefixDefintions = writer.getNameSpaceMap();
			Set<OslcV2SelectProperty> properties = writer.getSelectProperties();
			// With nothing selected, the request content is used as sent, as a whole-resource
			// update.
			if(properties == null || properties.size() == 0){
				return reqContentModel;
			}
			addPrefixDefinitionsForResource(prefixDefintions, requirementCollection);
			String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), requirementCollection.getModuleUri());
			OslcV2PutByPropertyUtils propUtil = new OslcV2PutByPropertyUtils(reqContentModel, requirementCollection.getKind(), requirementCollection.getAttributeList(), rmPropertyUri, properties, prefixDefintions);
			
			// Request predicates are validated against the module's attribute definitions only
			// when oslc.properties was given; a prefix alone skips validation.
			if(oslcProperties != null){	
				propUtil.validateRequestPropeties(requestDetails, getPredicateUris(attrDefs, rmPropertyUri), OslcV2Rm.RequirementCollection);
			}
			OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
			// The current state is rendered without shape data and passed to updateRequestContent.
			// Its result, not the raw request model, becomes the input to the command builder in
			// put().
			Model oldModel = oslcRdfResourceGenerator.getRequirementCollectionModel(requirementCollection, shape, false);
			newModel = propUtil.updateRequestContent(oldModel, OslcV2Rm.RequirementCollection);
						
		} 
		return newModel;
	}
		
	
	@Override
	public ModelAndView put(
			final KeyValueStore<String, String> requestDetails,
			final KeyValueStore<String, String> requestHeaders,
			final KeyValueStore<String, String> requestParams) {

		ModelAndView modelAndView = null;

		try {

			final TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails,
					requestParams);

			final String configContext = getConfigContext(requestParams,
					requestHeaders);

			String resourceURI = requestDetails.getValue("originalRequestUrl");
			boolean isRepositoryIdPresentInRequest = false;
			if (urn.getRepositoryId() != null && !urn.getRepositoryId().isEmpty())
				isRepositoryIdPresentInRequest = true;
			// These verification overloads take no opted-in flag, so PUT never relaxes those
			// checks the way GET does for LQE.
			RequestUtils.verifyAddressType(getRmRest(), DestinationType.MODULE, urn, "urn", configContext);
			RequestUtils.verifyResourceExists(getRmRest(), DestinationType.MODULE, urn, null, configContext);
			
			final String contentType = getContentType(requestHeaders);
			final Collection<Specialisation> specialisations = RequestUtils
					.getSpecialisations(requestDetails, requestHeaders,
							requestParams);

			// The request body's content type must be one of getSupportedMimeTypes() before
			// anything is read or written.
			RequestUtils.verifyRequestContentType(requestDetails,
					getSupportedMimeTypes());
			
			final String viewId = RequestUtils.getRequestValue(requestDetails,
					requestParams, "view", true);

			
			String oslcWhere = requestParams
					.getValue("oslc.where");
			String oslcPrefix = requestParams
					.getValue("oslc.prefix");
			String oslcProperties = requestParams
					.getValue("oslc.properties");
			
			String requestUrl = requestDetails.getValue(HttpParameter.requestUrl.name());
			String requestQueryString = requestDetails.getValue(HttpParameter.queryString.name());	
			String requestQueryUrl = requestUrl + (requestQueryString != null ? "?"+requestQueryString : "");
			
			
			
			OslcV2ResourceBuilderOptimised oslcV2ResourceBuilderOptimised = new OslcV2ResourceBuilderOptimised();
			
			
			final String view = requestParams.getValue("view");
			
						
			// The address is resolved with an empty view string rather than the requested view id.
			final DocumentAddress docAddress = getRmRest().getDocumentAddress(urn, "", configContext);
			
			String moduleUri = getRmRest().getUri(docAddress.getDocumentGuid());
			// The public attribute definitions are needed twice: to validate predicates in
			// processPropertiesForPut and to build the command list.
			Collection<AttributeDefinition> attrDefs = getRmRest().getPublicAttributeDefinitions(
					docAddress.getDocumentGuid(), true);
		
			String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);
			
			DoorsQueryWriter queryObject = getQueryObject(docAddress.getDocumentGuid(), rmPropertyUri , oslcPrefix, oslcWhere, oslcProperties);

			
			List<String> additionalAttributeNames = getOslcV2RdfResourceGeneratorOptimised().getRequirementCollectionAttributeMapping().getDisplayNames();

			Properties properties = queryObject.getProperties();
			Collection<String> propertyList = null==properties ? null : properties.getPropertyCollection();
			boolean outputAll = null==properties ? true : properties.outputAll();
			AttributeValueList avl = getRmRest().getPublicAttributeValues(docAddress.getDocumentGuid(), additionalAttributeNames, propertyList, outputAll, rmPropertyUri, null);
			
			
			String projectUri = rmCore.getProjectUri(docAddress.getDocumentGuid());
			// Both opted-in error handling and the exported-project flag are forced to false for
			// PUT.
			OslcV2RequirementCollection requirementCollection =
					oslcV2ResourceBuilderOptimised.getRequirementCollection(getRmCore(),getRmRest(), getRmView(), urn, view, resourceURI, avl, specialisations, configContext, false, isRepositoryIdPresentInRequest, projectUri, false);

			// The body is read against the collection's about URL and the RequirementCollection
			// type.
			final String requestContent = RequestUtils.getRequestContent(
					requestDetails, requirementCollection.getRdfAboutUrl(),
					OslcV2Rm.RequirementCollection);

			// The ETag is checked against the current collection before any write, so a stale
			// client copy is rejected before commands are sent.
			RequestUtils.verifyRequestEtag(requestHeaders, requirementCollection.getEtag());

			Shapes shape = null;
			
			
			Set<OslcV2Requirement> requirements = null;
			
			Properties rcProperties = queryObject.getProperties();
			Properties reqProperties = null;
			
			if (null != rcProperties && rcProperties.exportProperty(OslcV2Rm.uses)) {
				Map<String, Properties> tmp = rcProperties.getProperties();
				reqProperties = tmp.get(OslcV2Rm.uses.getURI());
			}
			
			if (null != reqProperties && (0 != reqProperties.getProperties().size() || reqProperties.isWildcard()))
			requirements = runContainerQuery(urn, viewId, specialisations, ResourceType.Requirement, queryObject, false, configContext, false);
			
			
			// The existing model includes the queried members and is rendered in XML form only
			// when the negotiated content type equals the XML identifier. It is the baseline that
			// the command builder compares against.
			Model existingCollectionModel = 
					getOslcV2RdfResourceGeneratorOptimised().
							getRequirementCollectionModel(requirementCollection, shape, 
									(contentType != null && contentType.equals(MimeType.XML.getIdentifier())),
									queryObject.getProperties(), requirements, null, null);

			// The request RDF is parsed with the collection's about URL as base, so relative URIs
			// in the body resolve against the collection.
			final Model newLinksAndEdits = RdfUtils.createModel(requestContent, requirementCollection.getRdfAboutUrl());

			
			
			Model getPropertyByNameModel = processPropertiesForPut(requestDetails, requestParams, requestHeaders, requirementCollection, attrDefs, newLinksAndEdits, shape);
			

			// The command list is built from the property-filtered request model against the
			// existing model. A null or empty result means there is nothing to change, and no
			// write is issued.
			String commandXml = getOslcV2RdfResourceGeneratorOptimised()
					.createRequirementCollectionCommandListFromRDF(getPropertyByNameModel, existingCollectionModel, urn, attrDefs, requirementCollection.getAttributeList(), getRmCore(), getRmRest(), properties, configContext);
			
			if(null != commandXml && commandXml.length() > 0) {
				getRmRest().putRequirementCollection(
						requirementCollection.getGuid(), requirementCollection.getViewGuid(),
						commandXml);
			}

			// Attributes and the collection are read again after the write, so the response ETag
			// and content show the updated state.
			avl = getRmRest().getPublicAttributeValues(docAddress.getDocumentGuid(), additionalAttributeNames, propertyList, outputAll, rmPropertyUri, null);

			requirementCollection = oslcV2ResourceBuilderOptimised.getRequirementCollection(getRmCore(),getRmRest(), getRmView(), urn, view, resourceURI, avl, specialisations, configContext, false, isRepositoryIdPresentInRequest, projectUri, false);

			// Members are reset and queried again under the same rule as before, so the response
			// lists them as they stand after the write.
			requirements = null;
			
			rcProperties = queryObject.getProperties();
			reqProperties = null;
			
			if (null != rcProperties && rcProperties.exportProperty(OslcV2Rm.uses)) {
				Map<String, Properties> tmp = rcProperties.getProperties();
				reqProperties = tmp.get(OslcV2Rm.uses.getURI());
			}
			
			if (null != reqProperties && (0 != reqProperties.getProperties().size() || reqProperties.isWildcard()))
			requirements = runContainerQuery(urn, viewId, specialisations, ResourceType.Requirement, queryObject, false, configContext, false);
			
			
			

			// Unlike the GET view, the PUT view carries no SHAPE, ACCESS_CONTEXT or PROJECT_AREA
			// entries.
			modelAndView = new ModelAndView(
					OslcV2PutRequirementCollectionViewDefinition.VIEW_NAME);
			modelAndView.addObject("ETAG", requirementCollection.getEtag());
			modelAndView.addObject("RDF_ABOUT_URL", requirementCollection.getRdfAboutUrl());
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			modelAndView.addObject("MEMBERS", requirements);
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("RDF_ABOUT_URL", requestQueryUrl);
			modelAndView.addObject("REQUIREMENT_COLLECTION", requirementCollection);
			modelAndView.addObject("QUERY_DEFINITION", queryObject);
			
		} catch (final UncheckedException ue) {
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
					MimeType.XML_RDF.getIdentifier(),
					getAdditionalHeaders());
		}

		return modelAndView;
	}

	@Override
	public ModelAndView post(
			final KeyValueStore<String, String> requestDetails,
			final KeyValueStore<String, String> requestHeaders,
			final KeyValueStore<String, String> requestParams) {

		// POST is not handled for collections; the base class's notSupported produces the
		// response.
		return notSupported(requestDetails, requestHeaders, requestParams);
	}
}
