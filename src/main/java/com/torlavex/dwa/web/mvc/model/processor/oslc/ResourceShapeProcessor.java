package com.torlavex.dwa.web.mvc.model.processor.oslc;

import com.torlavex.festival.generalservices.util.KeyValueStore;

import org.springframework.web.servlet.ModelAndView;

/**
 * Standard interface for handling ResourceShape Documents
 * 
 */
public interface ResourceShapeProcessor extends OslcRequestProcessor {
	/**
	 * Retrieves the Requested Resource Shape document
	 * 
	 * @param uriVariables   the path variables from the current request, should
	 *                       include a valid <oslcVersion>, <resourcePath> and
	 *                       <resourceTextOrOrdinalPosition> parameter.
	 * @param requestParams  the request params from the current request, unused
	 * @param requestHeaders the headers from the request, unused
	 * @return the ResourceShape model used to generate the presentation
	 */
	public abstract ModelAndView get(KeyValueStore<String, String> uriVariables,
			KeyValueStore<String, String> requestParams, KeyValueStore<String, String> requestHeaders);
}
