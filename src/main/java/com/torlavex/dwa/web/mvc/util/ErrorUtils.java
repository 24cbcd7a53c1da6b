/*
 * Builds Spring ModelAndView objects for error responses. One path turns an UncheckedException
 * into a view carrying the exception, the content type, extra headers and an HTTP status chosen
 * from the exception's reason identifier. The other builds a method-not-allowed response that
 * names the rejected method and the allowed ones. Each public overload passes null for what it
 * does not take and delegates to the fullest variant. Results reach the named view only as model
 * entries under fixed keys such as CONTENT_TYPE, ADDITIONAL_HEADERS and STATUS_CODE.
 */
package com.torlavex.dwa.web.mvc.util;

import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.DxlServiceException;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.RdfsException;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.widget.WebConstants;

import java.util.HashSet;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * Holds no fields; every member is static, so calls share no state.
 */
public class ErrorUtils {
	

	//
	// unchecked exceptions
	//
	public static ModelAndView createUncheckedExceptionModelAndView(UncheckedException ue, String contentType) {
		// With neither an override nor headers, the status comes only from the reason mapping and
		// otherwise stays INTERNAL_SERVER_ERROR.
		return ErrorUtils.createUncheckedExceptionModelAndView(ue, null, contentType, null);
	}
	
	public static ModelAndView createUncheckedExceptionModelAndView(UncheckedException ue, String contentType, KeyValueStore<String,String> additionalHeaders) {
		return ErrorUtils.createUncheckedExceptionModelAndView(ue, null, contentType, additionalHeaders);
	}
	
	/**
	 * The override is used only when the reason identifier matches none of the identifiers tested
	 * in the full variant.
	 */
	public static ModelAndView createUncheckedExceptionModelAndView(UncheckedException ue, WebConstants.HttpStatusCode overrideDefaultStatusCode, String contentType) {
		return ErrorUtils.createUncheckedExceptionModelAndView(ue, overrideDefaultStatusCode, contentType, null);
	}
		
