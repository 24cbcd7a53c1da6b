package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.security.context.HttpSessionContextIntegrationFilter;
import org.springframework.security.context.SecurityContext;

import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.session.DWASSOJsaServlet;

/**
 * Form login, certificate login, single sign-on switched off, the current user.
 */
public class LoginJobTest extends JobTestSupport
{
	/**
	 * The session attribute under which a failed login leaves its reason.
	 */
	private static final String LAST_FAILURE = "DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME";

	/** Self-signed certificates with subject "CN=alice, O=Stand-in" (seeded in stubs/ers/seed.xml) and "CN=carol, O=Stand-in" (not). */
	private static final String[] CERTIFICATES = {
		"-----BEGIN CERTIFICATE-----\n"
			+ "MIICJDCCAY2gAwIBAgIUNGltUtvKsx1IuUAQey2cEW4R5HMwDQYJKoZIhvcNAQEL\n"
			+ "BQAwIzERMA8GA1UECgwIU3RhbmQtaW4xDjAMBgNVBAMMBWFsaWNlMCAXDTI2MTIx\n"
			+ "MjE0MDUyMloYDzIxMjYxMTE4MTQwNTIyWjAjMREwDwYDVQQKDAhTdGFuZC1pbjEO\n"
			+ "MAwGA1UEAwwFYWxpY2UwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMliw34v\n"
			+ "aRd0b4QKtZWjAR1fVwPiwRAmyVFGhXBH3Zi5wvCPTXUP1Ca/3QSYIeDofjaFDXfz\n"
			+ "S76G1fouFQoRao5zPeNm2npV+wg3ywWzZed4rSbnQS3K/0cC8dDoHl561XwR8OMv\n"
			+ "heP0jtY+BHt47q2RcTMIBJMcyZXPHf6PUjWVAgMBAAGjUzBRMB0GA1UdDgQWBBTA\n"
			+ "d9uDKdA6OLqIBZz1TP+MquWXNzAfBgNVHSMEGDAWgBTAd9uDKdA6OLqIBZz1TP+M\n"
			+ "quWXNzAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA4GBAE8tgUzvUYBK\n"
			+ "vSK/OF5YwEEUFODjPMBc2/uyk5AIfRENJFV9U0V7ExQ8TT57SurrjoGgnG/nNkzw\n"
			+ "RvWtpqd7WSq4xysIoULwhPhunIccQ9pi13LA+OAEo3mbhUK9gQUzON7GPYY3+mPY\n"
			+ "9ds42IkIoERgMy3FQIrHUMo4UN4spRVx\n"
			+ "-----END CERTIFICATE-----\n",
		"-----BEGIN CERTIFICATE-----\n"
			+ "MIICJDCCAY2gAwIBAgIUNtoKuCJUeEhc1Nssdx6eC8uX0c0wDQYJKoZIhvcNAQEL\n"
			+ "BQAwIzERMA8GA1UECgwIU3RhbmQtaW4xDjAMBgNVBAMMBWNhcm9sMCAXDTI2MTIx\n"
			+ "MjE0MDUyMloYDzIxMjYxMTE4MTQwNTIyWjAjMREwDwYDVQQKDAhTdGFuZC1pbjEO\n"
			+ "MAwGA1UEAwwFY2Fyb2wwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAJ9gdf9n\n"
			+ "ZyGd6PbsUKggVWcgmQ+aPbs2eQRXic5rZtdrrb0KTloh1kA/jBbuZjVxoDJbPPB4\n"
			+ "omvE0gtGfBvDqjhnBxycXL60DBeKf0i9t6/iFg261ev2rXH9x+o5ORsaiE4rdxgU\n"
			+ "eImwZinD6RAQTza37VUZNFM+LWDFLRo+41VzAgMBAAGjUzBRMB0GA1UdDgQWBBQh\n"
			+ "AGqHC/PsZKtZ3dIa6/i3H6elmDAfBgNVHSMEGDAWgBQhAGqHC/PsZKtZ3dIa6/i3\n"
			+ "H6elmDAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA4GBAJIBAOsW7C3D\n"
			+ "I9ZDzIPA1g+9ryLXj6FCIm7UUaElM4MaL6vrxqL/Clir+Twc85YbG/sbeV5MtqLf\n"
			+ "+20eX48Zv7gSah5U+AW+fvCY7EosoHbnEP1XDDoID/N+MTfdD8Yb3ei+V9xsgDj2\n"
			+ "sDQh0cqH8iRGFjYq8xVd8QFVj7b62MtJ\n"
			+ "-----END CERTIFICATE-----\n" };

