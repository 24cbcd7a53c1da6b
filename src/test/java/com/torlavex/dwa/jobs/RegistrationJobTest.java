package com.torlavex.dwa.jobs;

import static com.torlavex.dwa.jobs.LinkDiscoveryJobTest.partner;
import static com.torlavex.dwa.jobs.LinkDiscoveryJobTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;

/**
 * Registration with a partner server: POST /public/registration, JazzRegistrationProcessor posting the
 * application's consumer back to the partner through BaseOAuthAuthentication (OAuth 1.0a, HMAC-SHA1). The
 * partner stand-in (stubs/partner) accepts it only when signed with the key and secret it issued
 * (partner.consumer.key / partner.consumer.secret, defaults dwa-partner-key / dwa-partner-secret).
 */
public class RegistrationJobTest extends JobTestSupport
{
	/**
	 * Registration is sent without a session. Key, title and partner are fixed, so only the
	 * signing secret differs between the tests.
	 */
	private static MockHttpServletResponse register(String appId, String secret) throws Exception
	{
		return post(null, "/public/registration", "rooturl", partner(), "title", "Stand-in Change Management", "key",
				"dwa-partner-key", "secret", secret, "appId", appId);
	}

	@Test
	public void signedRegistrationIsAcceptedByThePartner() throws Exception
	{
		// nanoTime makes the appId unique per run, so the friends list cannot match an earlier
		// registration.
		String appId = "dwa-" + System.nanoTime();
		MockHttpServletResponse response = register(appId, "dwa-partner-secret");
		assertEquals(200, response.getStatus());
		assertTrue(response.getContentType(), response.getContentType().startsWith("application/rdf+xml"));
		String consumerKey = ConfigurationImpl.getInstance()
				.getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_CONSUMER_KEY);
		// The partner lists each accepted registration as a line "appId consumerKey". The newline
		// requires the whole key to match.
		assertTrue(read(partner() + "/friends").contains(appId + " " + consumerKey + "\n"));
	}

	@Test
	public void registrationSignedWithAWrongSecretIsRefusedByThePartner() throws Exception
	{
		String appId = "dwa-" + System.nanoTime();
		// The registration is answered 200 even when the partner refuses it. The refusal shows
		// only as the missing entry in the friends list.
		assertEquals(200, register(appId, "not-the-secret").getStatus());
		assertFalse(read(partner() + "/friends").contains(appId));
	}

	@Test
	public void onlyPostRegisters() throws Exception
	{
		MockHttpServletRequest request = request("GET", "/public/registration");
		request.addHeader("Accept", "application/rdf+xml");
		MockHttpServletResponse response = send(request, null);
		assertEquals(405, response.getStatus());
		// Allow names POST alone.
		assertEquals("POST", response.getHeader("Allow"));
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("Unsupported request method"));
	}
}
