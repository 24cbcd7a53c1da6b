package com.torlavex.dwa.web.mvc.model.processor.reporting.rr11;

import com.torlavex.dwa.web.mvc.model.processor.AbstractRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.reporting.ReportingProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * Handles incoming GET requests for retrieving reporting (RR11) configuration information.
 */
public class RR11ConfigurationProcessor extends AbstractRequestProcessor implements ReportingProcessor {

  /**
   * Constructor
   */
  public RR11ConfigurationProcessor() {    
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

    // The caller gets a read-only view, so it cannot add or remove methods from the set this
    // processor reports.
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
    supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_JSON.getIdentifier());

    // Only JSON is offered here, while the other RR11 processors offer only plain text.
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
    // Returns a new empty store on each call, so no extra headers are added, and a caller that
    // changes the result affects only its own copy.
    return (KeyValueStore<String, String>) new KeyValueStringStore();
  }

  /* (non-Javadoc)
   * @see com.torlavex.dwa.web.mvc.model.processor.reporting.ReportingProcessor#get(com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore)
   */
  @Override
  public ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {
    ModelAndView modelAndView = null;
    try {
      // Create the view model and view name...this is always a basic response with the content-type from the request
      modelAndView = new ModelAndView(WebConstants.GetReportingRR11ConfigurationViewDefinition.VIEW_NAME);
      String contentType = getContentType(requestHeaders);
      modelAndView.addObject("CONTENT_TYPE", contentType);      
      
      // Get the fail on error configuration property
      Configuration configuration = ConfigurationImpl.getInstance();
      // The fail-on-error flag is read from the shared configuration on every request. A change to
      // the property therefore applies to the next request without a restart.
      boolean failOnError = configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.RRTL_FAIL_ON_ERROR);
      modelAndView.addObject(WebConstants.GetReportingRR11ConfigurationViewDefinition.RRTL_FAIL_ON_ERROR, failOnError);
      
    } catch (UncheckedException ue) {
      // Any unchecked failure, including one from the configuration lookup, replaces the partly
      // built model with a plain-text error view.
      modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.TEXT_PLAIN.getIdentifier());
    }
    return modelAndView;
  }
  
}
