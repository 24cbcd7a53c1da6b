/*
 * Answers an OSLC v2 query on a module URN with the module and its views as reporting requirement
 * collection resources. get checks that the URN names an existing module, adds the reporting
 * specialisation to the requested ones, and hands off to getMemberResources. That method collects
 * view URIs through runContainerQuery, adds the module URI, builds exclusion triples for XML
 * output only, and runs the inherited member query with the reporting shape and a select of every
 * property. The resulting members and request URLs fill a query ModelAndView, and an
 * UncheckedException is turned into an RDF/XML error view instead.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.processor.oslc.QueryServiceProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.impl.data.ShapesImpl;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.RdfTriple;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * Query processor returning the reporting requirement collections (module and its views).
 * 
 */
public class OslcV2QueryReportingRequirementCollectionProcessor extends AbstractOslcV2QueryProcessor {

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
  public OslcV2QueryReportingRequirementCollectionProcessor(final RmREST rmRest, final RmOSLC rmOslc,
                                                            final RmCore rmCore, final RmView rmView,
                                                            final QueryServiceProcessor.QueryType queryType,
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
    // Set by the try body or by the catch; exceptions other than UncheckedException are not caught
    // here and leave the method.
    ModelAndView modelAndView = null;

    try {
      TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams);

      // Verify the URN is a module address.
      RequestUtils.verifyAddressType(getRmRest(), Address.DestinationType.MODULE, urn, "urn", "", true);
      // Runs after the address type check, so existence is only looked up once the URN has passed
      // the module type check.
      RequestUtils.verifyResourceExists(getRmRest(), Address.DestinationType.MODULE, urn, false, "", true);

      String contentType = getContentType(requestHeaders);

      Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails,
                                                                                   requestHeaders, requestParams);
      // Adds to the collection returned by getSpecialisations, so that collection must accept add;
      // the reporting specialisation is applied whatever the client asked for.
      specialisations.add(OslcV2Resource.Specialisation.REPORTING_RR11);
      String moduleTitle = "Reporting Requirement Collection Resources";

