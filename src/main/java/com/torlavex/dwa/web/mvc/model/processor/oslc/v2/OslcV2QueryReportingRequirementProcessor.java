package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.QueryServiceProcessor;
import com.torlavex.dwa.web.mvc.model.query.DoorsQueryWriter;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.impl.data.ShapesImpl;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * Query processor returning the reporting requirements of a module.
 * 
 */
public class OslcV2QueryReportingRequirementProcessor extends AbstractOslcV2OptimisedQueryProcessor {

  /**
   * Constructor.
   * 
   * @param rmRest rm rest
   * @param rmOslc rm oslc
   * @param rmCore rm core
   * @param rmView rm view
   * @param queryType query type
   * @param workingSetBuilder working set builder
   */
  public OslcV2QueryReportingRequirementProcessor(final RmREST rmRest, final RmOSLC rmOslc, final RmCore rmCore,
                                                  final RmView rmView, final QueryServiceProcessor.QueryType queryType,
                                                  final WorkingSetBuilder workingSetBuilder) {

    super(rmRest, rmOslc, rmCore, rmView, queryType, workingSetBuilder);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ModelAndView get(final KeyValueStore<String, String> requestDetails,
                          final KeyValueStore<String, String> requestHeaders,
                          final KeyValueStore<String, String> requestParams) {

    ModelAndView modelAndView = null;

    try {
      TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams);

      // Verify the URN is a module address.
      RequestUtils.verifyAddressType(getRmRest(), Address.DestinationType.MODULE, urn, "urn", "", true);
      RequestUtils.verifyResourceExists(getRmRest(), Address.DestinationType.MODULE, urn, false, "", true);

      String contentType = getContentType(requestHeaders);
      Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails,
                                                                                   requestHeaders, requestParams);

      // Both the all flag and the reporting specialisation are added to the request's own
      // specialisations, so the collection returned by RequestUtils must accept additions.
      specialisations.add(OslcV2Resource.Specialisation.ALL_FLAG);
      specialisations.add(OslcV2Resource.Specialisation.REPORTING_RR11);

      String moduleTitle = "Reporting Requirement Resources";
      Shapes shape = getRmCore().getShapes(ShapesImpl.ShapesType.REPORTING.getId());

      // Build the URI to the container.
      OslcUriBuilder uriBuilder = new OslcUriBuilder();
      String containerUri = uriBuilder.getResourceUri(urn.toUrnString());

      // Finally, get the original request URI and the query string (if any). These
      // values will be returned in the response payload.
      String requestUrl = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());
      String requestQueryString = requestDetails.getValue(WebConstants.HttpParameter.queryString.name());
      String requestQueryUrl = requestUrl + (requestQueryString != null ? "?" + requestQueryString : "");

      String oslcPrefix = requestParams.getValue("oslc.prefix");
      String oslcWhere = requestParams.getValue("oslc.where");
      // Always get all the requirement's values.
      String oslcSelect = "*{*}";

      // Get the module key so that we know which module to query.
      DocumentAddress docAddress = getRmRest().getDocumentAddress(urn, null, null, true);
      String moduleUri = getRmRest().getUri(docAddress.getDocumentGuid());
      // The module property URI is built for OSLC V2 and given to the query object together with
      // the module GUID, oslc.prefix and oslc.where, either of which may be null when absent from
      // the request.
      String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);
      // Process the query string; the resulting query object is also passed to the view.

      DoorsQueryWriter queryObject = getQueryObject(docAddress.getDocumentGuid(), rmPropertyUri, oslcPrefix,
                                                    oslcWhere, oslcSelect);

      // Run the query against the module.
      Set<OslcV2Resource> requirements = runContainerQuery(containerUri, urn, specialisations,
                                                           OslcResource.ResourceType.Requirement,
                                                           queryObject, "", true);

      // Build the Model & View.
      modelAndView = new ModelAndView(WebConstants.OslcV2GetQueryOptimisedViewDefinition.VIEW_NAME);
      modelAndView.addObject("CONTENT_TYPE", contentType);
      modelAndView.addObject("RDF_ABOUT_URL", requestQueryUrl);
      modelAndView.addObject("MEMBERS", requirements);
      modelAndView.addObject("QUERY_DEFINITION", queryObject);
      modelAndView.addObject("MODULE_URI", moduleUri);
      modelAndView.addObject("RESPONSE_TITLE", moduleTitle);
      modelAndView.addObject("QUERY_BASE_URI", requestUrl);
      modelAndView.addObject("SHAPE", shape);
    } catch (UncheckedException ue) {
      // Any UncheckedException from verification, URI building or the query becomes an RDF/XML
      // error view whatever content type was requested.
      modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(),
          getAdditionalHeaders());
    }

    return modelAndView;
  }

}
