package com.torlavex.festival.generalservices.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import org.junit.Before;
import org.junit.Test;

public class DWAAuthenticationHandlerTest {

	/**
	 * Compared below after parsing as a TorlavexUrn, not as a plain string.
	 */
	private static final String REPOSITORY = "urn:rational:ers-r1:0";

	/** Answers every request with the status set, recording what it was asked. */
	private static class FakeVerifier implements CredentialVerifier {
		CredentialVerifier.Result.Status status = CredentialVerifier.Result.Status.SUCCESS;
		Credentials verified;

		public Result verify(Urn repositoryUrn, Credentials credentials) {
			verified = credentials;
			return result();
		}

		public Result changePassword(Urn repositoryUrn, Credentials credentials, String newPassword) {
			return result();
		}

		/**
		 * Only SUCCESS carries a user id, full name and username; failures carry the status alone.
		 */
		private Result result() {
			return status == CredentialVerifier.Result.Status.SUCCESS
					? new CredentialVerifierResult(status, "u42", "Alice Smith", "alice")
					: new CredentialVerifierResult(status);
		}
	}

	private FakeVerifier verifier;
	private DWAAuthenticationHandler handler;
	private UserSessionContext context;

	@Before
	public void setUp() {
		verifier = new FakeVerifier();
		handler = new DWAAuthenticationHandler();
		handler.setCredentialVerifier(verifier);
		context = new UserSessionContext();
	}

	@Test
	public void goodLoginFillsTheSessionContext() {
		// The last argument comes back as the licensed username.
		DWAUsernamePasswordAuthenticationToken token =
				new DWAUsernamePasswordAuthenticationToken("alice", "secret", REPOSITORY, null, false, "key-7");
		token.setSessionId("session-1");
		token.setSelectedPackage(PackageManager.UserPackage.EDITOR);

		handler.doAuthentication(context, token);

		assertEquals("secret", verifier.verified.getPassword());
		assertEquals(1, context.getCredentials().size());
		Credentials credentials = context.getCredentials().get(0);
		assertEquals("alice", credentials.getUsername());
		assertEquals("secret", credentials.getPassword());
		assertEquals(new TorlavexUrn(REPOSITORY), credentials.getRepositoryUrn());
		assertEquals("u42", credentials.getUserId());
		assertEquals("Alice Smith", credentials.getFullName());
		assertEquals("alice", context.getUsername());
		assertEquals("key-7", context.getLicensedUsername());
		assertEquals("session-1", context.getUniversalSessionIdentifier());
		assertFalse(context.isLicenseRequired());
		assertEquals(PackageManager.UserPackage.EDITOR, context.getCurrentPackage());
		// A CSRF token is made only for a good login; the failure test expects none.
		assertNotNull(context.getCsrfToken());
	}

	@Test
	public void eachFailureStatusEndsInItsException() {
		// Covers every status except SUCCESS, so any new status must also end in a
		// LoginFailedException.
		for (CredentialVerifier.Result.Status status : CredentialVerifier.Result.Status.values()) {
			if (status == CredentialVerifier.Result.Status.SUCCESS) {
				continue;
			}
			verifier.status = status;
			try {
				handler.doAuthentication(context, new DWAUsernamePasswordAuthenticationToken("alice", "bad", REPOSITORY));
				fail("login accepted with " + status);
			} catch (LoginFailedException e) {
				assertEquals(status, e.getReason());
				// Only FAILED_USERNAME_REQUIRED gives the UsernameRequiredException subclass.
				assertEquals(status == CredentialVerifier.Result.Status.FAILED_USERNAME_REQUIRED,
						e instanceof UsernameRequiredException);
			}
			// The same context is reused on each pass, so this also shows that earlier failures
			// left no credentials or token behind.
			assertTrue(context.getCredentials().isEmpty());
			assertNull(context.getCsrfToken());
		}
	}

	@Test
	public void refusedPasswordChangeIsNotReportedAsALoginFailure() {
		verifier.status = CredentialVerifier.Result.Status.FAILED_PASSWORD_POLICY;
		try {
			// The fourth argument makes this a password change; its refusal is reported as
			// PasswordChangeFailedException with the verifier's status.
			handler.doAuthentication(context, new DWAUsernamePasswordAuthenticationToken("alice", "old", REPOSITORY, "new"));
			fail("password change accepted");
		} catch (PasswordChangeFailedException e) {
			assertEquals(CredentialVerifier.Result.Status.FAILED_PASSWORD_POLICY, e.getReason());
		}
		assertTrue(context.getCredentials().isEmpty());
	}
}
