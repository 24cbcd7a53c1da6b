package com.torlavex.festival.generalservices.authentication;

/**
 * A verification result as the repository reports it.
 */
public class CredentialVerifierResult implements CredentialVerifier.Result {

	/**
	 * The user detail fields stay null for a failure result, so only the status can be relied on
	 * there.
	 */
	private final Status status;
	private final String userId;
	private final String fullName;
	private final String userName;

	/**
	 * A result without user details, as for a failure.
	 */
	public CredentialVerifierResult(Status status) {
		this(status, null, null, null);
	}

	/**
	 * The user details are stored as given; nothing here checks them against the status.
	 */
	public CredentialVerifierResult(Status status, String userId, String fullName, String userName) {
		this.status = status;
		this.userId = userId;
		this.fullName = fullName;
		this.userName = userName;
	}

	public Status getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	public String getFullName() {
		return fullName;
	}

	public String getUserName() {
		return userName;
	}
}