	/**
	 * The status is picked by comparing the reason identifier string with enum constant names from
	 * several exception types, and the first match wins. Because only names are compared, equal
	 * names from different types map alike: OslcException and ResourceException INVALID_PROPERTY
	 * both give BAD_REQUEST. The reason identifier must be non-null, since equals is called on it.
	 */
	public static ModelAndView createUncheckedExceptionModelAndView(UncheckedException ue, WebConstants.HttpStatusCode overrideDefaultStatusCode, String contentType, KeyValueStore<String,String> additionalHeaders) {
		// RDF/XML content types are answered with the RDF/XML identifier
		if (WebConstants.MimeType.isRdfXml(contentType)) {
			if (LogSystem.isTraceEnabled(ErrorUtils.class)) {
				LogSystem.trace(ErrorUtils.class, "Found xml mime type <{0}>, changing content type to <{1}>", contentType, WebConstants.MimeType.XML_RDF.getIdentifier());
			}
			// Every RDF/XML variant is reduced to one identifier, so the view and the debug log
			// both get a single canonical value.
			contentType = WebConstants.MimeType.XML_RDF.getIdentifier();
		}
		
		// Log a message for the error if debug output is turned on.
		if (LogSystem.isDebugEnabled(ErrorUtils.class)) {
			// Built only when debug is enabled, so the string work costs nothing otherwise.
			StringBuilder logMsg = new StringBuilder();
			logMsg.append("Creating unchecked exception:");
			logMsg.append(" Reason [" + ue.getSReasonIdentifier() + "]");
			logMsg.append(", Exception [" + ue.getMessage() + "]");
			logMsg.append(", Content Type [" + contentType + "]");
			if (additionalHeaders!= null) {
				for (String headerName : additionalHeaders.getKeys()) {
					// Null header names and null values are left out of the log line.
					if (headerName != null) {
						String headerValue = additionalHeaders.getValue(headerName);
						if (headerValue != null) {
							logMsg.append(", " + headerName + " [" + additionalHeaders.getValue(headerName) + "]");
						}
					}
				}
			}
			if (overrideDefaultStatusCode != null) {
				logMsg.append(", Override Default Status Code [" + overrideDefaultStatusCode + "]");				
			}
			LogSystem.debug(ErrorUtils.class, logMsg.toString());
		}
		
		ModelAndView modelAndView = new ModelAndView(WebConstants.UncheckedExceptionResolverViewDefinition.VIEW_NAME);
		modelAndView.addObject("CONTENT_TYPE", contentType);
		// The store is kept by reference, so the header the FAILED_VIEW_LOAD branch adds later
		// also shows through this entry and in the caller's own store.
		modelAndView.addObject("ADDITIONAL_HEADERS", additionalHeaders);
		modelAndView.addObject("EXCEPTION", ue );
		// Default status. Each later addObject with the same key replaces this value, so only the
		// last one set is kept.
		modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.INTERNAL_SERVER_ERROR);
		// Example: identifier "ETAG_MISMATCH" fails the first three tests and matches the fourth,
		// giving PRECONDITION_FAILED, and any override passed in is ignored.
		if (ue.getSReasonIdentifier().equals(InternalException.Reason.FAILED_STRING_DECODE.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_FOUND);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_ACCEPTABLE);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.UNSUPPORTED_MEDIA_TYPE.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.UNSUPPORTED_MEDIA_TYPE);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.ETAG_MISMATCH.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.PRECONDITION_FAILED);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.UNSUPPORTED_REQUEST.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.METHOD_NOT_ALLOWED);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.UNSUPPORTED_REQUEST_METHOD.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.METHOD_NOT_ALLOWED);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.BAD_REQUEST.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.BAD_REQUEST_PART.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.NOT_FOUND.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_FOUND);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.NOT_FOUND_PART.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_FOUND);
		} else if (ue.getSReasonIdentifier().equals(ServerException.Reason.INVALID_URI.name())) {
			// Failed lookups of a URI, agent or service all map to NOT_FOUND.
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_FOUND);
		} else if (ue.getSReasonIdentifier().equals(ServerException.Reason.NO_SUCH_AGENT.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_FOUND);
		} else if (ue.getSReasonIdentifier().equals(OslcException.Reason.NO_SUCH_DXL_SERVICE.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_FOUND);
		} else if (ue.getSReasonIdentifier().equals(OslcException.Reason.UNEXPECTED_EXCEPTION_IN_QUERY.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(OslcException.Reason.INVALID_OSLC_QUERY.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(OslcException.Reason.UNEXPECTED_PREDICATE_IN_QUERY.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(OslcException.Reason.OVERRIDDEN_PREDICATE_IN_QUERY.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(HttpException.Reason.FORBIDDEN.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.FORBIDDEN);
		} else if (ue.getSReasonIdentifier().equals(ServerException.Reason.INVALID_LOCK_ID.name())) {
			// Lock failures map to CONFLICT.
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.CONFLICT);
		} else if (ue.getSReasonIdentifier().equals(ServerException.Reason.FAILED_MODULE_LOCK.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.CONFLICT);
		} else if (ue.getSReasonIdentifier().equals(ServerException.Reason.ATTRIBUTE_DEFINITION_NOT_FOUND.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(OslcException.Reason.UNKNOWN_PROPERTY.name())
				|| ue.getSReasonIdentifier().equals(OslcException.Reason.INVALID_PROPERTY.name())
				|| ue.getSReasonIdentifier().equals(ResourceException.Reason.INVALID_PROPERTY.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(OslcException.Reason.INVALID_PROPERTY_FOR_PUT.name())) {
			// Unlike the other property errors, which give BAD_REQUEST, a property invalid for PUT
			// gives CONFLICT.
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.CONFLICT);
		} else if (ue.getSReasonIdentifier().equals(OslcException.Reason.INVALID_USER_AGENT_FOR_REQUEST.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(OslcException.Reason.MISSING_USER_AGENT_FOR_REQUEST.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(DxlServiceException.Reason.DXL_SERVICE_NOT_FOUND.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_FOUND);
		} else if (ue.getSReasonIdentifier().equals(ServerException.Reason.ILLEGAL_VALUE.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException.Reason.LOCK_FAILED.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.CONFLICT);
		} else if (ue.getSReasonIdentifier().equals(ServerException.Reason.OBJECT_VERSION_MISMATCH.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(RdfsException.Reason.MISSING_NAMESPACE_FRAGMENT.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.BAD_REQUEST);
		} else if (ue.getSReasonIdentifier().equals(AddressingException.Reason.OPTED_IN_MISMATCH.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_FOUND);
		} else if (ue.getSReasonIdentifier().equals(AddressingException.Reason.CONTAINER_ID_NOT_FOUND.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.NOT_FOUND);
		} else if (ue.getSReasonIdentifier().equals(com.torlavex.festival.datamodel.api.exception.ServerException.Reason.CANNOT_EDIT_BASELINE.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.FORBIDDEN);
		} else if (ue.getSReasonIdentifier().equals(InternalException.Reason.FAILED_VIEW_LOAD.name())) {
			modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.FORBIDDEN);
			// The header is added only when the caller passed a store. No store is created here,
			// so the overloads that pass null never send it.
			if (additionalHeaders != null) {
				additionalHeaders.addValue("X-LQE-Ignore-Resource", "true");
			}
		} else if (overrideDefaultStatusCode != null) {
			// Reached only when no reason matched. For example, reason NOT_FOUND with override
			// BAD_REQUEST still yields NOT_FOUND.
			modelAndView.addObject("STATUS_CODE", overrideDefaultStatusCode);
		}
		
		// A null context is left out, so the view sees no MSG_CONTEXT_PARAMS entry at all rather
		// than a null one.
		if (ue.getContext() != null) {
			modelAndView.addObject("MSG_CONTEXT_PARAMS", ue.getContext());
		}
		
		return modelAndView;
	}
	
	
	//
	//  unsupported methods
	//
	
	public static ModelAndView getUnsupportedRequestMethodModelAndView(String contentType, String unsupportedRequestMethod, String supportedRequestMethod) {
		// Wraps the single allowed method in a set so the set-based variant does all the
		// formatting.
		Set<String> supportedRequestMethods = new HashSet<String>();
		supportedRequestMethods.add(supportedRequestMethod);
		return ErrorUtils.getUnsupportedRequestMethodModelAndView(contentType, null, unsupportedRequestMethod, supportedRequestMethods);
	}
	
	public static ModelAndView getUnsupportedRequestMethodModelAndView(String contentType, String unsupportedRequestMethod, Set<String> supportedRequestMethods) {
		return ErrorUtils.getUnsupportedRequestMethodModelAndView(contentType, null, unsupportedRequestMethod, supportedRequestMethods);
	}
	
	/**
	 * The private helper chooses the view and content type; this method adds the headers, a fixed
	 * METHOD_NOT_ALLOWED status and both method names.
	 */
	public static ModelAndView getUnsupportedRequestMethodModelAndView(String contentType, KeyValueStore<String,String> additionalHeaders, String unsupportedRequestMethod, Set<String> supportedRequestMethods) {
		ModelAndView modelAndView = getUnsupportedRequestMethodModelAndView(contentType, additionalHeaders);
		// Added here because the helper only reads the headers to find the OSLC version and does
		// not store them.
		modelAndView.addObject("ADDITIONAL_HEADERS", additionalHeaders);
		// Stays empty when the set is null or empty.
		String supportedRequestMethodsFormatted = "";
		if (supportedRequestMethods!=null) {
			for (String requestMethod : supportedRequestMethods) {
				// The first method is taken as is and later ones are prefixed with ", ". HashSet
				// order is unspecified, so {"GET","POST"} can give "GET, POST" or "POST, GET".
				supportedRequestMethodsFormatted = supportedRequestMethodsFormatted.length()>0 ? (supportedRequestMethodsFormatted + ", " + requestMethod) : requestMethod;
			}
		}
		modelAndView.addObject("STATUS_CODE", WebConstants.HttpStatusCode.METHOD_NOT_ALLOWED);
		modelAndView.addObject("UNSUPPORTED_REQUEST_METHOD", unsupportedRequestMethod);
		modelAndView.addObject("SUPPORTED_REQUEST_METHODS", supportedRequestMethodsFormatted);
		return modelAndView;
	}
	
	
	
	/**
	 * The view type derived from the content type selects the view, and for XML the OSLC version
	 * read from the headers picks the V1 or V2 variant. The content type put in the model is then
	 * normalized from the caller's value.
	 */
	private static ModelAndView getUnsupportedRequestMethodModelAndView(String contentType, KeyValueStore<String,String> additionalHeaders) {
		ModelAndView modelAndView = null;
		WebConstants.ViewType viewType = WebConstants.MimeType.getViewTypeForMimeType(contentType);
		OslcVersion oslcVersion = RequestUtils.getOslcVersion(additionalHeaders);
		switch (viewType) {
			case XML: {
				// Versions are compared by their version strings, not by enum identity.
				if (oslcVersion!=null && oslcVersion.getVersion().equals(OslcVersion.V2.getVersion())) {
					modelAndView = new ModelAndView(WebConstants.OslcV2RdfXmlUnsupportedRequestMethodViewDefinition.VIEW_NAME);
				} else {
					// default to OSLC V1 when no version or a version other than V2 is given
					modelAndView = new ModelAndView(WebConstants.OslcV1RdfXmlUnsupportedRequestMethodViewDefinition.VIEW_NAME);
				}
				break;
			}
			default:
				// Every view type other than XML uses the generic unsupported-method view.
				modelAndView = new ModelAndView(WebConstants.UnsupportedRequestMethodViewDefinition.VIEW_NAME);
		}
		if (WebConstants.MimeType.isRdfXml(contentType)) {
			modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_RDF.getIdentifier());
		} else if (contentType!=null && contentType.equals(WebConstants.MimeType.XML.getIdentifier())) {
			modelAndView.addObject("CONTENT_TYPE", contentType);			
		} else if (contentType!=null && contentType.equals(WebConstants.MimeType.TEXT_PLAIN.getIdentifier())) {
			modelAndView.addObject("CONTENT_TYPE", contentType);			
		} else {
			// Null and unrecognized content types fall back to HTML; only RDF/XML, plain XML and
			// plain text are kept.
			modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.TEXT_HTML.getIdentifier());
		}
		return modelAndView;
	}

	
}
