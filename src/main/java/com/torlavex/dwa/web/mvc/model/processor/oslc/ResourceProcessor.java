package com.torlavex.dwa.web.mvc.model.processor.oslc;

import com.torlavex.festival.generalservices.util.KeyValueStore;

import org.springframework.web.servlet.ModelAndView;

/**
 * defines the methods to be supported for delivery to a resourceHandler
 *
 */
public interface ResourceProcessor extends OslcRequestProcessor {

	/**
	 * Get has the same signature as the normal processors but it can
	 * throw BadRequestExceptions if the incorrect arguments are supplied.
	 * 
	 * @param uriVariables   the path variables from the current request, should
	 *                       include a valid <oslcVersion>, <resourcePath> and
	 *                       <resourceTextOrOrdinalPosition> parameter.
	 * @param requestParams  the request params from the current request, this
	 *                       should include the oslc query parameters.
	 * @param requestHeaders the headers from the request
	 * @return the contextual model used to generate the presentation
	 */
	public abstract ModelAndView get(KeyValueStore<String, String> uriVariables,
			KeyValueStore<String, String> requestParams, KeyValueStore<String, String> requestHeaders);

	/**
	 * Put has the same signature as the normal processors but it can
	 * throw BadRequestExceptions if the incorrect arguments are supplied.
	 * 
	 * @param uriVariables   the path variables from the current request, should
	 *                       include a valid <oslcVersion>, <resourcePath> and
	 *                       <resourceTextOrOrdinalPosition> parameter.
	 * @param requestParams  the request params from the current request
	 * @param requestHeaders the headers from the request
	 * @return the contextual model used to generate the presentation
	 */
	public abstract ModelAndView put(KeyValueStore<String, String> uriVariables,
			KeyValueStore<String, String> requestParams, KeyValueStore<String, String> requestHeaders);
	
	/**
	 * Post has the same signature as the normal processors but it can
	 * throw BadRequestExceptions if the incorrect arguments are supplied.
	 * 
	 * @param uriVariables   the path variables from the current request, should
	 *                       include a valid <oslcVersion>, <resourcePath> and
	 *                       <resourceTextOrOrdinalPosition> parameter.
	 * @param requestParams  the request params from the current request
	 * @param requestHeaders the headers from the request
	 * @return the contextual model used to generate the presentation
	 */
	public abstract ModelAndView post(KeyValueStore<String, String> uriVariables,
			KeyValueStore<String, String> requestParams, KeyValueStore<String, String> requestHeaders);

}
