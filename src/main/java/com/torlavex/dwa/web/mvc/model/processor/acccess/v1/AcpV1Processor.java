package com.torlavex.dwa.web.mvc.model.processor.acccess.v1;

import com.torlavex.dwa.web.mvc.model.processor.acccess.AbstractAccessProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/*
 * The Access Control Processor determines whether the principal has access
 * to a view of a resource, and how long that answer may be cached.
 */
public class AcpV1Processor extends AbstractAccessProcessor {
	
	/**
	 * Not used by any of the methods in this class.
	 */
	private RmREST rmRest;
	
	private RmCore rmCore;

	/**
	 * Construct AcpV1Processor with the following parameters:
	 *
	 * @param rmRest RmREST reference
	 * @param rmCore RmCore reference
	 */
	public AcpV1Processor(RmREST rmRest, RmCore rmCore) {
		
		this.rmRest = rmRest;
		this.rmCore = rmCore;
	}

	/**
	 * Get a list of http methods that this processor supports
	 * 
	 * For AcpV1Processor, the GET method is supported
	 * 
	 * @return list of http methods
	 */
	@Override
	public Set<String> getSupportedRequestMethods() {
		
		Set<String> supportedMethods = new HashSet<String>();
		supportedMethods.add( WebConstants.HttpRequestMethod.GET.name() );
		// A new unmodifiable set is built on every call, so callers cannot change what later calls
		// return.
		Set<String> unmodifiedMethods = Collections.unmodifiableSet( supportedMethods );

		return unmodifiedMethods;
	}

	/**
	 * Get a list of supported MIME types
	 * 
	 * The MIME types supported by AcpV1 processor are text/plain
	 *
	 * @return list of supported mime types
	 */
	@Override
	public Set<String> getSupportedMimeTypes() {

		Set<String> supportedMimeTypes = new TreeSet<String>();
		supportedMimeTypes.add( WebConstants.MimeType.TEXT_PLAIN.getIdentifier() );
		Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet( supportedMimeTypes );

		return unmodifiedMimeTypes;
	}

	/**
	 * Get a ModelAndView for a GET request
	 * 
	 * The principal's access to the view of the requested resource is
	 * evaluated; the result and the configured cache max age are put into
	 * the model.
	 * 
	 * On error, an error ModelAndView is returned.
	 * 
	 * @param requestDetails details of the request
	 * @param requestHeaders http headers
	 * @param requestParams http get parameters
	 *
	 * @return ModelAndView for a GET request
	 */
	@Override
	public ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
			KeyValueStore<String, String> requestParams) {
		
		ModelAndView modelAndView = null;
		
		try {
			TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams);

			String requestUri = RequestUtils.getRequestUrl(requestDetails);
			String viewId = UriUtils.extractViewFromUri(requestUri);

			Configuration configuration = ConfigurationImpl.getInstance();
			// The cache max age is read on every request, so a change to the configuration takes
			// effect on the next call.
			Integer cacheMaxAge = configuration.getIntegerProperty(ConfigurationDefinition.IntegerProperty.ACP_CACHE_MAX_AGE);
			
			Boolean isAccessGranted = isAccessGranted(urn, viewId);
			
			// Called after the access check, so an accept header with no match throws only after
			// the check has run; InternalException is not caught below unless it is an
			// UncheckedException.
			String contentType = getContentType(requestHeaders);
			
			modelAndView = new ModelAndView( WebConstants.GetAcpV1ViewDefinition.VIEW_NAME );

			modelAndView.addObject( "CONTENT_TYPE", contentType );
			modelAndView.addObject( "ADDITIONAL_HEADERS", getAdditionalHeaders() );
			modelAndView.addObject( "ACCESS_GRANTED_FLAG", isAccessGranted );
			modelAndView.addObject( "CACHE_MAX_AGE_IN_SECONDS", cacheMaxAge );
		} catch (UncheckedException ue) {
			
			// The error path cannot call getContentType, which throws when nothing matches, so it
			// falls back to text/plain instead.
			String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), getSupportedMimeTypes());
			contentType = contentType == null ? WebConstants.MimeType.TEXT_PLAIN.getIdentifier() : contentType;
			
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
		}
		
		return modelAndView;
	}

	/**
	 * Determine if principal has access to the view of the supplied resource
	 *
	 * @param urn the URN as defined in com.torlavex.festival.generalservices.identity.TorlavexUrn
	 * @param viewId the id of the view
	 * @return true if principal has access; false otherwise
	 */
	private boolean isAccessGranted(TorlavexUrn urn, String viewId) {
		
		Boolean isAccessGranted = rmCore.isAccessGranted(urn, viewId);
		// A null from isAccessGranted means there is no ready answer, so access is checked against
		// the resource URI built from the URN and view id.
		if (isAccessGranted == null) {
			
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			String resourceUri = uriBuilder.getResourceUri(urn.toUrnString(), viewId);
			isAccessGranted = rmCore.checkAccess(resourceUri);
		}
		// Auto unboxing throws NullPointerException if checkAccess also returns null.
		return isAccessGranted;
	}
}
