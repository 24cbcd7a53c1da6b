package com.torlavex.festival.generalservices.authentication;

import com.ibm.team.integration.auth.sdk.internal.JsaPrincipal;
import com.torlavex.festival.generalservices.identity.Urn;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Objects;

/**
 * A user's credentials for one repository: a password, a client certificate (with its subject
 * DN) or a single sign-on principal. After a successful login they also carry the user id and
 * full name the repository reported, and the licence key. They are serialised with the user's
 * session context (for example into the OAuth token store).
 */
public class Credentials implements Serializable {

	/**
	 * Kept fixed so that credentials serialised with a session context can still be read back
	 * after compatible changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	private final String username;
	private final String password;
	private final Urn repositoryUrn;
	private final String preAuthenticatedDN;
	private final X509Certificate x509Certificate;
	private final JsaPrincipal jsaPrincipal;
	private final String userId;
	private final String fullName;
	private final String licenseKey;

	public Credentials(String username, String password, Urn repositoryUrn) {
		this(username, password, repositoryUrn, null, null, null);
	}

	/**
	 * The user id, full name and licence key are only known after a successful login, so this form
	 * is used once the repository has answered.
	 */
	public Credentials(String username, String password, Urn repositoryUrn, String userId, String fullName, String licenseKey) {
		this(username, password, repositoryUrn, null, null, null, userId, fullName, licenseKey);
	}

	/**
	 * Certificate credentials carry no password.
	 */
	public Credentials(String username, Urn repositoryUrn, String preAuthenticatedDN, X509Certificate x509Certificate) {
		this(username, repositoryUrn, preAuthenticatedDN, x509Certificate, null, null, null);
	}

	public Credentials(String username, Urn repositoryUrn, String preAuthenticatedDN, X509Certificate x509Certificate,
			String userId, String fullName, String licenseKey) {
		this(username, null, repositoryUrn, preAuthenticatedDN, x509Certificate, null, userId, fullName, licenseKey);
	}

	public Credentials(String username, Urn repositoryUrn, JsaPrincipal jsaPrincipal) {
		this(username, repositoryUrn, jsaPrincipal, null, null, null);
	}

	public Credentials(String username, Urn repositoryUrn, JsaPrincipal jsaPrincipal, String userId, String fullName,
			String licenseKey) {
		this(username, null, repositoryUrn, null, null, jsaPrincipal, userId, fullName, licenseKey);
	}

	/**
	 * Through the public constructors at most one kind of secret is set: a password, a DN with a
	 * certificate, or a single sign-on principal. The others stay null.
	 */
	private Credentials(String username, String password, Urn repositoryUrn, String preAuthenticatedDN,
			X509Certificate x509Certificate, JsaPrincipal jsaPrincipal, String userId, String fullName, String licenseKey) {
		this.username = username;
		this.password = password;
		this.repositoryUrn = repositoryUrn;
		this.preAuthenticatedDN = preAuthenticatedDN;
		this.x509Certificate = x509Certificate;
		this.jsaPrincipal = jsaPrincipal;
		this.userId = userId;
		this.fullName = fullName;
		this.licenseKey = licenseKey;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * @return the password, or null for certificate and single sign-on credentials
	 */
	public String getPassword() {
		return password;
	}

	public Urn getRepositoryUrn() {
		return repositoryUrn;
	}

	/**
	 * @return the subject DN of the client certificate, or null
	 */
	public String getPreAuthenticatedDN() {
		return preAuthenticatedDN;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public JsaPrincipal getJsaPrincipal() {
		return jsaPrincipal;
	}

	public String getUserId() {
		return userId;
	}

	public String getFullName() {
		return fullName;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Credentials are equal when every part is equal, so a login that brings a new password or
	 * new user details does not count as the credentials already held.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Credentials)) {
			return false;
		}
		Credentials that = (Credentials) obj;
		// Certificates are compared by their encoded form, so the same certificate loaded twice
		// still counts as equal.
		return Objects.equals(username, that.username) && Objects.equals(password, that.password)
				&& Objects.equals(repositoryUrn, that.repositoryUrn)
				&& Objects.equals(preAuthenticatedDN, that.preAuthenticatedDN)
				&& Objects.equals(x509Certificate, that.x509Certificate)
				&& Objects.equals(jsaPrincipal, that.jsaPrincipal) && Objects.equals(userId, that.userId)
				&& Objects.equals(fullName, that.fullName) && Objects.equals(licenseKey, that.licenseKey);
	}

	@Override
	public int hashCode() {
		// Only a subset of the fields that equals compares goes in here, so equal credentials
		// always hash alike. Credentials that differ only in password or licence key share a hash.
		// Adding a field here that equals does not compare would break the hashing contract.
		return Objects.hash(username, repositoryUrn, userId);
	}
}
