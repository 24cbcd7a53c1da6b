package com.torlavex.dwa.web.mvc.filter;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.DWASecurityException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.ui.SpringSecurityFilter;

/**
 * A filter that verifies a CSRF token between a request and the server session. If
 * the tokens do not match the filter throws an exception.
 *
 */
public class CsrfTokenFilter extends SpringSecurityFilter
{
	/**
	 * Each request must supply this name in two places, and both values must equal the server
	 * token: once as a session attribute, request parameter or request attribute, and once as a
	 * request header.
	 */
	private static final String CSRF_TOKEN_NAME = "DWA_TOKEN";
	private Set<String> equalsUrls = new HashSet<String>();
	private Set<String> startsWithUrls = new HashSet<String>();

	public CsrfTokenFilter()
	{
		// Default uris excluded from the csrf token check.

		equalsUrls.add("/dwa");
		equalsUrls.add("/dwa/");
		equalsUrls.add("/dwa/dwa.jsp");
		equalsUrls.add("/dwa/module.jsp");

		startsWithUrls.add("/dwa/welcome/welcome.jsp");
		startsWithUrls.add("/dwa/doorsattachment");
		startsWithUrls.add("/dwa/welcome/welcome_sso.jsp");
		startsWithUrls.add("/dwa/sso/login.jsp");
		// For REST API calls
		startsWithUrls.add("/dwa/jsa");

        startsWithUrls.add("/dwa/cmintegration/ConfDataReader");
        startsWithUrls.add("/dwa/cmintegration/DOORSRCMControl.CAB");
        startsWithUrls.add("/dwa/cmintegration/images");
        startsWithUrls.add("/dwa/cmintegration/rcrdetails");
	}

	/**
	 * Replaces the whole set, defaults included. A null argument keeps the current set.
	 */
	public void setEqualsUrl(Set<String> url)
	{
		if (url != null)
		{
			this.equalsUrls = url;
		}
	}

	/**
	 * Adds to the current set, so the defaults stay. A null argument is ignored.
	 */
	public void setAddToEqualsUrl(Set<String> equalsUrlToAdd)
	{
		if (equalsUrlToAdd != null)
		{
			// Do not remove any default exceptions.
			this.equalsUrls.addAll(equalsUrlToAdd);
		}
	}

	/**
	 * Replaces the whole set, defaults included. A null argument keeps the current set.
	 */
	public void setStartsWithUrl(Set<String> startsWithUrl)
	{
		if (startsWithUrl != null)
		{
			this.startsWithUrls = startsWithUrl;
		}
	}

	/**
	 * Adds to the current set, so the defaults stay. A null argument is ignored.
	 */
	public void setAddToStartsWithUrl(Set<String> startsWithUrlToAdd)
	{
		if (startsWithUrlToAdd != null)
		{
			// Do not remove any default exceptions.
			this.startsWithUrls.addAll(startsWithUrlToAdd);
		}
	}

	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		try
		{
			// Always return if csrf checks are explicitly disabled.

			Boolean isDisabledCsrf = ConfigurationImpl.getInstance().getBooleanProperty(
				ConfigurationDefinition.BooleanProperty.DISABLE_CSRF_TOKEN);

			if (isDisabledCsrf)
			{
				// With disabled check always, return
				chain.doFilter(request, response);

				return;
			}

			String uri = request.getRequestURI();

			// Always return if the csrf token check is explicitly disabled for this uri.

			if (skipCsrfTokenCheck(uri))
			{
				if (LogSystem.isDebugEnabled(getClass()))
				{
					LogSystem.debug(
						getClass(),
						"Disabling the csrf token check for excluded uri <{0}>",
						new Object[] { uri });
				}

				// With disabled check always, return
				chain.doFilter(request, response);

				return;
			}

			// Lookup order is session attribute, then request parameter, then request attribute.
			// The first non-null value wins.
			String userCsrfToken = (String)request.getSession().getAttribute(CSRF_TOKEN_NAME);

            if (userCsrfToken == null)
            {
                userCsrfToken = request.getParameter(CSRF_TOKEN_NAME);
            }
            
			if (userCsrfToken == null)
			{
				// Fall back to the token set as a request attribute.
				
				userCsrfToken = (String)request.getAttribute(CSRF_TOKEN_NAME);
			}
            
            // The session copy is removed before any comparison, so a token stored in the session
            // serves one request only, whether the check passes or fails.
            request.getSession().removeAttribute(CSRF_TOKEN_NAME);

			// Get the csrf token from the server.

			UserSessionContext userSessionContext = UserSession.getUserSessionContext();
			String serverCsrfToken = userSessionContext.getCsrfToken();

			if (LogSystem.isTraceEnabled(getClass()))
			{
				// Only the presence of each token is logged, never its value.
				LogSystem.trace(
					getClass(),
					"The csrf tokens are - request <{0}>, server <{1}>, uri <{2}>",
					new Object[] { userCsrfToken != null ? "<present>" : null,
						serverCsrfToken != null ? "<present>" : null, request.getRequestURI() });
			}

			String dwaTokenInRequestHeader = request.getHeader("DWA_TOKEN");
			// The header must be present in addition to the token found above. A null server token
			// never matches, because a non-null string never equals null.
			if(userCsrfToken == null || dwaTokenInRequestHeader == null)
			{
				//The next line also deletes the token from session.
				throw new DWASecurityException(
					DWASecurityException.Reason.INVALID_CSRF_TOKEN,
					new Object[] { "The CSRF token is either null or invalid." });
			}

			// Verify that the csrf tokens match.

			if (!userCsrfToken.equals(serverCsrfToken) || !dwaTokenInRequestHeader.equals(serverCsrfToken))
			{
				request.getSession().removeAttribute(CSRF_TOKEN_NAME);

				//The next line also deletes the token from session.
				throw new DWASecurityException(
					DWASecurityException.Reason.INVALID_CSRF_TOKEN,
					new Object[] { "The CSRF tokens are not equal." });
			}
		}
        catch (ClassCastException ex)
        {
            //This is thrown as the user is not authenticated, ignore it.
            if(LogSystem.isTraceEnabled(getClass()))
            {
                // Control then falls through to chain.doFilter at the end, so the request
                // continues without the token comparison.
                LogSystem.trace(
                    getClass(),
                    "Ignoring missing CSRF token because the use is not authenticated for uri <{0}>",
                    new Object[] { request.getRequestURI() });
            }
        }
		catch (UncheckedException ex)
		{
			// Runs for every UncheckedException raised in the try block. The exception is then
			// rethrown unchanged.
			request.getSession().removeAttribute(CSRF_TOKEN_NAME);

			LogSystem.error(
				getClass(),
				"Error checking CSRF token for uri <{0}> and accept headers <{1}> with exception <{2}>",
				new Object[] { request.getRequestURI(), request.getHeader("accept"), ex.getMessage() });

			throw ex;
		}

