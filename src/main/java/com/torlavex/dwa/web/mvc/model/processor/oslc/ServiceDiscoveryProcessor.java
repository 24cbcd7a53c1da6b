package com.torlavex.dwa.web.mvc.model.processor.oslc;

import com.torlavex.festival.generalservices.util.KeyValueStore;

import org.springframework.web.servlet.ModelAndView;

/**
 * Standard interface for handling service descriptor xml documents
 * 
 */
public interface ServiceDiscoveryProcessor extends OslcRequestProcessor {
	/**
	 * Retrieves the requested Service Discovery document
	 * 
	 * @param uriVariables   the path variables from the current request, should
	 *                       include a valid <oslcVersion>.
	 * @param requestParams  the request params from the current request, unused
	 * @param requestHeaders the headers from the request, unused
	 * @return the Service Discovery document model used to generate the
	 *         presentation
	 */
	public abstract ModelAndView get(KeyValueStore<String, String> uriVariables,
			KeyValueStore<String, String> requestParams, KeyValueStore<String, String> requestHeaders);
}
