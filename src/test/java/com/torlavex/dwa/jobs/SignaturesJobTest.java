package com.torlavex.dwa.jobs;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Baseline electronic signatures: DocumentNodeController's getSignatures, signBaseline and
 * getSignatureLabelValues on the seeded baseline "Release 1" of module 3 (labels Approved, Reviewed, Rejected),
 * through RmCoreImpl.getBaseline and BaselineDocumentImpl.signBaseline to the stand-in's SignBaseline.
 */
public class SignaturesJobTest extends JobTestSupport
{
	/**
	 * Seeded baseline that every test here reads and signs. The ERS addressing test resolves the
	 * URN suffix "B-00000003-00000001" to this same guid.
	 */
	private static final String RELEASE_1 = "AB:00000000000000a1:2a:2100000003:2a00000001";

	/**
	 * Returns the reply's "signatures" array. If the field is absent, Jackson gives a missing
	 * node, whose size is 0.
	 */
	private static JsonNode signatures(MockHttpSession s) throws Exception
	{
		return json(post(s, "/json/doors/documentnode/getSignatures", "baselineGuid", RELEASE_1)).path("signatures");
	}

	@Test
	public void rightPasswordSignsWrongPasswordIsRefused() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		// Only the change from this count is asserted, so signatures left by other tests do not
		// affect the result.
		int before = signatures(alice).size();

		JsonNode refused = json(post(alice, "/json/doors/documentnode/signBaseline", "baselineGuid", RELEASE_1, "username",
				"alice", "password", "not-alice-pw", "label", "Approved", "comments", "looks right"));
		assertEquals("IN_SESSION_LOGIN_FAILED", refused.path("failureReason").path("msgKey").asText());
		// A refused password must not add a signature.
		assertEquals(before, signatures(alice).size());

		JsonNode signed = json(post(alice, "/json/doors/documentnode/signBaseline", "baselineGuid", RELEASE_1, "username",
				"alice", "password", "alice-pw", "label", "Reviewed", "comments", "checked the safety needs"));
		assertEquals(signed.toString(), "alice", signed.path("signature").path("signatory").asText());
		assertEquals("Alice Smith", signed.path("signature").path("details").asText());
		JsonNode after = signatures(alice);
		assertEquals(before + 1, after.size());
		// The signature is searched for rather than read by index, because the order of the list
		// is not asserted.
		boolean found = false;
		for (JsonNode s : after) {
			found |= "Reviewed".equals(s.path("label").asText()) && "checked the safety needs".equals(s.path("comments").asText());
		}
		assertEquals(after.toString(), true, found);
	}

	@Test
	public void labelsComeFromTheBaselinesLabelType() throws Exception
	{
		JsonNode labels = json(post(login("bob", "bob-pw"), "/json/doors/documentnode/getSignatureLabelValues",
				"baselineGuid", RELEASE_1)).path("labels");
		Set<String> values = new HashSet<String>();
		for (JsonNode label : labels) {
			values.add(label.path("value").asText());
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Approved", "Reviewed", "Rejected")), values);
	}

	@Test
	public void anUnknownBaselineIsRefused() throws Exception
	{
		MockHttpSession alice = login("alice", "alice-pw");
		String unknown = "AB:00000000000000a1:2a:2100000003:2a00000009";
		JsonNode read = json(post(alice, "/json/doors/documentnode/getSignatures", "baselineGuid", unknown));
		assertEquals(read.toString(), "false", read.path("success").asText());
		JsonNode sign = json(post(alice, "/json/doors/documentnode/signBaseline", "baselineGuid", unknown, "username",
				"alice", "password", "alice-pw", "label", "Approved", "comments", ""));
		assertEquals(sign.toString(), "false", sign.path("success").asText());
	}
}
