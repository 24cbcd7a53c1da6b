package com.torlavex.dwa.web.mvc.model.processor.reporting.rr11;

import com.torlavex.dwa.web.mvc.model.processor.AbstractRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.reporting.ReportingProcessor;
import com.torlavex.dwa.web.mvc.model.query.DoorsQueryWriter;
import com.torlavex.dwa.web.mvc.model.query.v2.OslcV2QueryParser;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.widget.WebConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles incoming GET requests for retrieving deleted working set resources based 
 * on the expected OSLC syntax for the reporting RR11 API.
 * <p>
 * The optional oslc.prefix query parameter supplies the namespace prefixes
 * used by the oslc.where query parameter.
 * <p>
 * If an OSLC <code>where</code> clause is provided, it must contain a
 * greater-than condition on the last modified timestamp; otherwise an
 * exception is raised. The timestamp value of that condition is passed on
 * when retrieving the deleted resources.
 */
public class RR11DeletedProcessor extends AbstractRequestProcessor implements ReportingProcessor {
  
  /**
   * The working set builder object that is used to retrieve all deleted
   * resources.
   */
  private WorkingSetBuilder workingSetBuilder;
  
  /**
   * The type of resource that is being retrieved as deleted
   */
  private OslcResource.ResourceType resourceType;
  
  /**
   * The string identifying the query where condition on the last modified
   * timestamp
   */
  private final String LAST_MODIFIED_TIME = "attribute=\"Last Modified Time\" value=";
  
  /**
   * The string representing the end tag for the filter in Doors Query 
   * Language
   */
  private final String END_FILTER_TAG = "/>";
  
  /**
   * Constructor
   * 
   * @param workingSetBuilder The working set builder
   * @param resourceType The type of resource that is being retrieved as
   * deleted
   */
  public RR11DeletedProcessor(WorkingSetBuilder workingSetBuilder, OslcResource.ResourceType resourceType) {    
    // Both values are stored unchanged. A resource type other than Requirement or
    // RequirementCollection is accepted here and is only rejected when a query runs.
    this.workingSetBuilder = workingSetBuilder;
    this.resourceType = resourceType;
  }
  
