package com.torlavex.festival.generalservices.authentication.oauth.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.oauth.common.signature.SharedConsumerSecret;
import org.springframework.security.oauth.consumer.BaseProtectedResourceDetails;
import org.springframework.security.oauth.consumer.InMemoryProtectedResourceDetailsService;
import org.springframework.security.oauth.consumer.ProtectedResourceDetails;
import org.springframework.security.oauth.consumer.token.OAuthConsumerToken;

/**
 * A signed POST through the consumer support, against a local server that refuses it.
 */
public class DWAOAuthConsumerSupportTest {

	private HttpServer server;
	private final Map<String, String> received = new HashMap<String, String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port on loopback; a backlog of 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/friend", exchange -> {
			received.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			// The body is recorded as UTF-8 text so it can be compared with the expected form
			// parameters.
			received.put("body", body.toString(StandardCharsets.UTF_8.name()));
			byte[] answer = "not a friend".getBytes(StandardCharsets.UTF_8);
			// Refuses with 403 and the exact body length, so the client has an error body to read.
			exchange.sendResponseHeaders(403, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void refusedPostComesBackAsAResponseWithItsBody() throws Exception {
		BaseProtectedResourceDetails details = new BaseProtectedResourceDetails();
		details.setId("jazz");
		details.setConsumerKey("key");
		details.setSharedSecret(new SharedConsumerSecret("secret"));
		details.setSignatureMethod("HMAC-SHA1");
		details.setAcceptsAuthorizationHeader(true);
		// This extra parameter is expected in the POST body as id=f1.
		details.setAdditionalParameters(Collections.singletonMap("id", "f1"));
		InMemoryProtectedResourceDetailsService detailsService = new InMemoryProtectedResourceDetailsService();
		detailsService.setResourceDetailsStore(Collections.<String, ProtectedResourceDetails>singletonMap("jazz", details));
		DWAOAuthConsumerSupport support = new DWAOAuthConsumerSupport();
		support.setProtectedResourceDetailsService(detailsService);
		OAuthConsumerToken token = new OAuthConsumerToken();
		token.setAccessToken(true);
		token.setValue("");
		token.setSecret("");
		token.setResourceId("jazz");

		ProtectedResourceResponse response = support.getProtectedResource(
				new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/friend"), token, "POST", true);

		assertEquals(403, response.getResponseCode());
		// The body comes back with a newline after its last line, though the server sent none.
		assertEquals("not a friend\n", response.getContentBody());
		assertEquals("id=f1", received.get("body"));
		// The signature travels in the Authorization header, as the details allow, not in the
		// body.
		assertTrue(received.get("authorization"), received.get("authorization").startsWith("OAuth "));
		assertTrue(received.get("authorization"), received.get("authorization").contains("oauth_signature="));
	}
}
