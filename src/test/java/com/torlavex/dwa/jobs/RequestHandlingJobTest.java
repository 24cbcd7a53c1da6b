package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.security.context.HttpSessionContextIntegrationFilter;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;

import com.torlavex.dwa.web.mvc.filter.CsrfTokenFilter;
import com.torlavex.dwa.web.mvc.filter.MovedPermanentlyFilter;
import com.torlavex.festival.generalservices.exception.DWASecurityException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.redirector.RedirectorServlet;

/**
 * The redirector, the localised UI resources, administration and JMX, and the filters
 * that pre-process requests.
 */
public class RequestHandlingJobTest extends JobTestSupport
{
	/**
	 * This URN uses "rational". The desktop redirect and the legacy query test expect its
	 * "torlavex" form.
	 */
	private static final String URN = "urn:rational:ers-00000000000000a1:1-00000001-M-00000001";

	/** The web application's servlet context, once the program has started. */
	private static ServletContext webAppContext() throws Exception
	{
		// Looking up a bean first makes sure the program has started, so the request's servlet
		// context is the web application's.
		bean("messageSource", Object.class);
		return request("GET", "/").getServletContext();
	}

	// ---------------------------------------------------------------- redirector

	/** One request of the browser's session to the redirector. */
	private static MockHttpServletRequest redirector(RedirectorServlet servlet, Cookie[] cookies, String... nameValuePairs)
			throws Exception
	{
		MockHttpServletRequest request = request("GET", "/doors/redirector/");
		// The parameters and the raw query string are filled from the same pairs, in order, so the
		// two agree.
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			request.addParameter(nameValuePairs[i], nameValuePairs[i + 1]);
			query.append(query.length() == 0 ? "" : "&").append(nameValuePairs[i]).append('=').append(nameValuePairs[i + 1]);
		}
		request.setQueryString(query.length() == 0 ? null : query.toString());
		request.setCookies(cookies);
		// All redirector requests of a test share the browser session, which the test creates
		// fresh.
		request.setSession(browser);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		// The response is kept on the request, so one returned object carries both; response()
		// reads it back.
		request.setAttribute("response", response);
		return request;
	}

	private static MockHttpSession browser;

	private static MockHttpServletResponse response(MockHttpServletRequest request)
	{
		return (MockHttpServletResponse)request.getAttribute("response");
	}

	@Test
	public void redirectorRemembersTheChosenApplication() throws Exception
	{
		RedirectorServlet servlet = new RedirectorServlet();
		servlet.init(new MockServletConfig(webAppContext(), "redirector"));
		// A new session, so no choice survives from another run.
		browser = new MockHttpSession();

		// no choice yet: the page to choose an application
		MockHttpServletRequest first = redirector(servlet, null, "urn", URN);
		assertEquals("/template.jsp?page=selectapp.jsp", response(first).getForwardedUrl());

		// the choice, remembered in a cookie
		MockHttpServletRequest chosen = redirector(servlet, null, "urn", URN, "action", "redirect", "application", "DWA",
				"rememberSelection", "true");
		assertEquals("/template.jsp?page=redirect.jsp", response(chosen).getForwardedUrl());
		assertEquals("http://localhost:8080/dwa?urn=" + URN, chosen.getAttribute("DESTINATION_URL"));
		Cookie cookie = response(chosen).getCookie("PREFERRED_APPLICATION");
		assertEquals("DWA", cookie.getValue());

		// the next request goes straight to the remembered application; the desktop client gets a doors:// URL
		MockHttpServletRequest next = redirector(servlet, new Cookie[] { cookie }, "urn", URN);
		assertEquals("/template.jsp?page=redirect.jsp", response(next).getForwardedUrl());
		assertEquals("http://localhost:8080/dwa?urn=" + URN, next.getAttribute("DESTINATION_URL"));
		MockHttpServletRequest doors = redirector(servlet, new Cookie[] { new Cookie("PREFERRED_APPLICATION", "DOORS") },
				"urn", URN);
		assertTrue((String)doors.getAttribute("DESTINATION_URL"), ((String)doors.getAttribute("DESTINATION_URL"))
				.matches("doors://.*\\?version=2&prodID=0&urn=urn:torlavex:ers-00000000000000a1:1-00000001-M-00000001"));

		// reset deletes the cookie; an unknown application is refused
		MockHttpServletRequest reset = redirector(servlet, new Cookie[] { cookie }, "action", "reset");
		// A Max-Age of 0 makes the browser delete the cookie.
		assertEquals(0, response(reset).getCookie("PREFERRED_APPLICATION").getMaxAge());
		// Only known applications are accepted; anything else is 400.
		assertEquals(400, response(redirector(servlet, null, "urn", URN, "action", "redirect", "application", "FOO"))
				.getStatus());
	}

	// ---------------------------------------------------------------- localised UI resources

	@Test
	public void uiResourcesServeTheMessageBundlesAsJavaScript() throws Exception
	{
		// Called only so that the program has started before the bundles are requested.
		webAppContext();
		String exceptions = get(null, "/caf/nls/Exceptions.js", null).getContentAsString();
		// A bundle is served as a JavaScript object literal in parentheses. An unknown bundle is
		// "({})", not an error.
		assertTrue(exceptions, exceptions.startsWith("({") && exceptions.endsWith("})"));
		assertTrue(exceptions, exceptions.contains("\"IN_SESSION_LOGIN_FAILED\":\"In session login failed\""));
		String all = get(null, "/nls/All.js", null).getContentAsString();
		assertTrue(all.contains("\"DWA_CHANGE_PASSWORD\":\"Dwa change password\""));
		assertTrue(all.contains("\"IN_SESSION_LOGIN_FAILED\""));
		assertEquals("({})", get(null, "/nls/NoSuchBundle.js", null).getContentAsString());

		// a locale the bundles don't have: the 404 view; not a bundle path: forwarded to the file under WEB-INF
		assertEquals(404, get(null, "/caf/nls/fr/Exceptions.js", null).getStatus());
		assertEquals("/WEB-INF/caf/nls/a/b/c.js", get(null, "/caf/nls/a/b/c.js", null).getForwardedUrl());
	}

	// ---------------------------------------------------------------- administration and JMX

	@Test
	public void adminRedirectsAndTheJmxBeansChangeAndReloadTheConfiguration() throws Exception
	{
		MockHttpSession session = login("alice", "alice-pw");
		// Any path under /admin redirects to the application root.
		assertEquals("/dwa", get(session, "/admin/anything/at/all", null).getRedirectedUrl());

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName configuration = new ObjectName("Festival:name=Configuration");
		assertTrue(server.isRegistered(new ObjectName("Festival:name=ManagedMessaging")));
		// one connection per broker of festival.xml, each started
		java.util.Set<ObjectName> connections = server.queryNames(new ObjectName("Festival:type=ManagedBrokerConnection,*"), null);
		// festival.xml configures three brokers, and each connection must report STARTED.
		assertEquals(3, connections.size());
		for (ObjectName connection : connections) {
			assertEquals(connection.toString(), "STARTED", String.valueOf(server.invoke(connection, "showConnectionStatus", null, null)));
		}

		// setIntegerProperty takes the name and the value, both as strings.
		String[] signature = { String.class.getName(), String.class.getName() };
		// The old value is read first, so the finally block can restore it in festival.xml for the
		// other tests.
		String before = timeout(session);
		try {
			server.invoke(configuration, "setIntegerProperty", new Object[] { "http.json.timeout", "123" }, signature);
			assertEquals("123", timeout(session));
			try {
				// 3601 is rejected with an exception, and the value stays 123.
				server.invoke(configuration, "setIntegerProperty", new Object[] { "http.json.timeout", "3601" }, signature);
				fail("out of range");
			} catch (Exception expected) {
				assertEquals("123", timeout(session));
			}
			// saved to festival.xml, so a reload keeps it
			server.invoke(configuration, "saveConfiguration", null, null);
			server.invoke(configuration, "reloadConfiguration", null, null);
			assertEquals("123", timeout(session));
		} finally {
			// The value is restored and saved even when an assertion failed, since the earlier
			// save wrote 123 to festival.xml.
			server.invoke(configuration, "setIntegerProperty", new Object[] { "http.json.timeout", before }, signature);
			server.invoke(configuration, "saveConfiguration", null, null);
		}
	}

	private static String timeout(MockHttpSession session) throws Exception
	{
		String json = post(session, "/json/doors/configuration/getConfiguration").getContentAsString();
		// This extracts the digits of HTTP_JSON_TIMEOUT from the JSON. If the key is absent,
		// replaceAll returns the whole text, which fails the comparisons.
		return json.replaceAll(".*\"HTTP_JSON_TIMEOUT\":\"([0-9]+)\".*", "$1");
	}

	// ---------------------------------------------------------------- request pre-processing

	@Test
	public void urnAndLegacyUrisAreResolvedByMediaType() throws Exception
	{
		MockHttpSession session = login("alice", "alice-pw");
		// UriResolverFilter: an RDF client gets the internal resource URI
		MockHttpServletResponse rdf = get(session, "/rm/" + URN, "application/rdf+xml");
		assertEquals("/rm/rest/resource?urn=" + URN, rdf.getForwardedUrl());
		// UriDelegatorFilter: a browser goes to the redirector; an unknown media type is refused with 406
		String redirected = get(session, "/rm/" + URN, "text/html").getRedirectedUrl();
		assertTrue(redirected, redirected.contains("/doors/redirector/?urn=" + URN));
		MockHttpServletRequest bogus = request("GET", "/rm/" + URN);
		bogus.addHeader("Accept", "application/x-bogus");
		// An unacceptable media type is forwarded to the error handler, with the exception as a
		// request attribute.
		assertEquals("/rm/servletFilterError", send(bogus, session).getForwardedUrl());
		UncheckedException notAcceptable = (UncheckedException)bogus.getAttribute("exception");
		assertEquals("NOT_ACCEPTABLE_MEDIA_TYPE", notAcceptable.getGlobalisationKey().name());

		// the error handler renders it by the requested type
		MockHttpServletRequest error = request("GET", "/rm/servletFilterError");
		error.addHeader("Accept", "text/plain");
		error.setAttribute("exception", notAcceptable);
		MockHttpServletResponse rendered = send(error, session);
		assertEquals(406, rendered.getStatus());
		assertTrue(rendered.getContentAsString(), rendered.getContentAsString().startsWith("NOT_ACCEPTABLE (406)"));

		// UriDecoderFilter: legacy /rdm/ paths and torlavex URNs in an encoded query go to /rm/
		assertEquals("/rm/" + URN, get(session, "/rdm/" + URN, "application/rdf+xml").getForwardedUrl());
		// "%3F" is an encoded "?". A torlavex URN in the query is forwarded to /rm/ in its
		// rational form.
		assertEquals("/rm/" + URN, get(session, "/rdm/%3Furn=" + URN.replace("rational", "torlavex"),
				"application/rdf+xml").getForwardedUrl());
		// A legacy query without a urn is forwarded to the error handler as INVALID_PROPERTY.
		MockHttpServletRequest noUrn = request("GET", "/rdm/%3Fview=1");
		assertEquals("/rm/servletFilterError", send(noUrn, session).getForwardedUrl());
		assertEquals("INVALID_PROPERTY", ((UncheckedException)noUrn.getAttribute("exception")).getGlobalisationKey().name());

		// the moved-permanently answer the decoder uses when redirect.rdm.requests is off
		MockHttpServletResponse moved = get(session, "/process/movedPermanently", null, "location", "http://h/dwa/rm/" + URN);
		assertEquals(301, moved.getStatus());
		assertEquals("http://h/dwa/rm/" + URN, moved.getHeader("Location"));
	}

	@Test
	public void movedPermanentlyFilterForwardsMappedUrisAndPassesOthers() throws Exception
	{
		// The filter reads the configuration, so the bean lookup makes sure it is loaded.
		bean("configuration", Object.class);
		MovedPermanentlyFilter filter = new MovedPermanentlyFilter();
		filter.setUrlMapping(java.util.Collections.singletonMap("/old/page", "/new/page"));
		MockHttpServletResponse mapped = new MockHttpServletResponse();
		filter.doFilterHttp(request("GET", "/old/page"), mapped, new MockFilterChain());
		// redirect.moved.permanently.requests is on by default: served at the new URI within the server
		assertEquals("/new/page", mapped.getForwardedUrl());

		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse other = new MockHttpServletResponse();
		filter.doFilterHttp(request("GET", "/other"), other, chain);
		assertNull(other.getForwardedUrl());
		// A URI with no mapping is not forwarded and continues down the chain.
		assertTrue(chain.getRequest() != null);
	}

	@Test
	public void jsonCallsNeedTheSessionsCsrfTokenInTheHeader() throws Exception
	{
		MockHttpSession session = login("bob", "bob-pw");
		// no DWA_TOKEN header (the harness adds one to every request, so the chain's filter is called directly)
		MockHttpServletRequest bare = request("POST", "/json/doors/currentuser/getUserInfo");
		bare.setSession(session);
		// Outside the chain the security context must be put on the thread by hand. It is cleared
		// in finally so it cannot leak into later tests.
		SecurityContextHolder.setContext((SecurityContext)session.getAttribute(
				HttpSessionContextIntegrationFilter.SPRING_SECURITY_CONTEXT_KEY));
		try {
			// Called directly, the filter throws instead of answering.
			bean("csrfTokenFilter", CsrfTokenFilter.class).doFilterHttp(bare, new MockHttpServletResponse(), new MockFilterChain());
			fail("no token header");
		} catch (DWASecurityException expected) {
			assertEquals(DWASecurityException.Reason.INVALID_CSRF_TOKEN, expected.getReason());
		} finally {
			SecurityContextHolder.clearContext();
		}

		MockHttpServletRequest wrong = request("POST", "/json/doors/currentuser/getUserInfo");
		wrong.addHeader("DWA_TOKEN", "not-the-token");
		// Through the full chain, a wrong token becomes a 400 whose message names CSRF.
		MockHttpServletResponse refused = send(wrong, session);
		assertEquals(400, refused.getStatus());
		assertTrue(refused.getErrorMessage(), refused.getErrorMessage().contains("CSRF"));
		// the administration URIs, which a browser navigates to, need none
		MockHttpServletRequest admin = request("GET", "/admin");
		admin.addHeader("DWA_TOKEN", "not-the-token");
		assertEquals("/dwa", send(admin, session).getRedirectedUrl());
	}
}
