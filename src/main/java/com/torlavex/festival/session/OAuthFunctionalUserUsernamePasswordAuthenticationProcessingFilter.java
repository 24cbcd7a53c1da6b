/*
 * Authenticates a functional user inside an already running request, when an earlier step sets the
 * request attribute FUNCTIONAL_USER_AUTHENTICATION_REQUIRED to true and stores a Credentials
 * object under FUNCTIONAL_USER_CREDENTIALS. doFilterHttp asks requiresAuthentication whether work
 * is needed, and that check first tries to reuse an authentication already held by a session
 * registered for the same OAuth consumer key, or accepts a session that is already authenticated.
 * Otherwise the inherited authentication attempt runs, while obtainUsername and obtainPassword
 * read the credentials from the request attribute. The success and failure handlers delegate to
 * FunctionalUserAuthenticationUtils and reset the flag so the same request is not authenticated
 * twice.
 */
package com.torlavex.festival.session;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.oauth.provider.ConsumerAuthentication;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

public class OAuthFunctionalUserUsernamePasswordAuthenticationProcessingFilter extends DWAUsernamePasswordAuthenticationProcessingFilter {

	//Request attribute flagging that the functional user has to be authenticated
	public static final String FUNCTIONAL_USER_AUTHENTICATION_REQUIRED = "FUNCTIONAL_USER_AUTHENTICATION_REQUIRED";

	/**
	 * Request attribute that must hold a Credentials object when authentication runs;
	 * getCredentials throws InternalException if it is missing or of another type.
	 */
	public static final String FUNCTIONAL_USER_CREDENTIALS = "FUNCTIONAL_USER_CREDENTIALS";

	/**
	 * Does the session checks, the reuse of another session's authentication and the success and
	 * failure bookkeeping; it must be injected through the setter before requests needing
	 * authentication arrive, since it is dereferenced without a null check.
	 */
	private FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils;

	public void setFunctionalUserAuthenticationUtils(FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils) {
		this.functionalUserAuthenticationUtils = functionalUserAuthenticationUtils;
	}

	/**
	 * Authentication runs only when requiresAuthentication says so. A failed attempt ends here
	 * after the 401 error is sent, so the rest of the chain is skipped; a successful attempt, or
	 * no attempt at all, continues down the chain with the same request and response.
	 */
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		if (requiresAuthentication(request, response)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Request is to process functional user authentication");
			}

			Authentication authResult;

			try {
				// An AuthenticationException from either the pre-authentication hook or the
				// attempt itself goes to the failure handler.
				onPreAuthentication(request, response);
				authResult = attemptAuthentication(request);
			} catch (AuthenticationException failed) {
				// Authentication failed
				unsuccessfulAuthentication(request, response, failed);

				return;
			}