	/** One login request on a session, and the session it leaves (a login replaces the session). */
	private static final class Attempt
	{
		final MockHttpServletResponse response;
		final MockHttpSession session;

		Attempt(MockHttpServletRequest request, MockHttpSession session) throws Exception
		{
			// The session is read only after the request is sent, because the login may replace
			// the session passed in. request.getSession() then gives the one it left.
			this.response = send(request, session);
			this.session = (MockHttpSession)request.getSession();
		}

		String user()
		{
			// This is Spring Security's context in the session. The result is null when there is
			// no context or no authentication.
			SecurityContext context = (SecurityContext)session.getAttribute(
					HttpSessionContextIntegrationFilter.SPRING_SECURITY_CONTEXT_KEY);
			return context == null || context.getAuthentication() == null ? null : context.getAuthentication().getName();
		}
	}

	/** The program's form login; parameters with a null value are left out. */
	private static Attempt formLogin(MockHttpSession session, String... nameValuePairs) throws Exception
	{
		MockHttpServletRequest request = request("POST", "/j_spring_security_check");
		// Pairs are read two at a time and a trailing odd name is ignored. Null values are skipped
		// so one argument list can leave fields out (see the attempts table).
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			if (nameValuePairs[i + 1] != null) {
				request.addParameter(nameValuePairs[i], nameValuePairs[i + 1]);
			}
		}
		return new Attempt(request, session);
	}

	/** The login page's text for the failure reason the login left in the session (as welcome.jsp shows it). */
	private static String failureMessage(MockHttpSession session) throws Exception
	{
		Object reason = session.getAttribute(LAST_FAILURE);
		// Any other value would fail the cast below; the assertion reports what was found instead.
		assertTrue("failure reason is a globalisation key: " + reason, reason instanceof GlobalisationKey);
		return bean("messageSource", FestivalMessageSource.class).getMessage((GlobalisationKey)reason);
	}

	// ---------------------------------------------------------------- form login

	@Test
	public void formLoginOpensASessionWhoseTokenServesEveryLaterCall() throws Exception
	{
		Attempt login = formLogin(new MockHttpSession(), "j_username", "alice", "j_password", "alice-pw");
		assertEquals("/dwa/dwa.jsp", login.response.getRedirectedUrl());
		assertEquals("alice", login.user());

		// the browser client sends dwa.jsp's token as the header and the parameter; the session's copy
		// serves the first call only (CsrfTokenFilter drops it), the parameter every later one
		String token = (String)login.session.getAttribute("DWA_TOKEN");
		assertNotNull(token);
		// Twice: the first call is served by the session's copy of the token, the second by the
		// parameter alone.
		for (int i = 0; i < 2; i++) {
			MockHttpServletRequest request = request("POST", "/json/doors/currentuser/getUserInfo");
			request.addHeader("DWA_TOKEN", token);
			request.addParameter("DWA_TOKEN", token);
			MockHttpServletResponse info = send(request, login.session);
			assertEquals(200, info.getStatus());
			assertTrue(info.getContentAsString(), info.getContentAsString().contains("\"userFullName\":\"Alice Smith\""));
		}
		// The first call removed the session's copy.
		assertNull(login.session.getAttribute("DWA_TOKEN"));
		MockHttpServletRequest headerOnly = request("POST", "/json/doors/currentuser/getUserInfo");
		headerOnly.addHeader("DWA_TOKEN", token);
		// With the session's copy gone, a header without the parameter is refused.
		assertEquals(400, send(headerOnly, login.session).getStatus());

		// CsrfTokenFilter: a JSON call with another token is refused
		MockHttpServletRequest forged = request("POST", "/json/doors/currentuser/getUserInfo");
		forged.addHeader("DWA_TOKEN", "forged");
		forged.addParameter("DWA_TOKEN", "forged");
		// A forged token is refused even on a logged-in session.
		assertEquals(400, send(forged, login.session).getStatus());
	}

	@Test
	public void wrongPasswordUnknownUserAndPasswordMistakesAreRefusedWithTheirReason() throws Exception
	{
		// Columns: user, password, new password, confirmation (null leaves the field out),
		// expected status, expected message. An empty new password gives
		// FAILED_NEW_PASSWORD_REQUIRED; a null one sends no field at all.
		String[][] attempts = {
			{ "alice", "wrong", null, null, "FAILED_BAD_CREDENTIALS", "The user name or password is not correct." },
			{ "nobody", "x", null, null, "FAILED_BAD_CREDENTIALS", "The user name or password is not correct." },
			{ "alice", "alice-pw", "new-pw", "other-pw", "FAILED_NEW_PASSWORD_MISMATCH",
				"The new password and its confirmation do not match." },
			{ "alice", "alice-pw", "", null, "FAILED_NEW_PASSWORD_REQUIRED", "A new password is required." } };
		for (String[] a : attempts) {
			Attempt login = formLogin(new MockHttpSession(), "j_username", a[0], "j_password", a[1], "newpassword", a[2],
					"confirmpassword", a[3]);
			assertEquals(a[4], "/dwa/welcome/welcome.jsp?login_error=1", login.response.getRedirectedUrl());
			assertNull(login.user());
			// The attribute holds the CredentialVerifier status, matched here by its name.
			assertEquals(CredentialVerifier.Result.Status.valueOf(a[4]), login.session.getAttribute(LAST_FAILURE));
			assertEquals(a[5], failureMessage(login.session));
		}
	}

	@Test
	public void passwordChangeTakesEffectInTheRepository() throws Exception
	{
		// bob's password is changed and changed back, so other tests still log in with it
		Attempt change = formLogin(new MockHttpSession(), "j_username", "bob", "j_password", "bob-pw",
				"newpassword", "bob-pw2", "confirmpassword", "bob-pw2");
		// The finally block restores bob's password even when an assertion fails.
		try {
			assertEquals("bob", change.user());
			// The old password no longer works once the change is made.
			assertNull(formLogin(new MockHttpSession(), "j_username", "bob", "j_password", "bob-pw").user());
		} finally {
			Attempt back = formLogin(new MockHttpSession(), "j_username", "bob", "j_password", "bob-pw2",
					"newpassword", "bob-pw", "confirmpassword", "bob-pw");
			assertEquals("bob", back.user());
			// the sessions logged in with a changed password are closed
			post(change.session, "/json/doors/currentuser/closeSession");
			post(back.session, "/json/doors/currentuser/closeSession");
		}
	}

	@Test
	public void anotherUsersLoginOverALoggedInSessionNeedsForceLogin() throws Exception
	{
		MockHttpSession session = login("alice", "alice-pw");
		Attempt refused = formLogin(session, "j_username", "bob", "j_password", "bob-pw");
		// Without force_login the second login is turned away and alice stays logged in.
		assertEquals("/dwa/welcome/welcome.jsp", refused.response.getRedirectedUrl());
		assertEquals("alice", refused.user());

		Attempt forced = formLogin(session, "j_username", "bob", "j_password", "bob-pw", "force_login", "true");
		assertEquals("/dwa/dwa.jsp", forced.response.getRedirectedUrl());
		assertEquals("bob", forced.user());
	}

	@Test
	public void logOutEndsTheSession() throws Exception
	{
		MockHttpSession session = login("alice", "alice-pw");
		assertEquals("/dwa/welcome/welcome.jsp?logout=1", get(session, "/j_spring_security_logout", null).getRedirectedUrl());
		assertTrue(session.isInvalid());
	}

	// ---------------------------------------------------------------- certificate login

	private static Attempt certificateLogin(String pem) throws Exception
	{
		// The certificate goes in the request attribute a servlet container fills from the TLS
		// handshake. A null pem leaves it out.
		MockHttpServletRequest request = request("GET", "/j_spring_security_x509_check");
		if (pem != null) {
			X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
			request.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] { certificate });
		}
		return new Attempt(request, new MockHttpSession());
	}

	@Test
	public void certificateOfAKnownSubjectLogsIn() throws Exception
	{
		Attempt login = certificateLogin(CERTIFICATES[0]);
		assertEquals("/dwa/dwa.jsp", login.response.getRedirectedUrl());
		assertEquals("alice", login.user());
		String info = post(login.session, "/json/doors/currentuser/getUserInfo").getContentAsString();
		assertTrue(info, info.contains("\"userFullName\":\"Alice Smith\""));
	}

	@Test
	public void certificateOfAnUnknownSubjectIsRefusedAndNoCertificateGoesOnToFormLogin() throws Exception
	{
		Attempt unknown = certificateLogin(CERTIFICATES[1]);
		// An unknown subject fails like a bad form login.
		assertEquals("/dwa/welcome/welcome.jsp?login_error=1", unknown.response.getRedirectedUrl());
		assertNull(unknown.user());

		// continue.authentication.if.certificate.not.found (on by default): the chain goes on and ends at the login form
		Attempt none = certificateLogin(null);
		// With no certificate the redirect is an absolute URL to the login form, built from the
		// mock request's default host and port.
		assertEquals("http://localhost:8080/dwa/welcome/welcome.jsp", none.response.getRedirectedUrl());
		assertNull(none.user());
	}

	// ---------------------------------------------------------------- single sign-on (off by default)

	@Test
	public void singleSignOnIsOffSoItsFiltersPassAndJsaIsNotAvailable() throws Exception
	{
		assertFalse(bean("ssoUtils", SSOUtils.class).isSSOEnabled());
		// the SSO filters are in the chain of every logged-in call: with SSO off the call is served
		MockHttpSession session = login("alice", "alice-pw");
		assertEquals(200, post(session, "/json/doors/currentuser/getUserInfo").getStatus());

		MockHttpServletRequest request = request("GET", "/jsa/authenticate");
		// The servlet is called directly, outside the filter chain. With single sign-on off it
		// answers 501.
		DWASSOJsaServlet jsa = new DWASSOJsaServlet();
		jsa.init(new MockServletConfig(request.getServletContext(), "jsa"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		jsa.service(request, response);
		assertEquals(501, response.getStatus());
		assertEquals("Single sign-on is not available", response.getErrorMessage());
	}

	// ---------------------------------------------------------------- current user

	@Test
	public void currentUserInfoPackageAndCloseSession() throws Exception
	{
		MockHttpSession session = login("alice", "alice-pw");
		// An exact match, so field order and the repository URN must stay as they are.
		assertEquals("{\"user\":\"alice\",\"userFullName\":\"Alice Smith\",\"pack\":\"Review\","
				+ "\"repositoryUrn\":\"urn:rational:ers-00000000000000a1:\"}",
				post(session, "/json/doors/currentuser/getUserInfo").getContentAsString());

		// Edit needs a licence, which the licence stand-in refuses: setPackageErrorView with the reason
		String edit = post(session, "/json/doors/currentuser/setPackage", "pack", "Edit").getContentAsString();
		// The refused package leaves "Review" in place and reports success false.
		assertTrue(edit, edit.startsWith("{\"pack\":\"Review\",\"success\":\"false\""));
		assertTrue(edit, edit.contains("\"msgKey\":\"LICENCE_UNAVAILABLE\""));
		// an unknown or a missing package leaves the package as it is
		for (String answer : new String[] {
				post(session, "/json/doors/currentuser/setPackage", "pack", "Bogus").getContentAsString(),
				post(session, "/json/doors/currentuser/setPackage").getContentAsString() }) {
			// An unknown or missing package still answers success true.
			assertTrue(answer, answer.startsWith("{\"pack\":\"Review\",\"success\":\"true\""));
		}

		MockHttpServletResponse closed = post(session, "/json/doors/currentuser/closeSession");
		assertEquals("close session invoked", closed.getContentAsString().trim());
		assertTrue(session.isInvalid());
	}
}
