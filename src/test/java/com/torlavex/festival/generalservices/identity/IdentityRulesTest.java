package com.torlavex.festival.generalservices.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.exception.InternalException;

import org.junit.Test;

public class IdentityRulesTest {

	@Test
	public void urnIsParsedAndNormalisedToTheRationalPrefix() {
		// Either prefix is accepted on input, but toUrnString gives "urn:rational:", so two URNs
		// differing only in that prefix are equal.
		Urn urn = new TorlavexUrn("urn:torlavex:ers-00000000000000a1:a:b");
		assertEquals("ers-00000000000000a1", urn.getRepositoryId());
		assertEquals("a:b", urn.getObjectId());
		assertEquals("urn:rational:ers-00000000000000a1:a:b", urn.toUrnString());
		assertEquals(new TorlavexUrn("urn:rational:ers-00000000000000a1:a:b"), urn);

		Urn repository = urn.getRepositoryUrn();
		// The repository URN keeps the trailing colon and has an empty object id.
		assertEquals("urn:rational:ers-00000000000000a1:", repository.toUrnString());
		assertEquals("", repository.getObjectId());

		// A foreign namespace and a missing second separator both fail with INVALID_URN.
		for (String invalid : new String[] { "urn:other:r:o", "urn:rational:no-separator" }) {
			try {
				new TorlavexUrn(invalid);
				fail("accepted " + invalid);
			} catch (InternalException expected) {
				assertEquals(InternalException.Reason.INVALID_URN, expected.getReason());
			}
		}
	}
}
