package com.torlavex.dwa.web.mvc.model.processor;

import com.torlavex.festival.generalservices.util.KeyValueStore;

import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * Contract for a handler that states its supported http methods and mime types and builds the
 * error view for unsupported requests.
 */
public interface RequestProcessor {

	/**
	 * Get a list of http methods that this processor supports
	 *
	 * @return list of http methods
	 */
	Set<String> getSupportedRequestMethods();

	/**
	 * Get a list of supported mime types
	 *
	 * @return list of supported mime types
	 */
	Set<String> getSupportedMimeTypes();

	/**
	 * Get a list of supported mime types
	 *
	 * @param supportedMimeTypeSubSetId
	 *            supported mime type sub set id
	 * @return list of supported mime types
	 */
	Set<String> getSupportedMimeTypes(String supportedMimeTypeSubSetId);
	
	/**
	 * Get a ModelAndView in the case when the request is for something unsupported.
	 *
	 * @param requestDetails The request details
	 * @param requestHeaders The request headers
	 * @param requestParams The request parameters
	 * @return ModelAndView describing the error
	 */
	ModelAndView notSupported(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams);
}
