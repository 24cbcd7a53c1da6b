package com.torlavex.festival.generalservices.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.exception.InternalException;

import org.junit.Test;

public class IdentityRulesTest {

	@Test
	public void urnIsParsedAndNormalisedToTheRationalPrefix() {
		Urn urn = new TorlavexUrn("urn:torlavex:ers-00000000000000a1:a:b");
		assertEquals("ers-00000000000000a1", urn.getRepositoryId());
		assertEquals("a:b", urn.getObjectId());
		assertEquals("urn:rational:ers-00000000000000a1:a:b", urn.toUrnString());
		assertEquals(new TorlavexUrn("urn:rational:ers-00000000000000a1:a:b"), urn);

		Urn repository = urn.getRepositoryUrn();
		assertEquals("urn:rational:ers-00000000000000a1:", repository.toUrnString());
		assertEquals("", repository.getObjectId());

		for (String invalid : new String[] { "urn:other:r:o", "urn:rational:no-separator" }) {
			try {
				new TorlavexUrn(invalid);
				fail("accepted " + invalid);
			} catch (InternalException expected) {
				assertEquals(InternalException.Reason.INVALID_URN, expected.getReason());
			}
		}
	}

	@Test
	public void etagTokensGiveTheSameTextWhetherAppendedDirectlyOrByGetToken() {
		StringBuilder direct = new StringBuilder();
		StringBuilder byToken = new StringBuilder();
		for (ETag.Token token : ETag.Token.values()) {
			direct.append(token);
			byToken.append(token.getToken());
		}
		assertEquals(byToken.toString(), direct.toString());
		// distinct tokens keep the parts of a tag from running into each other
		java.util.Set<String> distinct = new java.util.HashSet<String>();
		for (ETag.Token token : ETag.Token.values()) {
			distinct.add(token.getToken());
		}
		assertEquals(ETag.Token.values().length, distinct.size());
	}

	@Test
	public void placementLiteralsAreReadIgnoringCaseAndUnknownOnesGiveNull() {
		assertEquals(RelativePlacement.BELOW, RelativePlacement.fromLiteral(" below "));
		assertEquals(RelativePlacement.AFTER, RelativePlacement.fromLiteral(RelativePlacement.AFTER.toString()));
		assertNull(RelativePlacement.fromLiteral("beside"));
		assertNull(RelativePlacement.fromLiteral(null));
	}
}