		// If we made it this far we know the tokens are a match.

		chain.doFilter(request, response);
	}

	/**
	 * Determine whether or not the csrf token check should be skipped.
	 *
	 * @param uri The incoming uri.
	 *
	 * @return <b>true</b> when the csrf check should be skipped; otherwise <b>false</b>.
	 */

	private boolean skipCsrfTokenCheck(String uri)
	{
		// An exact match is tried before any prefix. A null set counts as having no exclusions.
		boolean isDisabledCsrf = false;

		if (LogSystem.isTraceEnabled(getClass()))
		{
			LogSystem.trace(
				getClass(),
				"About to check the uri <{0}> against excluded equals uris <{1}> and starts with urls <{2}>",
				new Object[] { uri, ((equalsUrls != null) ? equalsUrls.toString() : ""), ((startsWithUrls != null) ? startsWithUrls.toString() : "") });
		}

		if ((equalsUrls != null)&& equalsUrls.contains(uri))
		{
			if (LogSystem.isTraceEnabled(getClass()))
			{
				LogSystem.trace(
					getClass(),
					"Disabling the csrf token check for uri <{0}> because an equals match was found in <{1}>",
					new Object[] { uri, equalsUrls.toString() });
			}

			isDisabledCsrf = true;
		}
		else if (startsWithUrls != null)
		{
			Iterator<String> iterator = startsWithUrls.iterator();

			while (iterator.hasNext())
			{
				String startsWithUrl = iterator.next();

				if (matchesStartsWithUrl(uri, startsWithUrl))
				{
					if (LogSystem.isTraceEnabled(getClass()))
					{
						LogSystem.trace(
							getClass(),
							"Disabling the csrf token check for uri <{0}> because a starts with match was found in <{1}>",
							new Object[] { uri, startsWithUrls.toString() });
					}

					isDisabledCsrf = true;
					break;
				}
			}
		}

		return isDisabledCsrf;
	}

	private static boolean matchesStartsWithUrl(String uri, String startsWithUrl)
	{
		if (!uri.startsWith(startsWithUrl))
		{
			return false;
		}
		String rest = uri.substring(startsWithUrl.length());
		// A prefix only matches on a path boundary. "/dwa/jsa" matches "/dwa/jsa", "/dwa/jsa/x"
		// and "/dwa/jsa;jsessionid=1", but not "/dwa/jsapi". A prefix ending in "/" accepts any
		// continuation.
		if (rest.length() > 0 && !startsWithUrl.endsWith("/") && rest.charAt(0) != '/' && rest.charAt(0) != ';')
		{
			return false;
		}
		// Rejects any segment after the prefix that starts with a dot, whether plain or
		// percent-encoded. "/dwa/jsa/../x" and "/dwa/jsa/%2e%2e/x" are both refused. The leading
		// "/" also catches a rest that itself starts with ".".
		return ("/" + rest).indexOf("/.") < 0 && rest.indexOf("%2e") < 0 && rest.indexOf("%2E") < 0;
	}

	public int getOrder()
	{
		return DWAFilterChainOrder.CSRF_TOKEN_FILTER;
	}

    @Override
    public String toString()
    {
        return this.getClass().getName() + "[ order="+getOrder()+"; ]";
    }
}
