package com.torlavex.festival.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.authentication.DWAUsernamePasswordAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.PasswordChangeFailedException;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class DWAUsernamePasswordAuthenticationProcessingFilterTest {

	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();

	/** A login request with the given parameters and a session backed by sessionAttributes. */
	private HttpServletRequest request(final Map<String, String> parameters) {
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getAttribute": return sessionAttributes.get(args[0]);
						case "setAttribute": sessionAttributes.put((String) args[0], args[1]); return null;
						case "getId": return "session-1";
						default: return null;
					}
				});
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getParameter": return parameters.get(args[0]);
						case "getSession": return session;
						default: return null;
					}
				});
	}

	private DWAUsernamePasswordAuthenticationToken createToken(String newPassword, String confirmPassword) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("j_username", "alice");
		parameters.put("j_password", "old");
		parameters.put("dwa_repository_value", "urn:rational:ers-r1:0");
		parameters.put("newpassword", newPassword);
		parameters.put("confirmpassword", confirmPassword);
		return (DWAUsernamePasswordAuthenticationToken) new DWAUsernamePasswordAuthenticationProcessingFilter()
				.createAuthenticationToken(request(parameters));
	}

	@Test
	public void mismatchedConfirmationRefusesThePasswordChange() {
		try {
			createToken("new", "newer");
			fail("password change accepted");
		} catch (PasswordChangeFailedException e) {
			assertEquals(CredentialVerifier.Result.Status.FAILED_NEW_PASSWORD_MISMATCH, e.getReason());
		}
		assertEquals(CredentialVerifier.Result.Status.FAILED_NEW_PASSWORD_MISMATCH,
				sessionAttributes.get(DWAAuthenticationProcessingFilter.DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME));
	}

	@Test
	public void matchingConfirmationPutsTheNewPasswordInTheToken() {
		DWAUsernamePasswordAuthenticationToken token = createToken("new", "new");

		assertEquals("new", token.getNewPassword());
	}
}
