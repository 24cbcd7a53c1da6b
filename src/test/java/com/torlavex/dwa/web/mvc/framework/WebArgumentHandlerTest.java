package com.torlavex.dwa.web.mvc.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.torlavex.festival.generalservices.exception.InternalException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.ServletWebRequest;

public class WebArgumentHandlerTest {

	/** A controller method taking a JSON request body. */
	public void handle(JSONObject body) {
	}

	private Object resolveBody(final String body) throws Exception {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getReader".equals(method.getName())
						? new BufferedReader(new StringReader(body)) : null);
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
			resolveBody("{\"name\": ");
			fail("malformed body accepted");
		} catch (InternalException e) {
			// expected
		}
	}
}
