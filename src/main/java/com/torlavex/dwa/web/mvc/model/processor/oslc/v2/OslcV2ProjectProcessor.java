package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilderOptimised;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.impl.data.ShapesImpl;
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
 * This class represents the OSLC request processor for RM projects on version 2.0.
 * It examines the request data, validate the parameters, and then accesses the requested
 * RM data, which is finally returned encapsulated in a {@link ModelAndView} object.
 * {@link ResourceProcessor}
 * {@link ErrorUtils}
 * {@link RequestUtils}
 */
public class OslcV2ProjectProcessor extends AbstractOslcV2ResourceProcessor implements ResourceProcessor {

    /**
     * The class constructor.
     *
     * @param rmRest     the data access core
     * @param rmView     the data view core
     * @param rmCore     the generic core
     */
    public OslcV2ProjectProcessor(final RmREST rmRest, final RmView rmView, final RmCore rmCore) {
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
     * Gets information about a single project
     *
     * @param requestDetails    the request details (HTTP method, URL)
     * @param requestHeaders    the request headers
     * @param requestParams     the request parameters (must provide the project URN)
     * @return a {@link ModelAndView} object which includes the view definition, model containing
     *         information about the project, and extra information
     *         {@link WebConstants.OslcV2GetProjectViewDefinition}
     */
    @Override
    public ModelAndView get(final KeyValueStore<String, String> requestDetails, final KeyValueStore<String, String> requestHeaders, final KeyValueStore<String, String> requestParams) {
        ModelAndView modelAndView = null;

        if (LogSystem.isTraceEnabled(getClass())) {
            LogSystem.trace(getClass(), "Start processing GET request with details <{0}>", requestDetails != null ? requestDetails.toString() : "N/A");
        }

        try {
            final TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);
            // Only a container address is accepted for a project. Its type is checked first, and
            // then the existence of the resource.
            RequestUtils.verifyAddressType(getRmRest(), Address.DestinationType.CONTAINER, urn, "urn", "");
            RequestUtils.verifyResourceExists(getRmRest(), Address.DestinationType.CONTAINER, urn);

            // The content type is resolved after validation, so a bad URN is reported before any
            // header problem.
            final String contentType = getContentType(requestHeaders);

            final OslcV2ResourceBuilderOptimised oslcV2ResourceBuilder = new OslcV2ResourceBuilderOptimised();
            final Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);
            // The shape stays null unless the REPORTING_LQE specialisation was requested, so the
            // view must accept a null SHAPE.
            Shapes shape = null;
            if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE)) {
                shape = getRmCore().getShapes(ShapesImpl.ShapesType.REPORTING.getId());
            }
            // The last argument is passed as null, so the shape loaded above reaches only the
            // view, never the builder.
            final OslcV2Project oslcV2Project = oslcV2ResourceBuilder.getProject(getRmCore(), getRmRest(), urn, specialisations, null);

            modelAndView = new ModelAndView(WebConstants.OslcV2GetProjectViewDefinition.VIEW_NAME);
            modelAndView.addObject("ETAG", oslcV2Project.getEtag());
            modelAndView.addObject("RDF_ABOUT_URL", oslcV2Project.getRdfAboutUrl());
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            modelAndView.addObject("RESOURCE_SHAPE_URI", oslcV2Project.getResourceShapeUri());
            // Unlike the project area view, this view also gets the ACP URI and the shape.
            modelAndView.addObject("ACP_URI", oslcV2Project.getAcpUri());
            modelAndView.addObject("TITLE", oslcV2Project.getTitle());
            modelAndView.addObject("DESCRIPTION", oslcV2Project.getDescription());
            modelAndView.addObject("SHAPE", shape);
        } catch (UncheckedException ue) {
            // Any UncheckedException thrown in the try block becomes an error view in RDF/XML,
            // whatever content type was requested.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), getAdditionalHeaders());
        }

        if (LogSystem.isTraceEnabled(getClass())) {
            LogSystem.trace(getClass(), "Finished processing GET request with details <{0}>", requestDetails != null ? requestDetails.toString() : "N/A");
        }
        return modelAndView;
    }

    /**
     * Updates information about a single project.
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
     * Handles a POST request on a single project.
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
