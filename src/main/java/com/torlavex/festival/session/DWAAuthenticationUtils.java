package com.torlavex.festival.session;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Urn;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to provide miscellaneous DWA authentication services.
 */
public abstract class DWAAuthenticationUtils {

	// This enum supports multiple types of authentication, such as username/password,
	// client certificate and SSO.
	public static enum AuthenticationType {
		// This type of authentication uses the username and password combination to
		// authenticate the user.
		USERNAME_PASSWORD,
		// This type of authentication uses the certificate attach to the request to
		// authenticate the user.
		PREAUTHENTICATED,
		// This type is used when SSO is enabled in the configuration
		SSO
	};

	/**
	 * This logger is protected so subclasses can use it as well.
	 */
	protected static final Logger logger = LogManager.getLogger(DWAAuthenticationUtils.class);

	public static final String REPOSITORY_URN_QUERY_PARAM_NAME = "dwa_repository_value";

	/**
	 * Gets the repository URN from the request, using a value from the requied query parameter dwa
	 * repository value.
	 * 
	 * @param request
	 * @return
	 */
	public static String readRepositoryUrn(HttpServletRequest request) {

		// This returns null when the parameter is missing; an empty string is passed through
		// unchanged.
		String repo = request.getParameter(REPOSITORY_URN_QUERY_PARAM_NAME);

		return repo;
	}

	/**
	 * Returns the default repository id when the login form does not show a drop down to select the
	 * repository.
	 * 
	 * The current implementation uses the first available repository as no specific repository to
	 * login to was specified on the form.
	 * 
	 * @return
	 */
	public static Urn getDefaultRepositoryUrn() {
		Configuration configuration = ConfigurationImpl.getInstance();
		List<Urn> repositoryUrns = configuration.visibleRepositoryUrns();
		// An empty list throws instead of returning null, so callers never receive a null URN from
		// here.
		if (repositoryUrns.isEmpty()) {
			throw new InvalidMethodException(InvalidMethodException.Reason.NO_REPOSITORY_AVAILABLE, new Object[0]);
		}

		// The configuration list is fetched a second time, so the result depends on it still being
		// non-empty and in the same order as when it was checked.
		Urn urn = configuration.visibleRepositoryUrns().get(0);

		return urn;
	}

	/**
	 * Just gets the repository name for the default repository URN.
	 * 
	 * @return
	 */
	public static String getDefaultRepositoryName() {
		Configuration configuration = ConfigurationImpl.getInstance();
		Urn urn = getDefaultRepositoryUrn();
		Map<String, String> repositoryUrnDetails = configuration.getRepositoryUrnDetails(urn);
		// This returns null when the details map has no entry named "name".
		String repositoryName = repositoryUrnDetails.get("name");
		return repositoryName;
	}

	/**
	 * @why To get the authentication for the request
	 * @what Determines the authentication type of the request - The user name and password or
	 *       certificate or federated identity This method helps in generating the token for
	 *       different type of requests
	 */
	public static AuthenticationType getAuthenticationType(HttpServletRequest request) {
		// Initialize the type with the default authentication type
		AuthenticationType type = AuthenticationType.USERNAME_PASSWORD;

		// Get the single sign on flag from the configuration
		boolean isSSOEnabled =
				ConfigurationImpl.getInstance().getBooleanProperty(ConfigurationDefinition.BooleanProperty.ENABLE_SSO);
		// SSO takes precedence: a request carrying a client certificate is still treated as SSO
		// when SSO is enabled.
		if (isSSOEnabled) {
			// If single sign on is enable then, we need to process federated authentication
			type = AuthenticationType.SSO;
		} else {
			// Standard DWA authentication type is USERNAME_PASSWORD. If that is not defined then,
			// check
			// for certificate to set authentication type
			boolean isPreAuthenticated = isPreauthenticatedRequest(request);
			// A null or empty certificate array falls back to username and password.
			if (isPreAuthenticated) {
				// If the request has client certificate then, this should be processed as
				// certificate authentication request
				type = AuthenticationType.PREAUTHENTICATED;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Authentication type is [" + type + "]");
		}
		return type;
	}

	/**
	 * @why checks if the user is Pre-authenticated
	 * @what returns a boolean value defining whether the request carries a client certificate
	 */
	private static boolean isPreauthenticatedRequest(HttpServletRequest request) {
		// Retrieve the X509Certificate from the request
		X509Certificate[] certs =
				(X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
		// If the certificate is found in the request then return true, if not return false
		if (certs != null && certs.length > 0) {
			// Only the presence of a certificate is checked here; it is not validated.
			return true;
		} else {
			return false;
		}
	}
}
