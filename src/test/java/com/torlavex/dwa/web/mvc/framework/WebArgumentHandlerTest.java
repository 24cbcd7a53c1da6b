package com.torlavex.dwa.web.mvc.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * Argument resolution by WebArgumentHandler for JSON request bodies and for the request details.
 */
public class WebArgumentHandlerTest {

	/** A controller method taking a JSON request body. */
	public void handle(JSONObject body) {
	}

	/** A controller method taking the request details (method, URL, body, ...). */
	public void handleDetails(KeyValueStringStore requestDetails) {
	}

	private Object resolveBody(final String body) throws Exception {
		// Proxy request that answers only getReader, with the given body. Every other method
		// returns null, so a JSONObject parameter must resolve from the reader alone.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getReader".equals(method.getName())
						? new BufferedReader(new StringReader(body)) : null);
		// Parameter 0 of handle(JSONObject); its type selects the JSON-body path.
		MethodParameter parameter = new MethodParameter(getClass().getMethod("handle", JSONObject.class), 0);
		return new WebArgumentHandler().resolveArgument(parameter, new ServletWebRequest(request));
	}

	@Test
	public void jsonBodyIsParsedIntoAJsonObject() throws Exception {
		JSONObject json = (JSONObject) resolveBody("{\"name\": \"Planner\",\n \"secret\": \"s3\"}");

		assertEquals("Planner", json.get("name"));
		assertEquals("s3", json.get("secret"));
		assertEquals(2, json.keySet().size());
	}

	@Test
	public void malformedJsonBodyIsRefused() throws Exception {
		try {
			// A body cut off after the first key must raise InternalException. Any other exception
			// fails the test.
			resolveBody("{\"name\": ");
			fail("malformed body accepted");
		} catch (InternalException e) {
			// expected
		}
	}

	@Test
	public void requestBodyReachesEveryResolutionOfTheRequestDetails() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("PUT", "/dwa/rm/dxl/countObjects");
		request.setContent("<rdf:RDF/>".getBytes("UTF-8"));
		MethodParameter parameter = new MethodParameter(
				getClass().getMethod("handleDetails", KeyValueStringStore.class), 0);
		// Makes the parameter name available to the handler.
		parameter.initParameterNameDiscovery(new DefaultParameterNameDiscoverer());
		WebArgumentHandler handler = new WebArgumentHandler();

		// Spring MVC's adapter resolves the argument once to see that it is supported, then once for the call
		for (int i = 0; i < 2; i++) {
			// Both passes must see the body and the method, so the body must not be consumed by
			// the first resolution.
			KeyValueStringStore details = (KeyValueStringStore) handler.resolveArgument(parameter,
					new ServletWebRequest(request));
			assertEquals("<rdf:RDF/>", details.getValue("requestContent"));
			assertEquals("PUT", details.getValue("requestMethod"));
		}
	}
}
