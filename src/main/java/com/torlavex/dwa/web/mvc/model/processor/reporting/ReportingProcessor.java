package com.torlavex.dwa.web.mvc.model.processor.reporting;

import com.torlavex.dwa.web.mvc.model.processor.RequestProcessor;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import org.springframework.web.servlet.ModelAndView;

/**
 * Interface for reporting request processing
 */
public interface ReportingProcessor extends RequestProcessor {
  
  /**
   * Represents the types of reporting requests.
   */
  enum ReportingType {
    /**
     * Each constant names one kind of reporting request. The constants are matched by name, so
     * renaming one changes how requests are identified.
     */
    RR11DeletedRequirement,
    RR11DeletedRequirementCollection,
    RR11QueryBase,
    RR11Configuration
  } 

  /**
   * Handles the incoming GET request and creates an output MVA with the results or error information.
   * 
   * @param requestDetails Details of the incoming request.
   * @param requestHeaders Headers of the incoming request.
   * @param requestParameters Parameters of the incoming request.
   * @return The outgoing MVA containing the results or error information.
   */
  ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParameters);

}
