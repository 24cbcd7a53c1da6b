package com.torlavex.dwa.web.mvc.model.processor.acccess;

import com.torlavex.dwa.web.mvc.model.processor.RequestProcessor;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import org.springframework.web.servlet.ModelAndView;

/**
 * Request processor that answers GET requests.
 */
public interface AccessProcessor extends RequestProcessor {

	/**
	 * Get a ModelAndView for a GET request
	 *
	 * @param requestDetails
	 *            details of the request
	 * @param requestHeaders
	 *            http headers
	 * @param requestParams
	 *            http params
	 * @return ModelAndView for a GET request
	 */
	ModelAndView get(KeyValueStore<String, String> requestDetails, 
			KeyValueStore<String, String> requestHeaders,
			KeyValueStore<String, String> requestParams);
}
