/*
 * Serves GET requests for the access context list as JSON. It looks up the tracked URIs of every
 * project area, builds an OSLC V2 project for each one and puts them in a model for a fixed view.
 * The model also holds the list URI, a title and the content type negotiated from the Accept
 * header. An unchecked failure anywhere in that work becomes an error model instead. The three
 * collaborators given to the constructor are kept and used on each call to get.
 */
package com.torlavex.dwa.web.mvc.model.processor.acccess.v2;

import com.torlavex.dwa.web.mvc.model.processor.acccess.AbstractAccessProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilderOptimised;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.vo.view.OslcV2Project;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * The <code>AccessContextListProcessor</code> class is responsible for processing requests for the access context list.
 */
public class AccessContextListProcessor extends AbstractAccessProcessor {

	/**
	 * The three collaborators are passed on unchanged to the URN lookup and the project-area
	 * builder on each request; the constructor stores them without checking for null.
	 */
	private final RmREST rmRest;
	private final RmCore rmCore;
	private final TrackedResourceSetBuilder trackedResourceSetBuilder;
	
	public AccessContextListProcessor(RmREST rmRest, RmCore rmCore, TrackedResourceSetBuilder trackedResourceSetBuilder) {
		super();
		
		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.trackedResourceSetBuilder = trackedResourceSetBuilder;
	}

	@Override
	public Set<String> getSupportedRequestMethods() {

		// A new set is built on each call and wrapped as unmodifiable, so callers cannot add
		// methods; GET is the only entry.
		Set<String> supportedMethods = new HashSet<String>();
		supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());

		Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);

		return unmodifiedMethods;
	}

	@Override
	public Set<String> getSupportedMimeTypes() {

		// The sorted set holds the three JSON media types; get uses the same set to match the
		// Accept header, so a type added here also becomes negotiable there.
		Set<String> supportedMimeTypes = new TreeSet<String>();
		supportedMimeTypes.add(WebConstants.MimeType.TEXT_JSON.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_JSON.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_LD_JSON.getIdentifier());

		Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);

		return unmodifiedMimeTypes;
	}
	
	@Override
	public ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
			KeyValueStore<String, String> requestParams) {
		ModelAndView modelAndView = null;
		
		try {
			// Create the OSLC V2 resource builder
			OslcV2ResourceBuilderOptimised oslcV2ResourceBuilder = new OslcV2ResourceBuilderOptimised();
	
			// Create the specialisations
			Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);
			
			// Create the OSLC project area
			OslcV2Project oslcV2Project = null;
		
			// Create the OSLC URI builder
			OslcUriBuilder oslcUriBuilder = new OslcUriBuilder();
			
			// Create the access context list URI from the available information
			String accessContextListUri = oslcUriBuilder.getAccessContextList();
	
			// Fetch all of the project areas
			List<String> projectAreaUris = trackedResourceSetBuilder.getExtantUrns("%/project-areas/urn:%");
			
			// When the lookup returns null this list stays empty, so the view receives an empty
			// list rather than null.
			List<OslcV2Project> projectAreas = new ArrayList<>();
			
			if (null != projectAreaUris) {
	        	
	        	// Each URI yields exactly one project entry; the list keeps lookup order, so
	        	// repeated URIs give repeated entries.
	        	for (String projectAreaUri : projectAreaUris) {
	        		
	        		// Extract the project area URN
	        		TorlavexUrn projectAreaUrn = UriUtils.extractUrn(projectAreaUri);
	        		
	        		// Create the OSLC V2 project area
		        	oslcV2Project = oslcV2ResourceBuilder.getProjectArea(rmCore, rmRest, projectAreaUrn, projectAreaUri, specialisations);
					projectAreas.add(oslcV2Project);
				}
	        }			
			
			// Create the model and view with the appropriate view definition
			modelAndView = new ModelAndView(WebConstants.GetAccessContextListViewDefinition.VIEW_NAME);
			
			// Add the model objects
			modelAndView.addObject("ID", accessContextListUri);
			modelAndView.addObject("ACCESS_LIST_TITLE", "Access control list");
			// The matched media type goes into the model as returned; only the error path below
			// replaces a missing match.
			modelAndView.addObject("CONTENT_TYPE", RequestUtils.getMatchingMediaType(requestHeaders
					.getValue("accept"), getSupportedMimeTypes()));
			modelAndView.addObject("PROJECT_AREAS", projectAreas);
		} 
		catch (UncheckedException ue) {
			String contentType = RequestUtils.getMatchingMediaType(requestHeaders
					.getValue("accept"), getSupportedMimeTypes());
			// For example, an Accept of text/html matches none of the three JSON types, so the
			// error response falls back to plain text.
			contentType = contentType == null ? WebConstants.MimeType.TEXT_PLAIN.getIdentifier() : contentType;
			// The error model carries the headers supplied by the superclass along with the chosen
			// content type.
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType,
					getAdditionalHeaders());
		}
		
		return modelAndView;
	}

}
