package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Access control. ACP v1 answers the stand-in's access check for the user of the request (per object
 * and user); the access context list is built from the project areas in the TRS store.
 */
public class AccessControlJobTest extends JobTestSupport
{
	/**
	 * Common prefix of every URN here; each test appends the kind letter and numbers of a module
	 * or object.
	 */
	private static final String URN = "urn:rational:ers-00000000000000a1:1-00000000000000a1-";

	@Test
	public void acpAnswersTheRepositoryAccessCheck() throws Exception
	{
		MockHttpSession bob = login("bob", "bob-pw");
		// The reply is plain text, trimmed so a trailing line end does not fail the comparison.
		assertEquals("true", get(bob, "/rm/acp/" + URN + "O-2-00000003", "text/plain").getContentAsString().trim());
		assertEquals("true", get(bob, "/rm/acp/" + URN + "M-00000004", "text/plain").getContentAsString().trim());
		// an object number the module does not have
		assertEquals("false", get(bob, "/rm/acp/" + URN + "O-999-00000003", "text/plain").getContentAsString().trim());
	}

	@Test
	public void acpFollowsTheUsersAccessToTheObject() throws Exception
	{
		// the seed denies bob (a reader) object 3 of module 3; alice keeps her role's rights
		String acp = "/rm/acp/" + URN + "O-3-00000003";
		assertEquals("true", get(login("alice", "alice-pw"), acp, "text/plain").getContentAsString().trim());
		// Same object, different users: the answer depends on the user, not only on the object.
		assertEquals("false", get(login("bob", "bob-pw"), acp, "text/plain").getContentAsString().trim());
	}

	@Test
	public void acpRefusesMissingAndMalformedUrns() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		MockHttpServletResponse missing = get(alice, "/rm/acp/", "text/plain");
		// With no URN at all the request is refused as a bad request.
		assertEquals(400, missing.getStatus());
		MockHttpServletResponse malformed = get(alice, "/rm/acp/urn:nonsense", "text/plain");
		// A URN that fails to parse surfaces as a server error carrying "Invalid urn", not as 400.
		assertEquals(500, malformed.getStatus());
		assertTrue(malformed.getContentAsString(), malformed.getContentAsString().contains("Invalid urn"));
	}

	@Test
	public void accessContextListHoldsTheSeededProject() throws Exception
	{
		// the project area reaches the TRS store from the stand-in's project notification (sent with the first login)
		MockHttpSession alice = login("alice", "alice-pw");
		String context = "{\"title\":\"Festival Demo\",\"id\":\"http://localhost:8080/dwa/rm/accessContext/" + URN
				+ "P-00000001\",\"description\":\"Stand-in demonstration project\",\"type\":\"acc:AccessContext\"}";
		// The project reaches the store only after the first login, so the list is polled until
		// the entry appears.
		String list = awaitRead(() -> get(alice, "/rm/accessContext", "application/ld+json").getContentAsString(),
				read -> read.contains(context));
		assertTrue(list, list.contains("\"id\":\"http://localhost:8080/dwa/rm/acl\",\"type\":\"acc:AccessContextList\""));
		assertTrue(list, list.contains(context));
	}
}
