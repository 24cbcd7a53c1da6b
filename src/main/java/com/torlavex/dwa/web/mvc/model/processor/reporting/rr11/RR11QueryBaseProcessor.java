package com.torlavex.dwa.web.mvc.model.processor.reporting.rr11;

import com.torlavex.dwa.web.mvc.model.processor.AbstractRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.reporting.ReportingProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * Handles incoming GET requests for retrieving the query base information
 * of the reporting RR11 API: the module indexes of all requirement collection
 * containers and the query base URI prefixes for requirements and
 * requirement collections.
 */
public class RR11QueryBaseProcessor extends AbstractRequestProcessor implements ReportingProcessor {
 
  /**
   * The working set builder object that is used to retrieve the
   * requirement collection container uris.
   */
  private WorkingSetBuilder workingSetBuilder;
  
  /**
   * Constructor
   * 
   * @param workingSetBuilder The working set builder
   */
  public RR11QueryBaseProcessor(WorkingSetBuilder workingSetBuilder) {    
    // The builder is stored unchanged and is used on every request to list the container URIs.
    this.workingSetBuilder = workingSetBuilder;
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
    
      // Get the uris of all requirement collection container working sets
      Set<String> uris = workingSetBuilder.getRequirementCollectionContainerUris();
      
      // Get the corresponding module index identifiers
      Set<String> moduleIndexes = new HashSet<String>();
      String index = null;
      // URIs from which no module index can be extracted are skipped. The set removes duplicates,
      // so the number of indexes can be smaller than the number of URIs.
      for (String uri: uris) {
        index = UriUtils.extractModuleIndexFromUri(uri);
        if (index != null) {
          moduleIndexes.add(index);
        }
      }
      
      // The prefix comes from the first matching URI in set iteration order. The code therefore
      // assumes every container shares the same URN prefix.
      String urnPrefix = getModuleUrnPrefix(uris);
      
      if (LogSystem.isTraceEnabled(getClass())) {            
        LogSystem.trace(getClass(), "Converted <{0}> container uris into <{1}> module indexes with urn prefix <{2}>.",
                                    new Object[] {uris.size(), moduleIndexes.size(), urnPrefix});
      }
      
      OslcUriBuilder oslcUriBuilder = new OslcUriBuilder();
      // Both query base prefixes are built from the same URN prefix. If no container URI matched,
      // that prefix is an empty string.
      String reqQueryBaseUriPrefix = oslcUriBuilder.getServiceDescriptorUri(OslcUriBuilder.ServiceDescriptorType.QueryReportingRequirement,
                                                                            urnPrefix, null);
      String reqColQueryBaseUriPrefix = oslcUriBuilder.getServiceDescriptorUri(OslcUriBuilder.ServiceDescriptorType.QueryReportingRequirementCollection,
                                                                               urnPrefix, null);
      
      modelAndView = new ModelAndView(WebConstants.GetReportingRR11QueryBaseViewDefinition.VIEW_NAME);
      
      modelAndView.addObject("CONTENT_TYPE", contentType);
      modelAndView.addObject("MODULE_INDEXES", moduleIndexes);
      modelAndView.addObject("REQUIREMENT_QUERY_BASE_URI_PREFIX", reqQueryBaseUriPrefix);
      modelAndView.addObject("REQUIREMENT_COLLECTION_QUERY_BASE_URI_PREFIX", reqColQueryBaseUriPrefix);
    } catch (UncheckedException ue) {
      modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.TEXT_PLAIN.getIdentifier()); 
    }
    
    return modelAndView;
  }
  
  /**
   * Gets the URN prefix for the given module.
   * 
   * @param uris The container uris to search for the prefix.
   * @return The urn prefix, or an empty string if none is found.
   */
  private String getModuleUrnPrefix(Set<String> uris) {
    // This stays empty if no URI contains both the module token and "/urn:".
    String urnPrefix = "";
    final String MODULE_TOKEN = "-M-";
    
    for (String uri: uris) {
      int moduleStartIndex = uri.indexOf(MODULE_TOKEN);
      // A token at position 0 is also skipped, because a URN segment has to come before it.
      if (moduleStartIndex <= 0) {
        continue;
      }
      
      // If the module token is found, look for the "/urn:" string
      int urnStartIndex = uri.indexOf("/urn:");
      if (urnStartIndex > 0) {
        // Take everything after the slash up to and including
        // the module token
        urnPrefix = uri.substring(urnStartIndex + 1,
                                  moduleStartIndex + MODULE_TOKEN.length());
        break;
      }
    }
    return urnPrefix;
  }
  
}
