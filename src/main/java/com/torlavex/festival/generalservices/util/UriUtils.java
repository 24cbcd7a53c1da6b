package com.torlavex.festival.generalservices.util;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for uri handling.
 *
 */
public class UriUtils {

	public static final int EMPTY = 0;

	public static final String DEFAULT_PREFIX = "/";
	public static final String URN_PATTERN_PREFIX = "urn:";
	public static final String VIEW_URI_PATTERN_PREFIX = "view:";
	public static final String VIEW_URL_PATTERN_PREFIX = "doors.view=";
	public static final String DWA_BASE_PREFIX = "/dwa";
	
	public static final String MODULE_INDEX_TOKEN= "-M-";
	public static final String USERS_PATTERN_PREFIX = "/users/";
	public static final String URI_FRAGMENT_TOKEN = "#";
	public static final String URI_PARAM_TOKEN_START = "?";
	public static final String URI_PARAM_TOKEN = "&";
	private static final String REQUEST_PARAM_TOKEN = ";";
	
	/**
	 * Gets the escaped uri fragment from the specified dwa uri.
	 * @param uri the uri.
	 * @return the (escaped) doors resource uri fragment.
	 */
	public static String getEscapedUriFragment(String uri) {
		String PARAM_FRAGMENT_TOKEN = "/%3F";
		// split reads the token as a regex; it holds no special characters. Only the text between
		// the first and second token is kept, and it is "" when there is no token.
		String[] paramFragments = uri.split(PARAM_FRAGMENT_TOKEN);
		
		String urlParams = paramFragments.length > 1 ? paramFragments[1]:"";
		try {
			urlParams = URLDecoder.decode(urlParams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogSystem.warn(UriUtils.class, "Unable to decode the doors resource uri fragment for uri: <{0}>", uri);
			throw new ResourceException(ResourceException.Reason.URL_HANDLING_EXCEPTION);
		}
		return urlParams;
	}
	
	
	/**
	 * Creates an internal resource uri which can be parsed again by the resource resolver.
	 * @param requestUri the publicly visible request uri.
	 * @return the internal uri which can be resolved by the resource resolver to the internal doors resource representation.
	 * @see UriUtils for details on the request uri format.
	 */
	public static String createInteralResourceUri(String requestUri, String uriPrefix) {
		return createInteralResourceUri(requestUri, uriPrefix, null);
	}
	
	/**
	 * Creates an internal resource uri which can be parsed again by the resource resolver.
	 * @param requestUri the publicly visible request uri.
	 * @return the internal uri which can be resolved by the resource resolver to the internal doors resource representation.
	 * @see UriUtils for details on the request uri format.
	 */
	private static String createInteralResourceUri(String requestUri, String uriPrefix, String requestQueryString) {
		// The first added parameter uses "?" and each later one "&"; currentToken tracks which of
		// the two comes next.
		String START_TOKEN = "?";
		String MULTIPLE_TOKEN = "&";
		String currentToken = START_TOKEN;
		
		
		TorlavexUrn urn = extractUrn(requestUri);
		if (urn != null) {
			uriPrefix += currentToken  + "urn=" + urn.toUrnString();
			currentToken = MULTIPLE_TOKEN;
		}
		
		String viewId = extractViewFromUri(requestUri);
		if (viewId.length() > 0) {
			uriPrefix += currentToken + "view=" + viewId;
			currentToken = MULTIPLE_TOKEN;
		}
		
		if (requestQueryString != null && requestQueryString.length() > 0) {
			uriPrefix += currentToken  + requestQueryString;
		}	
		return uriPrefix;
	}

	/**
	 * Return the uri (minus uri segment to remove).
	 * @param contextPath the context path to remove from the uri.
	 * @param originalUri the original (encoded) uri.
	 * @return the uri or null if the context path or the original uri is null.
	 */
	public static String getUri(String contextPath, String originalUri) {
		if (contextPath == null || originalUri == null) {
			return null;
		}
		String uri;
		try {
			uri = URLDecoder.decode(originalUri, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogSystem.warn(UriUtils.class, "Unable to decode the uri fragment for uri: <{0}>", originalUri);
			throw new ResourceException(ResourceException.Reason.URL_HANDLING_EXCEPTION);
		}
		// split takes the context path as a regular expression. Only the part after its first
		// match is kept, and an empty string is returned when nothing follows it.
		String[] fragments =  uri.split(contextPath);
		String uriWithParameters = fragments.length > 1 ? fragments[1]: "";
		uriWithParameters=removeRequestParam(uriWithParameters);
		return uriWithParameters;
	}
	
	
	/**
	 * Return just the publicly visible part (uri prefix) of the request uri.
	 * For example, if the request uri is /festival/fileshare/dwa/urn:torlavex:module/$file.txt
	 * the uri prefix will be: /festival/fileshare/dwa.
	 * 
	 * For more information on how the request uri structure is please reference <code>UriUtils</code>.
	 * @param contextPath the context path to remove from the uri.
	 * @param originalUri the original (encoded) request uri.
	 * @return the publicly visible part of the request uri.
	 */
	public static String getUriPrefix(String contextPath, String originalUri) {
		String uriWithDoorsResourceUri = getUri(contextPath, originalUri);
		
		// An index of 0 means the remaining path is just "/?...", so the prefix becomes "/". An
		// index of 1 keeps the whole string, and a larger index cuts just before "/?".
		int index = uriWithDoorsResourceUri.indexOf("/?");
		
		String uriPrefix = uriWithDoorsResourceUri;
		if (index == 0) {
			uriPrefix = DEFAULT_PREFIX;
		}
		else if (index > 1) {
			uriPrefix = uriWithDoorsResourceUri.substring(0, index);
		}

		// A single trailing "/" is dropped, but a prefix that is only "/" is kept as it is.
		if (uriPrefix.length() > 1 && uriPrefix.endsWith(DEFAULT_PREFIX)) {
			uriPrefix = uriPrefix.substring(0, uriPrefix.length() - 1);
		}
		
		return uriPrefix;
	}

	/**
	 * Extracts the urn from the specified uri.
	 * @param uri the web uri.
	 * @return the urn or null if no urn was found in the uri.
	 * @post return == null or index("urn:") > -1
	 */
	public static TorlavexUrn extractUrn(String uri) {		
		if (uri == null) {
			return null;
		}
	
		TorlavexUrn torlavexUrn = null;
		if (uri.contains(URN_PATTERN_PREFIX)) {
			String urn = extractUrnFromUri(uri);
			torlavexUrn = new TorlavexUrn(urn);
		}
		else if (uri.contains("/%3F")) { // check if an %3F is contained -> if so it may be a legacy url
			String urn = extractUrnFromLegacyUri(uri);
			torlavexUrn = new TorlavexUrn(urn);
		}
		
		return torlavexUrn;
	}
	
	/**
	 * Extracts the urn from the specified uri.
	 * @param uri the web uri.
	 * @return the urn or null if no urn was found in the uri.
	 * @post return == null or index("urn:") > -1
	 */
	public static String extractUrnFromUri(String uri) {		
		if (uri == null) {
			return null;
		}
	
		String urn = null;
		
		int urnStartIndex = uri.indexOf(URN_PATTERN_PREFIX);
		// Because the test is > 0, a urn at the very start of the string (index 0) is not
		// extracted and null is returned.
		if (urnStartIndex > 0) {
			int urnEndIndex = uri.indexOf(DEFAULT_PREFIX, urnStartIndex);
			urnEndIndex = urnEndIndex > 0 ? urnEndIndex : uri.length();
			urn = uri.substring(urnStartIndex, urnEndIndex);
			int paramIndex = urn.indexOf(URI_PARAM_TOKEN_START);
			if (paramIndex > -1) {
				urn = urn.substring(0,paramIndex);
			}
		}
		urn=removeRequestParam(urn);
		return urn;
	}
	
	private static String extractUrnFromLegacyUri(String uri) {
		String urn = null;
		String escapedUri = getEscapedUriFragment(uri);
		
		int urnStartIndex = escapedUri.indexOf(URN_PATTERN_PREFIX);
		// Because the test is > 0, a urn at position 0 of the decoded fragment is not extracted.
		if (urnStartIndex > 0) {
			int urnEndIndex = escapedUri.indexOf(URI_PARAM_TOKEN, urnStartIndex);
			urnEndIndex = urnEndIndex > 0 ? urnEndIndex : escapedUri.length();
			urn = escapedUri.substring(urnStartIndex, urnEndIndex);
		}
		
		urn=removeRequestParam(urn);
		return urn;
	}
		
	/**
	 * Extracts the view is from the specified uri.
	 * @param uri the dwa request uri.
	 * @return the view id or an empty string if no view id was found.
	 * @post return != null
	 */
	public static String extractViewFromUri(String uri) {
		String viewId = "";
		
		if (uri == null) {
			return viewId;
		}
	 
		int viewStartIndex = uri.indexOf(VIEW_URI_PATTERN_PREFIX);
		if (viewStartIndex > -1) {
			viewStartIndex += VIEW_URI_PATTERN_PREFIX.length();
			int viewEndIndex = uri.indexOf(DEFAULT_PREFIX, viewStartIndex);
			viewEndIndex = viewEndIndex > 0 ? viewEndIndex : uri.length();
			viewId = uri.substring(viewStartIndex, viewEndIndex);
		}
		
		viewId=removeRequestParam(viewId);
		return viewId;
	}
	
	/**
	 * Extracts the view is from the specified url.
	 * @param url the webtty request url.
	 * @return the view id or an empty string if no view id was found.
	 * @post return != null
	 */
	public static String extractViewFromUrl(String url) {
		String viewId = "";
		
		if (url == null) {
			return viewId;
		}
	 
		int viewStartIndex = url.indexOf(VIEW_URL_PATTERN_PREFIX);
		if (viewStartIndex > -1) {
			viewStartIndex += VIEW_URL_PATTERN_PREFIX.length();
			int viewEndIndex = url.indexOf(URI_PARAM_TOKEN, viewStartIndex);
			viewEndIndex = viewEndIndex > 0 ? viewEndIndex : url.length();
			viewId = url.substring(viewStartIndex, viewEndIndex);
		}
		
		viewId=removeRequestParam(viewId);
		return viewId;
	}
	
	/**
	 * Extracts the user id from the specified request uri.
	 * @param uri the uri.
	 * @return the user id or null if no user id was contained in the uri.
	 */
	public static String extractUserFromUri(String uri) {
		String userId = null;
		
		if (uri == null) {
			return userId;
		}
	 
		int usersStartIndex = uri.indexOf(USERS_PATTERN_PREFIX);
		if (usersStartIndex < 0) {
			return userId;
		}
		
		int userIdStartIndex = usersStartIndex + USERS_PATTERN_PREFIX.length();
		
		if (userIdStartIndex >= uri.length()) {
			return userId;
		}
		
		int userIdEndIndex = uri.indexOf(DEFAULT_PREFIX, userIdStartIndex);
		
		// With no "/" after the id, the search falls back to '?', then '#', then the end of the
		// string. The result is always greater than 0 at that point, so the substring below always
		// runs.
		if (userIdEndIndex < 1)	{
			
			userIdEndIndex = uri.indexOf(URI_PARAM_TOKEN_START, userIdStartIndex);
			
			if (userIdEndIndex < 1) {
				userIdEndIndex = uri.indexOf(URI_FRAGMENT_TOKEN, userIdStartIndex);
				
				if (userIdEndIndex < 1) {
					userIdEndIndex = uri.length();
				}
			}
		}

		if (userIdEndIndex > 0) {
			userId = uri.substring(userIdStartIndex, userIdEndIndex);
		}
		
		userId=removeRequestParam(userId);
		return userId;
	}
	
	/**
	 * Extracts the param value from the specified parameter name.
	 * @param url the url.
	 * @param paramKey the param name.
	 * @return the value contained after the param name or null if no param value was found.
	 */
	public static String extractParamFromUrl(String url, String paramKey) {
		String paramValue = null;
		
		if (url == null) {
			return null;
		}
		
		if (paramKey == null) {
			return null;
		}
		
		// A key counts as a parameter only after '?' or '&', so a key that merely appears inside
		// another value is not matched.
		int startIndex = url.indexOf(URI_PARAM_TOKEN_START + paramKey + "=");
		if (startIndex < 0) {
			startIndex = url.indexOf(URI_PARAM_TOKEN + paramKey + "=");
		}
		
		if (startIndex > -1) {
			// The index points at the leading '?' or '&', so after skipping the key and '=' it
			// still sits on '='; the +1 below steps past it. For "?id=5&x" and key "id", the index
			// goes from 0 to 3 and the value read is "5".
			startIndex += paramKey.length() + "=".length();
			int endIndex = url.indexOf(URI_PARAM_TOKEN, startIndex);
			endIndex = endIndex > 0 ? endIndex : url.length();
			// startIndex + 1 skips the '=' left over from the step above; endIndex is the next
			// '&', or the end of the string.
			paramValue = url.substring(startIndex + 1, endIndex);
		}
		
		paramValue=removeRequestParam(paramValue);
		return paramValue;	
	}
	
	public static String extractParamFromUri(String uri, String paramKey) {		
		String paramValue = extractParamFromUri(uri, ":", paramKey);
		return paramValue;	
	}

	public static String extractParamFromUri(String uri, String keyValueJoin, String paramKey) {
		String paramValue = null;
		
		if (uri == null) {
			return null;
		}
				
		if (paramKey == null) {
			return null;
		}
				
		// The key is matched anywhere in the uri, including inside other words, and only its first
		// occurrence is used.
		int startIndex = uri.indexOf(paramKey);
		if (startIndex > -1) {
			startIndex += paramKey.length();
			// The value ends at the next "/"; keyValueJoin is skipped at its start. For "a/k:v/b"
			// and key "k", the value is "v".
			int endIndex = uri.indexOf("/", startIndex);
			endIndex = endIndex > 0 ? endIndex : uri.length();
			paramValue = uri.substring(startIndex + keyValueJoin.length(), endIndex);
		}
		
		paramValue=removeRequestParam(paramValue);
		return paramValue;	
	}	
	
	/**
	 * Extract base uri (protocol and host) from specified base uri template.
	 * @param baseUrlTemplate the base url template for example: http://server.example:11080/festival/fileshared
	 * @return the base uri for example: http://server.example:11080		
	 */
	public static String extractBaseUri(String baseUrlTemplate) {
		String PROTOCOL_TOKEN = "://";
		if (baseUrlTemplate == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to extract base uri from null.");
		}
		
		if (baseUrlTemplate.contains(PROTOCOL_TOKEN) == false) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to extract base uri from [" + baseUrlTemplate + "] because the protocol token " + PROTOCOL_TOKEN + " is missing");
		}
		
		
		// Splitting on "/" leaves "scheme:" in [0] and an empty string in [1], from the "//", and
		// the authority in [2]; fewer than three parts means no authority.
		String[] fragments = baseUrlTemplate.split(DEFAULT_PREFIX);
		
		if (fragments.length < 3) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to extract base uri from [" + baseUrlTemplate + "]");
		}
		
		String uri = fragments[0] + DEFAULT_PREFIX + DEFAULT_PREFIX + fragments[2];
		// always return a lowercase base uri
		uri = uri.toLowerCase(); 
		return uri;
	
	}
	
