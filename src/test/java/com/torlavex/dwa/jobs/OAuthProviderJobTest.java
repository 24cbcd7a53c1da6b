package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.oauth.provider.token.OAuthAccessProviderToken;
import org.springframework.security.oauth.provider.token.OAuthProviderToken;

import com.torlavex.dwa.web.mvc.filter.oauth.provider.DWAInMemoryProviderTokenServices;
import com.torlavex.festival.distributedsupport.OAuthTokenStoreBuilder;

/**
 * The OAuth 1.0a provider. A consumer registered through /oauth/request-consumer-key goes through the
 * three-legged dance (signed with HMAC-SHA1 here), the functional user's consumer signs two-legged requests,
 * and tokens outlive the memory of the token services through the Derby store.
 */
public class OAuthProviderJobTest extends JobTestSupport
{
	/**
	 * The signature base string contains SERVER + path, so this must equal the URL the provider
	 * rebuilds from the request, or every signature fails.
	 */
	private static final String SERVER = "http://localhost:8080" + CONTEXT_PATH;
	private static final String OBJECT = "urn:rational:ers-00000000000000a1:1-00000000000000a1-O-2-00000003";

	@Test
	public void threeLeggedDanceAnswersAsTheAuthorisingUser() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		MockHttpServletResponse registered = postJson(alice, "/oauth/request-consumer-key",
				"{\"name\":\"job test client\",\"secret\":\"client-secret\"}");
		assertEquals(200, registered.getStatus());
		// Pulls the value of "key" out of the JSON answer. UUID.fromString below throws unless the
		// key has UUID form.
		String key = registered.getContentAsString().replaceAll(".*\"key\":\"([^\"]+)\".*", "$1");
		UUID.fromString(key);

		// request token
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("oauth_callback", "http://client.example/cb");
		// Token null: no oauth_token parameter. Token secret "": the signing key ends in "&".
		MockHttpServletResponse response = signed("POST", "/oauth-request-token", key, "client-secret", null, "", extra);
		assertEquals(200, response.getStatus());
		Map<String, String> requestToken = form(response.getContentAsString());
		assertEquals("true", requestToken.get("oauth_callback_confirmed"));

		// bob, not logged in, is sent to the login page, which brings him back to the authorisation
		MockHttpServletRequest authorize = request("GET", "/oauth-authorize-token");
		authorize.addParameter("oauth_token", requestToken.get("oauth_token"));
		// A fresh session with nobody logged in.
		MockHttpServletResponse loginPage = send(authorize, new MockHttpSession());
		assertEquals("/oauth/oauth_login.jsp?authentication_error=1", loginPage.getForwardedUrl());
		MockHttpSession bob = login("bob", "bob-pw");
		authorize = request("GET", "/oauth-authorize-token");
		authorize.addParameter("oauth_token", requestToken.get("oauth_token"));
		// Bob's login session is reused, so he is taken straight to the client's callback carrying
		// the request token.
		String callback = send(authorize, bob).getRedirectedUrl();
		assertTrue(callback, callback.startsWith("http://client.example/cb?oauth_token=" + requestToken.get("oauth_token")));
		String verifier = form(callback.substring(callback.indexOf('?') + 1)).get("oauth_verifier");
		assertNotNull(verifier);

		// access token
		extra.clear();
		extra.put("oauth_verifier", verifier);
		response = signed("POST", "/oauth-access-token", key, "client-secret", requestToken.get("oauth_token"),
				requestToken.get("oauth_token_secret"), extra);
		assertEquals(200, response.getStatus());
		Map<String, String> accessToken = form(response.getContentAsString());
		// The access token is looked up in the token services bean to confirm it was issued for
		// bob, the authorising user, not alice.
		OAuthProviderToken stored = bean("oauthTokenServices", DWAInMemoryProviderTokenServices.class)
				.getToken(accessToken.get("oauth_token"));
		assertTrue(stored.isAccessToken());
		assertEquals("bob", ((OAuthAccessProviderToken)stored).getUserAuthentication().getName());

		// a protected OSLC request signed with the access token, answered for bob
		response = signed("GET", "/rm/acp/" + OBJECT, key, "client-secret", accessToken.get("oauth_token"),
				accessToken.get("oauth_token_secret"), null);
		assertEquals(200, response.getStatus());
		assertEquals("true", response.getContentAsString().trim());

