package com.torlavex.dwa.web.mvc.model.processor.trs;

import com.torlavex.dwa.web.mvc.model.processor.RequestProcessor;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import org.springframework.web.servlet.ModelAndView;

/**
 * Specifies the interface for a Tracked Resource Set processor. All Tracked Resource Set processes are derived from
 * this class and these derived classes perform all Tracked Resource Set request type processing.
 */
public interface TRSProcessor extends RequestProcessor {

	/**
	 * Processes an HTTP HEAD request.
	 *
	 * @param requestDetails
	 * @param requestHeaders
	 * @param requestParams
	 * @return ModelAndView object
	 */
	ModelAndView head(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
			KeyValueStore<String, String> requestParams);

	/**
	 * Processes an HTTP GET request.
	 *
	 * @param requestDetails
	 * @param requestHeaders
	 * @param requestParams
	 * @return ModelAndView object
	 */
	ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
			KeyValueStore<String, String> requestParams);

}
