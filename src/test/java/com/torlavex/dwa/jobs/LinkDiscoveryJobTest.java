package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.util.NestedServletException;

import com.fasterxml.jackson.databind.JsonNode;
import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Link discovery and back-links: DocumentNodeController's getCalmLinkTypeProjects (the providers the
 * repository's GetOSLCConfiguration lists: the partner stand-in of stubs/partner), getCalmServiceDialogsByType on
 * the partner's service provider document, getBackLinkResourceUri, createBackLink and deleteBackLink.
 */
public class LinkDiscoveryJobTest extends JobTestSupport
{
	private static final String CM = "http://open-services.net/ns/cm#";
	private static final String IMPLEMENTED_BY = "http://open-services.net/ns/rm#implementedBy";

	/**
	 * The partner stand-in's root URL. Unless the stand-in repository already has one (ers.partner.url, read when a
	 * session loads its OSLC configuration), stubs/partner's server is started here on a free port, in a process of
	 * its own (Java's source launcher), and stopped with this JVM.
	 */
	static synchronized String partner() throws IOException
	{
		// The system property doubles as the record of a running server: once set, whether on the
		// command line or by an earlier call, every later call and test class reuses it. The
		// method is synchronized so two callers cannot both start a server.
		if (System.getProperty("ers.partner.url") == null) {
			// Port 0 lets the server pick a free port, so the first line it prints is the only way
			// to learn its URL. Merging stderr into that output means a start-up error shows in
			// that line and in the exception below.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Dpartner.port=0", "stubs/partner/src/main/java/standin/partner/PartnerServer.java")
					.redirectErrorStream(true).start();
			// Without this hook the child process would outlive the test JVM.
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			// Blocks until the child prints its first line. A null line means the process ended
			// without printing anything.
			String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
			if (line == null || !line.startsWith("partner stand-in listening: ")) {
				throw new IOException("the partner stand-in did not start: " + line);
			}
			System.setProperty("ers.partner.url", line.substring("partner stand-in listening: ".length()));
		}
		return System.getProperty("ers.partner.url");
	}

	static String read(String url) throws IOException
	{
		// The body is decoded as UTF-8 whatever charset the server declares.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Runs before any test logs in, because a session reads ers.partner.url when it loads its OSLC
	 * configuration.
	 */
	@BeforeClass
	public static void startPartner() throws IOException
	{
		partner();
	}

	/** The reason of the exception a request ends in (the controller throws it on to the servlet). */
	private static String failure(MockHttpSession s, String path, String... nameValuePairs) throws Exception
	{
		// A request that completes is itself the failure. fail() throws an AssertionError, which
		// this catch does not take, so the return is never reached.
		try {
			fail(post(s, path, nameValuePairs).getContentAsString());
			return null;
		} catch (NestedServletException e) {
			// The cause must be an UncheckedException; any other cause ends the test in a
			// ClassCastException.
			return ((UncheckedException)e.getCause()).getGlobalisationKey().name();
		}
	}

	@Test
	public void linkTypesListThePartnersProvider() throws Exception
	{
		JsonNode types = json(post(login("alice", "alice-pw"), "/json/doors/documentnode/getCalmLinkTypeProjects"))
				.path("values");
		// Two link types, each with the same single provider. Their order is not fixed, so the
		// titles check below accepts either order.
		assertEquals(types.toString(), 2, types.size());
		String titles = "";
		for (JsonNode type : types) {
			titles += type.path("title").asText() + ";";
			JsonNode provider = type.path("values").path(0);
			assertEquals(partner() + "/provider", provider.path("URL").asText());
			assertEquals("Stand-in Change Management", provider.path("title").asText());
			assertEquals(CM, provider.path("XMLns").asText());
			assertTrue(provider.path("linksBackward").asBoolean());
		}
		assertTrue(titles, titles.equals("Implemented By;Tracked By;") || titles.equals("Tracked By;Implemented By;"));
	}

	@Test
	public void serviceDialogsAreReadFromThePartnersServiceProvider() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		String document = read(partner() + "/provider");
		JsonNode select = json(post(alice, "/json/doors/documentnode/getCalmServiceDialogsByType", "serviceType", "SELECT",
				"mimeType", "application/rdf+xml", "document", document, "oslcServiceType", CM)).path("values");
		assertEquals(select.toString(), 1, select.size());
		assertEquals("Select Change Request", select.path(0).path("title").asText());
		assertEquals(partner() + "/dialogs/selectChangeRequest", select.path(0).path("URL").asText());
		// no creation dialog; no service of the quality management domain
		assertEquals(0, json(post(alice, "/json/doors/documentnode/getCalmServiceDialogsByType", "serviceType", "create",
				"mimeType", "application/rdf+xml", "document", document, "oslcServiceType", CM)).path("values").size());
		// The same document and service type yield nothing once the namespace filter is the
		// quality management one.
		assertEquals(0, json(post(alice, "/json/doors/documentnode/getCalmServiceDialogsByType", "serviceType", "SELECT",
				"mimeType", "application/rdf+xml", "document", document, "oslcServiceType",
				"http://open-services.net/ns/qm#")).path("values").size());
	}

