package com.torlavex.dwa.web.mvc.model.processor.oslc;

import com.torlavex.festival.generalservices.util.KeyValueStore;

import org.springframework.web.servlet.ModelAndView;

/**
 * defines the methods to be supported for UI processors
 *
 *
 */
public interface UIProcessor extends OslcRequestProcessor {

	/**
	 * Get has the same signature as the normal processors but it can throw
	 * BadRequestExceptions if the incorrect arguments are supplied.
	 * 
	 * @param uriVariables   the path variables from the current request, should
	 *                       include a valid <oslcVersion>,
	 *                       <guidTextOrOrdinalPosition> and
	 *                       <OslcDxlServiceUri> parameter.
	 * @param requestParams  the request params from the current request
	 * @param requestHeaders the headers from the request
	 * @return the contextual model used to generate the presentation
	 */
	public abstract ModelAndView get(KeyValueStore<String, String> uriVariables,
			KeyValueStore<String, String> requestParams, KeyValueStore<String, String> requestHeaders);

	/**
	 * Returns the data to view involved in the creation of either a dialog or
	 * creation attributes.
	 * 
	 * @param uriVariables   The path variables from the current request, should
	 *                       include a valid oslcVersion,
	 *                       guidTextOrOrdinalPosition and OslcDxlServiceUri
	 *                       parameter.
	 * @param requestParams  The request params from the current request
	 * @param requestHeaders The headers from the request
	 */
	public abstract ModelAndView post(KeyValueStore<String, String> uriVariables,
			KeyValueStore<String, String> requestParams, KeyValueStore<String, String> requestHeaders);

}
