package com.torlavex.festival.adapter.ers.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.util.UrnUtils;

import org.junit.Before;
import org.junit.Test;

/**
 * Parsing and rebuilding of ERS URNs for every object id layout, and their conversion to and from
 * ERS guids.
 */
public class ErsUrnTest {

	private static final String REPOSITORY = "ers-00000000000000a1";
	private static final String DB = "00000000000000a1";
	private static final String PREFIX = "urn:rational:" + REPOSITORY + ":1-" + DB + "-";

	/**
	 * One converter instance is shared by all the tests.
	 */
	private final IdentityConverter converter = IdentityConverter.getInstance();

	@Before
	public void setLogContext() {
		PublicContextHolder.setLogContext(LogContext.UNKNOWN_LOG_CONTEXT);
	}

	@Test
	public void parsesAndRebuildsEveryLayout() {
		// suffix, container, container version, absno, baselined, database
		Object[][] cases = {
			{ "A", null, null, -1, false, true },
			{ "F-0000001f", "0000001f", null, -1, false, false },
			{ "P-0000001f", "0000001f", null, -1, false, false },
			{ "M-00000003", "00000003", null, -1, false, false },
			{ "B-00000003-00000001", "00000003", "00000001", -1, true, false },
			{ "O-42-00000003", "00000003", null, 42, false, false },
			{ "V-42-00000003-00000001", "00000003", "00000001", 42, true, false },
			{ "L-00000007-00000003-1-00000004-2", "00000007", null, -1, false, false },
		};
		// Each case must also round-trip: rebuilding from the repository and the parsed object id
		// parts gives back the same text.
		for (Object[] c : cases) {
			String text = PREFIX + c[0];
			ErsUrn urn = new ErsUrn(text);
			assertEquals(text, DB, urn.getDatabaseId());
			assertEquals(text, REPOSITORY, urn.getRepositoryId());
			assertEquals(text, c[1], urn.getContainerId());
			assertEquals(text, c[2], urn.getContainerVersion());
			// -1 stands for a layout with no absolute number.
			assertEquals(text, c[3], urn.getAbsNo());
			assertEquals(text, c[4], urn.isBaselined());
			assertEquals(text, c[5], urn.isDatabase());
			assertEquals(text, new ErsUrn(REPOSITORY, urn.getObjectIdParts()).toUrnString());
		}
	}

	@Test
	public void rejectsObjectIdsOutsideTheLayout() {
		// Each of these must fail with INVALID_URN, not with any other reason or exception.
		String[] objectIds = {
			"2-" + DB + "-M-00000003", // unknown layout version
			"1-" + DB + "-X-00000003", // unknown type code
			"1-" + DB + "-M", // field missing
			"1-" + DB + "-M-00000003-1", // field too many
			"1-" + DB + "-O--00000003", // empty field
			"1-" + DB + "-O-2a-00000003", // absno not decimal
			"1--A", // no database id
			"", // repository urn
		};
		// The empty object id leaves only the repository URN, which is refused as an object URN.
		for (String objectId : objectIds) {
			try {
				new ErsUrn("urn:rational:" + REPOSITORY + ":" + objectId);
				fail(objectId);
			} catch (InternalException e) {
				assertEquals(objectId, InternalException.Reason.INVALID_URN, e.getReason());
			}
		}
	}

	@Test
	public void bothGuidFormsGiveOneUrnAndTheUrnGivesTheCanonicalGuid() {
		// ErsGuidHelper writes containers without the absno, IdentityConverter with "28ffffffff";
		// a version element is not part of the URN either; absolute numbers are decimal in a URN
		String[][] forms = {
			{ "AB:" + DB + ":01:0100000000", "AB:" + DB + ":01:0100000000:28ffffffff", "A" },
			{ "AB:" + DB + ":23:2100000003:280000002a:ff3", "AB:" + DB + ":23:2100000003:280000002a", "O-42-00000003" },
			{ "AB:" + DB + ":c0:c100000003:c20000002a:c300000004:c40000000b:c500000009:ff1",
				"AB:" + DB + ":c0:c100000003:c20000002a:c300000004:c40000000b:c500000009", "L-00000009-00000003-42-00000004-11" },
		};
		for (String[] form : forms) {
			// Both guid forms in a row give the same URN, and converting that URN back always
			// gives the second form. For example, element "280000002a" becomes 42 in
			// "O-42-00000003", and "c40000000b" becomes 11 in the link URN.
			assertEquals(form[0], PREFIX + form[2], converter.toUrn(new ErsGuid(form[0]), REPOSITORY).toUrnString());
			assertEquals(form[1], PREFIX + form[2], converter.toUrn(new ErsGuid(form[1]), REPOSITORY).toUrnString());
			// a URN of another class is re-parsed
			assertEquals(form[1], converter.toGuid(new TorlavexUrn(PREFIX + form[2])).toString());
		}
	}

	@Test
	public void baselineGuidsMapToBaselineUrnsAndConceptUrnsDropTheBaseline() {
		Guid objectInBaseline = new ErsGuid("AB:" + DB + ":23:2100000003:280000002a:2a00000001");
		Guid baseline = new ErsGuid("AB:" + DB + ":2a:2100000003:2a00000001");

		// An object guid inside a baseline gives a V URN, and its concept URN drops the baseline
		// to O. Likewise a baseline gives B, and its concept URN gives M.
		assertEquals(PREFIX + "V-42-00000003-00000001", converter.toUrn(objectInBaseline, REPOSITORY).toUrnString());
		assertEquals(PREFIX + "O-42-00000003", converter.toConceptUrn(objectInBaseline, REPOSITORY).toUrnString());
		assertEquals(PREFIX + "B-00000003-00000001", converter.toUrn(baseline, REPOSITORY).toUrnString());
		assertEquals(PREFIX + "M-00000003", converter.toConceptUrn(baseline, REPOSITORY).toUrnString());

		// Converting the V and B URNs back restores the exact baseline guids.
		assertEquals(objectInBaseline.toString(), converter.toGuid(new ErsUrn(PREFIX + "V-42-00000003-00000001")).toString());
		assertEquals(baseline.toString(), converter.toGuid(new ErsUrn(PREFIX + "B-00000003-00000001")).toString());
	}

	@Test
	public void urnUtilsReadsTheObjectLayout() {
		Urn module = converter.toUrn(new ErsGuid("AB:" + DB + ":21:2100000003"), REPOSITORY);
		Urn object = converter.toUrn(new ErsGuid("AB:" + DB + ":23:2100000003:280000002a"), REPOSITORY);
		Urn otherModuleObject = converter.toUrn(new ErsGuid("AB:" + DB + ":23:2100000004:280000002a"), REPOSITORY);

		// 42 is read from the object URN. A module URN has no absolute number, so the result is
		// null.
		assertEquals(Integer.valueOf(42), UrnUtils.extractAbsoluteNumber(object));
		assertNull(UrnUtils.extractAbsoluteNumber(module));
		// The object built from "2100000004" is in another module than "2100000003", so only the
		// first object counts as in the module.
		assertTrue(UrnUtils.isObjectInModule(module, object));
		assertFalse(UrnUtils.isObjectInModule(module, otherModuleObject));
	}
}
