package com.torlavex.festival.session;

import com.torlavex.dwa.web.mvc.filter.RequestLogHelper;
import com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.DWASessionRegistry;
import com.torlavex.festival.generalservices.authentication.LoginFailedException;
import com.torlavex.festival.generalservices.authentication.PasswordChangeFailedException;
import com.torlavex.festival.generalservices.exception.DWALicensingException;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.globalisation.LocaleResolver;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.ui.webapp.AuthenticationProcessingFilter;
import org.springframework.security.util.SessionUtils;

/**
 * Reads parameters from the HTTP request, generates an authentication token, runs the
 * authentication mechanism, and stores the authentication token if successful.  Contains support
 * mechanisms for the user-session and creates the security context for the internal system.
 */
public abstract class DWAAuthenticationProcessingFilter extends AuthenticationProcessingFilter {

	/**
	 * These are request parameter names shared by subclasses that read credentials.
	 */
	public static final String NEW_PASSWORD_PARAM = "newpassword";

	public static final String CONFIRM_PASSWORD_PARAM = "confirmpassword";

	public static final String PACKAGE_SELECTION_PARAM = "package";

	/**
	 * This session attribute carries the reason for the last login or password change failure to
	 * the view that displays it.
	 */
	public static final String DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME =
			"DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME";

	private LocaleResolver localeResolver;

	// The session fixation guard is used to protect against the session fixation attack. Such attacks
	// occur when a session is assigned to an attacker who then authenticates himself.
	private boolean isDwaSessionFixationGuardEnabled = true;

	private DWASessionRegistry dwaSessionRegistry;

	/**
	 * Creates a DWAAuthenticationToken using a mixture of system-provided and
	 * application-provided configuration data.
	 */
	public abstract DWAAuthenticationToken createAuthenticationToken(HttpServletRequest request);

	/**
	 * Overrides the super classes attemptAuthentication method, creates an authentication token
	 * using the authentication token type specialised by the sub-class, and then returns the
	 * results of the attempted authentication against this token.
	 */
	public Authentication attemptAuthentication(HttpServletRequest request)
			throws AuthenticationException {
		// Set the request encoding to UTF 8. This will be used when Authorisation Error is
		// thrown and Exception Reason Code will get translated.
		try {

			// The encoding must be set before any parameter is read, or values are decoded with
			// the container's default charset.
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is expected to be supported.
			LogSystem.error(this.getClass(), "Invalid Encoding from Http Request", new Object[0]);
		}

		if (logger.isDebugEnabled()) {
			String logMsg = RequestLogHelper.getDebugInfo(request);
			logger.debug(logMsg);
		}

		// The order matters: the session is renewed first, then the token is built, authenticated,
		// and finally post-processing writes to the new session.
		try {
			// We need to capture the session id in case we invalidate it during SessionFixationGuard
			doPreAuthentication(request);

			// Let derived filter class handle obtaining the credentials from the request and
			// creating the DWA authentication token.
			DWAAuthenticationToken dwaAuthenticationToken = createAuthenticationToken(request);

			// Perform DWA authentication against the token.
			Authentication authentication = getAuthenticationManager().authenticate(dwaAuthenticationToken);

			doPostAuthentication(request, dwaAuthenticationToken, authentication);
			return authentication;
		} catch (LoginFailedException lfe) {
			// Place the reason attribute into the session so we can check which one we got
			// from the NotPermitted view.
			request.getSession().setAttribute(DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME,
					lfe.getReason());
			// The exception is rethrown so the parent filter still runs its normal failure
			// handling after the reason is stored.
			throw lfe;
		} catch (PasswordChangeFailedException pcfe) {
			// Place the password change failure reason into the session as well.
			request.getSession().setAttribute(DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME,
					pcfe.getReason());
			throw pcfe;
		}
	}

	/**
	 * When the guard is on and a session exists, the session is replaced and a consumer key
	 * registered for the old id is moved to the new id.
	 */
	private void doPreAuthentication(HttpServletRequest request) {
		if (isDwaSessionFixationGuardEnabled) {
			// We need to get the old session id and preserve the fact if a pre-login
			// conversation/session was being held.
			logger.trace("The DWA session fixation guard will start a new session if required.");

			// Passing false avoids creating a session only to replace it at once.
			HttpSession session = request.getSession(false);
			if (session == null) {
				// No current session so one will be created later, after login success.
				return;
			}
			// The id must be read before the session is replaced, because the registry is keyed by
			// session id.
			String oldSessionId = session.getId();

			// Check the consumer key associated with the old session
			String consumerKey = dwaSessionRegistry.getConsumerKey(oldSessionId);

			// The true argument copies the old session attributes into the new session.
			SessionUtils.startNewSessionIfRequired(request, true, null);

			// When no consumer key was registered, nothing is moved and the new session simply has
			// none.
			if (consumerKey != null) {
				// Now associate the consumer key with the new session id
				HttpSession newSession = request.getSession(false);
				String newSessionId = newSession.getId();
				dwaSessionRegistry.registerConsumerKey(newSessionId, consumerKey);
			}
		}
	}

