package com.torlavex.festival.session;

import com.torlavex.dwa.web.mvc.filter.RequestLogHelper;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.configuration.ReloadConfigurationEvent;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.AuthenticationException;
import org.springframework.security.ui.webapp.AuthenticationProcessingFilterEntryPoint;

/**
 * Used by the SecurityEnforcementFilter to commence authentication via the
 * AuthenticationProcessingFilter.
 * 
 * It is called whenever the user tries to access a URL without being authenticated.
 */
public class DWAAuthenticationProcessingFilterEntryPoint extends AuthenticationProcessingFilterEntryPoint implements
		ApplicationListener<ApplicationEvent> {

	/**
	 * This logger is separate from the one the parent class inherits.
	 */
	private static final Logger logger = LogManager.getLogger(DWAAuthenticationProcessingFilterEntryPoint.class);

	/**
	 * This property chooses which configuration flag decides forced HTTPS; it is read on each
	 * configuration event.
	 */
	private ConfigurationDefinition.BooleanProperty forceHttpsConfigurationProperty =
			ConfigurationDefinition.BooleanProperty.FORCE_HTTPS_FOR_AUTH;

	private String preAuthenticatedLoginUrl;

	private SSOUtils ssoUtils;

	/**
	 * @why Spring configuration component method. Set the login form URL that will
	 *      be used to handle preauthenticated Request.
	 * @what Sets the preAuthenticatedLoginUrl
	 */
	public void setPreAuthenticatedLoginUrl(String preAuthenticatedLoginUrl) {
		this.preAuthenticatedLoginUrl = preAuthenticatedLoginUrl;
	}

	/**
	 * Gets the preAuthenticatedLoginUrl
	 * 
	 * @return the preAuthenticatedLoginUrl
	 */
	public String getPreAuthenticatedLoginUrl() {
		return preAuthenticatedLoginUrl;
	}

	/**
	 * @why Spring configuration component method. Force HTTPS even if request was
	 *      not wanted that way, so username, password, CSRF token etc cannot be sniffed. Requires
	 *      client and server port configuration.
	 * @what Configures HTTPS forcing
	 */
	public void setForceHttpsConfigurationPropertyName(String propertyName) {
		// Force HTTPS must be one of the BooleanProperty enum
		ConfigurationDefinition.BooleanProperty defaultProperty =
				ConfigurationDefinition.BooleanProperty.FORCE_HTTPS_FOR_AUTH;
		// A null name or the default name selects the default flag. Any unknown name leaves the
		// current choice unchanged, and nothing is logged.
		if (propertyName == null) {
			forceHttpsConfigurationProperty = defaultProperty;
			LogSystem.debug(DWAAuthenticationProcessingFilterEntryPoint.class,
					"Setting mandatory HTTPS for default user authentication", new Object[0]);
		} else if (propertyName.equals(ConfigurationDefinition.BooleanProperty.FORCE_HTTPS_FOR_AUTH.getDescriptor()
				.getName())) {
			forceHttpsConfigurationProperty = ConfigurationDefinition.BooleanProperty.FORCE_HTTPS_FOR_AUTH;
			LogSystem.debug(DWAAuthenticationProcessingFilterEntryPoint.class,
					"Setting mandatory HTTPS for DWA user authentication", new Object[0]);
		} else if (propertyName.equals(ConfigurationDefinition.BooleanProperty.FORCE_HTTPS_FOR_AUTH_FOR_OAUTH
				.getDescriptor().getName())) {
			forceHttpsConfigurationProperty = ConfigurationDefinition.BooleanProperty.FORCE_HTTPS_FOR_AUTH_FOR_OAUTH;
			LogSystem.debug(DWAAuthenticationProcessingFilterEntryPoint.class,
					"Setting mandatory HTTPS for OAuth user authentication", new Object[0]);
		}
	}

	/**
	 * Set forcing HTTPS on redirections based on configuration.
	 */
	public void onApplicationEvent(ApplicationEvent event) {

		// Handle initial and reloading of configuration policies.
		if (event instanceof InitialConfigurationEvent || event instanceof ReloadConfigurationEvent) {

			Configuration configuration = ConfigurationImpl.getInstance();

			// This is re-read on reload, so toggling the flag takes effect without a restart.
			boolean force = configuration.getBooleanProperty(forceHttpsConfigurationProperty);

			if (force) {
				LogSystem.info(DWAAuthenticationProcessingFilterEntryPoint.class,
						"Enabling mandatory HTTPS for user authentication", new Object[0]);
			}
			setForceHttps(force);

			// ssoUtils is null until the first configuration event, so getLoginFormUrl(String)
			// fails if it is called earlier.
			ssoUtils = SSOUtils.getInstance();
		}
	}

	public void commence(ServletRequest request, ServletResponse response,
			AuthenticationException authException) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		if (logger.isDebugEnabled()) {

			// This only reports which login URL would be used in the log message; the actual
			// choice is made later in determineUrlToUseForThisRequest.
			String loginUrl =
					this.containsX509Certificate(httpRequest) ? getPreAuthenticatedLoginUrl()
							: getLoginFormUrl();
			String logMsg =
					RequestLogHelper.getRequestMethod(request) + RequestLogHelper.getRequestId(request)
							+ RequestLogHelper.getElapsedTotalTime(request) + RequestLogHelper.getScheme(request)
							+ RequestLogHelper.getRequestHeader(request, "accept")
							+ RequestLogHelper.getRequestContentType(request)
							+ RequestLogHelper.getRequestQueryString(request)
							+ RequestLogHelper.getRequestContentPath(request)
							+ RequestLogHelper.getRequestUri(request)
							+ RequestLogHelper.getRequestParams(request)
							+ RequestLogHelper.getRequestAttributes(request)
							+ RequestLogHelper.getServletPath(request) + " | (Login Url) " + loginUrl;
			logger.debug(logMsg);
		}

		String redirectUrl = null;

		if (isServerSideRedirect()) {

			// Plain HTTP is first redirected to HTTPS, so the forward to the login page happens
			// only on the secure request.
			if (isForceHttps() && "http".equals(request.getScheme())) {
				// First redirect the current request to HTTPS.
				// When that request is received, the forward to the login page
				// will be
				// used.
				redirectUrl = buildHttpsRedirectUrlForRequest(httpRequest);
			}

			// A null redirect means either no HTTPS switch was needed or no HTTPS URL could be
			// built, so the request is forwarded within the server.
			if (redirectUrl == null) {
				String loginUrl = determineUrlToUseForThisRequest(httpRequest, httpResponse, authException);

				if (logger.isDebugEnabled()) {
					logger.debug("Forwarding request to login url: " + loginUrl);
				}

				RequestDispatcher dispatcher = httpRequest.getRequestDispatcher(loginUrl);
				// Forwarding keeps the original URL in the browser, and the method returns so no
				// redirect is also sent.
				dispatcher.forward(request, response);
				return;
			}
		} else {
			redirectUrl = buildRedirectUrlToLoginPage(httpRequest, httpResponse, authException);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Redirecting request to login url: " + redirectUrl);
		}

		// encodeRedirectURL may append the session id when cookies are not in use.
		httpResponse.sendRedirect(httpResponse.encodeRedirectURL(redirectUrl));
	}

	/**
	 * Returns the SSO login page for the given URI when SSO is enabled, otherwise the configured
	 * login form URL.
	 */
	public String getLoginFormUrl(String uri) {

		String loginUrl = null;
		// When SSO is enabled the login page depends on the requested URI; otherwise the fixed
		// form URL is used.
		if (ssoUtils.isSSOEnabled()) {

			loginUrl = ssoUtils.getLoginPage(uri);
		} else {

			loginUrl = super.getLoginFormUrl();
		}

		return loginUrl;
	}

	/**
	 * Method to determine the URL to use for the current request.
	 */
	protected String determineUrlToUseForThisRequest(HttpServletRequest request,
			HttpServletResponse response, AuthenticationException exception) {
		// A client certificate takes precedence over SSO and the form login.
		String loginUrl =
				this.containsX509Certificate(request) ? getPreAuthenticatedLoginUrl()
						: getLoginFormUrl(request.getRequestURI());

		// A certificate request with no pre-authenticated URL configured ends here as an internal
		// error.
		if (loginUrl == null) {
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					new Object[] {
						"login url can not be null"
					});
		}

		return loginUrl;
	}

	/**
	 * @why Determines whether request contains a certificate
	 */
	private boolean containsX509Certificate(HttpServletRequest request) {
		boolean isFound = false;

		// This is the standard servlet attribute holding the client certificate chain.
		X509Certificate[] certs =
				(X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

		if (certs != null && certs.length > 0) {
			logger.debug("X.509 client authentication certificate found.");
			if (logger.isTraceEnabled()) {
				// Only the first certificate in the chain is logged, and only at trace level,
				// because the output can be long.
				X509Certificate currentCert = certs[0];
				logger.trace("X.509 client authentication certificate:" + currentCert);
			}
			isFound = true;
		}

		return isFound;
	}
}
