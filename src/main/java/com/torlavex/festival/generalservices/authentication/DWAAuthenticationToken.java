package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.licensing.PackageManager;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * Base of the DWA authentication tokens. Besides the principal and credentials a token carries
 * the repository the user logs in to, whether the session needs a licence and the licence key to
 * take it under, the package the user asked for and the id of the HTTP session. Each kind of
 * token turns its credentials into {@link Credentials} for the repository.
 */
public abstract class DWAAuthenticationToken extends UsernamePasswordAuthenticationToken {

	private static final long serialVersionUID = 1L;

	private String repository;

	/**
	 * A session needs a licence unless told otherwise, as in the user session context.
	 */
	private boolean isLicenseRequired = true;

	/**
	 * Null unless given to the second constructor.
	 */
	private String licenseKey;

	private PackageManager.UserPackage selectedPackage;

	private String sessionId;

	/**
	 * An unauthenticated token for the given repository, needing a licence, with no licence key.
	 */
	public DWAAuthenticationToken(Object principal, Object credentials, String repository) {
		super(principal, credentials);
		this.repository = repository;
	}

	/**
	 * An unauthenticated token for the given repository.
	 * @param isLicenseRequired whether the session needs a licence
	 * @param licenseKey the key the licence is taken under
	 */
	public DWAAuthenticationToken(Object principal, Object credentials, String repository, boolean isLicenseRequired,
			String licenseKey) {
		this(principal, credentials, repository);
		this.isLicenseRequired = isLicenseRequired;
		this.licenseKey = licenseKey;
	}

	/**
	 * An authenticated token, with no repository.
	 */
	public DWAAuthenticationToken(Object principal, Object credentials, GrantedAuthority[] authorities) {
		// These tokens have no repository, so doDwaAuthentication would build its URN from null.
		// Only tokens made with a repository are meant for verification.
		super(principal, credentials, authorities);
	}

	public DWAAuthenticationToken(Object principal, Object credentials, GrantedAuthority[] authorities,
			boolean isLicenseRequired) {
		this(principal, credentials, authorities);
		this.isLicenseRequired = isLicenseRequired;
	}

	/**
	 * Verifies the token's credentials against its repository.
	 * @return the verifier's result
	 */
	public CredentialVerifier.Result doDwaAuthentication(CredentialVerifier credentialVerifier) {
		// A new URN is built from the stored string on every call. The credentials come from the
		// subclass, so each token kind decides what is sent.
		return credentialVerifier.verify(new TorlavexUrn(getRepository()), generateCredentials());
	}

	/**
	 * Called with the status of a failed verification before the login is reported as failed, so
	 * that a token can report the failure its own way by throwing.
	 */
	public abstract void doPostAuthenticationResultChecks(CredentialVerifier.Result.Status status);

	/**
	 * @return the credentials to verify
	 */
	protected abstract Credentials generateCredentials();

	/**
	 * @return the credentials of the logged-in user, completed from a successful verification
	 */
	protected abstract Credentials generateCredentials(CredentialVerifier.Result result);

	/**
	 * @return the URN of the repository the user logs in to
	 */
	public String getRepository() {
		return repository;
	}

	public boolean isLicenseRequired() {
		return isLicenseRequired;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * @return the package the user asked for, or null if none was asked for
	 */
	public PackageManager.UserPackage getSelectedPackage() {
		return selectedPackage;
	}

	public void setSelectedPackage(PackageManager.UserPackage selectedPackage) {
		// Left null when the user asked for no package; the handler then keeps the session's
		// current package.
		this.selectedPackage = selectedPackage;
	}

	/**
	 * @return the id of the HTTP session the login belongs to
	 */
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		// The handler copies this into the session context as its universal session identifier, so
		// it must be set before authentication.
		this.sessionId = sessionId;
	}
}