	/**
	 * If login has succeeded, we need to store the CSRF token in the session so we can compare
	 * it in later requests. We also need to associate the current locale with the session, so
	 * messages will be displayed in the correct language.
	 */
	private void doPostAuthentication(
			HttpServletRequest request,
			DWAAuthenticationToken dwaAuthenticationToken,
			Authentication authentication) {
		// This assumes the authentication manager returns a principal of type UserSessionContext;
		// any other type fails the cast.
		UserSessionContext userSessionContext = (UserSessionContext) authentication.getPrincipal();

		// Determine what locale the user wants
		Locale locale = localeResolver.resolveLocale(request);
		userSessionContext.setLocale(locale);

		// Also, associate the user's CSRF token with the session
		String csrfToken = userSessionContext.getCsrfToken();
		// The CSRF token is stored in the session created after fixation, so later requests
		// compare against that session.
		request.getSession().setAttribute("DWA_TOKEN", csrfToken);

		// The current package is set only when the request selected one, so any existing value is
		// otherwise kept.
		if (null != dwaAuthenticationToken.getSelectedPackage()) {
			userSessionContext.setCurrentPackage(dwaAuthenticationToken.getSelectedPackage());
		}
	}

	public void setLocaleResolver(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}

	public void setDwaSessionFixationGuardEnabled(boolean isDwaSessionFixationGuardEnabled) {
		this.isDwaSessionFixationGuardEnabled = isDwaSessionFixationGuardEnabled;
	}

	/**
	 * Reads the repository URN from the request, or returns a meaningful fallback if nothing was
	 * specified.
	 * 
	 * If the request does not name a repository, the method will use the first visible
	 * repository URN from the configuration.
	 * 
	 * If there are no repositories, an InvalidMethodException is thrown.
	 */
	protected String getRepositoryUrn(HttpServletRequest request) {
		String repository = DWAAuthenticationUtils.readRepositoryUrn(request);

		// An absent or empty parameter falls back to the first visible repository; when none
		// exist, getDefaultRepositoryUrn throws instead of returning null.
		if (null == repository || repository.length() == 0) {
			Urn defaultUrn = DWAAuthenticationUtils.getDefaultRepositoryUrn();

			if (null != defaultUrn) {
				repository = defaultUrn.toUrnString();
			}
		}

		return repository;
	}

	/**
	 * Try to set package on the DWAAuthenticationToken and if the package value passed in is invalid
	 * then throw a DWALicensingException.
	 * 
	 * @param dwaAuthenticationToken
	 * @param pkg
	 */
	protected void setSelectedPackage(DWAAuthenticationToken dwaAuthenticationToken, String pkg) {
		if (pkg != null) {
			try {
				// valueOf matches the enum name exactly and is case sensitive, so for example
				// "foo" throws IllegalArgumentException. A null package is skipped and leaves the
				// token unchanged.
				PackageManager.UserPackage selectedPackage = PackageManager.UserPackage.valueOf(pkg);
				dwaAuthenticationToken.setSelectedPackage(selectedPackage);
			} catch (IllegalArgumentException iae) {
				// If the requested package is not one of the defined enums values, just throw
				// licensing exception
				throw new DWALicensingException(
						DWALicensingException.Reason.UNRECOGNISED_PACKAGE_REQUESTED, new Object[] {
						pkg
				});
			}
		}
	}

	/**
	 * Set the DWASessionRegistry holding session details and registered consumer keys/signatures.
	 * 
	 * @param dwaSessionRegistry instance
	 */
	public void setSessionRegistry(DWASessionRegistry dwaSessionRegistry) {
		this.dwaSessionRegistry = dwaSessionRegistry;
	}

	/**
	 * @return the DWASessionRegistry used for this context.
	 */
	protected DWASessionRegistry getSessionRegistry() {
		return dwaSessionRegistry;

	}
}
