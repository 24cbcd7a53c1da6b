package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The TRS feeds (v1 and v2). An object created through the program reaches the change logs through the
 * stand-in's data-change notification, TRSChangeLogHandler and the Derby store.
 */
public class TrsJobTest extends JobTestSupport
{
	private static final String RM = "http://localhost:8080/dwa/rm/";

	@Test
	public void createdObjectShowsUpInBothChangeLogs() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		// a new object after the last seeded object of "System Requirements" (module 4, absolute number 3)
		String guid = ObjectStructureJobTest.create(alice, object(4, 3), "AFTER");
		// URI of the new object: its absolute number in decimal, then the module number
		// "00000004".
		String uri = RM + "urn:rational:ers-00000000000000a1:1-00000000000000a1-O-" + ObjectStructureJobTest.abs(guid)
				+ "-00000004";

		String v1 = "";
		String v2 = "";
		// The change logs are written apart from the request. Poll up to 100 times, 100 ms apart
		// (about 10 s), until both feeds list the URI.
		for (int i = 0; i < 100 && !(v1.contains(uri) && v2.contains(uri)); i++) {
			Thread.sleep(100);
			v1 = get(alice, "/rm/trs/changelog", "text/turtle").getContentAsString();
			v2 = get(alice, "/rm/trs2/changelog", "text/turtle").getContentAsString();
		}
		// Dots are escaped so the URI matches literally. (?s) lets .* run across lines.
		assertTrue(v1, v1.matches("(?s).*a\\s+trs:Creation ;\\s+trs:changed\\s+<" + uri.replace(".", "\\.") + ">.*"));
		assertTrue(v2, v2.matches("(?s).*a\\s+trs2:Creation ;\\s+trs2:changed\\s+<" + uri.replace(".", "\\.") + ">.*"));
		// leave the module's visible objects as seeded
		post(alice, "/json/doors/documentnode/softDeleteObject", "objectGuid", guid);
	}

	@Test
	public void resourceSetsLinkBaseAndChangeLog() throws Exception
	{
		MockHttpSession bob = login("bob", "bob-pw");
		String v1 = get(bob, "/rm/trs", "text/turtle").getContentAsString();
		assertTrue(v1, v1.contains("trs:base       <" + RM + "trs/base>"));
		assertTrue(v1, v1.contains("a              trs:TrackedResourceSet"));
		String v2 = get(bob, "/rm/trs2", "application/rdf+xml").getContentAsString();
		assertTrue(v2, v2.contains("<trs2:base rdf:resource=\"" + RM + "trs2/base\"/>"));
		assertTrue(v2, v2.contains("<trs2:ChangeLog rdf:about=\"" + RM + "trs2/changelog\">"));
	}

	@Test
	public void baseIsPagedAndOnlyReadMethodsServed() throws Exception
	{
		MockHttpSession bob = login("bob", "bob-pw");
		// The base is paged, so its root redirects to page 0.
		assertEquals(RM + "trs/base/0", get(bob, "/rm/trs/base", "text/turtle").getRedirectedUrl());
		assertEquals(RM + "trs2/base/0", get(bob, "/rm/trs2/base", "text/turtle").getRedirectedUrl());
		String page = get(bob, "/rm/trs/base/0", "text/turtle").getContentAsString();
		assertTrue(page, page.contains("<" + RM + "trs/base/0>"));

		// The feeds serve only read methods, so a DELETE gets 405.
		MockHttpServletRequest delete = request("DELETE", "/rm/trs/changelog");
		delete.addHeader("Accept", "text/turtle");
		assertEquals(405, send(delete, bob).getStatus());
	}
}