  /**
   * Gets the set of supported HTTP request methods
   * for the processor. These will be used for matching
   * against the HTTP request method passed into a <code>handleXXX</code> method.
   * <p>
   * See {@link WebConstants.HttpRequestMethod WebConstants.HttpRequestMethod}
   * for the expected value.
   *
   * @return The set of supported request methods.
   */
  public Set<String> getSupportedRequestMethods() {
    Set<String> supportedMethods = new HashSet<String>();
    supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());

    Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);

    return unmodifiedMethods;
  }
  
  /**
   * Gets the set of supported MIME types for
   * the processor. These will be used for matching
   * against MIME types parsed from HTTP request headers.
   * <p>
   * See {@link WebConstants.MimeType WebConstants.MimeType}
   * for expected values.
   *
   * @return The set of supported MIME types.
   */
  public Set<String> getSupportedMimeTypes() {
    Set<String> supportedMimeTypes = new TreeSet<String>();
    supportedMimeTypes.add(WebConstants.MimeType.TEXT_PLAIN.getIdentifier());

    Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);

    return unmodifiedMimeTypes;
  }
  
  /**
   * Gets any additional headers that will be set on the response if a
   * successful result can be returned. Subclasses may override this
   * method.
   * 
   * @return Additional headers to be returned.
   */
  @Override
  protected KeyValueStore<String, String> getAdditionalHeaders() {
    return (KeyValueStore<String, String>) new KeyValueStringStore();
  }

  /* (non-Javadoc)
   * @see com.torlavex.dwa.web.mvc.model.processor.reporting.ReportingProcessor#get(com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore)
   */
  @Override
  public ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {
    ModelAndView modelAndView = null;
      
    try {
      // Get the content variant
      String contentType = getContentType(requestHeaders);
      
      // Get the URL for the given request. 
      String requestUrl = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());
      String requestQueryString = requestDetails.getValue(WebConstants.HttpParameter.queryString.name());
      // The "?" and query string are added only when a query string exists, so a request without
      // parameters yields just the bare URL.
      String requestQueryUrl = requestUrl + (requestQueryString != null ? "?" + requestQueryString : "");
      
      // Get the oslc.prefix and oslc.where parameters
      String oslcPrefix = requestParams.getValue("oslc.prefix");
      String oslcWhere = requestParams.getValue("oslc.where");
      
      if (LogSystem.isDebugEnabled(getClass())) {            
        LogSystem.debug(getClass(), "About to retrieve deleted resources for type <{0}> and oslcWhere <{1}>",
                                    new Object[] {resourceType.name(), oslcWhere});
      }
      
      // Unchecked failures during the query are turned into error views inside
      // getDeletedResources, with extra headers. This outer catch only covers failures before that
      // call.
      modelAndView = getDeletedResources(contentType, oslcPrefix, oslcWhere, requestQueryUrl);
    } catch (UncheckedException ue) {
      modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.TEXT_PLAIN.getIdentifier()); 
    }

    return modelAndView;
  }
  
  /**
   * Runs the actual query for deleted resources using the working set
   * builder.
   * 
   * @param oslcWhere Any where criteria.
   * @param oslcPrefix The namespace prefixes for the set of where 
   * criteria.
   * @return The set of deleted resource identifiers.
   * @throws InternalException if the resource type is not recognized.
   */
  private Set<String> runQueryForDeletedResources(String oslcWhere, String oslcPrefix) {
    // An empty filter is kept when no where clause is given. getLastModifiedTimestamp then returns
    // null, and all deleted resources are requested without a time bound.
    String filter = "";
    
    // Convert the OSLC :where clause into a Doors filter string so we
    // can easily check the various components like parentheses, etc.
    if (StringUtils.hasText(oslcWhere)) {
      filter = getReportingDeletedFilter(oslcWhere, oslcPrefix);
      
      // Check if the timestamp greater than condition is in the filter
      // The method below will raise an exception if this condition does
      // not occur
      verifyTimestampCondition(filter);
    } 
    
    // Strip the latest timestamp condition provided
    String lastModifiedDatStr = getLastModifiedTimestamp(filter);
    
    // Pass the timestamp of the latest query on to the working set builder
    Set<String> uris = null;
    // Only Requirement and RequirementCollection are supported. Any other type is a setup error
    // and raises an InternalException instead of returning an empty result.
    switch(resourceType) {
      case Requirement:
        uris = workingSetBuilder.getDeletedRequirements(lastModifiedDatStr);
        break;
      case RequirementCollection:
        uris = workingSetBuilder.getDeletedRequirementCollections(lastModifiedDatStr);
        break;
      default:
        LogSystem.error(getClass(), "Unable to retreive the deleted working set resources for unknown resource type <{0}>", new Object[] {resourceType});
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
            new Object[] {"Unable to retreive the deleted working set resources for unknown resource type <" + resourceType + ">"});
    }
           
    return uris;
  }
  
  /**
   * Converts an oslc where from the query provided by the user into
   * a Dxl query filter string
   * 
   * @param oslcWhere The oslcwhere clause
   * @param oslcPrefix The oslc prefix that should be used
   * @return Gets the Dxl query filter string
   */
  private String getReportingDeletedFilter(String oslcWhere, String oslcPrefix) {
    // Reuse the Doors Query Writer to turn the OSLC where clause
    // into a Doors filter string.
    DoorsQueryWriter doorsFilterWriter =
        new DoorsQueryWriter(null, new ArrayList<>(), null);
    
    // We pass a null baseUrn since we do not want to resolve to any
    // of the query path properties expected for the structured query
    // API.
    OslcV2QueryParser parser =
        new OslcV2QueryParser(oslcPrefix, oslcWhere, null, null,
                              doorsFilterWriter);
    
    // A parse that returns false and an encoding failure are handled the same way: both end in
    // INVALID_OSLC_QUERY.
    boolean success = false;
    try {
      success = parser.parse();
    } catch (UnsupportedEncodingException e) {
      // success stays false and is reported as an invalid query below
    }
   
    // If parsing fails, report an invalid OSLC query.
    if (!success) {
      throw new OslcException(OslcException.Reason.INVALID_OSLC_QUERY, new Object[0]);
    }

    // The writer collects its output while parsing, so it must be read only after parse() has
    // succeeded.
    String filter = doorsFilterWriter.toString();
    return filter;
  }
  
  /**
   * Verify that a timestamp comparison operator exists. Raise a
   * resource exception otherwise.
   * 
   * @param filter The Doors query filter string.
   */
  private void verifyTimestampCondition(String filter) {
    // Only a strict greater-than condition on Last Modified Time is accepted. Equality or
    // less-than comparisons on the same attribute fail this check.
    final String IS_GREATER_THAN_TIMESTAMP = "<IsGreaterThan attribute=\"Last Modified Time\" value=";
    
    int index = filter.indexOf(IS_GREATER_THAN_TIMESTAMP);
    
    if (index < 0) {
      String msg = "Unable to check if resources were deleted because the " +
                   "timetstamp condition for filter <" + filter + "> is invalid.";
      
      LogSystem.debug(getClass(), msg, new Object[0]);
      
      // Only "timestamp" goes to the client. The full filter text is written only to the debug
      // log.
      throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY, new Object[] {"timestamp"});
    }
 
    return;
  }
  
  /**
   * Gets the string value for last modified timestamp from a given
   * filter/query.
   * <p>
   * IMPL NOTE: We skip formal parsing to reduce complexity and look
   * up the value by plain string search.
   * 
   * @param origFilter The query filter
   * @return Gets the Last Modified Time value string without its
   * surrounding quotes, or null if no such condition exists. 
   */
  private String getLastModifiedTimestamp(String origFilter) {
    // Null, empty and whitespace-only filters all mean that no timestamp was supplied.
    if (origFilter == null || origFilter.trim().length() < 1) {
      return null;
    }

    // Search for the last modified time condition
    int index = origFilter.indexOf(LAST_MODIFIED_TIME);
    
    // This search matches any comparison on Last Modified Time, not only greater-than. It relies
    // on verifyTimestampCondition having run first whenever the filter is non-empty.
    if (index < 0) {
      return null;
    }
    
    // Get the value
    int lastModifiedEndIndex = origFilter.indexOf(END_FILTER_TAG, index);
    
    // The extra 1 at the start skips the opening quote, and the end stops one character before
    // "/>". For value="T1"/> the result is T1. This assumes the closing quote comes directly
    // before "/>".
    String lastModifiedDateStr = origFilter.substring(index + LAST_MODIFIED_TIME.length() + 1,
                                                      lastModifiedEndIndex - END_FILTER_TAG.length() + 1);
    
    return lastModifiedDateStr;
  }
  
  /**
   * Gets the deleted resources and returns the full headers response
   * 
   * @param contentType The content type that was provided, which should be
   * returned unchanged.
   * @param oslcPrefix The oslc prefix that should be used
   * @param oslcWhere Any OSLC where condition
   * @param baseReqQueryUrl The total query request url.
   * @return The ModelAndView representing the response
   */
  private ModelAndView getDeletedResources(String contentType, String oslcPrefix, String oslcWhere, String baseReqQueryUrl) {
    ModelAndView modelAndView = null;
    
    try {
      // Run the query for deleted resources
      Set<String> deletedUris = runQueryForDeletedResources(oslcWhere, oslcPrefix);
      
      modelAndView = new ModelAndView(WebConstants.GetReportingRR11DeletedViewDefinition.VIEW_NAME);
      
      modelAndView.addObject("CONTENT_TYPE", contentType);
      // The URIs are placed in the model exactly as the working set builder returned them, which
      // may include an empty set.
      modelAndView.addObject("URIS", deletedUris);
    } catch (UncheckedException ue) {
      // Create a special model and view in this case that sets the response headers.
      modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.TEXT_PLAIN.getIdentifier(), getAdditionalHeaders()); 
    }
    
    return modelAndView;
  }
}
