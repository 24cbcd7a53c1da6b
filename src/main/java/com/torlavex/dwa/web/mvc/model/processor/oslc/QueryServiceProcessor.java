package com.torlavex.dwa.web.mvc.model.processor.oslc;

import com.torlavex.festival.generalservices.util.KeyValueStore;

import org.springframework.web.servlet.ModelAndView;

/**
 * defines the methods to be supported for Query services. 
 * 
 *
 */
public interface QueryServiceProcessor extends OslcRequestProcessor {

	/**
	 * enumeration of the types of query services to initialise
	 *
	 */
	public static enum QueryType {
		/**
		 * Order matters if anything relies on ordinal positions, so append new types at the end.
		 */
		QueryService,
		QueryDatabaseRequirement,
		QueryDatabaseRequirementCollection,
		QueryReportingRequirement,
		QueryReportingRequirementCollection
	};
	
	/**
	 * Get has the same signature as the normal processors but it can
	 *  throw BadRequestExceptions if the incorrect arguments are supplied. 
	 * 
	 * @param uriVariables the path variables from the current request, should include a valid <oslcVersion>, <guidTextOrOrdinalPosition> and <OslcResourceShapeUri> parameter.
	 * @param requestParams the request params from the current request
	 * @param requestHeaders the headers from the request
	 * @return the contextual model used to generate the presentation
	 */
	public abstract ModelAndView get(KeyValueStore<String, String> uriVariables,
			KeyValueStore<String, String> requestParams,
			KeyValueStore<String, String> requestHeaders);

}
