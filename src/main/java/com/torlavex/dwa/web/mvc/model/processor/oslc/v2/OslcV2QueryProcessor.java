package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.QueryServiceProcessor;
import com.torlavex.dwa.web.mvc.model.query.DoorsQueryWriter;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * This class represents the OSLC request processor for RM query services.
 * It examines the request data, validate the parameters, and then accesses the requested
 * RM data, which is finally returned encapsulated in a {@link ModelAndView} object.
 * {@link QueryServiceProcessor}
 * {@link ErrorUtils}
 * {@link RequestUtils}
 */
public class OslcV2QueryProcessor extends AbstractOslcV2OptimisedQueryProcessor {

    /**
     * The class constructor.
     *
     * @param rmRest           the data access core
     * @param rmOslc           the OSLC core
     * @param rmCore           the generic core
     * @param rmView           the data view core
     * @param queryType        the query type
     */
    public OslcV2QueryProcessor(final RmREST rmRest, final RmOSLC rmOslc, final RmCore rmCore, final RmView rmView, final QueryServiceProcessor.QueryType queryType) {
        // The base class holds the cores and the query type, and this class adds no state of its
        // own.
        super(rmRest, rmOslc, rmCore, rmView, queryType);
    }

    /**
     * Gets the resources matching the query.
     *
     * @param requestDetails    the request details (HTTP method, URL)
     * @param requestHeaders    the request headers
     * @param requestParams     the request parameters (must provide the query Url)
     * @return a {@link ModelAndView} object which includes the view definition, model containing
     *         information about the requirement collection, and extra information
     *         {@link WebConstants.OslcV2GetQueryOptimisedViewDefinition}
     */
    @Override
    public ModelAndView get(final KeyValueStore<String, String> requestDetails, final KeyValueStore<String, String> requestHeaders, final KeyValueStore<String, String> requestParams) {
        ModelAndView modelAndView = null;

        try {
            // This form of the call takes the request details as well as the parameters, unlike
            // the project processors.
            final TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams);
            final String configurationContext = getConfigContext(requestParams, requestHeaders);
            OslcResource.ResourceType resourceType = null;
            // The resource type is decided by the markers in the URN string. The -M- and -B-
            // markers map to a collection, and -O- and -V- map to a requirement.
            if (urn.toUrnString().contains("-M-") || urn.toUrnString().contains("-B-")) {
                resourceType = OslcResource.ResourceType.RequirementCollection;
            } else if (urn.toUrnString().contains("-O-") || urn.toUrnString().contains("-V-")) {
                resourceType = OslcResource.ResourceType.Requirement;
            }

            // Only requirement collections can be queried
            if (resourceType != OslcResource.ResourceType.RequirementCollection) {
                throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, "");
            }

            final String contentType = getContentType(requestHeaders);
            final Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);
            // The view parameter is read through getRequestValue with the flag set to true, and
            // the view id goes into both the address lookup and the container query.
            final String viewId = RequestUtils.getRequestValue(requestDetails, requestParams, "view", true);
            final String oslcWhere = requestParams.getValue("oslc.where");
            final String oslcPrefix = requestParams.getValue("oslc.prefix");
            final String oslcSelect = requestParams.getValue("oslc.select");

            // The document address is resolved with the config context, so the module URI and the
            // title below belong to that configuration.
            final DocumentAddress docAddress = getRmRest().getDocumentAddress(urn, viewId, configurationContext);

            final String requestUrl = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());
            final String requestQueryString = requestDetails.getValue(WebConstants.HttpParameter.queryString.name());
            final String requestQueryUrl = requestUrl + (requestQueryString != null ? "?" + requestQueryString : "");

            final String moduleUri = getRmRest().getUri(docAddress.getDocumentGuid());
            final String requirementCollectionTitle = getRequirementCollectionTitle(docAddress);

            // The property URI built for the module is passed into the query writer and restricts
            // the query to this module.
            final String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);

            final DoorsQueryWriter queryObject = getQueryObject(docAddress.getDocumentGuid(), rmPropertyUri, oslcPrefix, oslcWhere, oslcSelect);

            // The members are always queried as requirements, even though the URN names a
            // collection.
            final Set<OslcV2Requirement> requirements = runContainerQuery(urn, viewId, specialisations, OslcResource.ResourceType.Requirement, queryObject, true, configurationContext, false);

            modelAndView = new ModelAndView(WebConstants.OslcV2GetQueryOptimisedViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("RDF_ABOUT_URL", requestQueryUrl);
            modelAndView.addObject("MEMBERS", requirements);
            modelAndView.addObject("QUERY_DEFINITION", queryObject);
            modelAndView.addObject("MODULE_URI", moduleUri);
            modelAndView.addObject("RESPONSE_TITLE", requirementCollectionTitle);
            modelAndView.addObject("QUERY_BASE_URI", requestUrl);
        } catch (UncheckedException ue) {
            // Any UncheckedException thrown in the try block, including the bad request above,
            // becomes an error view in RDF/XML.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), getAdditionalHeaders());
        }

        return modelAndView;
    }
}