	/**
	 * Extract authority  ([user-info@]host[:port]) from specified base uri.
	 * @param baseUrlTemplate the base uri template.
	 * @return string containing the host for example: "server.example:11080".
	 */
	public static String extractAuthority(String baseUrlTemplate){
		String PROTOCOL_TOKEN = "://";
		if (baseUrlTemplate == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to extract authority  from null.");
		}
		
		if (baseUrlTemplate.contains(PROTOCOL_TOKEN) == false) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to extract authority from [" + baseUrlTemplate + "] because the protocol token " + PROTOCOL_TOKEN + " is missing");
		}
		
		// Index 2 holds the authority, because the "//" after the scheme yields an empty fragment
		// at index 1.
		String[] fragments = baseUrlTemplate.split(DEFAULT_PREFIX);
		
		if (fragments.length < 3) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to extract authority from [" + baseUrlTemplate + "]");
		}
		
		String authority  = fragments[2];
		return authority ;
	}

	
	/**
	 * Replaces the old value with the new value in the urn contained in the uri.
	 * @param uri the uri containing the urn.
	 * @param oldValue the old value.
	 * @param newValue the new value.
	 * @return the new uri with replaced value or the uri if no urn is contained in the uri.
	 */
	public static String replaceUrnValueInUri (String uri, String oldValue, String newValue) {
		if (uri == null || oldValue == null || newValue == null) {
			return uri;
		}
		
		TorlavexUrn urn = UriUtils.extractUrn(uri);
		if ( urn == null ) {
			return uri;
		}
		String oldUrn = urn.toUrnString();
		// Both replaceAll calls read their first argument as a regular expression, so characters
		// such as '$' or '.' in the values or the urn act as regex syntax, not as literal text.
		String newUrn = oldUrn.replaceAll(oldValue, newValue);
		
		String newUri = uri.replaceAll(oldUrn,newUrn);
		
		
		return newUri;
	}

	/**
	 * Returns a string with the same characters converted to lower case.
	 * @param uriToConvert the string containing characters to convert to lower case.
	 * @return the converted string.
	 */
	public static String toLowerCase(final String uriToConvert) {
		String PROTOCOL_TOKEN = "://";
		if (uriToConvert == null) {
			return null;
		}
		
		// Return the same string if the protocol token is missing.
		if (uriToConvert.contains(PROTOCOL_TOKEN) == false) {
			return uriToConvert;
		}
		
		// Splitting on "/" leaves "scheme:" in [0] and an empty string in [1], from the "//", and
		// the authority in [2]; fewer than three parts means no authority.
		String[] fragments = uriToConvert.split(DEFAULT_PREFIX);
		
		if (fragments.length < 3) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to convert uri to lower case for  [" + uriToConvert + "]");
		}
		
		String lowerCaseFragments = fragments[0].toLowerCase() + DEFAULT_PREFIX + DEFAULT_PREFIX + fragments[2].toLowerCase();
		String convertedUri = lowerCaseFragments + uriToConvert.substring(lowerCaseFragments.length(), uriToConvert.length());
		
		return convertedUri;
	}
	
	/**
	 * Returns the doors dxl service url for the specified base uri.
	 * @param baseUri the rm base uri. 
	 * For example: http://server.example:10080.
	 * @return the doors dxl service uri.
	 */
	public static String dxlServiceUri(String baseUri) {
		return baseUri + "/rm/dxl/";
	}
	
	/**
	 * Checks if the specified uri is valid.
	 * @param predicateUri the uri of the predicate to check.
	 * @return true if the specified uri is valid.
	 */
	public static boolean isValidPredicateUri(String predicateUri) {
		if (predicateUri == null) {
			if (LogSystem.isDebugEnabled(UriUtils.class)) {
				LogSystem.debug(UriUtils.class, "Unable to validate the predicate uri because the value is null.");
			}
			return false;
		}
		
		URI uri = null;
		try {
			uri = new URI(predicateUri);
		}
		// unfortunately there is a little bug in the URI implementation. The constructor will not throw an exception for an empty predicate relation name.
		// TODO: test possible non NameEndCharacter. we already check that the predicate does not end with '/','#',' '. 
		// TODO: Maybe it will be possible to check for two '#' in the predicate.
		catch (URISyntaxException ex) {
			if (LogSystem.isDebugEnabled(UriUtils.class)) {
				LogSystem.debug(UriUtils.class, "The predicate uri <{0}> is invalid because <{1}>", predicateUri, ex.getMessage());
			}
			return false;
		} 
		
		// An empty string parses as a valid URI, so it is rejected here.
		if (uri.toString().length() == 0) {
			if (LogSystem.isDebugEnabled(UriUtils.class)) {
				LogSystem.debug(UriUtils.class, "The predicate uri <{0}> is invalid because it is blank", predicateUri);
			}
			return false;
		}
		
		String asciiUri = uri.toASCIIString();
		
		// java.net.URI accepts some inputs that cannot name a predicate, so these suffix checks
		// also reject names that end in a space, '#' or '/'.
		if (asciiUri.endsWith(" ")) {
			if (LogSystem.isDebugEnabled(UriUtils.class)) {
				LogSystem.debug(UriUtils.class, "The predicate uri <{0}> is invalid because it ends with a space.", uri);
			}
			return false;
		}

		if (asciiUri.endsWith("#")) {
			if (LogSystem.isDebugEnabled(UriUtils.class)) {
				LogSystem.debug(UriUtils.class, "The predicate uri <{0}> is invalid because it ends with a '#'.", uri);
			}
			return false;
		}
		if (asciiUri.endsWith("/")) {
			if (LogSystem.isDebugEnabled(UriUtils.class)) {
				LogSystem.debug(UriUtils.class, "The predicate uri <{0}> is invalid because it ends with a '/'.", uri);
			}
			return false;
		}
		
		return true;
	}

	
	/**
	 * Checks if the specified uri is valid.
	 * @param uriString the uri to check.
	 * @return true if the specified uri is valid.
	 */
	public static boolean isValidUri(String uriString) {
		if (null == uriString || uriString.isEmpty()) {
			return false;
		}
		
		try {
			new URI(uriString);			
			return true;
		}
		catch(Exception e) {
			LogSystem.debug(UriUtils.class, "Unsafe URI: {0} - \"{1}\"", uriString, e.getMessage());
			return false;
		}
	}


	/**
	 * Validates the specified uris.
	 * @param uris the array of uris which will be validated.
	 * @return true if all uris are valid.
	 */
	public static boolean validateUris(final String[] uris) {
		if (uris == null) {
			return false;
		}
	
		boolean isValid = true;
		List<String> invalidUris = new ArrayList<String>();
		for(final String uri : uris) {
			if (!isValidUri(uri)) {
				isValid = false;
				invalidUris.add(uri);
			}
		}
		
		// Every element is checked even after the first failure, so that all invalid uris are
		// gathered for the log.
		if (!isValid && LogSystem.isDebugEnabled(UriUtils.class)) {
			LogSystem.debug(UriUtils.class, "Found invalid uris: <{0}>", invalidUris.toString());
		}
		
		return isValid;

	}
	
	
	/**
	 * Extracts the predicate name from the predicate uri.
	 * @param predicateUri the uri of the predicate.
	 * @return the predicate name. null if the predicateUri is invalid.
	 */
	public static String extractPredicateName(String predicateUri) {
		//TODO check if there are other end character which might occur in the predicateUri
		if (!isValidPredicateUri(predicateUri)) {
			return null;
		}
		
		int index = predicateUri.indexOf(URI_FRAGMENT_TOKEN);
		if (index < 0) {
			index = predicateUri.lastIndexOf(DEFAULT_PREFIX);
		}
		if (index < 0) {
			return null;
		}
		if (index < predicateUri.length()) {
			index = index + 1;
		}		
		String predicateName = predicateUri.substring(index, predicateUri.length());		
		return predicateName;
	}
	
	/**
	 * Extracts the link type from the predicate uri.
	 * @param predicateUri the uri of the predicate.
	 * @return the link type. null if the predicateUri is invalid.
	 */
	public static String extractLinkTypeUri(String predicateUri) {
		//TODO check if there are other end character which might occur in the predicateUri
		if (!isValidPredicateUri(predicateUri)) {
			return null;
		}
		
		int index = predicateUri.indexOf(URI_FRAGMENT_TOKEN);
		if (index < 0) {
			index = predicateUri.lastIndexOf(DEFAULT_PREFIX);
		}
		if (index < 0) {
			return null;
		}
		if (index < predicateUri.length()) {
			index = index + 1;
		}

		String linkTypeUri = predicateUri.substring(0, index);		
		return linkTypeUri;
	}
	
	
	/**
	 * Extracts the namespace uri from the predicate uri.
	 * @param uri the uri of the predicate.
	 * @return the namespace uri. null if the predicateUri is invalid.
	 */
	public static String extractNamespaceUri(String uri) {
		
		if (!isValidUri(uri)) {
			return null;
		}
		int index = uri.indexOf(URI_FRAGMENT_TOKEN);
		if (index < 0) {
			index = uri.lastIndexOf(DEFAULT_PREFIX);
		}
		if (index < 0) {
			return null;
		}

		String namespaceUri = uri.substring(0, index);		
		return namespaceUri;
	}

	/**
	 * Extract the absolute number from the specified dwa uri. 
	 * @param uri the dwa uri to extract the absolute number from.
	 * @return the absolute number or null if it could not be extracted.
	 */
	public static Integer extractAbsoluteNumber(String uri) {
		Integer absNo = null;
		TorlavexUrn urn = extractUrn(uri);
			
		if (urn != null) {
			absNo = UrnUtils.extractAbsoluteNumber(urn);
		}		
		return absNo;
	}
	
	/**
	 * Extract the repository id from the specified dwa uri. 
	 * @param uri the dwa uri to extract the repository id from.
	 * @return the repository id or null if it could not be extracted.
	 */
	public static String extractRepositoryId(String uri) {
		String repositoryId = null;
		TorlavexUrn urn = extractUrn(uri);
			
		if (urn != null) {
			repositoryId = urn.getRepositoryId();
		}		
		return repositoryId;
	}
	
	/**
	 * Returns true if the specified object uri references an object
	 * within the specified module uri.
	 * @param moduleUri the module's urn.
	 * @param objectUri the object's urn.
	 * @return true if the object is a child module object.
	 */
	public static boolean isObjectInModule(String moduleUri, String objectUri) {
		if (moduleUri == null || objectUri == null) {
			return false;
		}
			
		Urn moduleUrn = extractUrn(moduleUri);
		if (moduleUrn == null) {
			return false;
		}	
		
		Urn objectUrn = extractUrn(objectUri);
		if (objectUrn == null) {
			return false;
		}	
		
		boolean isMatch = UrnUtils.isObjectInModule(moduleUrn, objectUrn);
		
		return isMatch;
	}
	
	
	/**
	 * Ensures the uri has a scheme.
	 * @param uri The uri without a scheme: rm/dwa/urn:torlavex:Module/$file.tst 
	 * @return The prefixed uri : http://rm/dwa/urn:torlavex:Module/$file.tst
	 */
	public static String getUriWithScheme(String uri) {
		if (uri == null || uri.trim().length() == 0) {
			return uri;
		}
		final String SCHEME_AND_HIERACHICAL_PART = "://";
		final String DEFAULT_SCHEME_AND_HIERACHICAL_PART = "http" + SCHEME_AND_HIERACHICAL_PART;
		
		if (uri.indexOf(SCHEME_AND_HIERACHICAL_PART) < 0) {
			
			uri = DEFAULT_SCHEME_AND_HIERACHICAL_PART + uri;
		}
		
		return uri;
	}
	
	/**
	 * Extracts the module index from the specified doors next generation compliant uri.
	 * @param uri the doors next generation compliant uri.
	 * @return the module index id or null if no module index id was found.
	 */
	public static String extractModuleIndexFromUri(String uri) {
		String moduleIndex = null;
		
		if (!UriUtils.isValidUri(uri)) {
			return null;
		}

		int moduleTokenStartIndex = uri.indexOf(MODULE_INDEX_TOKEN);
		
		if (moduleTokenStartIndex < 0) {
			return moduleIndex;
		}
		
		int moduleIndexStartIndex = moduleTokenStartIndex + MODULE_INDEX_TOKEN.length();

		if (moduleIndexStartIndex >= uri.length()) {
			return moduleIndex;
		}

		int moduleIndexEndIndex = uri.indexOf(DEFAULT_PREFIX, moduleIndexStartIndex);
		// The same fallback order as for user ids: '/', then '?', then '#', then the end of the
		// string.
		if (moduleIndexEndIndex < 1)	{

			moduleIndexEndIndex = uri.indexOf(URI_PARAM_TOKEN_START, moduleIndexStartIndex);

			if (moduleIndexEndIndex < 1) {
				moduleIndexEndIndex = uri.indexOf(URI_FRAGMENT_TOKEN, moduleIndexStartIndex);

				if (moduleIndexEndIndex < 1) {
					moduleIndexEndIndex = uri.length();
				}
			}
		}
		
		if (moduleIndexEndIndex > 0) {
			moduleIndex = uri.substring(moduleIndexStartIndex, moduleIndexEndIndex);
		}
		moduleIndex=removeRequestParam(moduleIndex);
		return moduleIndex;
	}

	
	/*
	 * Removes any request parameters from the specified value. Request parameters
	 * start with character ";".
	 * Examples:
	 * <PRE>
	 * 	original value = /rm/dwa/doors_reqif/RESOURCE_ID;jsessionid=SESSION_ID
	 * 	result value = /rm/dwa/doors_reqif/RESOURCE_ID
	 * 
	 * 	original value = /rm/dwa/doors_reqif/RESOURCE_ID;jsessionid=SESSION_ID/baseAttributes
	 * 	result value = /rm/dwa/doors_reqif/RESOURCE_ID
	 * 
	 * 	result = removeRequestParam(null)
	 * 	orig value = null 
	 * 	result value = null
	 * </PRE>
	 * @param value A string containing the original request
	 *        URI, which may have encoded characters.
	 * @returns A string containing the uri without request parameters. Or null if the
	 *          specified value is null
	 * @see   #getUri    
	 */
	    
	private static String removeRequestParam(String value) {
		// If a zero length string or null value specified
		// return the value you received        
		if  (value == null || value.length() == 0) return value; 

		
		// If no  token in URI return the original URI        
		int startIndex = value.indexOf(REQUEST_PARAM_TOKEN);
		// A ';' at index 0 is kept, because only a positive index truncates; everything from the
		// first later ';' on is dropped, including any path after it.
		if (startIndex > 0) {
			value = value.substring(0, startIndex);
		}

		return value;
	}

	/**
	 * Extracts the fragment id from the specified dxl compliant uri.
	 * @param uri the doors next generation compliant uri.
	 * @return the fragment id or null if no fragment id uri was found.
	 */
	public static String extractUriFragment(String uri) {
	
		String fragmentValue = null;
		
		if (!UriUtils.isValidUri(uri)) {
			return null;
		}
	
		int startIndex = uri.indexOf(URI_FRAGMENT_TOKEN);
	
		if (startIndex < 0) {
			return null;
		}
	
		if (startIndex > -1) {
			startIndex += URI_FRAGMENT_TOKEN.length();
			// The fragment ends at the first '?' after the '#', or at the end of the string.
			int endIndex = uri.indexOf(URI_PARAM_TOKEN_START, startIndex);
			endIndex = endIndex > 0 ? endIndex : uri.length();
			fragmentValue = uri.substring(startIndex, endIndex);
		}
	
		fragmentValue=removeRequestParam(fragmentValue);
		
		return fragmentValue;
	}

	/**
	 * Extracts the specified uri without uri fragment if a fragment is specified.
	 * @param uri the doors next generation compliant uri.
	 * @return the uri without fragment or null if the uri is invalid.
	 */
	public static String extractUriWithoutFragment(String uri) {
		
		String uriWithoutFragmentValue = null;
		
		if (!UriUtils.isValidUri(uri)) {
			return null;
		}
	
		int startIndex = uri.indexOf(URI_FRAGMENT_TOKEN);
	
		if (startIndex < 0) {
			return uri;
		}
	
		if (startIndex > -1) {
			uriWithoutFragmentValue = uri.substring(0, startIndex); 
		}
	
		uriWithoutFragmentValue = removeRequestParam(uriWithoutFragmentValue);
	
		return uriWithoutFragmentValue;
	}

    
}
