/*
 * Resolves Spring MVC controller arguments chosen by parameter type and, for strings and key-value
 * stores, by parameter name, reading request parameters, request attributes, headers and the body.
 * The body is read from the reader once and cached under a request attribute, so resolving the
 * same argument again in one request returns the cached text. GUID parameters may carry
 * brace-wrapped decoration atoms, which are stripped before the GUID is built; the extracted
 * baseline index and timestamp come back in an UndecoratedGuid. A type or name with no branch
 * yields UNRESOLVED, so other resolvers can try.
 */
package com.torlavex.dwa.web.mvc.framework;

import com.ibm.json.java.JSONObject;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.rmservices.impl.util.RmEscapeUtils;
import com.torlavex.festival.rmservices.impl.util.RmServicesCommons;
import com.torlavex.festival.widget.WebConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.NativeWebRequest;

public class WebArgumentHandler implements WebArgumentResolver {

	/**
	 * Dispatches on exact equality of the declared parameter type, so subclasses or
	 * implementations of the handled types are not matched. Branches whose inner checks fall
	 * through reach the final UNRESOLVED, as a KeyValueStringStore parameter with an unrecognized
	 * name or a URN that fails to parse does.
	 */
	public Object resolveArgument(MethodParameter methodParameter, NativeWebRequest webRequest) {			
		
		if(methodParameter.getParameterType().equals(UndecoratedGuid.class)) {
			// Both GUID branches pass false for mandatory, so a missing parameter gives null
			// rather than an exception.
			UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(webRequest, methodParameter.getParameterName(), false);				
			return undecoratedGuid;		
			
		} else if(methodParameter.getParameterType().equals(Guid.class)) {
			
			UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(webRequest, methodParameter.getParameterName(), false);				
			// An empty parameter value yields an UndecoratedGuid whose guid is null, so this
			// branch returns null for both a missing and an empty parameter.
			if (null != undecoratedGuid)
				return undecoratedGuid.guid;
			return null;
			
		} else if(methodParameter.getParameterType().equals(TorlavexUrn.class)) {
			try {
				TorlavexUrn urn = null;
				// A request attribute of this name takes precedence over a query or form parameter
				// with the same name.
				String urnStr = (String)webRequest.getAttribute(methodParameter.getParameterName(), NativeWebRequest.SCOPE_REQUEST);
				if(urnStr == null) {
					urnStr = webRequest.getParameter(methodParameter.getParameterName());
				}
				if (urnStr!=null)
					urn = new TorlavexUrn(urnStr);
					
				return urn;
			} catch (RuntimeException e) {
				// an invalid URN leaves the argument unresolved
			}
		} else if(methodParameter.getParameterType().equals(Guid[].class)) {
			String guidsStr = webRequest.getParameter(methodParameter.getParameterName());
			if (guidsStr == null)
				return null;
			// Entries are trimmed and blank ones dropped, so "a, ,b" gives two GUIDs and an empty
			// parameter gives an empty array, while an absent parameter gives null.
			String[] guidStringArray = guidsStr.split(",");
			List<Guid> guids = new LinkedList<Guid>();
			for(String guidStr : guidStringArray) {
				guidStr = guidStr.trim();
				if(guidStr.length() != 0) {
					Guid guid = GuidFactory.makeGuid(guidStr);
					guids.add(guid);
				}
			}
			return guids.toArray(new Guid[guids.size()]);		
					
		} else if(methodParameter.getParameterType().equals(Exception.class)) {
			// Looked up under a fixed attribute name, not the parameter name, so every Exception
			// parameter receives the same stored value, or null if none was set.
			Exception exception = (Exception)webRequest.getAttribute(WebConstants.HttpParameter.exception.name(), NativeWebRequest.SCOPE_REQUEST);				
			return exception;
			
		} else if(methodParameter.getParameterType().equals(String.class)) {
			HttpServletRequest servletRequest = null;
			// Reserved names are checked in order before the generic lookup; a String parameter
			// with one of these names other than view never reads a request parameter of that
			// name.
			if(methodParameter.getParameterName().equals(WebConstants.HttpParameter.requestMethod.name())) {
				servletRequest = (HttpServletRequest)webRequest.getNativeRequest();
				String requestMethod = servletRequest.getMethod();
				return requestMethod;
			} else if(methodParameter.getParameterName().equals(WebConstants.HttpParameter.authority.name())) {
				servletRequest = (HttpServletRequest)webRequest.getNativeRequest();
				// Built from the client side of the connection as host, a colon, then port.
				String authority = servletRequest.getRemoteHost() + ":" + servletRequest.getRemotePort();
				return authority;
			} else if (methodParameter.getParameterName().equals(WebConstants.HttpParameter.view.name())) {
				// As in the URN branch, the attribute wins over the parameter; an absent view
				// becomes the empty string rather than null.
				String viewId = (String)webRequest.getAttribute(methodParameter.getParameterName(), NativeWebRequest.SCOPE_REQUEST);
				if(viewId == null) {
					viewId = webRequest.getParameter(methodParameter.getParameterName());
				}
				if (viewId == null) {
					viewId = "";
				}
				return viewId;
			} else if(methodParameter.getParameterName().equals(WebConstants.HttpParameter.requestContent.name())) {
				servletRequest = (HttpServletRequest)webRequest.getNativeRequest();
				return getRequestContent(servletRequest);
			} else if(methodParameter.getParameterName().equals(WebConstants.HttpParameter.requestContentType.name())) {
				servletRequest = (HttpServletRequest)webRequest.getNativeRequest();
				String requestContentType = servletRequest.getContentType();
				return requestContentType;
			} else if(methodParameter.getParameterName().equals(WebConstants.HttpParameter.eTag.name())) {
				servletRequest = (HttpServletRequest)webRequest.getNativeRequest();
				// Raw If-Match header, null when the client sent none.
				String eTag = servletRequest.getHeader("If-Match");
				return eTag;
			}
			
			servletRequest = (HttpServletRequest)webRequest.getNativeRequest();
			//if not explicit attribute, assume a request parameter
			String param = servletRequest.getParameter(methodParameter.getParameterName());
			if (param == null) {
				//Next try attributes
				Object obj = webRequest.getAttribute(methodParameter.getParameterName(), NativeWebRequest.SCOPE_REQUEST);
				if (obj!=null && obj instanceof String) 
					param = (String)obj;
			}
			return param;
			
		} else if(methodParameter.getParameterType().equals(KeyValueStringStore.class)) {
			HttpServletRequest servletRequest = (HttpServletRequest)webRequest.getNativeRequest();
			if(methodParameter.getParameterName().equals(WebConstants.HttpParameter.requestDetails.name())) {
				KeyValueStringStore requestDetails = getRequestDetails(methodParameter, webRequest);
				return requestDetails;
			} else if(methodParameter.getParameterName().equals(WebConstants.HttpParameter.requestHeaders.name())) {
				// Header names are lowercased so lookups do not depend on the case the client
				// sent; all values of a repeated header are passed together.
				KeyValueStore<String, String> headers = (KeyValueStore<String, String>)new KeyValueStringStore();
				String headerName = null;
				Enumeration<String> headerNames = servletRequest.getHeaderNames();
				while(headerNames.hasMoreElements()) {
					headerName = headerNames.nextElement();
					Enumeration<String> headerValues = servletRequest.getHeaders(headerName);
					headers.addValue(headerName.toLowerCase(), headerValues);
				}
				return headers;
			} else if(methodParameter.getParameterName().equals(WebConstants.HttpParameter.requestParameters.name())) {
				KeyValueStore<String, String> parameters = (KeyValueStore<String, String>)new KeyValueStringStore();
				// Each name is added with its full value array, so repeated parameters keep every
				// value.
				Map<String, String[]> parameterMap = servletRequest.getParameterMap(); 
				for(String paramName : parameterMap.keySet()) {
					parameters.addValue(paramName, parameterMap.get(paramName));
				}
				return parameters;
			}
		} else if(methodParameter.getParameterType().equals(JSONObject.class)) {
			
			HttpServletRequest servletRequest = (HttpServletRequest)webRequest.getNativeRequest();
			JSONObject json = null;
			// Cache key qualified by class and type name, and distinct from the key
			// getRequestContent uses.
			String jsonAttribute = WebArgumentHandler.class.getName() + "." + JSONObject.class.getName();
			StringBuilder buf = new StringBuilder();
			try {
	            if (servletRequest.getAttribute(jsonAttribute) != null) {
	            	buf.append(servletRequest.getAttribute(jsonAttribute));
	            } else {
	            // First resolution in the request: the body is read line by line and each line
	            // gets a trailing newline, so a body of {} is stored as "{}\n"; the text is then
	            // cached for later resolutions.
	            String line = null;
	            BufferedReader reader = servletRequest.getReader();
	            while ((line = reader.readLine()) != null) {
	                buf.append(line).append("\n");
	            }
	            servletRequest.setAttribute(jsonAttribute, buf.toString());
	            }
	            
	            // An empty body leaves json null instead of attempting a parse.
	            if ((buf != null) && (buf.toString().length() > 0)) {
	            	json = JSONObject.parse(buf.toString());
	            }
			} catch (IOException ex) {
				// An IOException from reading or parsing the body is logged and surfaces as an
				// InternalException rather than as an unresolved argument.
				LogSystem.error(WebArgumentHandler.class, "Could not parse json request object.", new Object[] { ex });
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"Error parsing json request"});
			}
			