		// the same request with the wrong token secret
		response = signed("GET", "/rm/acp/" + OBJECT, key, "client-secret", accessToken.get("oauth_token"), "wrong", null);
		assertEquals(401, response.getStatus());
		assertEquals("OAuth realm=\"DWA\"", response.getHeader("WWW-Authenticate"));
	}

	@Test
	public void badSignatureAndUnknownConsumerAreRefused() throws Exception
	{
		Map<String, String> callback = new HashMap<String, String>();
		callback.put("oauth_callback", "oob");
		// A known consumer with a wrong secret, then an unknown consumer below; both get the same
		// 401 and challenge.
		MockHttpServletResponse response = signed("POST", "/oauth-request-token", "LQE Functional User Key", "not-the-secret",
				null, "", callback);
		assertEquals(401, response.getStatus());
		assertEquals("OAuth realm=\"DWA\"", response.getHeader("WWW-Authenticate"));

		response = signed("POST", "/oauth-request-token", "no-such-consumer", "lqe-secret", null, "", callback);
		assertEquals(401, response.getStatus());
		assertEquals("OAuth realm=\"DWA\"", response.getHeader("WWW-Authenticate"));
	}

	@Test
	public void consumerKeyRequestNeedsASecret() throws Exception
	{
		MockHttpServletResponse response = postJson(login("alice", "alice-pw"), "/oauth/request-consumer-key",
				"{\"name\":\"no secret\"}");
		assertEquals(400, response.getStatus());
	}

	@Test
	public void functionalUserConsumerSignsTwoLegged() throws Exception
	{
		// Two-legged: oauth_token is sent empty and the token secret is "".
		MockHttpServletResponse response = signed("GET", "/rm/trs2", "LQE Functional User Key", "lqe-secret", "", "", null);
		assertEquals(200, response.getStatus());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("trs2:TrackedResourceSet"));

		response = signed("GET", "/rm/trs2", "LQE Functional User Key", "not-the-secret", "", "", null);
		assertEquals(401, response.getStatus());
	}

	@Test
	public void tokenOutlivesTheMemoryOfTheTokenServices() throws Exception
	{
		DWAInMemoryProviderTokenServices services = bean("oauthTokenServices", DWAInMemoryProviderTokenServices.class);
		String value = services.createUnauthorizedRequestToken("LQE Functional User Key", "oob").getValue();

		// token services that start with an empty memory over the same Derby store, as after a restart
		DWAInMemoryProviderTokenServices restarted = new DWAInMemoryProviderTokenServices();
		restarted.setOopTokenStore(bean("oAuthTokenStoreBuilder", OAuthTokenStoreBuilder.class));
		OAuthProviderToken read = restarted.getToken(value);
		assertEquals("LQE Functional User Key", read.getConsumerKey());
		assertEquals(value, read.getValue());
		// A token value never issued reads back as null from the store.
		assertNull(bean("oAuthTokenStoreBuilder", OAuthTokenStoreBuilder.class).getToken(UUID.randomUUID().toString()));
	}

	/** Sends a request signed as OAuth 1.0a with HMAC-SHA1 (token null: none; "" : two-legged). */
	private static MockHttpServletResponse signed(String method, String path, String key, String secret, String token,
			String tokenSecret, Map<String, String> extra) throws Exception
	{
		// A TreeMap keeps the parameters sorted by name, the order the OAuth signature base string
		// requires.
		Map<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", key);
		oauth.put("oauth_nonce", UUID.randomUUID().toString());
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		// OAuth timestamps are in seconds, not milliseconds.
		oauth.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");
		if (token != null) {
			oauth.put("oauth_token", token);
		}
		if (extra != null) {
			// Extra parameters are added before signing, so oauth_callback and oauth_verifier are
			// signed too. An extra entry with the same name replaces the default.
			oauth.putAll(extra);
		}
		StringBuilder normalised = new StringBuilder();
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			normalised.append(normalised.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
		}
		// Method, URL and parameter string joined by "&". The parameter string is encoded a second
		// time as a whole.
		String base = method + "&" + enc(SERVER + path) + "&" + enc(normalised.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is enc(consumer secret) + "&" + enc(token secret); tokenSecret must not be null,
		// and "" stands for no token.
		mac.init(new SecretKeySpec((enc(secret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		// Added only after the base string is built, so the signature is not part of what it
		// signs.
		oauth.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
		StringBuilder header = new StringBuilder("OAuth realm=\"DWA\"");
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			header.append(", ").append(e.getKey()).append("=\"").append(enc(e.getValue())).append('"');
		}
		MockHttpServletRequest request = request(method, path);
		request.addHeader("Authorization", header.toString());
		request.addHeader("Accept", path.startsWith("/rm/acp") ? "text/plain" : "text/turtle");
		// No session is passed: the request is authenticated by the Authorization header alone.
		return send(request, null);
	}

	private static String enc(String s) throws Exception
	{
		// URLEncoder does form encoding, while OAuth needs percent-encoding: "a b*~" becomes
		// "a+b*%7E" and then "a%20b%2A~".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static Map<String, String> form(String body) throws Exception
	{
		Map<String, String> values = new HashMap<String, String>();
		// Each pair must contain "="; only values are decoded, and a repeated name keeps its last
		// value.
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}
}
