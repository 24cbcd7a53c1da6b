package com.torlavex.festival.session;

import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.DWAUsernamePasswordAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.PasswordChangeFailedException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * Builds a username/password token from request parameters, with an optional password change and
 * package selection.
 */
public class DWAUsernamePasswordAuthenticationProcessingFilter extends DWAAuthenticationProcessingFilter {

	@Override
	public DWAAuthenticationToken createAuthenticationToken(HttpServletRequest request) {

		DWAAuthenticationToken dwaAuthenticationToken = null;
		
		// Obtain the repository from the request.
		String repository = getRepositoryUrn(request);

		// Obtain the username from the request.
		String username = obtainUsername(request);

		// Obtain the password from the request.
		String password = obtainPassword(request);

		// The licence key comes from a request attribute, not a parameter; it falls back to the
		// username below.
		String licenseKey = (String)request.getAttribute("LICENSE_KEY");

		// Long check for nulls.
		username = username == null ? "" : username;
		// Missing values become empty strings, so the token never carries null credentials.
		password = password == null ? "" : password;
		repository = repository == null ? "" : repository;

		// If there is no license key then use the username as the license key
		licenseKey = licenseKey == null ? username : licenseKey;

		//Determine if the license is required by the session
		Boolean isLicenseRequired = (Boolean) request.getSession().getAttribute("LICENSE_REQUIRED_ATTRIBUTE");
		// If the session does not record the attribute, a licence is treated as required.
		isLicenseRequired = isLicenseRequired == null ? true : isLicenseRequired;

		// Set the last username used attribute in the session.
		request.getSession().setAttribute("SPRING_SECURITY_LAST_USERNAME", username);

		// Determine if there a new password was set via the HTTP request 
		// containing the username/password combination.
		String newPassword = extractNewPassword( request );

		// Create the token using the extracted information.
		DWAUsernamePasswordAuthenticationToken token = new DWAUsernamePasswordAuthenticationToken(username, password, repository, newPassword, isLicenseRequired, licenseKey);

		if (logger.isDebugEnabled()) {
			logger.debug("Trying to authenticate with username/password token: " + token);
		}
			
		// getSession() creates a session if none exists, so the token always has a session id.
		token.setSessionId( request.getSession().getId());

		// Allow subclasses to set the "details" property
		setDetails(request, token);

		// Get the package from the request
		// Setting the package is optional.
		String pkg = request.getParameter("package");
		
		String internalPkg = (String)request.getAttribute("package");
		
		// A "package" request attribute set by server code overrides the client's "package"
		// parameter.
		if(internalPkg != null){
			pkg = internalPkg;
		}
		
		//If we have found a valid package
		setSelectedPackage(token, pkg);
		
		return token;
		
	}

	
	
	/**
	 * Attempts to extract the new password from the http request. If the return
	 * value is null then no password was specified with the request.
	 * 
	 * @param request
	 *            the request
	 * @return the new password or null if none was specified with the request.
	 */
	private String extractNewPassword(HttpServletRequest request) {

		// From the request extract the password. A null value will be
		// seen as not being specified but an attempt to change a
		// password to an empty value will throw an exception.
		String newPassword = request.getParameter("newpassword");

		// Null means that the attribute is not specified which is OK. An
		// exception is thrown if the new password is empty or the
		// confirmation password is missing or does not match.
		if(newPassword != null){
			// The failure status is stored in the session before throwing so that the login page
			// can report it after the redirect.
			if(newPassword.length() == 0){
				request.getSession().setAttribute("DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME", CredentialVerifier.Result.Status.FAILED_NEW_PASSWORD_REQUIRED);
				throw new PasswordChangeFailedException(CredentialVerifier.Result.Status.FAILED_NEW_PASSWORD_REQUIRED);
			}
			// Validate confirmation password
			String confirmPassword = request.getParameter("confirmpassword");
			// The confirmation must be present, non-empty and exactly equal; any other case is
			// reported as a mismatch.
			if (confirmPassword == null || confirmPassword.length() == 0 || !confirmPassword.equals(newPassword)) {
				request.getSession().setAttribute("DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME", CredentialVerifier.Result.Status.FAILED_NEW_PASSWORD_MISMATCH);
				throw new PasswordChangeFailedException(CredentialVerifier.Result.Status.FAILED_NEW_PASSWORD_MISMATCH);
			}
		}
		// Null means no password change was requested.
		return newPassword;
	}

}
