/*
 * Builds log text for servlet requests, responses, sessions and the signed-in SSO user. Most
 * getters return one field as a " | (label) value" segment, with NA when the source is absent or
 * blank, so callers can join segments into a single log line, as getDebugInfo and getTraceInfo do.
 * Password parameters and attributes, Authorization headers, cookie values and the SSO token are
 * written as NA instead of their contents. setRequestId stores an id and start time as request
 * attributes, which getRequestId and getElapsedTotalTime later read back, so it must run on the
 * request first.
 */
package com.torlavex.dwa.web.mvc.filter;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.internal.AccessToken;
import com.ibm.team.integration.auth.sdk.internal.JsaPrincipal;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static; apart from the request counter, the class keeps no state between calls.
 */
public class RequestLogHelper {

	protected static final Logger logger = LogManager.getLogger(RequestLogHelper.class);

	/**
	 * Written in place of any missing, blank or masked value; setRequestId also treats a stored id
	 * equal to it as "no id yet".
	 */
	private static final String NOT_AVAILABLE = "NA";
	private static final String LOG_DELIMITER = " | ";
	private static final int EMPTY = 0;
	/**
	 * Suffix counter for generated request ids. It is static, so it is shared by all requests and
	 * only ever grows, which keeps two ids made in the same millisecond apart.
	 */
	private static int uniqueIndex = EMPTY;
	/**
	 * Request attribute keys. setRequestId writes the id and start time, and the two RM keys are
	 * read here as Long values that must already be on the request.
	 */
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String REQUEST_START_TIME = "REQUEST_START_TIME";
	public static final String REQUEST_ELAPSED_RM_EXECUTE_TIME = "REQUEST_ELAPSED_RM_EXECUTE_TIME";
	public static final String REQUEST_ELAPSED_RM_WAIT_TIME = "REQUEST_ELAPSED_RM_WAIT_TIME";

	
	/**
	 * Generic segment for any key and value; a null value becomes NA, otherwise its toString()
	 * text is used, so the value type decides the format.
	 */
	public static String getLogStatement(String key, Object value) {
		StringBuilder buf = new StringBuilder();
		buf.append(LOG_DELIMITER + "(" + key + ") ");
		if (value != null) {
			buf.append(value.toString());
		} else {
			buf.append(NOT_AVAILABLE);
		}
		return buf.toString();
	}
	
	/**
	 * Concatenates the shorter field set in a fixed order: method, id, scheme, Accept and masked
	 * Authorization headers, content type, masked query string, URI, params, request attributes,
	 * URL.
	 */
	public static String getDebugInfo(ServletRequest request) {

		String logMsg = 
				getRequestMethod(request) + 
				getRequestId(request) + // request id	
				getScheme(request) +
				getRequestHeader(request, "accept") +
				getRequestHeader(request, "Authorization") + 
				getRequestContentType(request) +
				getRequestQueryString(request) +
				getRequestUri(request) +	
				getRequestParams(request) +
				getRequestAttributes(request) +
				getRequestUrl(request)
				;
	
		return logMsg;
	}
	
	/**
	 * Same as getDebugInfo, plus masked cookies, context path, referer and servlet path, placed at
	 * fixed positions in the line.
	 */
	public static String getTraceInfo(ServletRequest request) {

		String logMsg = 
				getRequestMethod(request) +
				getRequestId(request) + // request id	
				getScheme(request) +
				getRequestHeader(request, "accept") +
				getRequestHeader(request, "Authorization") + 
				getRequestCookies(request) +
				getRequestContentType(request) +
				getRequestQueryString(request) +
				getRequestContentPath(request) +
				getRequestReferer(request) +
				getRequestUri(request) +	
				getRequestParams(request) +
				getRequestAttributes(request) +
				getServletPath(request) +
				getRequestUrl(request)
				;

		
		return logMsg;
	}
	
	/**
	 * Reads the universal session identifier from the thread's user session context. Any exception
	 * from that lookup is swallowed, so the segment falls back to NA instead of breaking the log
	 * call.
	 */
	public static String getUserSessionContextId() {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Session Context Id) ");
		String sessionContextId = NOT_AVAILABLE;
		try {
			UserSessionContext userSessionContext = UserSession.getUserSessionContext();
			if (userSessionContext != null) {
				sessionContextId = userSessionContext.getUniversalSessionIdentifier();
				if (sessionContextId == null) {
					sessionContextId = NOT_AVAILABLE;
				}
			}
		} catch(Exception e) {}
		
		buf.append( sessionContextId );
		
