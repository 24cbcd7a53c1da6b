/*
 * Serves an OSLC v2 requirement-selection dialog and a prefill handoff into it. A POST checks a
 * target module, an optional object and an RDF/XML or XML requirement body. It turns the body into
 * an attribute map and stores the result in the RmSession prefill cache under a random UUID key,
 * then answers CREATED with a URL that carries that key as prefillId. A later GET renders the
 * dialog view, optionally checks a urn parameter, and looks up prefillId in the same session cache
 * for the page. Both handlers turn an UncheckedException into an error view whose content type is
 * negotiated from the Accept header.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.UIProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.vo.oslc.RmPrefill;
import com.torlavex.festival.rmservices.vo.oslc.impl.RmPrefillImpl;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * OSLC Version 2.0 UI Select requirement processor implementation
 */
public class OslcV2UISelectRequirementProcessor extends AbstractOslcRequestProcessor implements
        UIProcessor {

    /**
     * Rm Services for common rest based calls
     */
    private final RmREST rmRest;

    /**
     * RM Core
     */
    private final RmCore rmCore;

    /**
     * RM Session
     */
    private final RmSession rmSession;

    /**
     * Constructor
     * 
     * @param rmRest REST services layer
     * @param rmCore RM Common Core
     * @param rmSession RM Session management
     */
    public OslcV2UISelectRequirementProcessor(final RmREST rmRest, final RmCore rmCore,
            final RmSession rmSession) {
        // The three services are stored as given; rmRest drives the URN checks, rmCore resolves
        // URNs to GUIDs in post, and rmSession owns the prefill cache shared by post and get.
        this.rmRest = rmRest;
        this.rmCore = rmCore;
        this.rmSession = rmSession;
    }

    /**
     * Only GET and POST are advertised. A new set is built on every call and returned as an
     * unmodifiable view, so callers cannot change what this processor reports.
     */
    @Override
    public Set<String> getSupportedRequestMethods() {
        final Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        supportedMethods.add(WebConstants.HttpRequestMethod.POST.name());
        final Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    /**
     * Union of the POST and GET types. The TreeSet drops duplicates and keeps natural string
     * order, so the empty-string entry from the GET set sorts first.
     */
    @Override
    public Set<String> getSupportedMimeTypes() {
        final Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.addAll(getSupportedMimeTypesForPostRequest());
        supportedMimeTypes.addAll(getSupportedMimeTypesForGetRequest());
        final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    /**
     * Picks the per-method set by a case-insensitive match on the method name, so "get" and "GET"
     * both yield the GET set. A null, empty or unrecognised type falls back to the full union from
     * getSupportedMimeTypes() rather than to an empty set.
     */
    @Override
    public Set<String> getSupportedMimeTypes(final String type) {
        Set<String> supportedMimeTypes = new TreeSet<String>();
        if ((type == null) || type.length() == 0) {
            LogSystem.debug(getClass(), "The type identifier is invalid, no supported mime types.");
            supportedMimeTypes = getSupportedMimeTypes();
        } else if (type.equalsIgnoreCase(WebConstants.HttpRequestMethod.GET.name())) {
            supportedMimeTypes = getSupportedMimeTypesForGetRequest();
        } else if (type.equalsIgnoreCase(WebConstants.HttpRequestMethod.POST.name())) {
            supportedMimeTypes = getSupportedMimeTypesForPostRequest();
        } else {
            // The guard skips building the varargs debug call when debug logging is off.
            if (LogSystem.isDebugEnabled(getClass())) {
                LogSystem.debug(getClass(),
                        "The type identifier <{0}> is unknown, no supported mime types.", type);
            }
            supportedMimeTypes = getSupportedMimeTypes();
        }
        final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    /**
     * Get the supported mime types for GET requests
     * 
     * @return Set with the supported mime types
     */
    private Set<String> getSupportedMimeTypesForGetRequest() {
        final Set<String> supportedMimeTypes = new TreeSet<String>();
        // Since this is a user interface screen, if the
        // client did not specify an accept header, we'll
        // serve up HTML.
        supportedMimeTypes.add("");
        // Besides HTML and XHTML, the wildcard is listed so a client that accepts any type still
        // matches. The same set drives error-response negotiation in get.
        supportedMimeTypes.add(WebConstants.MimeType.TEXT_HTML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_XHTML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.WILDCARD.getIdentifier());
        final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    /**
     * Get the supported mime types for POST requests
     * 
     * @return Set with the supported mime types
     */
    private Set<String> getSupportedMimeTypesForPostRequest() {
        final Set<String> supportedMimeTypes = new TreeSet<String>();
        // The same two types are enforced on the request body by verifyRequestContentType in post
        // and are used to negotiate its error responses.
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
        final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    @Override
    public String getVersion() {
        return OslcVersion.V2.getVersion();
    }

    /**
     * Renders the selection dialog. The request parameters go into the model as-is, the optional
     * urn is validated, and any prefill stored earlier by post is attached.
     */
    @Override
    public ModelAndView get(final KeyValueStore<String, String> requestDetails,
            final KeyValueStore<String, String> requestHeaders,
            final KeyValueStore<String, String> requestParams) {

        // post builds its prefill URL from this same path with a leading slash.
        final String SELECT_REQUIREMENT_PAGE = "rm/calm/v2/selectRequirement";

        ModelAndView modelAndView = null;

        try {
            // The view is created before validation so attributes can be added as values are read.
            // If a check below throws, this view is discarded and replaced by the error view.
            modelAndView = new ModelAndView(SELECT_REQUIREMENT_PAGE);

            final String prefillId = requestParams
                    .getValue("prefillId");
            // The configuration context is read once and passed to both URN checks, so validation
            // runs against that configuration.
            final String configurationContext = getConfigContext(requestParams, requestHeaders);
            final String urn = requestParams
                    .getValue("urn");
            final String view = requestParams
                    .getValue("view");

            modelAndView.addObject("CONFIGURATION_CONTEXT",
                                   configurationContext);
            modelAndView.addObject("URN", urn);
            modelAndView.addObject("VIEW", view);

            // urn is optional. When it is null or empty, no check runs and the raw value is still
            // exposed as URN.
            if ((urn != null) && !urn.isEmpty()) {
                // Make sure the URN and if a URI make sure its a valid URI
                final Set<Address.DestinationType> addressTypes = new HashSet<Address.DestinationType>();
                addressTypes.add(Address.DestinationType.MODULE);
                addressTypes.add(Address.DestinationType.CONTAINER);
                // Both module and container URNs are accepted. The type returned here feeds the
                // existence check, so a URN of any other type stops at this first call.
                final Address.DestinationType addressType = RequestUtils.verifyAddressType(rmRest,
                                                                                     addressTypes,
                                                                                     new TorlavexUrn(urn),
                                                                                     "urn",
                                                                                     configurationContext,
                                                                                     false);
                RequestUtils.verifyResourceExists(rmRest,
                                                  addressType,
                                                  new TorlavexUrn(urn),
                                                  false,
                                                  configurationContext);
            }

            // hasText rejects null, empty and whitespace-only ids. The id is the UUID key written
            // by post. The lookup does not remove the entry, so loading the same URL again shows
            // the same prefill.
            if (StringUtils.hasText(prefillId)) {
                final Map<String, RmPrefill> prefillCache = rmSession.getPrefillCache();
                final RmPrefill prefill = prefillCache.get(prefillId);
                modelAndView.addObject("PREFILL", prefill);
            }

        } catch (final UncheckedException ue) {
            // The Accept header is matched against the GET types; when nothing matches, the error
            // is rendered as HTML.
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders
                                                                           .getValue("accept"),
                                                                   getSupportedMimeTypesForGetRequest());
            contentType = contentType == null ? WebConstants.MimeType.TEXT_HTML.getIdentifier()
                    : contentType;
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
                                                                           contentType,
                                                                           getAdditionalHeaders());
        }

        return modelAndView;
    }

    /**
     * Stores a requirement prefill. The steps are: validate the module, read the optional object,
     * check the body type, parse the body into attributes, resolve GUIDs, cache the prefill under
     * a new key, then return a CREATED view carrying the URL that get will read.
     */
    @Override
    public ModelAndView post(final KeyValueStore<String, String> requestDetails,
            final KeyValueStore<String, String> requestHeaders,
            final KeyValueStore<String, String> requestParams) {
        final String SELECT_REQUIREMENT_URI = "/rm/calm/v2/selectRequirement";
        final String MODULE_URN_PARAM = "moduleUrn";
        final String OBJECT_URN_PARAM = "objectUrn";

        ModelAndView modelAndView = null;

        try {
            // The module URN is checked for both type and existence before the body is touched, so
            // a bad module fails without parsing any content.
            final TorlavexUrn moduleUrn = RequestUtils.getRequestUrn(requestParams, MODULE_URN_PARAM);
            final String configContext = getConfigContext(requestParams, requestHeaders);

            // The URN should be that of the destination of type DestinationType.Module
            RequestUtils.verifyAddressType(rmRest,
                                           Address.DestinationType.MODULE,
                                           moduleUrn,
                                           MODULE_URN_PARAM,
                                           configContext);
            RequestUtils.verifyResourceExists(rmRest,
                                              Address.DestinationType.MODULE,
                                              moduleUrn,
                                              MODULE_URN_PARAM,
                                              configContext);

            // objectUrn may be absent; the log line and the GUID resolution below both handle a
            // null value.
            final TorlavexUrn objectUrn = RequestUtils.getRequestUrn(requestParams,
                                                                      OBJECT_URN_PARAM,
                                                                      true);

            final Set<String> expectedContentTypes = new HashSet<String>();
            expectedContentTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
            expectedContentTypes.add(WebConstants.MimeType.XML.getIdentifier());
            // The body must be declared as RDF/XML or plain XML; this is checked only after the
            // module checks pass.
            RequestUtils.verifyRequestContentType(requestDetails, expectedContentTypes);

            final String requestContent = RequestUtils.getRequestContent(requestDetails,
                                                                         null,
                                                                         OslcV2Rm.Requirement);

            final String placement = requestParams
                    .getValue("placement");

            // When fromLiteral returns null for the placement parameter, AFTER is used, so the
            // prefill always carries a placement.
            RelativePlacement relativePlacement = RelativePlacement.fromLiteral(placement);

            if (relativePlacement == null) {
                relativePlacement = RelativePlacement.AFTER;
            }

            if (LogSystem.isDebugEnabled(getClass())) {
                LogSystem.debug(getClass(),
                        "Processing a POSTcreate requirement prefill request for module urn <{0}>, object urn <{1}>, placement <{2}>, content \n<{3}>}",
                        moduleUrn.toUrnString(),
                        objectUrn == null ? "" : objectUrn.toUrnString(),
                        placement,
                        requestContent == null ? "" : requestContent);
            }

            final OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
            // The body is parsed into an RDF model, and the properties listed in the requirement
            // attribute mapping are pulled out as a string map.
            final Model model = RdfUtils.createModel(requestContent, null);
            final Map<String, String> attributes = RdfUtils.getPropertyValues(model,
                                                                              oslcRdfResourceGenerator
                                                                                      .getRequirementAttributeMapping()
                                                                                      .getProperties(),
                                                                              false);

            // putAll runs after the mapped values, so where a key appears in both maps, the value
            // from getRmDoorsAttributes wins.
            attributes.putAll(oslcRdfResourceGenerator.getRmDoorsAttributes(model));

            final Guid moduleGuid = rmCore.getGuid(moduleUrn);
            // With no object URN, objectGuid stays null and the prefill is built with only the
            // module GUID.
            final Guid objectGuid = objectUrn != null ? rmCore.getGuid(objectUrn) : null;

            final RmPrefillImpl impl = new RmPrefillImpl(moduleGuid,
                                                         objectGuid,
                                                         relativePlacement,
                                                         attributes);

            // A random UUID key makes clashes with existing cache entries unlikely, and its
            // characters need no URL encoding in the query string.
            final String key = UUID.randomUUID().toString();
            final Map<String, RmPrefill> prefillCache = rmSession.getPrefillCache();
            prefillCache.put(key, impl);

            LogSystem.debug(getClass(),
                            "Adding key <{0}> to prefill cache for module <{1}>",
                            key,
                            moduleUrn);

            // For key k, this yields "/rm/calm/v2/selectRequirement?prefillId=k", which get
            // resolves against the same session cache.
            final String prefillUrl = SELECT_REQUIREMENT_URI + "?"
                                      + "prefillId" + "=" + key;

            // The success response is always RDF/XML with status CREATED. The prefill URL is
            // handed to the view rather than a redirect.
            modelAndView = new ModelAndView(WebConstants.OslcV2CreateRequirementPrefillViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE",
                                   WebConstants.MimeType.XML_RDF.getIdentifier());
            modelAndView.addObject("ADDITIONAL_HEADERS",
                                   getAdditionalHeaders());
            modelAndView.addObject("STATUS_CODE",
                                   WebConstants.HttpStatusCode.CREATED);
            modelAndView.addObject("PREFILL_URL",
                                   prefillUrl);

        } catch (final UncheckedException ue) {
            // Error replies are negotiated against the POST types and fall back to RDF/XML when
            // the Accept header matches neither.
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders
                                                                           .getValue("accept"),
                                                                   getSupportedMimeTypesForPostRequest());
            contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier()
                    : contentType;
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
                                                                           contentType,
                                                                           getAdditionalHeaders());
        }

        return modelAndView;
    }

    /**
     * Produces "GET: Mime Types [...], POST: Mime Types [...]", with each bracket listing the
     * per-method set in sorted order.
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(WebConstants.HttpRequestMethod.GET.name());
        buf.append(":");
        buf.append(" Mime Types ");
        buf.append(getSupportedMimeTypes(WebConstants.HttpRequestMethod.GET.name()));
        buf.append(", ");
        buf.append(WebConstants.HttpRequestMethod.POST.name());
        buf.append(":");
        buf.append(" Mime Types ");
        buf.append(getSupportedMimeTypes(WebConstants.HttpRequestMethod.POST.name()));
        return buf.toString();
    }
}
