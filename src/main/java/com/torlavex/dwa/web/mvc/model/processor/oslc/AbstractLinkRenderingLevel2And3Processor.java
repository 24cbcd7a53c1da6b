package com.torlavex.dwa.web.mvc.model.processor.oslc;

import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.oslc.constants.OslcV1ResourceRelationship;
import com.torlavex.festival.generalservices.oslc.constants.OslcV2ResourceRelationship;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.impl.ExternalLinkProviderGroup;
import com.torlavex.festival.rmservices.impl.ExternalLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.widget.AttributeSorter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * An abstract class for processing HTTP requests made to the
 * {@code calm/linkrendering} context. Request processors can be extended for
 * different levels of requests (1, 1.2, and 2/3).
 * 
 */
public abstract class AbstractLinkRenderingLevel2And3Processor
	extends AbstractOslcRequestProcessor
	implements LinkRenderingProcessor {

	private final RmREST rmRest;
	private final RmCore rmCore;
	private final RmOSLC rmOslc;
	private final RmAddressing rmAddressing;

	/**
	 * Constructor for the level 2 and 3 link rendering request processor.
	 * 
	 * @param rmRest a facade for the REST-based methods of the DWA core
	 *        libraries
	 * @param rmCore a facade for the core methods of the DWA core libraries
	 * @param rmOslc a facade for the OSLC methods of the DWA core libraries
	 * @param rmAddressing a facade for the addressing methods of the DWA core
	 *        libraries
	 */
	public AbstractLinkRenderingLevel2And3Processor(RmREST rmRest,
		RmCore rmCore, RmOSLC rmOslc, RmAddressing rmAddressing) {
		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.rmOslc = rmOslc;
		this.rmAddressing = rmAddressing;
	}

	protected abstract ModelAndView getLinkRenderingContentForCollection(
		TorlavexUrn urn, String view);

	protected abstract ModelAndView getLinkRenderingContentForRequirement(
		TorlavexUrn urn);

	/**
	 * Get the set of HTTP request methods that are supported by the HTTP request
	 * processor.
	 * 
	 * @return An unmodifiable Set of all supported HTTP request methods.
	 */
	@Override
	public Set<String> getSupportedRequestMethods() {
		final Set<String> supportedMethods = new HashSet<String>();
		supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
		final Set<String> unmodifiedMethods =
			Collections.unmodifiableSet(supportedMethods);
		return unmodifiedMethods;
	}

	/**
	 * Get the set of MIME types that are supported by the HTTP request
	 * processor.
	 * 
	 * @return An unmodifiable Set of all supported MIME types.
	 */
	@Override
	public Set<String> getSupportedMimeTypes() {
		final Set<String> supportedMimeTypes = new TreeSet<String>();
		// The empty string is listed so that requests with no usable Accept type are still handled
		// by this processor.
		supportedMimeTypes.add("");
		supportedMimeTypes.add(WebConstants.MimeType.TEXT_HTML.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_XHTML
			.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.DOORS_INTERNAL_LINK
			.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.WILDCARD.getIdentifier());
		final Set<String> unmodifiedMimeTypes =
			Collections.unmodifiableSet(supportedMimeTypes);
		return unmodifiedMimeTypes;
	}

	/**
	 * The {@code GET} HTTP request handler will return a {@link ModelAndView}
	 * instance that corresponds to the URI (collection or individual resource)
	 * in the link rendering request. <p>If an {@link UncheckedException} is
	 * raised, an error model and view is returned instead.
	 * 
	 * @param requestDetails the details of the HTTP request
	 * @param requestHeaders the headers of the HTTP request
	 * @param requestParams the parameters of the HTTP request
	 * @return a model and view instance, indicating the view to be used in
	 *         processing the results and including the model data needed to
	 *         render the results.
	 */
	@Override
	public ModelAndView get(KeyValueStore<String, String> requestDetails,
		KeyValueStore<String, String> requestHeaders,
		KeyValueStore<String, String> requestParams) {
		ModelAndView modelAndView = null;

		try {
			/* Determine if the resource is a collection. */
			TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);
			String view = requestParams.getValue("view");

			final Address address =
				rmAddressing.getAddressForLinkRender(urn, view);
			// Only a MODULE destination counts as a collection; every other destination type is
			// rendered as a single requirement.
			final boolean isCollection =
				(address.getDestinationType() == Address.DestinationType.MODULE);
			// resourceType and allowSoftDeleted are computed but not read later in this method.
			final Address.DestinationType resourceType =
				(isCollection ? Address.DestinationType.MODULE
					: Address.DestinationType.OBJECT);
			final boolean allowSoftDeleted = !isCollection;

			if (isCollection) {
				// The subclass builds the base model first; the readability, soft-delete, header
				// and GUID entries are added to whatever it returns, so it must not return null.
				modelAndView = getLinkRenderingContentForCollection(urn, view);
			}
			else {
				modelAndView = getLinkRenderingContentForRequirement(urn);
			}

			// The GUID comes from the URN, not from the address, and the same value is reused for
			// the readability and soft-delete checks.
			final Guid objectGuid = rmCore.getGuid(urn);

			/* Determine if the object is readable and soft-deleted. */
			final boolean isReadable = rmCore.isReadable(objectGuid);
			final boolean isSoftDeleted = rmCore.isSoftDeleted(objectGuid);
			modelAndView.addObject("IS_READABLE", Boolean.valueOf(isReadable));
			modelAndView.addObject("IS_SOFT_DELETED",
				Boolean.valueOf(isSoftDeleted));

			modelAndView
				.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			// This overwrites any GUID entry the subclass put in the model, for example through
			// addLinkAttributes.
			modelAndView.addObject("GUID", objectGuid);
		}
		catch (final UncheckedException ue) {
			/*
			 * If one of the known Exception classes gets caught, we will render
			 * an error page. Set the MIME type according to the HTTP request
			 * header.
			 */
			final String acceptMimeTypes = requestHeaders.getValue("accept");
			// The error page uses the MIME type matched from the Accept header, since the normal
			// view is not rendered.
			final String responseContentType =
				WebConstants.MimeType.find(acceptMimeTypes).getIdentifier();

			// Only unchecked exceptions become an error model; any other runtime exception
			// propagates to the caller.
			modelAndView =
				ErrorUtils.createUncheckedExceptionModelAndView(ue,
					responseContentType, getAdditionalHeaders());
		}
		return modelAndView;
	}

	protected void addCreatedModifiedByAttributes(ModelAndView modelAndView,
		AttributeValueList avl) {
		// The attribute names are matched as written, so the values depend on the attribute names
		// as stored in the attribute list.
		modelAndView.addObject("CREATED_BY",
			avl.getAttributeValue("Created By"));
		modelAndView.addObject("CREATED_ON",
			avl.getAttributeValue("Created On"));
		modelAndView.addObject("LAST_MODIFIED_BY",
			avl.getAttributeValue("Last Modified By"));
		modelAndView.addObject("LAST_MODIFIED_ON",
			avl.getAttributeValue("Last Modified On"));
	}

	/**
	 * Retrieve all the link information from DOORS and set it into the model
	 * properties so they are accessible by the JSP/JSTL.
	 * <p>
	 * The internal links are counted by direction (IN or OUT) and the external
	 * links are grouped by their OSLC link type name.
	 * 
	 * @param modelAndView the links will be added to this argument
	 * @param guid the link information will be retrieved for this guid
	 */
	protected void addLinkAttributes(ModelAndView modelAndView, Guid guid) {
		// A null view ID asks for link endpoints without a view filter.
		addLinkAttributes(modelAndView, guid, null);
	}
	
	protected void addLinkAttributes(ModelAndView modelAndView, Guid guid, String viewId) {
		final String LINK_RENDERING_PATH = "/rm/calm/linkrenderingcontent";

		/*
		 * Retrieve the required information needed to properly render the
		 * requested resource. Includes the link information for the guid. We
		 * must retrieve the InternalLinkContent entries in order to get the
		 * number of inlinks and outlinks for the displayed guid.
		 */
		Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>> links =
			rmCore.getLinkEndpoints(guid, LINK_RENDERING_PATH, viewId, null);

		final List<InternalLinkContent> internalLinks = links.getFirst();
		final List<ExternalLinkTypeGroup> externalLinks = links.getSecond();
		int numInLinks = 0;
		int numOutLinks = 0;

		// Links with a direction other than IN or OUT are counted in neither total.
		for (InternalLinkContent link : internalLinks) {
			if (link.getDirection() == LinkContent.Direction.IN) {
				numInLinks += 1;
			}
			else if (link.getDirection() == LinkContent.Direction.OUT) {
				numOutLinks += 1;
			}
		}

		modelAndView.addObject("GUID", guid);
		modelAndView.addObject("NUM_IN_LINKS", Integer.valueOf(numInLinks));
		modelAndView.addObject("NUM_OUT_LINKS", Integer.valueOf(numOutLinks));

		final Map<String, List<String>> externalLinkGroups =
			rmCore.getExternalLinksByGroups(externalLinks);
		final Map<String, String> calmLinkGroupTitles = rmOslc.getCalmLinkTypes();
		final Map<String, String> linkNames = new HashMap<String, String>();
		for(ExternalLinkTypeGroup linkTypeGroup : externalLinks) {
			// External links of type "Document" get no display name entry; a null type is skipped
			// as well.
			if(linkTypeGroup.getType() != null && !linkTypeGroup.getType().equalsIgnoreCase("Document")) {
				for(ExternalLinkProviderGroup linkProviderGroup : linkTypeGroup) {
					for(ExternalLinkContent linkContent : linkProviderGroup) {
						// Keyed by link path, so a later link with the same path replaces the name
						// of an earlier one.
						linkNames.put(linkContent.getPath(), linkContent.getName());
					}
				}
			}
		}
		final Map<String, List<String>> mergedLinkGroups = new HashMap<String, List<String>>();
		// Several raw link type keys can map to the same OSLC relationship name, so their link
		// lists are merged under that name.
		for(Map.Entry<String, List<String>> externalLinkGroup : externalLinkGroups.entrySet()) {
			final String linkTypeName = getOSLCLinkTypeName(externalLinkGroup.getKey());
			final List<String> existingLinks = mergedLinkGroups.get(linkTypeName);
			if(existingLinks != null) {
				// addAll appends into the list returned by getExternalLinksByGroups for the first
				// key, so that list must be mutable and is changed in place.
				existingLinks.addAll(externalLinkGroup.getValue());
			}
			else {
				mergedLinkGroups.put(linkTypeName, externalLinkGroup.getValue());
			}
		}
		modelAndView.addObject("EXTERNAL_LINK_NAMES", linkNames);
		modelAndView.addObject("EXTERNAL_LINK_GROUPS", mergedLinkGroups);
		modelAndView.addObject("CALM_LINK_GROUP_TITLES", calmLinkGroupTitles);
	}

	/**
	 * V1 relationships are checked before V2, so a URI present in both resolves to the V1 name; an
	 * unknown URI is returned unchanged as its own group name.
	 */
	private String getOSLCLinkTypeName(String linkType) {
		for(OslcV1ResourceRelationship v1Rel : OslcV1ResourceRelationship.values()) {
			if(v1Rel.getURI().equals(linkType)) {
				return v1Rel.getRelationship();
			}
		}
		for(OslcV2ResourceRelationship v2Rel : OslcV2ResourceRelationship.values()) {
			if(v2Rel.getURI().equals(linkType)) {
				return v2Rel.getRelationship();
			}
		}
		return linkType;
	}
	
	protected void addSystemAndUserAttributes(ModelAndView modelAndView,
		AttributeValueList avl) {
		// Sorting uses the session locale and the list's deleted flag, so the order and grouping
		// can differ between users and for deleted items.
		final AttributeSorter sorter =
			new AttributeSorter(UserSession.getUserSessionContext().getLocale(),
				avl.isDeleted());
		sorter.addAll(avl.getValues());
		final Collection<AttributeValue> systemAttributes =
			sorter.getSystemAttributeValues();
		final Collection<AttributeValue> userAttributes =
			sorter.getUserAttributeValues();

		modelAndView.addObject("SYSTEM_ATTRIBUTES", systemAttributes);
		modelAndView.addObject("USER_ATTRIBUTES", userAttributes);
	}

}
