/*
 * Serves OSLC v2 requirement resources for GET, PUT and POST, turning the request's detail, header
 * and parameter stores into a Spring ModelAndView for the requirement views. Each handler resolves
 * a urn and configuration context, verifies the target's address type and existence, builds an
 * OslcV2Requirement through OslcV2ResourceBuilderOptimised, and places the requirement, its etag,
 * a shape and the query definition in the model. PUT reads the stored requirement, checks the
 * request etag, turns the RDF body into command XML against the current model, writes it and reads
 * the requirement again. POST creates a new object below a module from command XML. An
 * UncheckedException thrown inside a handler's main block becomes an error view instead of
 * propagating.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.query.DoorsQueryWriter;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilderOptimised;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2PutByPropertyUtils;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.datamodel.impl.data.ShapesImpl;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.oslc.parser.OslcParser;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2PropertyByNameParser;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectProperty;
import com.torlavex.festival.generalservices.oslc.v2.parser.writer.OslcV2PropertyByNameWriterImpl;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * Relies on the base class for the shared rm services, URI builder, RDF generator, supported MIME
 * types and additional headers used by every handler below.
 */
public class OslcV2RequirementProcessor
	extends AbstractOslcV2ResourceProcessor
	implements ResourceProcessor
{
	private WorkingSetBuilder workingSetBuilder;
	public static final String LINK_RENDERING_PATH = "/rm/calm/linkrenderingcontent";

	/**
	 * Hands the rm services and tracked resource set builder to the base class, which exposes them
	 * through getRmRest, getRmCore and the inherited fields used directly below.
	 */
	public OslcV2RequirementProcessor(RmREST rmRest, RmOSLC rmOslc, RmView rmView, RmCore rmCore,
		WorkingSetBuilder workingSetBuilder, TrackedResourceSetBuilder trackedResourceSetBuilder)
	{
		super(rmRest, rmOslc, rmView, rmCore, trackedResourceSetBuilder);

		this.workingSetBuilder = workingSetBuilder;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#getSupportedRequestMethods()
	 */
	@Override
	public Set<String> getSupportedRequestMethods()
	{
		// A new set is built on each call and wrapped unmodifiable, so callers cannot change the
		// advertised methods; only GET and PUT are listed.
		Set<String> supportedMethods = new HashSet<String>();

		supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
		supportedMethods.add(WebConstants.HttpRequestMethod.PUT.name());
		Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
		return unmodifiedMethods;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#get
	 * (com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore,
	 * com.torlavex.festival.generalservices.util.KeyValueStore)
	 */
	@Override
	public ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
		KeyValueStore<String, String> requestParams)
	{
		ModelAndView modelAndView = null;
		if (LogSystem.isTraceEnabled(getClass()))
		{
			LogSystem.trace(getClass(), "Start processing GET request with details <{0}>",
				new Object[]
					{ requestDetails != null ? requestDetails.toString() : "N/A" });
		}

		try
		{
			// The urn comes from the request parameters; it is checked as an object address below
			// before any data is read.
			TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);

			String configContext = getConfigContext(requestParams, requestHeaders);

			// The original request URL is passed to the builder as the resource URI of the
			// requirement.
			String resourceURI = requestDetails.getValue("originalRequestUrl");
			// Opted-in errors are ignored for LQE requests without a config context
			Collection<String> userAgent = RequestUtils.toLowerCase(requestHeaders
				.getValues("user-agent"));
			// The header values are lowercased and matched as whole values, so only a user-agent
			// of exactly "LQE/1.0" in any case qualifies; "LQE/1.0 extra" would not. The flag is
			// set only when the configuration context is also null or empty.
			boolean ignoreOptedinError = false;
			if (userAgent != null && userAgent.contains("lqe/1.0")
				&& (null == configContext || configContext.isEmpty()))
			{
				ignoreOptedinError = true;
			}
			
			// Type and existence are verified before the address is resolved, so a wrong type or a
			// missing object stops the request before any building work.
			RequestUtils.verifyAddressType(getRmRest(), Address.DestinationType.OBJECT, urn, "urn", configContext, ignoreOptedinError);
			RequestUtils.verifyResourceExists(getRmRest(), Address.DestinationType.OBJECT, urn, null, true,
				configContext, ignoreOptedinError);

			String contentType = getContentType(requestHeaders);

			// Display names from the requirement attribute mapping are the extra attributes the
			// builder adds to the requirement.
			List<String> additionalAttributeNames = getOslcV2RdfResourceGeneratorOptimised().getRequirementAttributeMapping()
				.getDisplayNames();

			Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails,
				requestHeaders, requestParams);

			OslcV2ResourceBuilderOptimised oslcV2ResourceBuilder = new OslcV2ResourceBuilderOptimised();
			// The object's document guid yields the module URI, and from that the rdfs module URI
			// used as the rm_property namespace for queries.
			ObjectAddress objAddress = rmRest.getObjectAddress(urn, configContext, ignoreOptedinError);
			String moduleUri = rmRest.getUri(objAddress.getDocumentGuid());
			String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);

			String oslcWhere = requestParams.getValue("oslc.where");
			String oslcPrefix = requestParams.getValue("oslc.prefix");
			String oslcProperties = requestParams.getValue("oslc.properties");

			// Parses oslc.prefix, oslc.where and oslc.properties against the module's property
			// namespace. When it holds no property selection, the property list and query string
			// stay null and every property is output.
			DoorsQueryWriter queryObject = getQueryObject(objAddress.getDocumentGuid(), rmPropertyUri, oslcPrefix, oslcWhere,
				oslcProperties);
			Collection<String> propertyList = null == queryObject.getProperties() ? null : queryObject.getProperties()
				.getPropertyCollection();
			boolean outputAll = null == queryObject.getProperties() ? true : queryObject.getProperties().outputAll();

			String queryString = null == queryObject.getProperties() ? null : queryObject.getProperties()
				.getAttrNamesAsString();

			// These stay null, and the export flag false, unless the LQE reporting specialisation
			// is requested.
			String projectUri = null;
			Shapes shape = null;
			String accessContext = null;
			String projectAreaUri = null;
			Boolean containingProjectExportedAsPA = Boolean.FALSE;
			// RR11 reporting only needs the reporting shape; LQE reporting also resolves the
			// project area and access context for the response.
			if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11))
			{
				shape = getRmCore().getShapes(ShapesImpl.ShapesType.REPORTING.getId());
			}
			else if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE))
			{
				shape = getRmCore().getShapes(ShapesImpl.ShapesType.REPORTING.getId());
				HierarchyObject ho = rmCore.getProject(objAddress.getDocumentGuid());
				if (null != ho)
				{
					projectUri = ho.getUri();
				}
				// An empty or missing project URI leaves the project urn null, which is then
				// passed to the project area lookup.
				String projectUrn = null != projectUri && projectUri.length() > 0 ? UriUtils.extractUrn(projectUri)
					.toUrnString() : null;
				projectAreaUri = getUriBuilder().getProjectAreaUri(projectUrn);

				// True only when the project was found, the lowest bit of its working set flags is
				// set, a project area URI exists and the tracked resource set feed holds it.
				// Example: flags 3 give 3 & 1 = 1 and may pass; flags 2 give 0 and fail.
				containingProjectExportedAsPA = null != ho && 1 == (ho.getWorkingSets() & 1) && null != projectAreaUri
					&& trackedResourceSetBuilder.projectAreaExistsInFeed(projectAreaUri);
				// A project-specific access context is used only when project areas are generated
				// for projects and the project was exported; otherwise both values fall back to
				// the defaults, replacing the project area URI computed above.
				if (DatabaseConfigurationImpl.getInstance().generateProjectAreasForProjects() && containingProjectExportedAsPA)
				{
					accessContext = getUriBuilder().getAccessContextUri(projectUrn);
				}
				else
				{
					projectAreaUri = getUriBuilder().getProjectAreaUri();
					accessContext = getUriBuilder().getAccessContextUri();
				}
			}

			// All properties are output when the query asks for all or names none (null or empty
			// list). The last argument repeats the condition that chose the project-specific
			// access context.
			OslcV2Requirement requirement = oslcV2ResourceBuilder.getRequirement(getRmCore(), getRmRest(), urn,
				resourceURI, specialisations, additionalAttributeNames, propertyList, outputAll || null == propertyList
					|| propertyList.isEmpty(), rmPropertyUri, queryString, rmOslc, configContext, ignoreOptedinError, projectUri,
				DatabaseConfigurationImpl.getInstance().generateProjectAreasForProjects() && containingProjectExportedAsPA);

			// The view reads these keys; ETAG comes from the freshly built requirement so the
			// response carries the current version.
			modelAndView = new ModelAndView(WebConstants.OslcV2GetRequirementViewDefinition.VIEW_NAME);
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			modelAndView.addObject("ETAG", requirement.getEtag());
			modelAndView.addObject("SHAPE", shape);
			modelAndView.addObject("REQUIREMENT", requirement);
			modelAndView.addObject("ACCESS_CONTEXT", accessContext);
			modelAndView.addObject("PROJECT_AREA", projectAreaUri);

			modelAndView.addObject("QUERY_DEFINITION", queryObject);

		}
		catch (UncheckedException ue)
		{
			// The error body uses the Accept-negotiated media type, falling back to RDF/XML when
			// nothing supported matches.
			String contentType = RequestUtils.getMatchingMediaType(
				requestHeaders.getValue("accept"), getSupportedMimeTypes());
			contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
		}

		if (LogSystem.isTraceEnabled(getClass()))
		{
			LogSystem.trace(getClass(), "Finished processing GET request with details <{0}>",
				new Object[]
					{ requestDetails != null ? requestDetails.toString() : "N/A" });
		}
		return modelAndView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#put
	 * (com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore,
	 * com.torlavex.festival.generalservices.util.KeyValueStore)
	 */
	@Override
	public ModelAndView put(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
		KeyValueStore<String, String> requestParams)
	{
		ModelAndView modelAndView = null;
		if (LogSystem.isTraceEnabled(getClass()))
		{
			LogSystem.trace(getClass(), "Start processing PUT request with details <{0}>",
				new Object[]
					{ requestDetails != null ? requestDetails.toString() : "N/A" });
		}

		try
		{
			TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);

			String resourceURI = requestDetails.getValue("originalRequestUrl");

			// The body's content type is checked first, before the target is resolved.
			RequestUtils.verifyRequestContentType(requestDetails, getSupportedMimeTypes());
			String configContext = getConfigContext(requestParams, requestHeaders);

			// Unlike GET, PUT passes no opted-in error flag to these checks.
			RequestUtils.verifyAddressType(getRmRest(), Address.DestinationType.OBJECT, urn, "urn", configContext);
			RequestUtils.verifyResourceExists(getRmRest(), Address.DestinationType.OBJECT, urn, null, configContext);

			List<String> additionalAttributeNames = getOslcV2RdfResourceGeneratorOptimised().getRequirementAttributeMapping()
				.getDisplayNames();

			Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails,
				requestHeaders, requestParams);

			Shapes shape = null;
			// Only RR11 gets the reporting shape here; PUT has no LQE branch.
			if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11))
			{
				shape = getRmCore().getShapes(ShapesImpl.ShapesType.REPORTING.getId());
			}

			OslcV2ResourceBuilderOptimised oslcV2ResourceBuilder = new OslcV2ResourceBuilderOptimised();
			ObjectAddress objAddress = rmRest.getObjectAddress(urn, configContext);

			String oslcWhere = requestParams.getValue("oslc.where");
			String oslcPrefix = requestParams.getValue("oslc.prefix");
			String oslcProperties = requestParams.getValue("oslc.properties");

			String moduleUri = rmRest.getUri(objAddress.getDocumentGuid());
			String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);
			DoorsQueryWriter queryObject = getQueryObject(objAddress.getDocumentGuid(), rmPropertyUri, oslcPrefix, oslcWhere,
				oslcProperties);
			Collection<String> propertyList = null == queryObject.getProperties() ? null : queryObject.getProperties()
				.getPropertyCollection();
			boolean outputAll = null == queryObject.getProperties() ? true : queryObject.getProperties().outputAll();

			String queryString = null == queryObject.getProperties() ? null : queryObject.getProperties()
				.getAttrNamesAsString();

			// Reads the stored requirement with no project URI and no project access context,
			// giving the etag and baseline for the edit.
			OslcV2Requirement requirement = oslcV2ResourceBuilder.getRequirement(getRmCore(), getRmRest(), urn,
				resourceURI, specialisations, additionalAttributeNames, propertyList, outputAll, rmPropertyUri, queryString, rmOslc,
				configContext, false, null, false);
			// The etag check uses the requirement just read, so it must stay after that read and
			// before anything is written.
			RequestUtils.verifyRequestEtag(requestHeaders, requirement.getEtag());

			// The body is read against the requirement's rdf:about URL and the Requirement type.
			String requestContent = RequestUtils.getRequestContent(requestDetails, requirement.getRdfAboutUrl(),
				OslcV2Rm.Requirement);

			// The current model is the baseline that the new content is compared with when
			// commands are built.
			Model currentObjectModel = getOslcV2RdfResourceGeneratorOptimised().getRequirementModel(requirement, shape, null,
				null, null);

			if (LogSystem.isDebugEnabled(getClass()))
			{
				LogSystem.debug(getClass(), "Processing a PUT requirement request for urn <{0}>, content \n<{1}>",
					new Object[]
						{ urn.toUrnString(), null == requestContent ? "" : requestContent });
			}

			Collection<AttributeDefinition> attrDefs = getRmRest().getPublicAttributeDefinitions(objAddress.getDocumentGuid(),
				true);
			// The request RDF is parsed with the requirement's about URL as base.
			Model newLinksAndEdits = RdfUtils.createModel(requestContent, requirement.getRdfAboutUrl());

			// A non-blank oslc.properties turns this into a partial update: the body model is
			// replaced by the stored model updated with just the selected properties. That helper
			// returns null when parsing fails or selects nothing.
			if (oslcProperties != null && oslcProperties.trim().length() > 0)
			{
				newLinksAndEdits = processPropertiesForPut(requestDetails, requestParams, requestHeaders, requirement, attrDefs,
					newLinksAndEdits, shape);

			}

			// Command XML is derived from the new and current models using the module's public
			// attribute definitions and the requirement's attribute list.
			String commandXml = getOslcV2RdfResourceGeneratorOptimised().createRequirementCommandListFromRDF(newLinksAndEdits,
				currentObjectModel, objAddress.getObjectGuid(), objAddress.getDocumentGuid(), attrDefs,
				requirement.getAttributeList(), getRmCore(), getRmRest());

			// Null or empty command XML means nothing changed, so no write is made.
			if (null != commandXml && commandXml.length() > 0)
			{
				getRmRest().putRequirement(requirement.getGuid(), commandXml);
			}

			queryString = null == queryObject.getProperties() ? null : queryObject.getProperties().getAttrNamesAsString();

			// Read again after the write so the response body and ETAG show the updated
			// requirement.
			requirement = oslcV2ResourceBuilder.getRequirement(getRmCore(), getRmRest(), urn, resourceURI, specialisations,
				additionalAttributeNames, propertyList, outputAll, rmPropertyUri, queryString, rmOslc, configContext, false,
				null, false);
			String contentType = RequestUtils.getMatchingMediaType(
				requestHeaders.getValue("accept"), getSupportedMimeTypes());
			contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
			modelAndView = new ModelAndView(WebConstants.OslcV2PutRequirementViewDefinition.VIEW_NAME);
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			modelAndView.addObject("ETAG", requirement.getEtag());
			modelAndView.addObject("SHAPE", shape);
			modelAndView.addObject("REQUIREMENT", requirement);

			modelAndView.addObject("QUERY_DEFINITION", queryObject);
		}
		catch (UncheckedException ue)
		{
			String contentType = RequestUtils.getMatchingMediaType(
				requestHeaders.getValue("accept"), getSupportedMimeTypes());
			contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
		}

		if (LogSystem.isTraceEnabled(getClass()))
		{
			LogSystem.trace(getClass(), "Finished processing PUT request with details <{0}>",
				new Object[]
					{ requestDetails != null ? requestDetails.toString() : "N/A" });
		}

		return modelAndView;
	}

	/**
	 * Returns the stored requirement's model updated from the request for only the selected
	 * properties, or null when parsing fails or no property is selected.
	 */
	private Model processPropertiesForPut(KeyValueStore<String, String> requestDetails,
		KeyValueStore<String, String> requestParams, KeyValueStore<String, String> requestHeaders,
		OslcV2Requirement requirement, Collection<AttributeDefinition> attrDefs, Model reqContentModel, Shapes shape)
	{
		Model newModel = null;
		String queryString = "";
		String oslcProperties = requestParams.getValue("oslc.properties");
		String oslcPrefix = requestParams.getValue("oslc.prefix");

		// Rebuilds a query string for the property parser. Example: prefix "p=<ns>" and properties
		// "p:x" give "oslc.prefix=p=<ns>&oslc.properties=p:x".
		if (oslcPrefix != null)
		{
			queryString += "oslc.prefix" + "=" + oslcPrefix;
		}

		if (oslcProperties != null)
		{
			if (queryString.length() > 0)
			{
				queryString += "&";
			}
			queryString += "oslc.properties" + "=" + oslcProperties;
		}
		else
		{
			// With no oslc.properties the string is replaced, not appended, so any prefix text
			// built above is dropped and every property is selected.
			queryString = "oslc.properties" + "=" + "*";
		}

		OslcV2PropertyByNameWriterImpl writer = new OslcV2PropertyByNameWriterImpl();
		OslcParser parser = new OslcV2PropertyByNameParser(queryString, writer);

		// A failed parse leaves the result null.
		boolean success = parser.parse();
		if (success)
		{
			Map<String, String> prefixDefintions = writer.getNameSpaceMap();
			Set<OslcV2SelectProperty> properties = writer.getSelectProperties();

			if (properties == null || properties.size() == 0)
			{
				return null;
			}

			// Mutates the parsed prefix map so link namespaces and rm_property resolve when
			// properties are matched.
			addPrefixDefinitionsForResource(prefixDefintions, requirement);
			String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), requirement.getModuleUri());
			OslcV2PutByPropertyUtils propUtil = new OslcV2PutByPropertyUtils(reqContentModel, requirement.getKind(),
				requirement.getAttributeList(), rmPropertyUri, properties, prefixDefintions);

			// Validation against the module's predicate URIs runs only when oslc.properties was
			// supplied, not for the wildcard selection.
			if (oslcProperties != null)
			{
				propUtil.validateRequestPropeties(requestDetails, getPredicateUris(attrDefs, rmPropertyUri),
					OslcV2Rm.Requirement);
			}

			// The stored model is regenerated here and updated from the request content for the
			// selected properties.
			Model oldModel = getOslcV2RdfResourceGeneratorOptimised().getRequirementModel(requirement, shape, null, null, null);
			newModel = propUtil.updateRequestContent(oldModel, OslcV2Rm.Requirement);
		}

		return newModel;
	}

	/**
	 * Adds each internal link group's prefix and namespace to the map; a link group overwrites a
	 * request prefix of the same name, and one with a null prefix or namespace is skipped.
	 */
	private void addPrefixDefinitionsForResource(Map<String, String> prefixDefintions, OslcV2Requirement requirement)
	{
		Collection<OslcLinkTypeGroup> oslcLinkTypeGroups = requirement.getInternalLinks();
		if (oslcLinkTypeGroups != null)
		{
			for (OslcLinkTypeGroup olscLinkTypeGroup : oslcLinkTypeGroups)
			{
				String prefix = olscLinkTypeGroup.getNamespacePrefix();
				String namespaceUri = olscLinkTypeGroup.getNamespaceUri();
				if (prefix != null && namespaceUri != null)
				{
					prefixDefintions.put(prefix, namespaceUri);
				}
			}
		}

		// rm_property is added only when absent, so a value already in the map is kept.
		if (prefixDefintions.get("rm_property") == null)
		{
			String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), requirement.getModuleUri());
			prefixDefintions.put("rm_property", rmPropertyUri);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#post
	 * (com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore,
	 * com.torlavex.festival.generalservices.util.KeyValueStore)
	 */
	@Override
	public ModelAndView post(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
		KeyValueStore<String, String> requestParams)
	{
		ModelAndView modelAndView = null;

		try
		{
			// The urn is read from the request details and parameters; a missing one is rejected
			// as an unsupported request.
			TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams, true);

			if (null == urn)
			{
				if (LogSystem.isDebugEnabled(getClass()))
				{
					LogSystem.debug(getClass(), "Unable to create a requirement because the urn is missing.", new Object[] {});
				}

				throw new HttpException(HttpException.Reason.UNSUPPORTED_REQUEST, new Object[] {});
			}

			String configContext = getConfigContext(requestParams, requestHeaders);

			// POST targets a module, not an object, and here the content type is checked after the
			// module is verified.
			RequestUtils.verifyAddressType(getRmRest(), Address.DestinationType.MODULE, urn, "urn", configContext);
			RequestUtils.verifyResourceExists(getRmRest(), Address.DestinationType.MODULE, urn, null, configContext);
			RequestUtils.verifyRequestContentType(requestDetails, getSupportedMimeTypes());

			// No about URL is given, and zero or more Requirement resources are accepted in the
			// body.
			String requestContent = RequestUtils.getRequestContent(requestDetails, null, OslcV2Rm.Requirement,
				RequestUtils.ContentVerifyType.ZeroOrMany);

			OslcV2ResourceBuilderOptimised oslcV2ResourceBuilder = new OslcV2ResourceBuilderOptimised();

			if (LogSystem.isDebugEnabled(getClass()))
			{
				LogSystem.debug(getClass(), "Processing a POST requirement request for urn <{0}>, content \n<{1}>",
					new Object[]
						{ urn.toUrnString(), null == requestContent ? "" : requestContent });
			}
			DocumentAddress docAddress = getRmRest().getDocumentAddress(urn, null, configContext);

			Collection<AttributeDefinition> attrDefs = getRmRest().getPublicAttributeDefinitions(docAddress.getDocumentGuid(),
				true);
			// There is no current model or attribute list for a new object, so nulls are passed
			// and the commands come from the request content alone.
			String commandXml = getOslcV2RdfResourceGeneratorOptimised().createRequirementCommandListFromRDF(requestContent,
				null, docAddress.getDocumentGuid(), attrDefs, null, getRmCore(), getRmRest());

			String requirementUri = null;
			try
			{
				// Creates the object below the module's document and returns its URI.
				requirementUri = getRmCore().createAndInitialseObject(docAddress.getDocumentGuid(), RelativePlacement.BELOW,
					commandXml);
			}
			catch (UncheckedException ex)
			{
				String logMsg = "Error creating requirement for urn <" + urn.toUrnString() + ">, command xml \n"
					+ (commandXml == null ? "" : commandXml);
				// A missing attribute definition becomes an OSLC unknown-property error; any other
				// failure is logged and returned at once as an RDF/XML error view, skipping
				// content negotiation.
				if (ex.getSReasonIdentifier().equals(ServerException.Reason.ATTRIBUTE_DEFINITION_NOT_FOUND.name()))
				{
					logMsg = "An unknown attribute was encountered. " + logMsg;
					LogSystem.debug(getClass(), logMsg, new Object[] {});
					throw new OslcException(OslcException.Reason.UNKNOWN_PROPERTY, new Object[]
						{ "An unknown attribute was encountered." });
				}
				LogSystem.debug(getClass(), logMsg, new Object[] {});
				modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ex, WebConstants.MimeType.XML_RDF.getIdentifier(),
					getAdditionalHeaders());
				return modelAndView;
			}
			// The new object's urn is taken from the returned URI so the created requirement can
			// be read back.
			TorlavexUrn requirementUrn = UriUtils.extractUrn(requirementUri);

			List<String> additionalAttributeNames = getOslcV2RdfResourceGeneratorOptimised().getRequirementAttributeMapping()
				.getDisplayNames();

			Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails,
				requestHeaders, requestParams);
			// Reads the created requirement with all properties output and no query.
			OslcV2Requirement requirement = oslcV2ResourceBuilder.getRequirement(getRmCore(), getRmRest(), requirementUrn,
				specialisations, additionalAttributeNames, null, true, null, null, rmOslc, configContext, false);
			String contentType = RequestUtils.getMatchingMediaType(
				requestHeaders.getValue("accept"), getSupportedMimeTypes());
			contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
			modelAndView = new ModelAndView(WebConstants.OslcV2PostRequirementFactoryViewDefinition.VIEW_NAME);

			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			// Reports CREATED; no shape or query definition applies to a creation response.
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.CREATED);
			modelAndView.addObject("ETAG", requirement.getEtag());
			modelAndView.addObject("SHAPE", null);
			modelAndView.addObject("REQUIREMENT", requirement);
			modelAndView.addObject("QUERY_DEFINITION", null);
		}
		catch (UncheckedException ue)
		{
			// Unlike GET and PUT, POST errors are always rendered as RDF/XML without negotiating
			// Accept.
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(),
				getAdditionalHeaders());
		}

		return modelAndView;
	}

}
