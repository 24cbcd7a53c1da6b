package com.torlavex.dwa.web.mvc.model.processor;

import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.widget.WebConstants;

import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * Base for processors that pick a response mime type from the accept header and build the error
 * views for unsupported methods.
 */
public abstract class AbstractRequestProcessor implements RequestProcessor {

	/**
	 * Get a list of additional http headers
	 *
	 * @return list of additional http headers
	 */
	protected abstract KeyValueStore<String, String> getAdditionalHeaders();
	
	/** {@inheritDoc} */
	@Override
	public ModelAndView notSupported(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {
		
		ModelAndView modelAndView = null;
		
		// Worked out before the try so that the error view built in the catch block can use the
		// same mime type; it may be null.
		String mimeType = getPreferredMimeType(requestHeaders);	
		try {
			
			String unsupportedRequestMethod = requestDetails.getValue(WebConstants.HttpParameter.requestMethod.name());
			Set<String> supportedRequestMethods = getSupportedRequestMethods();
			
			modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(mimeType, getAdditionalHeaders(), unsupportedRequestMethod, supportedRequestMethods);
		} catch (UncheckedException ue) {
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, mimeType, getAdditionalHeaders());
		} 
		
		return modelAndView;
	}
	
	/** {@inheritDoc}
	 * 
	 * This implementation simply calls getSupportedMimeTypes
	 */
	@Override
	public Set<String> getSupportedMimeTypes(String type) {
		// Ignores the subset id, so subclasses that do not override this return the same set for
		// every id.
		return getSupportedMimeTypes();
	}
	
	/**
	 * Get the first mime type of the accept header that is supported
	 *
	 * @param requestHeaders http headers
	 * @return preferred mime type, or null if none is supported
	 */
	protected String getPreferredMimeType(KeyValueStore<String, String> requestHeaders) {	
		
		String acceptMimeTypes = requestHeaders.getValue("accept");
		Set<String> requestMimeTypes = RequestUtils.getMediaTypes(acceptMimeTypes);

		Set<String> supportedMimeTypes = getSupportedMimeTypes();

		String preferredMimeType = null;
		// The first requested type found in the supported set wins, so the order returned by
		// RequestUtils.getMediaTypes decides the preference; null is returned when nothing
		// matches.
		for (String requestMimeType : requestMimeTypes) {
			
			if ( !supportedMimeTypes.contains(requestMimeType) ) {
				continue;
			}
			
			if (LogSystem.isDebugEnabled(this.getClass())) {
				LogSystem.debug(this.getClass(), "Found preferred mime type <{0}> using request mime types <{1}> and supported mime types <{2}>",  new Object[] { requestMimeType, requestMimeTypes, supportedMimeTypes });
			}
			preferredMimeType = requestMimeType;
			break;
		}
		
		return preferredMimeType;
	}

	/**
	 * get content type
	 *
	 * @param requestHeaders http headers
	 * @return content type
	 */
	protected String getContentType(KeyValueStore<String, String> requestHeaders) {
		return getContentType(requestHeaders, null);
	}

	/**
	 * get content type
	 *
	 * @param requestHeaders http headers
	 * @param supportedMimeTypeSubSetId supported mime type sub set id
	 * @return content type
	 */
	protected String getContentType(KeyValueStore<String, String> requestHeaders, String supportedMimeTypeSubSetId) {

		String requestMimeTypes = requestHeaders.getValue("accept");

		String contentType = RequestUtils.getMatchingMediaType(requestMimeTypes, getSupportedMimeTypes(supportedMimeTypeSubSetId));

		// An empty string from the matcher is treated the same as no match.
		if (contentType != null && contentType.length() != 0) {
			return contentType;
		}

		if (LogSystem.isDebugEnabled(this.getClass())) {
			// This debug entry lists the full supported set, while the exception message below
			// lists the subset actually used for matching.
			LogSystem.debug(this.getClass(), "Unable to find a matching content type in request mime types <{0}> and supported mime types <{1}>", new Object[]
					{ requestMimeTypes, getSupportedMimeTypes() });
		}
		// Throws rather than returning null, so callers always get a non empty content type or an
		// InternalException.
		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]
				{ "Unable to find a matching content type in request mime types [" + requestMimeTypes + "], and supported mime types [" + getSupportedMimeTypes(supportedMimeTypeSubSetId) + "]" });
	}

	/**
	 * get textual representation of the request processor
	 *
	 * @return textual representation of the request processor
	 */
	@Override
	public String toString() {

		StringBuilder buf = new StringBuilder();
		buf.append("Request Methods ");
		buf.append(getSupportedRequestMethods());
		buf.append(", Mime Types ");
		buf.append(getSupportedMimeTypes());

		return buf.toString();
	}

}
