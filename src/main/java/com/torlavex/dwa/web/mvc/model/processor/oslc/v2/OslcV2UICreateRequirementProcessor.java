/*
 * Backs the OSLC v2 create-requirement UI in two steps tied together by the user's session. A POST
 * checks the module URN, an optional object URN and an RDF/XML or XML body, and turns the body
 * into an attribute map. It stores that map, with the module, object and placement, as a prefill
 * under a random UUID in the session's prefill cache, then answers 201 with a URL carrying that
 * id. A later GET in the same session reads prefillId, looks the prefill up in that cache and
 * passes it to the create-requirement view. Supported mime types differ by request method, so
 * callers query them per method.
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

public class OslcV2UICreateRequirementProcessor extends AbstractOslcRequestProcessor implements UIProcessor {

    /**
     * rmRest verifies module addresses, rmCore maps URNs to GUIDs, and rmSession supplies the
     * prefill cache that post writes and get reads.
     */
    private final RmREST rmRest;
    private final RmCore rmCore;
    private final RmSession rmSession;

    public OslcV2UICreateRequirementProcessor(RmREST rmRest, RmCore rmCore, RmSession rmSession) {
        this.rmRest = rmRest;
        this.rmCore = rmCore;
        this.rmSession = rmSession;
    }

    /*-------------------------------------------------------------------------------------------
     * Public interface methods.
     *-------------------------------------------------------------------------------------------
     */

    public Set<String> getSupportedRequestMethods() {
        // GET renders the form and POST builds the prefill; the set is returned read-only.
        Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        supportedMethods.add(WebConstants.HttpRequestMethod.POST.name());

        // return an unmodifiable set.
        Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    public Set<String> getSupportedMimeTypes() {

        // Do not use this method.  It is very likely to be incorrect/misleading for this processor service.
        // Users of the service should use getSupportedMimeTypes(String requestMethod) instead.

        // The following process is to mimic the 'expected' behaviour of this method, albeit unreliable.
        Set<String> supportedMimeTypes = new TreeSet<String>();

        // POST Requests.
        supportedMimeTypes.addAll(getSupportedMimeTypesForPostRequest());

        // GET Requests.
        supportedMimeTypes.addAll(getSupportedMimeTypesForGetRequest());

        // return an unmodifiable set.
        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    public Set<String> getSupportedMimeTypes(String type) {

        // If the caller requests null, then must return all mime types (don't care).
        Set<String> supportedMimeTypes = new TreeSet<String>();

        // A null, empty or unrecognised type falls back to the union from getSupportedMimeTypes(),
        // not to an empty set. Matching ignores case, so "post" selects the POST set.
        if (type == null || type.length() == 0) {
            LogSystem.debug(this.getClass(), "The type identifier is invalid, no supported mime types.", new Object[]{});
            supportedMimeTypes = getSupportedMimeTypes();
        } else if (type.equalsIgnoreCase("GET")) {
            supportedMimeTypes = getSupportedMimeTypesForGetRequest();
        } else if (type.equalsIgnoreCase("POST")) {
            supportedMimeTypes = getSupportedMimeTypesForPostRequest();
        } else {
            if (LogSystem.isDebugEnabled(this.getClass())) LogSystem.debug(this.getClass(), "The type identifier <{0}> is unknown, no supported mime types.", new Object[]{type});
            supportedMimeTypes = getSupportedMimeTypes();
        }

        // return an unmodifiable set.
        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    private Set<String> getSupportedMimeTypesForGetRequest() {

        Set<String> supportedMimeTypes = new TreeSet<String>();

        supportedMimeTypes.add("");
        supportedMimeTypes.add(WebConstants.MimeType.TEXT_HTML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_XHTML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.WILDCARD.getIdentifier());

        // These may not be supported by the view, but there is a chance they could be.
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());

        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    private Set<String> getSupportedMimeTypesForPostRequest() {

        Set<String> supportedMimeTypes = new TreeSet<String>();

        // Acceptable content type for OSLC services.
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());

        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    public String getVersion() {
        return OslcVersion.V2.getVersion();
    }

    /**
     * This method creates the model and view from the RM create requirement view for GET requests.
     */
    public ModelAndView get(KeyValueStore<String, String> requestDetails,
                            KeyValueStore<String, String> requestHeaders,
                            KeyValueStore<String, String> requestParams) {
        ModelAndView modelAndView = null;

        try {
            // The view name is fixed; the model holds at most one object, PREFILL.
            modelAndView = new ModelAndView("rm/calm/v2/createRequirement");

            String prefillId = requestParams.getValue("prefillId");
            // Without a prefillId the form is shown with nothing prefilled. The id must come from
            // an earlier POST that wrote to this session's cache; an id missing from the cache
            // gives a null PREFILL rather than an error.
            if (StringUtils.hasText(prefillId)) {
                // Get the prefill from the session
                Map<String, RmPrefill> prefillCache = rmSession.getPrefillCache();
                RmPrefill prefill = prefillCache.get(prefillId);
                modelAndView.addObject("PREFILL", prefill);
            }

        } catch (UncheckedException ue) {

            // Build the error view and the return message
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.TEXT_HTML.getIdentifier(), getAdditionalHeaders());

        }

        // Holds the create-requirement view, or after an UncheckedException an error view in
        // text/html, whereas post renders its errors as RDF/XML.
        return modelAndView;
    }

    /**
     * For a POST we generate a prefill object and cache it in the session.  The response carries a URL to the
     * GET view, annotated with the prefill id.
     */
    public ModelAndView post(KeyValueStore<String, String> requestDetails,
                             KeyValueStore<String, String> requestHeaders,
                             KeyValueStore<String, String> requestParams) {
        // Path of the GET form; without the leading slash, the same string is the view name that
        // get uses.
        final String CREATE_REQUIREMENT_URI = "/rm/calm/v2/createRequirement";
        final String MODULE_URN_PARAM = "moduleUrn";
        final String OBJECT_URN_PARAM = "objectUrn";

        ModelAndView modelAndView = null;

        try {
            // Check the module URN request parameter.
            TorlavexUrn moduleUrn = RequestUtils.getRequestUrn(requestParams, MODULE_URN_PARAM);
            String configContext = getConfigContext(requestParams, requestHeaders);
            RequestUtils.verifyAddressType(rmRest, Address.DestinationType.MODULE, moduleUrn, MODULE_URN_PARAM, configContext);
            RequestUtils.verifyResourceExists(rmRest, Address.DestinationType.MODULE, moduleUrn, MODULE_URN_PARAM, configContext);

            // Check the (optional) Object URN request parameter.
            TorlavexUrn objectUrn = RequestUtils.getRequestUrn(requestParams, OBJECT_URN_PARAM, true);

            // Verify content type
            Set<String> expectedContentTypes = new HashSet<String>();
            expectedContentTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
            expectedContentTypes.add(WebConstants.MimeType.XML.getIdentifier());
            // Only RDF/XML and XML bodies are accepted, the same two types
            // getSupportedMimeTypesForPostRequest reports.
            RequestUtils.verifyRequestContentType(requestDetails, expectedContentTypes);

            // Get the RDF document content.
            String requestContent = RequestUtils.getRequestContent(requestDetails, null, OslcV2Rm.Requirement);

            // Get the placement parameter. This is an optional parameter.
            String placement = requestParams.getValue("placement"); // optional
            RelativePlacement relativePlacement = RelativePlacement.fromLiteral(placement);
            // Whenever fromLiteral returns null the placement defaults to AFTER, so every prefill
            // carries a placement.
            if (relativePlacement == null) relativePlacement = RelativePlacement.AFTER; // default

            if (LogSystem.isDebugEnabled(this.getClass())) LogSystem.debug(this.getClass(), "Processing a POSTcreate requirement prefill request for module urn <{0}>, object urn <{1}>, placement <{2}>, content \n<{3}>}", new Object[]{moduleUrn.toUrnString(), (objectUrn==null ? "" : objectUrn.toUrnString()), placement, (requestContent==null? "" : requestContent)});

            // Create a prefill object & cache it in the session
            OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
            Model model = RdfUtils.createModel(requestContent, null);
            // Values for the requirement mapping's properties are read from the parsed model
            // first; the putAll below then overwrites any key they share with the DOORS
            // attributes.
            Map<String, String> attributes = RdfUtils.getPropertyValues(model, oslcRdfResourceGenerator.getRequirementAttributeMapping().getProperties(), false);

            // Special case - Add in any RM DOORS attributes
            attributes.putAll(oslcRdfResourceGenerator.getRmDoorsAttributes(model));

            Guid moduleGuid = rmCore.getGuid(moduleUrn);
            // The object GUID stays null when no object URN was sent.
            Guid objectGuid = objectUrn!=null ? rmCore.getGuid(objectUrn) : null;
            RmPrefillImpl impl = new RmPrefillImpl(moduleGuid, objectGuid, relativePlacement, attributes);

            // A fresh random UUID keys each POST, so posting the same content twice creates two
            // cache entries rather than replacing one.
            String key = UUID.randomUUID().toString();
            Map<String, RmPrefill> prefillCache = rmSession.getPrefillCache();
            prefillCache.put(key, impl);

            LogSystem.debug(this.getClass(), "Adding key <{0}> to prefill cache for module <{1}>", new Object[]{key, moduleUrn});

            // The URL is the GET form path plus the key, as in
            // /rm/calm/v2/createRequirement?prefillId=<key>; get reads this same parameter name.
            String prefillUrl = CREATE_REQUIREMENT_URI + "?prefillId=" + key;

            //
            // Create the model and view.
            //
            modelAndView = new ModelAndView(WebConstants.OslcV2CreateRequirementPrefillViewDefinition.VIEW_NAME);

            // Protocol.
            modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_RDF.getIdentifier());
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            // The prefill response is RDF/XML with status 201 Created, and PREFILL_URL is its only
            // data.
            modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.CREATED);

            // Exchange Data.
            modelAndView.addObject("PREFILL_URL", prefillUrl);


        } catch (UncheckedException ue) {

            // Build the error view and the return message
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), getAdditionalHeaders());

        }

        // Holds either the 201 prefill view or, after an UncheckedException, an error view
        // rendered as RDF/XML.
        return modelAndView;
    }

    /*-------------------------------------------------------------------------------------------
    * Methods overriden from java.lang.Object
    *-------------------------------------------------------------------------------------------
    */

    public String toString() {
        // Describes the processor by its per-method sets, giving a string of the form "GET: Mime
        // Types [...], POST: Mime Types [...]".
        StringBuilder buf = new StringBuilder();
        buf.append("GET:");
        buf.append(" Mime Types ");
        buf.append(getSupportedMimeTypes("GET"));
        buf.append(", POST:");
        buf.append(" Mime Types ");
        buf.append(getSupportedMimeTypes("POST"));
        return buf.toString();
    }

}