			// Authentication success
			successfulAuthentication(request, response, authResult);
		}

		chain.doFilter(request, response);
	}

	/**
	 * Returns true only when the flag attribute is true and no earlier authentication can be
	 * reused. With an OAuth consumer in the security context it looks for a session registered for
	 * that consumer key; with a username/password token it accepts the current session if already
	 * authenticated; with any other or no authentication the flag stands. Example: flag true, a
	 * session is found for the key and it is authenticated, so the result is false and the chain
	 * continues without a login.
	 */
	protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {

		Boolean isAuthenticationRequired = (Boolean) request.getAttribute(FUNCTIONAL_USER_AUTHENTICATION_REQUIRED);
		// Treats a missing attribute as false, so the value is never null below; the attribute
		// must be a Boolean or the cast above fails.
		isAuthenticationRequired = (isAuthenticationRequired != null ? isAuthenticationRequired.booleanValue() : false);

		if (isAuthenticationRequired != null && isAuthenticationRequired.booleanValue()) {
			LogSystem.trace(getClass(), "Authentication required for a functional user.");
			//Check if we should reuse previous authentication
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			if (authentication instanceof ConsumerAuthentication) {
				boolean isAuthenticated = findAndReusePreviousAuthentication(request);
				isAuthenticationRequired = !isAuthenticated;
			} else if (authentication instanceof UsernamePasswordAuthenticationToken) {
				boolean isAuthenticated = functionalUserAuthenticationUtils.isSessionAuthenticated();
				isAuthenticationRequired = !isAuthenticated;
			}
		}

		return (isAuthenticationRequired != null ? isAuthenticationRequired.booleanValue() : false);
	}

	/**
	 * This method will attempt to lookup previous authentication using the consumer key that was extracted from OAuth.
	 * If a previous session is found, its authentication is reused; otherwise it will initiate the process by registering the
	 * current consumer key against the current session.
	 * @param request the current request
	 * @return true if the previous authentication was found otherwise false.
	 */
	private boolean findAndReusePreviousAuthentication(HttpServletRequest request) {
		boolean isAuthenticated = false;
		// The cast relies on requiresAuthentication having checked instanceof
		// ConsumerAuthentication on the same context just before calling this.
		ConsumerAuthentication consumerAuthentication = (ConsumerAuthentication) SecurityContextHolder.getContext().getAuthentication();
		if (consumerAuthentication == null) {
			return isAuthenticated;
		}
		String consumerKey = consumerAuthentication.getConsumerDetails().getConsumerKey();

		if (consumerKey != null) {
			// A non-empty id means a session is already registered for this key, so its
			// authentication is reused through the utils and the current session is then checked;
			// a null or empty id starts registration instead, and the method reports false.
			String previousSessionId = getSessionRegistry().getSessionIdByConsumerKey(consumerKey);
			if (previousSessionId != null && previousSessionId.length() > 0) {
				//previous authentication found: reuse it and check if authenticated
				functionalUserAuthenticationUtils.findAndReusePreviousSessionAuthentication(previousSessionId);
				isAuthenticated = functionalUserAuthenticationUtils.isSessionAuthenticated();
			} else {
				//initialise process by storing the licenseKey against the sessionId
				initialisePreAuthentication(request, previousSessionId, consumerKey);
			}
		}

		return isAuthenticated;
	}

	/**
	 * This initialises the process by storing the license key against the current session id, if a session exists.
	 */
	private void initialisePreAuthentication(HttpServletRequest request, String previousSessionId, String consumerKey) {
		// Exposes the consumer key to later processing in this request under the attribute
		// LICENSE_KEY.
		request.setAttribute("LICENSE_KEY", consumerKey);
		// getSession(false) does not create a session; when none exists, the id passed in (null or
		// empty, from the lookup that found nothing) is what gets registered against the key.
		HttpSession session = request.getSession(false);
		if (session != null) {
			previousSessionId = session.getId();
		}
		getSessionRegistry().registerConsumerKey(previousSessionId, consumerKey);
	}

	/**
	 * getCredentials throws instead of returning null, so a missing or wrong attribute aborts with
	 * InternalException rather than yielding a null username.
	 */
	protected String obtainUsername(HttpServletRequest request) {

		String username = null;
		Object details = request.getAttribute(FUNCTIONAL_USER_CREDENTIALS);
		Credentials credentials = getCredentials(details);

		if (credentials != null) {
			username = credentials.getUsername();
		}

		return username;
	}

	/**
	 * Same lookup as obtainUsername, repeated for the password.
	 */
	protected String obtainPassword(HttpServletRequest request) {

		String password = null;
		Object details = request.getAttribute(FUNCTIONAL_USER_CREDENTIALS);
		Credentials credentials = getCredentials(details);

		if (credentials != null) {
			password = credentials.getPassword();
		}
		return password;
	}

	/**
	 * Returns a non-null Credentials or throws; the debug log records the offending class, or N/A
	 * when the attribute is absent.
	 */
	private Credentials getCredentials(Object details) {
		Credentials credentials = null;
		//Make sure details are the correct type
		if (details != null && details instanceof Credentials) {
			credentials = (Credentials) details;
		} else {
			LogSystem.debug(getClass(),
					"Unable to verify functional user because the consumer detail type <{0}> is invalid.",
					new Object[] {(details == null ? "N/A" : details.getClass())});
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					new Object[] {"Unable to verify functional user because the consumer detail type is invalid."});
		}

		return credentials;
	}

	protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response,
			Authentication authResult) throws IOException, ServletException {

		// Success bookkeeping is delegated to the utils together with the inherited event
		// publisher.
		functionalUserAuthenticationUtils.successfulAuthentication(eventPublisher, authResult);

		// Resetting the flag makes any later requiresAuthentication call in this request return
		// false, so no second login is triggered.
		request.setAttribute(FUNCTIONAL_USER_AUTHENTICATION_REQUIRED, false);
		LogSystem.trace(getClass(), "Resetting 'FUNCTIONAL_USER_AUTHENTICATION_REQUIRED' to false after a successful authentication.");

		// Remember-me learns of the success after the flag is reset, and the success hook runs
		// last.
		getRememberMeServices().loginSuccess(request, response, authResult);

		// Fire event
		this.onSuccessfulAuthentication(request, response, authResult);
	}

	protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException failed) throws IOException, ServletException {

		functionalUserAuthenticationUtils.unsuccessfulAuthentication(failed);

		// Same reset as on success, so a failed attempt is not repeated within the request.
		request.setAttribute(FUNCTIONAL_USER_AUTHENTICATION_REQUIRED, false);
		LogSystem.trace(getClass(), "Resetting 'FUNCTIONAL_USER_AUTHENTICATION_REQUIRED' to false after a unsuccessful authentication.");

		// After remember-me learns of the failure and the hook runs, a 401 carrying the exception
		// message is sent; doFilterHttp then returns without continuing the chain.
		getRememberMeServices().loginFail(request, response);

		// Fire event
		this.onUnsuccessfulAuthentication(request, response, failed);

		//Force a SC_UNAUTHORIZED (401) error response
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication Failed:"
				+ failed.getMessage());
	}

}