		return buf.toString();
	}
	
	/**
	 * For an HTTP request, getSession() with no argument creates a session when none exists, so
	 * calling this can start a session as a side effect.
	 */
	public static String getSessionId(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Session Id) ");
		String sessionId = NOT_AVAILABLE;
		if(request == null || !(request instanceof HttpServletRequest)) {
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			sessionId = req.getSession().getId();
			if(sessionId == null || sessionId.trim().length() == 0) {
				sessionId = NOT_AVAILABLE;
			}
		} 
		
		buf.append( sessionId );
		
		return buf.toString();
	}
	
	/**
	 * Reads only the attribute stored by setRequestId; when that attribute is missing or blank,
	 * the result is NA.
	 */
	public static String getRequestId(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Request Id) ");
		String requestId = NOT_AVAILABLE;
		if(request == null || !(request instanceof HttpServletRequest)) {
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			requestId = (String) req.getAttribute(REQUEST_ID);
			if(requestId == null || requestId.trim().length() == EMPTY) {
				requestId = NOT_AVAILABLE;
			}
		} 
		
		buf.append( requestId );
		
		return buf.toString();
	}
	
	/**
	 * Masks password values with a regex that matches j_password or password only at the start or
	 * after an ampersand. For example, "a=1&password=x&b=2" becomes "a=1&password=NA&b=2", while
	 * "mypassword=x" is kept as is.
	 */
	public static String getRequestQueryString(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Query String) ");
		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( NOT_AVAILABLE );
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			String queryString = req.getQueryString();
			if (queryString != null) {
				// password values are masked as in the parameter list
				queryString = queryString.replaceAll("(^|&)(j_password|password)=[^&]*", "$1$2=" + NOT_AVAILABLE);
			}
			// With no query string, the null value is appended as the text "null", not NA.
			buf.append( queryString );
		}
		return buf.toString();
	}
	
	/**
	 * Despite the label, this writes the servlet context path, which is an empty string for the
	 * root context.
	 */
	public static String getRequestContentPath(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Content Path) ");
		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( NOT_AVAILABLE );
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			buf.append( req.getContextPath() );
		}
		return buf.toString();
	}
	
	/**
	 * A request without a Content-Type header appends the text "null".
	 */
	public static String getRequestContentType(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Content Type) ");
		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( NOT_AVAILABLE );
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			buf.append( req.getContentType() );
		}
		return buf.toString();
	}
	
	/**
	 * The request argument is not read. The difference is formatted with thousands grouping and
	 * left-padded to 7 characters; for example, start 1000 and end 2500 give "  1,500". Longer
	 * values are not cut.
	 */
	public static String getElapsedTime(ServletRequest request, long start, long end) {
		StringBuilder buf = new StringBuilder();
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		String elapsedTimeFormatted = formatter.format( (end - start) );
		buf.append( LOG_DELIMITER + "Elapsed Time");
		buf.append( LOG_DELIMITER + paddingString(elapsedTimeFormatted, 7, ' '));
		
		return buf.toString();
	}
	
	/**
	 * The URL holds scheme, host, port and path but no query string, while getRequestUri below
	 * gives only the path part.
	 */
	public static String getRequestUrl(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Url) ");
		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( NOT_AVAILABLE );
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			buf.append( req.getRequestURL() );
		}
		return buf.toString();
	}

	public static String getRequestUri(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Uri) ");
		if (request == null || !(request instanceof HttpServletRequest)) {
			buf.append(NOT_AVAILABLE);
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			buf.append(req.getRequestURI());
		}
		return buf.toString();
	}

	/**
	 * Delegates to getParamList, which masks password parameters.
	 */
	public static String getRequestParams(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Params) ");
		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( NOT_AVAILABLE );
		} else {
			buf.append(getParamList(request));
		}
		return buf.toString();
	}
	
	public static String getRequestAttributes(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Request Attribute) ");
		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( NOT_AVAILABLE );
		} else {
			buf.append(getAttributeList(request));
		}
		return buf.toString();
	}
	
	/**
	 * getSession(false) does not create a session, so a request without one yields NA instead of
	 * an empty list.
	 */
	public static String getSessionAttributes(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Session Attribute) ");
		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( NOT_AVAILABLE );
		} else {
			HttpSession httpSession = ((HttpServletRequest) request).getSession(false);
			if (httpSession != null) {
				buf.append(getAttributeList(httpSession));
			} else {
				buf.append( NOT_AVAILABLE );
			}
		}
		return buf.toString();
	}
	
	/**
	 * Only a null session leads to NA here, since the declared type is already HttpSession.
	 */
	public static String getSessionAttributes(HttpSession session) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Session Attribute) ");
		if(session == null || !(session instanceof HttpSession)) {
			buf.append( NOT_AVAILABLE );
		} else {
			HttpSession httpSession = session;
			buf.append(getAttributeList(httpSession));
		}
		return buf.toString();
	}
	
	/**
	 * Uses the User-Agent header value as sent, with no parsing.
	 */
	public static String getRequestBrowser(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Browser) ");
		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( NOT_AVAILABLE );
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			String browserType = req.getHeader("user-agent");
			if (browserType != null && browserType.trim().length() > 0) {
				buf.append(browserType);
			} else {
				buf.append(NOT_AVAILABLE);
			}
		}
		return buf.toString();
	}
	
	/**
	 * When the request is not HTTP, the delimiter is appended a second time before NA.
	 */
	public static String getRequestReferer(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Referer) ");
		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( LOG_DELIMITER + NOT_AVAILABLE );
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			String refererPage = req.getHeader("referer");
			if (refererPage != null && refererPage.trim().length() > 0) {
				buf.append(refererPage);
			} else {
				buf.append( NOT_AVAILABLE );
			}
		}
		return buf.toString();
	}

	/**
	 * Lists every header as {name=value}, comma-separated, with Authorization and Cookie matched
	 * case-insensitively and shown as NA. When the request is not HTTP, only the label is
	 * returned.
	 */
	public static String getRequestHeaders(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Headers) ");

		if (request != null && request instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) request;
			String name = "";
			String value = "";
			boolean isStart = true;
			for (Enumeration<String> e = req.getHeaderNames(); e.hasMoreElements() ;) {
				name = e.nextElement();
				value = req.getHeader(name);
				if (!isStart) {
					buf.append(", ");	
				} else {
					isStart = false;
				}
				
				buf.append("{" + name + "=");
				// credentials are masked like passwords
				if (name != null && (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Cookie"))) {
					buf.append(NOT_AVAILABLE);
				} else {
					buf.append(value);
				}
				buf.append("}");
			}
		}
		return buf.toString();
	}
	
	/**
	 * A null key returns a fixed marker without the leading delimiter. An Authorization value is
	 * masked only when present; when it is absent or blank, the output is the same NA.
	 */
	public static String getRequestHeader(ServletRequest request, String key) {
		
		if (key == null) {
			return "(Header Param N/A)";
		}

		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(" + key + ") ");

		if(request == null || !(request instanceof HttpServletRequest)) {
			buf.append( LOG_DELIMITER + NOT_AVAILABLE );
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			String value = req.getHeader(key);
			
			if (value != null && value.trim().length() > 0) {
				// credentials are masked like passwords
				if (key.equalsIgnoreCase("Authorization")) {
					buf.append(NOT_AVAILABLE);
				} else {
					buf.append(value);
				}
			} else {
				buf.append(NOT_AVAILABLE);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Unlike the request readers above, there is no null or type check here, so the caller must
	 * pass a non-null request.
	 */
	public static String getRequestIPAddress(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(IP) ");

		String ipAddress = request.getRemoteAddr();
		if (ipAddress != null && ipAddress.trim().length() > 0) {
			buf.append( ipAddress );
		} else {
			buf.append( NOT_AVAILABLE );
		}
		
		return buf.toString();
	}
	
	/**
	 * The request argument is not read; the text is whatever the caller passes, with NA when it is
	 * blank.
	 */
	public static String getRequestInfo(ServletRequest request, String info) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Info) ");

		if (info != null && info.trim().length() > 0) {
			buf.append( info );
		} else {
			buf.append( NOT_AVAILABLE );
		}
		
		return buf.toString();
	}
	
	/**
	 * Builds "{name=v1, v2}, {other=v}" for each parameter. Multi-valued parameters list every
	 * value, and each value of j_password or password becomes NA, as in "{password=NA, NA}".
	 */
	private static String getParamList(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		String name = "";
		boolean isStart = true;
		
		for (Enumeration en = request.getParameterNames(); en.hasMoreElements() ;) {
			name = (String) en.nextElement();

			if (!isStart) {
				buf.append(", ");	
			} else {
				isStart = false;
			}
			
			buf.append("{" + name + "="); 

			String[] values = request.getParameterValues(name);

			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				// The name match is exact and case-sensitive, so a parameter named "Password" is
				// written in full.
				if (name.equals("j_password") || name.equals("password")) {
					buf.append(NOT_AVAILABLE);
				} else {
					buf.append(values[i]);
				}
			}
	
			buf.append("}");
		}
		return buf.toString();
	}

	/**
	 * Writes each request attribute as {name=toString()}. Only attributes named exactly j_password
	 * or password are masked, and any other object is shown through its own toString().
	 */
	private static String getAttributeList(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		String name = "";
		Object value = "";
		boolean isStart = true;
		
		for (Enumeration en = request.getAttributeNames(); en.hasMoreElements() ;) {
			name = (String) en.nextElement();
			value = request.getAttribute(name);

			if (!isStart) {
				buf.append(", ");	
			} else {
				isStart = false;
			}
			
			buf.append("{" + name + "=");

			if (name.equals("j_password") || name.equals("password")) {
				buf.append(NOT_AVAILABLE);
			} else {
				buf.append(value.toString());
			}
			buf.append("}");
		}
		return buf.toString();
	}

	/**
	 * Session counterpart of the request attribute list, with the same exact-name masking and
	 * toString() rendering.
	 */
	private static String getAttributeList(HttpSession session) {
		StringBuilder buf = new StringBuilder();
		String name = "";
		Object value = "";
		boolean isStart = true;
		
		for (Enumeration en = session.getAttributeNames(); en.hasMoreElements() ;) {
			name = (String) en.nextElement();
			value = session.getAttribute(name);
			
			if (!isStart) {
				buf.append(", ");	
			} else {
				isStart = false;
			}
			
			buf.append("{" + name + "=");

			if (name.equals("j_password") || name.equals("password")) {
				buf.append(NOT_AVAILABLE);
			} else {
				buf.append(value.toString());
			}
			buf.append("}");
		}
		return buf.toString();
	}	
	
	/**
	 * Left-pads by default, which right-aligns numbers and method names within the field.
	 */
	public static String paddingString(String text, int maxLength, char padding) {
		boolean isPaddingLeft = true;
		return paddingString(text, maxLength, padding, isPaddingLeft);
	}
	
	/**
	 * Pads text with the padding char up to maxLength characters, on the left or the right. Text
	 * already at or above maxLength, or a non-positive maxLength, is returned unchanged. For
	 * example, "GET" with maxLength 6 becomes "   GET" on the left or "GET   " on the right.
	 */
	public static String paddingString(
			String text, 
			int maxLength, 
			char padding,
			boolean isPaddingLeft) {

		StringBuilder str = new StringBuilder(text);

		int strLength = str.length();

		if (maxLength > 0 && maxLength > strLength) {
			// The loop runs maxLength + 1 times. On the left side it inserts only while i <
			// maxLength - strLength, and on the right it appends only while i > strLength, so both
			// sides add exactly maxLength - strLength chars.
			for(int i = 0; i <= maxLength; i++) {
				if (isPaddingLeft) {
					if (i < maxLength-strLength) {
						str.insert(0, padding);
					}
				} else {
					if (i > strLength) {
						str.append(padding);
					}
				}
			}
		}
		return str.toString();
	}
	
	/**
	 * Gives the request an id made of a 17-digit millisecond timestamp followed by the shared
	 * counter, and records the start time in milliseconds. With counter value 42, the id is the
	 * timestamp digits followed by "42".
	 */
	public static void setRequestId(ServletRequest request) {
		Date date = new Date();
		Format formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		if (request == null || !(request instanceof HttpServletRequest)) {
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			String requestId = (String) req.getAttribute(REQUEST_ID);
			// An existing id is kept, so calling this again for the same request does not change
			// its id or reset its start time.
			if (requestId == null
					|| requestId.trim().length() == EMPTY
					|| requestId.equals(NOT_AVAILABLE)) {
				requestId = formatter.format(date);
				requestId = requestId + uniqueIndex;
				uniqueIndex++;
				// The start time is stored as a Long, the type getElapsedTotalTime casts it back
				// to.
				request.setAttribute(REQUEST_ID, requestId);

				// start time in milliseconds
				request.setAttribute(REQUEST_START_TIME, System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * When the request is not HTTP, only the label is returned, with no NA.
	 */
	public static String getServletPath(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Servlet Path) ");
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String serlvetPath = httpRequest.getServletPath();
			if (serlvetPath != null && serlvetPath.trim().length() > 0) {
				buf.append(serlvetPath);
			} else {
				buf.append(NOT_AVAILABLE);
			}
		} 
		return buf.toString();
	
	}
	
	/**
	 * Returns the URL scheme, such as http or https, in a segment labelled Scheme; the local
	 * variable name does not match its content.
	 */
	public static String getScheme(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Scheme) ");
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String serlvetPath = httpRequest.getScheme();
			if (serlvetPath != null && serlvetPath.trim().length() > 0) {
				buf.append(serlvetPath);
			} else {
				buf.append(NOT_AVAILABLE);
			}
		} 
		return buf.toString();
	}
	
	/**
	 * Has no label, only the delimiter and the method left-padded to 6 characters, so "GET" and
	 * "DELETE" line up in the log. When the request is not HTTP, only the delimiter is returned.
	 */
	public static String getRequestMethod(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append(LOG_DELIMITER);
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String value = httpRequest.getMethod();
			if (value != null && value.trim().length() > 0) {
				buf.append( paddingString(value, 6, ' '));
			} else {
				buf.append( paddingString(NOT_AVAILABLE, 6, ' '));
			}
		} 
		
		return buf.toString();
	}
	
	/**
	 * Subtracts the start time stored by setRequestId from the current time, then groups and pads
	 * the result to 6 characters. A missing or non-Long start attribute throws inside the try, and
	 * the catch turns that into NA.
	 */
	public static String getElapsedTotalTime(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Total Time ms) ");
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			try {
				Long startTime = (Long) httpRequest.getAttribute(REQUEST_START_TIME);
				DecimalFormat formatter = new DecimalFormat("#,###,###");
				String elapsedTimeFormatted = formatter.format( (System.currentTimeMillis() - startTime.longValue()) );
				
				buf.append( paddingString(elapsedTimeFormatted, 6, ' '));
			} catch(Exception ex) {
				buf.append( NOT_AVAILABLE );	
			}
		} 
		
		return buf.toString();
	}
	
	/**
	 * Formats a Long duration that other code stored on the request. When it is absent, the text
	 * "N/A" is padded to "   N/A". When it is present but not a Long, the cast throws and NA is
	 * written instead.
	 */
	public static String getElapsedRmExecuteTime(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(RM Execute Time ms) ");
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			try {
				String elapsedTimeFormatted = "N/A";
				Long elapsedTime = (Long) httpRequest.getAttribute(REQUEST_ELAPSED_RM_EXECUTE_TIME);
				if(elapsedTime!=null)
				{
				DecimalFormat formatter = new DecimalFormat("#,###,###");
				 elapsedTimeFormatted = formatter.format( elapsedTime);
				}
				
				buf.append( paddingString(elapsedTimeFormatted, 6, ' '));
			} catch(Exception ex) {
				buf.append( NOT_AVAILABLE );	
			}
		} 
		
		return buf.toString();
	}
	
	/**
	 * Same handling as the RM execute time, for the RM wait time attribute.
	 */
	public static String getElapsedRmWaitTime(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(RM Wait Time ms) ");
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			try {
				String elapsedTimeFormatted = "N/A";
				Long elapsedTime = (Long) httpRequest.getAttribute(REQUEST_ELAPSED_RM_WAIT_TIME);
				if(elapsedTime!=null)
				{
					DecimalFormat formatter = new DecimalFormat("#,###,###");
					 elapsedTimeFormatted = formatter.format( elapsedTime);
				}
				
				buf.append( paddingString(elapsedTimeFormatted, 6, ' '));
			} catch(Exception ex) {
				buf.append( NOT_AVAILABLE );	
			}
		} 
		
		return buf.toString();
	}
	
	/**
	 * Returns the character encoding segment followed by the content type segment; the response
	 * must not be null.
	 */
	public static String getResponseDetails(HttpServletResponse response) {
		StringBuilder buf = new StringBuilder();
		buf.append(getResponseCharacterEncoding(response));
		buf.append(getResponseContentType(response));
		return buf.toString();
	}
	
	/**
	 * A blank value is treated like a missing one and becomes NA.
	 */
	public static String getResponseValue(String name, String value) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(" + name + ") ");

		if (value != null && value.trim().length() > 0) {
			buf.append(value);
		} else {
			buf.append(NOT_AVAILABLE);
		}
		
		return buf.toString();
	}
	
	public static String getResponseContentType(HttpServletResponse response) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Content Type) ");

		String value = response.getContentType();
		if(value != null && value.trim().length() > 0) {
			buf.append(value);
		} else {
			buf.append(NOT_AVAILABLE);
		}
		
		return buf.toString();
	}
	
	/**
	 * The encoding is left-padded to 10 characters, so "UTF-8" becomes "     UTF-8".
	 */
	public static String getResponseCharacterEncoding(HttpServletResponse response) {
		StringBuilder buf = new StringBuilder();
		buf.append(LOG_DELIMITER + "(Char Encoding) ");

		String value = response.getCharacterEncoding();
		if (value != null && value.trim().length() > 0) {
			buf.append(paddingString(value, 10, ' '));
		} else {
			buf.append(paddingString(NOT_AVAILABLE, 10, ' '));
		}
		
		return buf.toString();
	}
	
	/**
	 * Lists only the cookies whose name equals key, compared case-sensitively, and can list
	 * several cookies with the same name. Values are always written as NA; a null key or no match
	 * leaves just the label.
	 */
	public static String getRequestCookie(ServletRequest request, String key) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Cookies) ");

		if (request != null && request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String name = "";
			String value = "";
			boolean isStart = true;

			Cookie[] cookies = httpRequest.getCookies();
			if (cookies != null) {
				for (int i=0; i < cookies.length; i++) {
					Cookie cookie = cookies[i];
					name = cookie.getName();
					value = cookie.getValue();

					if (key != null && key.equals(name)) {
						if (!isStart) {
							buf.append(", ");	
						} else {
							isStart = false;
						}
						
						// cookie values may carry credentials and are masked like passwords
						buf.append("{" + name + "=" + NOT_AVAILABLE);
						buf.append("}");
					}
				}
			}
		}
		return buf.toString();
	}
	
	/**
	 * Lists every cookie by name with its value masked as NA, for example "{JSESSIONID=NA},
	 * {lang=NA}".
	 */
	public static String getRequestCookies(ServletRequest request) {
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Cookies) ");

		if (request != null && request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String name = "";
			String value = "";
			boolean isStart = true;

			Cookie[] cookies = httpRequest.getCookies();
			if (cookies != null) {
				for (int i=0; i < cookies.length; i++) {
					Cookie cookie = cookies[i];
					name = cookie.getName();
					value = cookie.getValue();

					if (!isStart) {
						buf.append(", ");	
					} else {
						isStart = false;
					}
					
					// cookie values may carry credentials and are masked like passwords
					buf.append("{" + name + "=" + NOT_AVAILABLE);
					buf.append("}");
				}
			}
		}
		return buf.toString();
	}
	
	/**
	 * Asks the SSOUtils singleton for the current SSO user id; a null id becomes NA.
	 */
	public static String getSSOUserId() {
		SSOUtils ssoUtils = SSOUtils.getInstance();
		String ssoUserId = ssoUtils.getSSOUserId();

		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(SSO User Id) ");

		if (ssoUserId != null) {
			buf.append(ssoUserId);
		} else {
			buf.append(NOT_AVAILABLE);
		}
		
		return buf.toString();
	}
	/**
	 * Same pattern as getSSOUserId, for the Doors user id held by SSOUtils.
	 */
	public static String getSSODoorsUserId() {
		SSOUtils ssoUtils = SSOUtils.getInstance();
		String doorsUserId = ssoUtils.getDoorsUserId();

		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(SSO Doors User Id) ");

		if (doorsUserId != null) {
			buf.append(doorsUserId);
		} else {
			buf.append(NOT_AVAILABLE);
		}
		
		return buf.toString();
	}

	/**
	 * The field always reads NA, whatever the credential lookup returns, so no token text reaches
	 * the log.
	 */
	public static String getSSOToken() {
		String ssoToken = getSSOTokenFromCredentials();
		StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(SSO Token) ");

		// credentials are masked like passwords
		buf.append(NOT_AVAILABLE);
		
		return buf.toString();
	}

	/**
	 * Returns the access token value only when the SSO principal is a JsaPrincipal that holds an
	 * access token. With no principal, another principal type or no token, it returns null.
	 */
	private static String getSSOTokenFromCredentials() {
		String token = null;

		SSOUtils ssoUtils = SSOUtils.getInstance();
		IJsaPrincipal ssoPrincipal = ssoUtils.getSSOPrincipal();
		
		if (ssoPrincipal != null) {
			if (!(ssoPrincipal instanceof JsaPrincipal)) {
				return null;
			} else {
				JsaPrincipal jsaPrincipal = (JsaPrincipal) ssoPrincipal;
				AccessToken accessToken = jsaPrincipal.getAccessToken();
				
				if (accessToken != null) {
					token = accessToken.getAccessTokenValue();
				}
			}
		}
		
		return token;
	}
}
