/*
 * Decides for each request whether a license is needed and records the decision in both the HTTP
 * session and the user session context before passing the request on. The media types from the
 * accept header, the context-relative URI and the URI prefix are tested against configured sets
 * and maps in a fixed order. The first matching rule marks the request as license-free, and when
 * none match a license is required. A URI in the skip set writes no flag, so any value recorded
 * earlier stays.
 */
package com.torlavex.dwa.web.mvc.filter;

import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.UriUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.ui.SpringSecurityFilter;

public class LicenseRequiredFilter extends SpringSecurityFilter
{
	private Set<String> skipUrlMatches = new HashSet<String>();
	private Set<String> urlMatches = new HashSet<String>();
	private Map<String, String> mimeTypeUrlMapping = new HashMap<String, String>();
	/**
	 * Keyed by exact URI prefix, each entry gives the media types that make a request with that
	 * prefix license-free.
	 */
	private Map<String, Set<String>> urlToMimeTypeMapping = new HashMap<>();
	private Map<String, Set<String>> urlStartsWithToMimeTypeMapping = new HashMap<>();
    
    public void setSkipUrlMatches(Set<String> skipUrlMatches)
    {
        this.skipUrlMatches = skipUrlMatches;
    }

    public void setUrlMatches(Set<String> urlMatches)
    {
        this.urlMatches = urlMatches;
    }

    public void setMimeTypeUrlMapping(Map<String, String> mimeTypeUrlMapping)
    {
        this.mimeTypeUrlMapping = mimeTypeUrlMapping;
    }

    public void setUrlToMimeTypeMapping(Map<String, Set<String>> urlToMimeTypeMapping)
    {
        this.urlToMimeTypeMapping = urlToMimeTypeMapping;
    }

    public void setUrlStartsWithToMimeTypeMapping(Map<String, Set<String>> urlStartsWithToMimeTypeMapping)
    {
        this.urlStartsWithToMimeTypeMapping = urlStartsWithToMimeTypeMapping;
    }

	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		try
		{
			// Compute whether the license is required for the current request.

			String acceptHeader = request.getHeader("accept");
			Set<String> requestMimeTypes = RequestUtils.getMediaTypes(acceptHeader);
			// UriUtils derives both values from the context path and the request URI. The two
			// exact-match sets test uri, while the media-type maps and the /rm/trs check test
			// uriPrefix.
			String uriPrefix = UriUtils.getUriPrefix(request.getContextPath(), request.getRequestURI());
			String uri = UriUtils.getUri(request.getContextPath(), request.getRequestURI());
			
			// This check comes first, so a URI listed in both skipUrlMatches and urlMatches is
			// skipped rather than marked license-free.
			if(skipUrlMatches.contains(uri))
			{
			    //do nothing
			}
			else if(urlMatches.contains(uri))
			{
			    setLicenseStatus(request, false);
			}
			else if(RequestUtils.isMimeTypeKnown(requestMimeTypes, urlToMimeTypeMapping.get(uriPrefix)))
			{
				setLicenseStatus(request, false);
			}
			else if(RequestUtils.isMimeTypeKnown(requestMimeTypes, RequestUtils.getMimeTypesIfUrlStartsWith(urlStartsWithToMimeTypeMapping, uriPrefix)))
			{
				// This is the same media-type test, but RequestUtils selects the types from the
				// mapping whose key the prefix starts with instead of an exact key match.
				setLicenseStatus(request, false);
			}
			else if(RequestUtils.isKnownMimeTypeToUrlMapping(request, mimeTypeUrlMapping))
			{
				setLicenseStatus(request, false);
			}
			// Uris starting with /rm/trs do not require a license.
			else if(uriPrefix.length() >= 7 && uriPrefix.substring(0, 7).equals("/rm/trs"))
			{
				// The length guard keeps substring from throwing on prefixes shorter than seven
				// characters. Only the first seven characters are compared, so /rm/trs/x and
				// /rm/trsx both match while /rm/tr does not.
				setLicenseStatus(request, false);
			}
			else
			{
				// Reached only when every earlier rule failed to match.
				setLicenseStatus(request, true);
			}
		}
		catch (UncheckedException ex)
		{
			LogSystem.error(
				getClass(),
				"Error checking license status for uri <{0}> and accept headers <{1}> with exception <{2}>",
				new Object[] { request.getRequestURI(), request.getHeader("accept"), ex.getMessage() });

			// After the error is logged it is rethrown as an InternalException, so chain.doFilter
			// below is not reached for this request.
			throw new InternalException(
				InternalException.Reason.CODE_INVARIANT_VIOLATION,
				new Object[] { "Error checking the license status: <{0}>", ex.getMessage() });
		}

		// Allow the request to continue.

		chain.doFilter(request, response);
	}

	/**
	 * Set the is license required flag in the http and user sessions.
	 *
	 * @param request The incoming http request.
	 * @param isLicenseRequired An indication that the license is required for the current request.
	 */

	private void setLicenseStatus(HttpServletRequest request, boolean isLicenseRequired)
	{
		// Set the is license required flag in the http session.

		HttpSession session = request.getSession(true);

		// getSession(true) above creates a session when none exists, so this write always has a
		// session to store the boxed flag in.
		session.setAttribute(
			"LICENSE_REQUIRED_ATTRIBUTE",
			isLicenseRequired);

		// Set the is license required flag in the user session.

		try
		{
			// If this lookup or the setter throws a SecurityException, the flag written to the
			// HTTP session above still stands.
			UserSessionContext userSessionContext = UserSession.getUserSessionContext();
			userSessionContext.isLicenseRequired(isLicenseRequired);
		}
		catch (SecurityException ex)
		{
			// Ignored; the flag stays set in the http session only.
		}

		if (LogSystem.isTraceEnabled(getClass()))
		{
			LogSystem.trace(
				getClass(),
				"Setting the license required attribute to <{0}> for uri <{1}> with accept header <{2}>",
				new Object[] { isLicenseRequired, request.getRequestURI(), request.getHeader("accept") });
		}
	}
    
    public int getOrder() {
        // This resolves to AUTHENTICATION_PROCESSING_FILTER + 60 in DWAFilterChainOrder.
        return DWAFilterChainOrder.LICENSE_STATUS_FILTER;
    }
}