	@Test
	public void backLinkIsAddedToAndRemovedFromThePartnersResource() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		// A minimal RDF/XML change request. Its title is checked after the delete to show that
		// only the back-link was removed.
		String changeRequest = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:oslc_cm=\"" + CM
				+ "\" xmlns:dcterms=\"http://purl.org/dc/terms/\"><oslc_cm:ChangeRequest rdf:about=\"" + partner()
				+ "/cr/7\"><dcterms:title>Card payments</dcterms:title></oslc_cm:ChangeRequest></rdf:RDF>";
		// Object 4/2's resource URL is what the back-link must point at.
		String requirement = json(post(alice, "/json/doors/documentnode/getDoorsResourceUrl", "guid", object(4, 2)))
				.path("URL").asText();
		assertTrue(requirement, requirement.contains("/rm/urn:rational:"));
		String linked = json(post(alice, "/json/doors/documentnode/createBackLink", "guid", object(4, 2), "linkTypeUri",
				IMPLEMENTED_BY, "xmlNamespace", CM, "xml", changeRequest)).path("document").asText();
		assertTrue(linked, linked.contains("implementsRequirement") && linked.contains(requirement));

		// Takes the document createBackLink returned, so this step depends on the one above having
		// added the link.
		String unlinked = json(post(alice, "/json/doors/documentnode/deleteBackLink", "guid", object(4, 2), "linkTypeUri",
				IMPLEMENTED_BY, "xml", linked)).path("document").asText();
		assertTrue(unlinked, unlinked.contains("Card payments"));
		assertFalse(unlinked, unlinked.contains(requirement));
	}

	@Test
	public void backLinkResourceUriIsReadForImplementedByOnly() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		// The older 1.0 change management form, in which the back-link resource is given by the
		// collref attribute.
		String v1 = "<oslc_cm:ChangeRequest xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\""
				+ " xmlns:calm=\"http://jazz.net/xmlns/prod/jazz/calm/1.0/\"><calm:implementsRequirement oslc_cm:collref=\""
				+ partner() + "/cr/7/implementsRequirement\"/></oslc_cm:ChangeRequest>";
		assertEquals(partner() + "/cr/7/implementsRequirement", json(post(alice,
				"/json/doors/documentnode/getBackLinkResourceUri", "linkTypeUri",
				"http://jazz.net/xmlns/prod/jazz/calm/1.0/implementedBy", "xml", v1)).path("URI").asText());

		// a link type other than implementedBy, and none at all
		assertEquals("UNKNOWN_LINK_TYPE_URI", failure(alice, "/json/doors/documentnode/getBackLinkResourceUri",
				"linkTypeUri", "http://jazz.net/xmlns/prod/jazz/calm/1.0/validatedBy", "xml", v1));
		assertEquals("INVALID_LINK_TYPE_URI", failure(alice, "/json/doors/documentnode/createBackLink", "guid",
				object(4, 2), "linkTypeUri", "", "xml", v1));
	}
}
