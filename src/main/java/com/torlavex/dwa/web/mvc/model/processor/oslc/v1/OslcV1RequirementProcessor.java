/*
 * Serves OSLC V1 requirement resources: GET returns one object's requirement data, PUT rewrites an
 * existing object from submitted RDF, and POST creates a new requirement inside a module from an
 * RDF template. Every handler resolves a URN, runs the RequestUtils checks, and ends by calling
 * getRequirement, which gathers the object's URI, CALM link groups and public attribute values
 * into one requirement. The shared generator supplies the attribute display names to fetch and
 * turns incoming RDF into a command XML string. Each handler catches UncheckedException and
 * returns an error view typed as RDF XML instead of the requirement view.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v1.OslcV1RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV1RequirementImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcV1Requirement;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * OSLC V1 Requirement request processor.
 */
public class OslcV1RequirementProcessor extends AbstractOslcRequestProcessor implements
		ResourceProcessor {

    public final static String LINK_RENDERING_PATH = "/rm/calm/linkrenderingcontent"; 
    
	/*
	 * Services
	 */
	private final RmREST rmRest;
	/**
	 * Builds the object's about URI, its CALM link groups and new objects, and is handed to the
	 * generator while it builds command XML.
	 */
	private final RmCore rmCore;
	/**
	 * Used only to fetch the CALM link type map that the generator needs to convert RDF links in
	 * PUT and POST.
	 */
	private final RmOSLC rmOslc;

	/*
	 * Member
	 */
	private OslcV1RdfResourceGenerator oslcRdfResourceGenerator;

	public OslcV1RequirementProcessor(final RmREST rmRest,
			final RmCore rmCore,
			final RmOSLC rmOslc) {

		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.rmOslc = rmOslc;

		// Created once per processor. Its attribute mapping decides which extra attribute names
		// every handler asks rmRest for, and it builds the RDF model and command XML for updates.
		this.oslcRdfResourceGenerator = new OslcV1RdfResourceGenerator();
	}

	@Override
	public Set<String> getSupportedRequestMethods() {

		// A new set is built on each call and wrapped read-only, so callers cannot change what
		// this processor advertises.
		final Set<String> supportedMethods = new HashSet<String>();
		supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
		supportedMethods.add(WebConstants.HttpRequestMethod.PUT.name());

		final Set<String> unmodifiedMethods = Collections
				.unmodifiableSet(supportedMethods);

		return unmodifiedMethods;
	}

	@Override
	public Set<String> getSupportedMimeTypes() {

		// There is a single entry, the OSLC V1 requirement type, wrapped read-only like the method
		// set.
		final Set<String> supportedMimeTypes = new TreeSet<String>();
		supportedMimeTypes
				.add(WebConstants.MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier());

		final Set<String> unmodifiedMimeTypes = Collections
				.unmodifiableSet(supportedMimeTypes);

		return unmodifiedMimeTypes;
	}

	@Override
	public String getVersion() {
		return OslcVersion.V1.getVersion();
	}

	@Override
	public ModelAndView get(final KeyValueStore<String, String> requestDetails,
			final KeyValueStore<String, String> requestHeaders,
			final KeyValueStore<String, String> requestParams) {

		ModelAndView modelAndView = null;

		try {
			// Retrieve/Verify: URN
			final TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);
			// The URN must address an object rather than a module. Any UncheckedException raised
			// here or in the later steps skips the rest of the try block and becomes the error
			// view.
			RequestUtils.verifyAddressType(this.rmRest,
					Address.DestinationType.OBJECT, urn, "urn",
					"");
			RequestUtils.verifyResourceExists(this.rmRest,
					Address.DestinationType.OBJECT, urn, true);

			// Mapped attributes from Rich client -> OSLC
			final List<String> additionalAttributeNames = this.oslcRdfResourceGenerator
					.getRequirementAttributeMapping().getDisplayNames();

			// Retrieve requirement content
			final OslcV1Requirement requirement = this.getRequirement(urn,
					additionalAttributeNames);

			// The view reads these model keys by name. The about URL, ETag, attributes and link
			// groups all come from the one requirement read above.
			modelAndView = new ModelAndView(
					WebConstants.OslcV1GetRequirementViewDefinition.VIEW_NAME);

			modelAndView.addObject("CONTENT_TYPE",
					WebConstants.MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier());
			modelAndView.addObject("ADDITIONAL_HEADERS",
					this.getAdditionalHeaders());
			modelAndView.addObject(
					"RDF_ABOUT_URL",
					requirement.getRdfAboutUrl());
			modelAndView.addObject("ETAG", requirement.getEtag());
			modelAndView.addObject("ATTRIBUTE_VALUE_LIST", requirement.getAttributeList());
			modelAndView.addObject("CALM_LINK_TYPE_GROUPS", requirement.getCalmLinkTypeGroups());

		} catch (final UncheckedException ue) {
			// Errors are rendered as RDF XML with the same additional headers, not with the
			// requirement mime type.
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
					WebConstants.MimeType.XML_RDF.getIdentifier(),
					this.getAdditionalHeaders());
		}

		return modelAndView;
	}

	@Override
	public ModelAndView put(final KeyValueStore<String, String> requestDetails,
			final KeyValueStore<String, String> requestHeaders,
			final KeyValueStore<String, String> requestParams) {

		ModelAndView modelAndView = null;

		try {
			// Retrieve/Verify: URN
			final TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);
			RequestUtils.verifyAddressType(this.rmRest,
					Address.DestinationType.OBJECT, urn, "urn",
					"");
			// Only existence of the object is checked here. The ETag and content type checks come
			// after the current requirement is loaded, because the ETag comparison needs the
			// server's current value.
			RequestUtils.verifyResourceExists(this.rmRest,
					Address.DestinationType.OBJECT, urn);

			// Mapped attributes from Rich client -> OSLC
			final List<String> additionalAttributeNames = this.oslcRdfResourceGenerator
					.getRequirementAttributeMapping().getDisplayNames();

			// Retrieve requirement content
			final OslcV1Requirement requirement = this.getRequirement(urn,
					additionalAttributeNames);

			// Verify: ETAG headers is in sync with the object on the server side
			RequestUtils.verifyRequestEtag(requestHeaders, requirement.getEtag());

			// Verify: Correct mime-type/format has been provided in the request
			RequestUtils
					.verifyRequestContentType(requestDetails,
							WebConstants.MimeType.XML_OSLC_1_REQUIREMENT
									.getIdentifier());

			// Retrieve the request content
			final String requestContent = RequestUtils.getRequestContent(
					requestDetails, requirement.getRdfAboutUrl(),
					OslcV1Rm.Requirement);

			// Map the current object to a model
			final Model currentObjectModel = this.oslcRdfResourceGenerator
					.getRequirementModel(requirement, additionalAttributeNames);

			// The guard avoids building the argument array when debug is off. Null content is
			// logged as an empty string so the message never shows "null".
			if (LogSystem.isDebugEnabled(OslcV1RequirementProcessor.class)) {
				LogSystem
						.debug(OslcV1RequirementProcessor.class,
								"Processing a PUT requirement request for urn <{0}>, content \n<{1}>",
								new Object[] {
										urn.toUrnString(),
										(null == requestContent ? ""
												: requestContent) });
			}

			// Prepare CALM link types
			final Map<String, String> linkTypes = this.rmOslc.getCalmLinkTypes();
	
			// Map RDF content to the object model
			final String commandXml = this.oslcRdfResourceGenerator
					.createRequirementCommandListFromRDF(requestContent,
							currentObjectModel, urn, linkTypes, this.rmCore);

			// Modify the object as required
			if (null != commandXml && commandXml.length() > 0) {
				// A null or empty command list means nothing changed, so no write is made, but the
				// requirement is still re-read and returned as for a real update.
				this.rmRest.putRequirement(requirement.getGuid(), commandXml);
			}

			// Retrieve requirement content (with the updated content)
			final OslcV1Requirement updatedRequirement = this.getRequirement(
					urn, additionalAttributeNames);

			// The response uses the re-read requirement, so the ETag sent back is the one after
			// any update and the client can use it for its next PUT.
			modelAndView = new ModelAndView(
					WebConstants.OslcV1PutRequirementViewDefinition.VIEW_NAME);

			modelAndView.addObject("CONTENT_TYPE",
					WebConstants.MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier());
			modelAndView.addObject(
					"RDF_ABOUT_URL",
					updatedRequirement.getRdfAboutUrl());
			modelAndView.addObject("ETAG", updatedRequirement.getEtag());
			modelAndView.addObject("ATTRIBUTE_VALUE_LIST", updatedRequirement.getAttributeList());
			modelAndView.addObject("CALM_LINK_TYPE_GROUPS", updatedRequirement.getCalmLinkTypeGroups());

		} catch (final UncheckedException ue) {

			// Only an HttpException with reason ETAG_MISMATCH gets an explicit CONFLICT status.
			// Every other HttpException, and any other UncheckedException, takes the default error
			// view, just as in GET and POST.
			if (ue instanceof HttpException) {
				final HttpException oex = (HttpException) ue;

				if (oex.getReason() == HttpException.Reason.ETAG_MISMATCH) {

					modelAndView = ErrorUtils
							.createUncheckedExceptionModelAndView(ue,
									WebConstants.HttpStatusCode.CONFLICT,
									WebConstants.MimeType.XML_RDF
											.getIdentifier(),
									this.getAdditionalHeaders());

				} else {
					modelAndView = ErrorUtils
							.createUncheckedExceptionModelAndView(ue,
									WebConstants.MimeType.XML_RDF
											.getIdentifier(),
									this.getAdditionalHeaders());
				}

			} else {
				modelAndView = ErrorUtils
						.createUncheckedExceptionModelAndView(ue,
								WebConstants.MimeType.XML_RDF.getIdentifier(),
								this.getAdditionalHeaders());
			}
		}

		return modelAndView;
	}

	@Override
	public ModelAndView post(final KeyValueStore<String, String> requestDetails,
			final KeyValueStore<String, String> requestHeaders,
			final KeyValueStore<String, String> requestParams) {

		ModelAndView modelAndView = null;

		try {
			// Retrieve/Verify: URN
			final TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails,
					requestParams, true);

			// The third argument lets getRequestUrn look in the request details as well as the
			// parameters, and the result may be null. Throwing inside the try sends the
			// missing-URN case through the same catch, so the client gets an UNSUPPORTED_REQUEST
			// error view.
			if (urn == null) {

				if (LogSystem
						.isDebugEnabled(OslcV1RequirementProcessor.class)) {
					LogSystem
							.debug(OslcV1RequirementProcessor.class,
									"Unable to create a requirement because the urn is missing.",
									new Object[0]);
				}
				throw new HttpException(
						HttpException.Reason.UNSUPPORTED_REQUEST, new Object[0]);
			}

			// POST targets a module, not an object, because the new requirement is created in that
			// module's document, placed BELOW it.
			RequestUtils.verifyAddressType(this.rmRest,
					Address.DestinationType.MODULE, urn, "urn",
					"");
			RequestUtils.verifyResourceExists(this.rmRest,
					Address.DestinationType.MODULE, urn);

			// Verify: Correct mime-type/format has been provided in the request
			RequestUtils
					.verifyRequestContentType(requestDetails,
							WebConstants.MimeType.XML_OSLC_1_REQUIREMENT
									.getIdentifier());

			// Retrieve the requirement template
			final String requestContent = RequestUtils.getRequestContent(
					requestDetails, null, OslcV1Rm.Requirement,
					RequestUtils.ContentVerifyType.ZeroOrOne);

			// The content may be null, since it is fetched with ZeroOrOne and no about URL, so
			// null is logged as an empty string.
			if (LogSystem.isDebugEnabled(OslcV1RequirementProcessor.class)) {
				LogSystem
						.debug(OslcV1RequirementProcessor.class,
								"Processing a POST requirement request for urn <{0}>, content \n<{1}>",
								new Object[] {
										urn.toUrnString(),
										(null == requestContent ? ""
												: requestContent) });
			}

			// Prepare CALM link types
			final Map<String, String> linkTypes = this.rmOslc.getCalmLinkTypes();
			
			// Map RDF content to the object model
			final String commandXml = this.oslcRdfResourceGenerator
					.createRequirementCommandListFromRDF(requestContent, urn, linkTypes,
							this.rmCore);

			// Obtain the document address from the URN
			final DocumentAddress docAddress = this.rmRest
					.getDocumentAddress(urn);

			// Create the new requirement
			final String requirementUri = this.rmCore
					.createAndInitialseObject(docAddress.getDocumentGuid(),
							RelativePlacement.BELOW,
							commandXml);

			// Obtain the URN of the newly created requirement
			final TorlavexUrn requirementUrn = UriUtils
					.extractUrn(requirementUri);
			
			// Mapped attributes from Rich client -> OSLC
			final List<String> additionalAttributeNames = this.oslcRdfResourceGenerator
					.getRequirementAttributeMapping().getDisplayNames();

			// Retrieve requirement content
			final OslcV1Requirement requirement = this.getRequirement(
					requirementUrn, additionalAttributeNames);

			// The response describes the newly created requirement, re-read through the URN taken
			// from the URI that createAndInitialseObject returned, not the module URN from the
			// request. The model also carries status CREATED.
			modelAndView = new ModelAndView(
					WebConstants.OslcV1PostRequirementFactoryViewDefinition.VIEW_NAME);

			modelAndView.addObject("CONTENT_TYPE",
					WebConstants.MimeType.XML_OSLC_1_REQUIREMENT
							.getIdentifier());
			modelAndView.addObject("STATUS_CODE",
					WebConstants.HttpStatusCode.CREATED);

			modelAndView.addObject(
					"RDF_ABOUT_URL",
					requirement.getRdfAboutUrl());
			modelAndView.addObject("ETAG", requirement.getEtag());
			modelAndView.addObject("ATTRIBUTE_VALUE_LIST", requirement.getAttributeList());
			modelAndView.addObject("CALM_LINK_TYPE_GROUPS", requirement.getCalmLinkTypeGroups());

		} catch (final UncheckedException ue) {

			// Every failure in POST, including the missing URN, takes the default error view with
			// RDF XML type.
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
					WebConstants.MimeType.XML_RDF.getIdentifier(),
					this.getAdditionalHeaders());
		}

		return modelAndView;
	}

	/*
	 * Helper methods
	 */
	private OslcV1Requirement getRequirement(
			final TorlavexUrn urn,
			final List<String> additionalAttributeNames) {

		// The URN is resolved once to an object address. Its object guid keys all three lookups
		// below.
		final ObjectAddress objAddress = this.rmRest.getObjectAddress(urn);
		
		final String rdfAboutUrl = this.rmCore.getUri(objAddress.getObjectGuid());
		
		// Link groups map a group name to a list of strings for the object. Handlers pass them
		// straight to the view as CALM_LINK_TYPE_GROUPS.
		final Map<java.lang.String,java.util.List<java.lang.String>> calmLinkTypeGroups = this.rmCore.getCalmLinksByGroups(objAddress.getObjectGuid());
		// Only the display names from the generator's mapping are requested as extra attributes.
		// GET, PUT and POST all pass the same list, so their responses carry the same attribute
		// set.
		final AttributeValueList avl = this.rmRest.getPublicAttributeValues(objAddress.getObjectGuid(), additionalAttributeNames);
		
		// The object guid is kept on the requirement because PUT sends its command XML to rmRest
		// by that guid.
		final OslcV1Requirement requirement = new OslcV1RequirementImpl(rdfAboutUrl, objAddress.getObjectGuid(), avl, calmLinkTypeGroups);

		return requirement;
	}
}
