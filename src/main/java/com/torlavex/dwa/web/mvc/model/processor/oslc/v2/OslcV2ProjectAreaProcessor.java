package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilderOptimised;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.OslcV2Project;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * This class represents the OSLC request processor for RM project areas on version 2.0.
 * It examines the request data, validate the parameters, and then accesses the requested
 * RM data, which is finally returned encapsulated in a {@link ModelAndView} object.
 * {@link OslcV2ProjectProcessor}
 * {@link ErrorUtils}
 * {@link RequestUtils}
 */
public class OslcV2ProjectAreaProcessor extends AbstractOslcV2ResourceProcessor implements ResourceProcessor {

    /**
     * The class constructor.
     *
     * @param rmRest     the data access core
     * @param rmView     the data view core
     * @param rmCore     the generic core
     */
    public OslcV2ProjectAreaProcessor(final RmREST rmRest, final RmView rmView, final RmCore rmCore) {
        // All three cores are held by the base class, and this class reads them back through
        // getRmRest and getRmCore.
        super(rmRest, rmView, rmCore);
    }

    /**
     * Gets the HTTP request methods supported by this processor.
     * Only the GET method is supported.
     *
     * @return an unmodifiable Set containing the supported HTTP request methods
     * {@link WebConstants.HttpRequestMethod}
     */
    @Override
    public Set<String> getSupportedRequestMethods() {
        // A new set is built on every call, so no caller shares or can alter the result; only the
        // GET name is in it.
        final Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        // Wrapping the set makes any add or remove by a caller throw, so the supported methods
        // cannot grow past GET.
        final Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    /**
     * Gets information about a single project area
     *
     * @param requestDetails    the request details (HTTP method, URL)
     * @param requestHeaders    the request headers
     * @param requestParams     the request parameters (must provide the project area URN)
     * @return a {@link ModelAndView} object which includes the view definition, model containing
     *         information about the project area, and extra information
     *         {@link WebConstants.OslcV2GetProjectAreaViewDefinition}
     */
    @Override
    public ModelAndView get(final KeyValueStore<String, String> requestDetails, final KeyValueStore<String, String> requestHeaders, final KeyValueStore<String, String> requestParams) {
        ModelAndView modelAndView = null;

        // The check keeps the request details from being turned into a string when tracing is off.
        if (LogSystem.isTraceEnabled(getClass())) {
            LogSystem.trace(getClass(), "Start processing GET request with details <{0}>", requestDetails != null ? requestDetails.toString() : "N/A");
        }

        try {
            // The URN is parsed before anything else, so a missing or malformed urn parameter
            // fails here and reaches the catch below.
            final TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);

            final OslcUriBuilder oslcUriBuilder = new OslcUriBuilder();
            // The raw urn parameter string is read again here because the project area URI and the
            // access context URI are built from the text, not from the parsed URN.
            final String projectAreaUrn = requestParams.getValue("urn");
            final String projectAreaUri = oslcUriBuilder.getProjectAreaUri(projectAreaUrn);

            // A project area may address either a database or a container, so both destination
            // types are accepted.
            final Set<Address.DestinationType> projectAreaTypes = new HashSet<Address.DestinationType>();
            projectAreaTypes.add(Address.DestinationType.DATABASE);
            projectAreaTypes.add(Address.DestinationType.CONTAINER);
            // The address type is checked before the builder runs, so the builder never sees an
            // address of the wrong kind.
            RequestUtils.verifyAddressType(getRmRest(), projectAreaTypes, urn, "urn", "", true);

            // The content type is taken from the request headers before the resource is built, so
            // an unusable header fails before any data is read.
            final String contentType = getContentType(requestHeaders);

            final OslcV2ResourceBuilderOptimised oslcV2ResourceBuilder = new OslcV2ResourceBuilderOptimised();
            final Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);
            // The URI built from the raw parameter is passed together with the parsed URN, and
            // both are expected to name the same project area.
            final OslcV2Project oslcV2Project = oslcV2ResourceBuilder.getProjectArea(getRmCore(), getRmRest(), urn, projectAreaUri, specialisations);

            modelAndView = new ModelAndView(WebConstants.OslcV2GetProjectAreaViewDefinition.VIEW_NAME);
            modelAndView.addObject("ETAG", oslcV2Project.getEtag());
            modelAndView.addObject("RDF_ABOUT_URL", oslcV2Project.getRdfAboutUrl());
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            modelAndView.addObject("RESOURCE_SHAPE_URI", oslcV2Project.getResourceShapeUri());
            modelAndView.addObject("TITLE", oslcV2Project.getTitle());
            modelAndView.addObject("DESCRIPTION", oslcV2Project.getDescription());
            // The key matches the name the view reads for the service provider URI.
            modelAndView.addObject("SERVICE_PROVIDER_URI", oslcV2Project.getServiceProviderUri());
            // The access context comes from the base class URI builder, not from the local builder
            // created above.
            modelAndView.addObject("ACCESS_CONTEXT", getUriBuilder().getAccessContextUri(projectAreaUrn));
        } catch (UncheckedException ue) {
            // Any UncheckedException thrown in the try block becomes an error view in RDF/XML,
            // whatever content type was requested.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), getAdditionalHeaders());
        }

        // The finish trace is written on the error path as well, because the catch does not
        // return.
        if (LogSystem.isTraceEnabled(getClass())) {
            LogSystem.trace(getClass(), "Finished processing GET request with details <{0}>", requestDetails != null ? requestDetails.toString() : "N/A");
        }
        return modelAndView;
    }

    /**
     * Updates information about a single project area.
     * Not supported!
     *
     * @param requestDetails    the request details (HTTP method, URL)
     * @param requestHeaders    the request headers
     * @param requestParams     the request parameters
     * @return the {@link ModelAndView} object encoding this error
     */
    @Override
    public ModelAndView put(final KeyValueStore<String, String> requestDetails, final KeyValueStore<String, String> requestHeaders, final KeyValueStore<String, String> requestParams) {
        // Method not supported
        return notSupported(requestDetails, requestHeaders, requestParams);
    }

    /**
     * Handles a POST request on a single project area.
     * Not supported!
     *
     * @param requestDetails    the request details (HTTP method, URL)
     * @param requestHeaders    the request headers
     * @param requestParams     the request parameters
     * @return the {@link ModelAndView} object encoding this error
     */
    @Override
    public ModelAndView post(final KeyValueStore<String, String> requestDetails, final KeyValueStore<String, String> requestHeaders, final KeyValueStore<String, String> requestParams) {
        // Method not supported
        return notSupported(requestDetails, requestHeaders, requestParams);
    }
}
