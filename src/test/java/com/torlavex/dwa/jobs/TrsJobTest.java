package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEventData;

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
		String uri = RM + "urn:rational:ers-00000000000000a1:1-00000000000000a1-O-" + ObjectStructureJobTest.abs(guid)
				+ "-00000004";

		String v1 = "";
		String v2 = "";
		for (int i = 0; i < 100 && !(v1.contains(uri) && v2.contains(uri)); i++) {
			Thread.sleep(100);
			v1 = get(alice, "/rm/trs/changelog", "text/turtle").getContentAsString();
			v2 = get(alice, "/rm/trs2/changelog", "text/turtle").getContentAsString();
		}
		assertTrue(v1, v1.matches("(?s).*a\\s+trs:Creation ;\\s+trs:changed\\s+<" + uri.replace(".", "\\.") + ">.*"));
		assertTrue(v2, v2.matches("(?s).*a\\s+trs2:Creation ;\\s+trs2:changed\\s+<" + uri.replace(".", "\\.") + ">.*"));
		// leave the module's visible objects as seeded
		post(alice, "/json/doors/documentnode/softDeleteObject", "objectGuid", guid);
	}

	/**
	 * A data-change notification that arrives twice is refused by the change log's unique key but uses up
	 * an id, so the ids have gaps. Here the newest page's ids are mostly such gaps and the page is filled
	 * from the older ids, one of them a gap too: every event is still on a page, from each starting point.
	 */
	@Test
	public void changeLogPagesOverGapsInTheIdsLeaveNoEventOut() throws Exception
	{
		MockHttpSession bob = login("bob", "bob-pw");
		TrackedResourceSetBuilder trs = bean("trackedResourceSetBuilder", TrackedResourceSetBuilder.class);
		int pageSize = trs.getPageSize();
		List<String> uris = new ArrayList<String>();
		TRSChangeLogEventData event = null;
		for (int i = 1; i <= 2 * pageSize; i++) {
			// the 6th id and all but the last ten ids of the newer page are a repeat of the event before
			if (i != 6 && (i <= pageSize || i > 2 * pageSize - 10)) {
				event = new TRSChangeLogEventData("C", RM + "urn:rational:ers-00000000000000a1:1-00000000000000a1-O-"
						+ (90000 + i) + "-00000004", 0);
				uris.add(event.getResourceUri());
			}
			trs.addChangeLogEvent(event);
		}

		long newest = trs.getMaxChangeLogEventId();
		for (String start : Arrays.asList("/rm/trs/changelog/" + newest, "/rm/trs2/changelog/" + newest, "/rm/trs",
				"/rm/trs2")) {
			String pages = changeLogFrom(bob, start);
			for (String uri : uris) {
				assertTrue(start + " and the pages before it leave out " + uri, pages.contains("<" + uri + ">"));
			}
		}
	}

	/** A change log page and the pages before it, by their previous links. */
	private static String changeLogFrom(MockHttpSession session, String path) throws Exception
	{
		Pattern previous = Pattern.compile("trs2?:previous\\s+<" + Pattern.quote(RM) + "([^>]+)>");
		StringBuilder pages = new StringBuilder();
		for (String next = path; next != null;) {
			String page = get(session, next, "text/turtle").getContentAsString();
			pages.append(page);
			Matcher link = previous.matcher(page);
			next = link.find() ? "/rm/" + link.group(1) : null;
		}
		return pages.toString();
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
		assertEquals(RM + "trs/base/0", get(bob, "/rm/trs/base", "text/turtle").getRedirectedUrl());
		assertEquals(RM + "trs2/base/0", get(bob, "/rm/trs2/base", "text/turtle").getRedirectedUrl());
		String page = get(bob, "/rm/trs/base/0", "text/turtle").getContentAsString();
		assertTrue(page, page.contains("<" + RM + "trs/base/0>"));

		MockHttpServletRequest delete = request("DELETE", "/rm/trs/changelog");
		delete.addHeader("Accept", "text/turtle");
		assertEquals(405, send(delete, bob).getStatus());
	}
}