      String requestUrl = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());
      String requestQueryString = requestDetails.getValue(WebConstants.HttpParameter.queryString.name());
      String requestQueryUrl = requestUrl + (requestQueryString != null ? "?" + requestQueryString : "");

      // Run member query.
      Map<Model, Resource> members = getMemberResources(urn, specialisations, contentType);

      modelAndView = new ModelAndView(WebConstants.OslcV2GetQueryViewDefinition.VIEW_NAME);
      modelAndView.addObject("CONTENT_TYPE", contentType);
      // The about URL keeps the query string, while QUERY_BASE_URI below is the bare request URL.
      modelAndView.addObject("RDF_ABOUT_URL", requestQueryUrl);
      modelAndView.addObject("MEMBERS", members);
      modelAndView.addObject("RESPONSE_TITLE", moduleTitle);
      modelAndView.addObject("QUERY_BASE_URI", requestUrl);

    } catch (UncheckedException ue) {
      // The error view is always RDF/XML, whatever content type the request negotiated.
      modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(),
          getAdditionalHeaders());
    }

    return modelAndView;
  }

  /**
   * Getter for the member resources.
   * 
   * @param urn urn
   * @param specialisations specialisations
   * @param contentType content type
   * @return members
   */
  private Map<Model, Resource> getMemberResources(final TorlavexUrn urn,
                                                  final Collection<OslcV2Resource.Specialisation> specialisations,
                                                  final String contentType) {
    // Always get all the requirement's values.
    String oslcSelect = "*{*}";

    // Get the module key so that we know which module to query.
    DocumentAddress docAddress = getRmRest().getDocumentAddress(urn, "", "", true);
    // The module URI serves as a member of the result and as the object of the isAppliedViewOf
    // exclusion triples.
    String moduleUri = getRmRest().getUri(docAddress.getDocumentGuid());
    // The same reporting shape is used for every member, module and views alike.
    Shapes shape = getRmCore().getShapes(ShapesImpl.ShapesType.REPORTING.getId());

    // Run container query (views), then add the module itself.
    Set<String> requirementCollectionUris = runContainerQuery(urn);
    // Added after the view query, into a HashSet, so the order of members is not defined and a
    // duplicate URI would appear once.
    requirementCollectionUris.add(moduleUri);

    // Get the triples we want to exclude from the XML document.
    Collection<RdfTriple> excludedTriples = getExcludedTriplesForRequirementCollection(requirementCollectionUris,
                                                                                       contentType, moduleUri);

    // Run member query.
    Map<Model, Resource> members = runMemberQuery(requirementCollectionUris, null, oslcSelect,
                                                  OslcResource.ResourceType.RequirementCollection, specialisations,
                                                  shape, excludedTriples, "", true);

    return members;
  }

  /**
   * Getter for container query.
   * 
   * @param urn urn
   * @return uris
   */
  private Set<String> runContainerQuery(final TorlavexUrn urn) {
    // HashSet drops any repeated view URI.
    Set<String> requirementCollectionUris = new HashSet<String>();

    // The document address is resolved again here, separately from the lookup in
    // getMemberResources.
    DocumentAddress documentAddress = getRmRest().getDocumentAddress(urn, null, "", true);

    ViewDefinitionResults<DocumentViewDefinition> viewDefinitions =
      getRmView().getViewDefinitions(documentAddress.getDocumentGuid());
    // May be null when the module has no default view; the null check below guards its use.
    DocumentViewDefinition defaultViewDefinition =
      (DocumentViewDefinition) getRmView().getDefaultViewDefinition(documentAddress.getDocumentGuid());

    Guid viewGuid = null;
    String viewUri = null;
    // Read on every call, so a configuration change applies to the next query.
    boolean showDefaultViewOnly = ConfigurationImpl.getInstance()
      .getBooleanProperty(ConfigurationDefinition.BooleanProperty.ENABLE_QUERY_REPORTING_DEFAULT_VIEW_ONLY);

    for (DocumentViewDefinition viewDefinition : viewDefinitions.getDefinitions()) {
      viewGuid = viewDefinition.getViewGuid();

      // With the flag off every view is kept; with it on only the view whose GUID matches the
      // default's. For views A, B and C with default B and the flag on, only B's URI is added;
      // with no default view none are, leaving just the module.
      if (!showDefaultViewOnly
          || (defaultViewDefinition != null && defaultViewDefinition.getViewGuid().equals(viewGuid))) {
        viewUri = getRmView().getUri(documentAddress.getDocumentGuid(), viewGuid);
        requirementCollectionUris.add(viewUri);
      }
    }

    return requirementCollectionUris;
  }

  /**
   * Getter for excluded triples.
   * 
   * @param requirementCollectionUris requirement collection uris
   * @param contentType content type
   * @param moduleUri module uri
   * @return triples
   */
  private Collection<RdfTriple> getExcludedTriplesForRequirementCollection(final Set<String> requirementCollectionUris,
                                                                           final String contentType,
                                                                           final String moduleUri) {
    // Stays null for any content type other than plain XML, so the member query then receives null
    // rather than an empty collection.
    Collection<RdfTriple> excludedTriples = null;

    // We only want to exclude triples in the XML.

    if (contentType.equals(WebConstants.MimeType.XML.getIdentifier())) {
      // Each URI gets three triples, so a module with two views yields nine; the HashSet relies on
      // RdfTriple equality to merge repeats.
      excludedTriples = new HashSet<RdfTriple>();

      // For each uri:
      // Setup the triple to remove the rm:Module type.
      // Setup the triple to remove the rm:AppliedView type.
      // Setup the triple to remove the rm:isAppliedViewOf back-link.

      for (String uri : requirementCollectionUris) {

        // Both type exclusions are built for every URI, whether it is the module or a view.
        RdfTriple moduleTypeTriple = new RdfTriple(uri, RDF.type.getURI(), Rm.Module.getURI(),
                                                   RdfTriple.RdfNodeType.ResourceUri);
        RdfTriple appliedViewTypeTriple = new RdfTriple(uri, RDF.type.getURI(), Rm.AppliedView.getURI(),
                                                        RdfTriple.RdfNodeType.ResourceUri);
        // The back-link points at moduleUri for each URI, including the module's own.
        RdfTriple isAppliedViewOfTriple = new RdfTriple(uri, Rm.isAppliedViewOf.getURI(), moduleUri,
                                                        RdfTriple.RdfNodeType.ResourceUri);
        excludedTriples.add(moduleTypeTriple);
        excludedTriples.add(appliedViewTypeTriple);
        excludedTriples.add(isAppliedViewOfTriple);
      }
    }

    // The guard keeps the toString of the whole triple set from being built when tracing is off.
    if (LogSystem.isTraceEnabled(getClass())) {
      // A null set is logged as size 0 with an empty list.
      int size = excludedTriples == null ? 0 : excludedTriples.size();
      String triples = excludedTriples == null ? "" : excludedTriples.toString();
      LogSystem.trace(getClass(), "Added <{0}> excluded triples for uris <{1}> which are <{2}>", new Object[] { size,
          requirementCollectionUris, triples });
    }

    return excludedTriples;
  }

}