			return json;
		}
		return WebArgumentResolver.UNRESOLVED;
	}
	
	/**
	 * Collects method, URL, decoded query string, any original URL or query string, body, content
	 * type and If-Match. It consumes the body reader once and keeps the body as a request attribute
	 * for a later call in the same request.
	 */
	private KeyValueStringStore getRequestDetails(MethodParameter methodParameter, NativeWebRequest webRequest) {
		KeyValueStringStore requestDetails = new KeyValueStringStore();
		HttpServletRequest servletRequest = (HttpServletRequest)webRequest.getNativeRequest();
		String requestMethod = servletRequest.getMethod();
		// Each detail is stored under the name of its matching HttpParameter constant, the same
		// names the individual String arguments use.
		requestDetails.addValue(WebConstants.HttpParameter.requestMethod.name(), requestMethod);
		String requestUrl = servletRequest.getRequestURL().toString();
		requestDetails.addValue(WebConstants.HttpParameter.requestUrl.name(), requestUrl);
		String queryString = RmEscapeUtils.decodeQuery(servletRequest.getQueryString());
		requestDetails.addValue(WebConstants.HttpParameter.queryString.name(), queryString);
		
		// Added only when some earlier step stored them as request attributes; absent ones are
		// left out of the store rather than stored as null.
		Object originalRequestUrl = servletRequest.getAttribute(WebConstants.HttpParameter.originalRequestUrl.name());
		if(originalRequestUrl != null) {
			requestDetails.addValue(WebConstants.HttpParameter.originalRequestUrl.name(), originalRequestUrl.toString());
		}
		Object originalQueryString = servletRequest.getAttribute(WebConstants.HttpParameter.originalQueryString.name());
		if(originalQueryString != null) {
			requestDetails.addValue(WebConstants.HttpParameter.originalQueryString.name(), originalQueryString.toString());
		}		
		
		// Shares the body cache with the requestContent String argument, so both see the same
		// text.
		requestDetails.addValue(WebConstants.HttpParameter.requestContent.name(), getRequestContent(servletRequest));
        
		String requestContentType = servletRequest.getContentType();
		requestDetails.addValue(WebConstants.HttpParameter.requestContentType.name(), requestContentType);
		// Unlike the original URL entries, content type and If-Match are added even when null.
		String eTag = servletRequest.getHeader("If-Match");
		requestDetails.addValue(WebConstants.HttpParameter.eTag.name(), eTag);
		return requestDetails;
	}
	
	/**
	 * The request body. The body reader is consumed once and the content kept as a request
	 * attribute for later calls in the same request: Spring MVC's adapter for this resolver
	 * resolves an argument once more the first time it meets it, to learn whether it is supported.
	 * Characters are appended one at a time until end of stream.
	 */
	private static String getRequestContent(HttpServletRequest servletRequest) {
		String contentAttribute = WebArgumentHandler.class.getName() + "." + WebConstants.HttpParameter.requestContent.name();
		if (servletRequest.getAttribute(contentAttribute) != null) {
			return servletRequest.getAttribute(contentAttribute).toString();
		}
		StringBuilder buf = new StringBuilder();
        Reader in;
		try {
			int ch;
			in = servletRequest.getReader();
			// read() returns -1 at end of stream; each other value is a single char.
			while (((ch = in.read()) > -1)) {
                buf.append((char)ch);
            }  
			in.close();
		} catch (IOException e) {
			// keep whatever content was read
		}     
		// After an IOException the partially read text is still cached, so later calls return the
		// same partial content without touching the reader again.
		servletRequest.setAttribute(contentAttribute, buf.toString());
		return buf.toString();
	}
	
	/**
	 * Matches a whole atom wrapped in braces: "null" or hex digits, followed by one or more
	 * commas, minus signs, question marks or digits; group 1 is the text inside the braces, e.g.
	 * "{null,1500}" gives "null,1500".
	 */
	private static final Pattern GUID_DECORATION_PATTERN = Pattern.compile("^\\{(((null)|([0-9A-Fa-f]*))[\\,[\\-]?[0-9]]+)\\}$");
	
	private UndecoratedGuid undecorateGuidsInRequest(NativeWebRequest webRequest, String parameterName, boolean mandatory) {		
		String guidStr = webRequest.getParameter(parameterName);
		if (guidStr==null) {
			if (mandatory) {
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"Missing Mandatory Parameter: "+parameterName});
			} else {
				return null;
			}
		}
		// An empty parameter is accepted and returns a result with no Guid, a null baseline index
		// and timestamp -1, keeping the empty string as original.
		if("".equals(guidStr)) {
			return new UndecoratedGuid("", null, null, -1L); // "" is valid
		}
			
		StringBuffer undecoratedObjectGuidString = new StringBuffer();
		
		// the guid string consists of colon-separated atoms; atoms of the form
		// {baselineIndex,timestamp} are decorations and are stripped from the guid
		
		final String[] atoms = guidStr.split(":");
		// Defaults kept when no atom is decorated.
		BaselineIndexType baselineIndex = RmServicesCommons.DEFAULT_BASELINE_INDEX;
		
		long objectDataTimestamp = -1L;
		
		for(int i = 0; i < atoms.length; i++) {
			String atom = atoms[i];
			Matcher matcher = GUID_DECORATION_PATTERN.matcher(atom);
			// With several decorated atoms the last one wins for both baseline index and
			// timestamp.
			if(matcher.matches()) {
				// then it is decorated //
				final String[] items = matcher.group(1).split(",");
				// items[0] is passed on as text and items[1] parsed as a decimal long, e.g.
				// "{1f,1500}" gives baseline text "1f" and timestamp 1500.
				baselineIndex = new BaselineIndexType(items[0]);
				objectDataTimestamp = Long.parseLong(items[1]);
			}
			else {
				// then it is not decorated //
				undecoratedObjectGuidString.append(atoms[i]);
			}
			
			// The separator is kept for decorated atoms too, so the undecorated string has as many
			// colons as the input.
			if(i < atoms.length -1) {
				undecoratedObjectGuidString.append(":");
			}
		}
		// original keeps the full decorated text as the client sent it.
		return new UndecoratedGuid(guidStr, GuidFactory.makeGuid(undecoratedObjectGuidString.toString()), baselineIndex, objectDataTimestamp);
	}

	/**
	 * Carrier for the parse result; all fields are public and final, set once in the constructor.
	 */
	public static class UndecoratedGuid {
		public final Guid guid; 
		public final BaselineIndexType baselineIndex; 
		/**
		 * -1 when no decoration atom was present.
		 */
		public final long dataTimestamp; 
		public final String original;
		
		public UndecoratedGuid(String original,
						       Guid guid, 
						       BaselineIndexType baselineIndex, 
						       long dataTimestamp) {
			super();
			this.guid = guid;
			this.baselineIndex = baselineIndex;
			this.dataTimestamp = dataTimestamp;
			this.original = original;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Angle-bracketed and colon-joined: guid, baseline index, timestamp, original, then a
			// trailing colon before the closing bracket.
			sb.append('<').append(this.guid.toString()).append(':').append(this.baselineIndex)
						  .append(':').append(this.dataTimestamp).append(':').append(this.original)
						  .append(':').append('>');
			return sb.toString();
		}
	}

}
