package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Reporting (RR 1.1). The working set is filled from the stand-in's data-change notifications by
 * WorkingSetHandler into Derby; the deleted-resources feed lists what was deleted through the program.
 */
public class ReportingJobTest extends JobTestSupport
{
	@Test
	public void deletedRequirementIsListed() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		// a new object after the first seeded object of "Stakeholder Requirements" (module 3), then deleted
		String guid = ObjectStructureJobTest.create(alice, object(3, 1), "AFTER");
		post(alice, "/json/doors/documentnode/softDeleteObject", "objectGuid", guid);
		// The deleted object's URI, built from its number in module 3, as the feed lists it.
		String uri = "http://localhost:8080/dwa/rm/urn:rational:ers-00000000000000a1:1-00000000000000a1-O-"
				+ ObjectStructureJobTest.abs(guid) + "-00000003";

		// The feed is filled from notifications, not during the request, so it is polled until the
		// URI appears.
		String deleted = awaitRead(() -> get(alice, "/rm/reporting-rr11/deleted/requirement", "text/plain")
				.getContentAsString(), read -> read.contains(uri));
		assertTrue(deleted, deleted.contains(uri));
		// A deleted requirement is listed only in the requirement feed, never among deleted
		// collections.
		assertFalse(deleted, get(alice, "/rm/reporting-rr11/deleted/requirementCollection", "text/plain")
				.getContentAsString().contains(uri));
	}

	@Test
	public void configurationAndQueryErrors() throws Exception
	{
		MockHttpSession bob = login("bob", "bob-pw");
		// trim drops trailing whitespace around the JSON before the exact comparison.
		assertEquals("{\"RRTL_FAIL_ON_ERROR\":\"false\"}",
				get(bob, "/rm/reporting-rr11/getConfiguration", "application/json").getContentAsString().trim());
		// A malformed oslc.where is answered 400.
		assertEquals(400, get(bob, "/rm/reporting-rr11/deleted/requirement", "text/plain", "oslc.where", "(((").getStatus());
		// queryBase refuses POST with 405.
		assertEquals(405, post(bob, "/rm/reporting-rr11/queryBase").getStatus());
	}
}
