package com.torlavex.dwa.web.mvc.model.query.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OslcV2QueryParserTest {

	/**
	 * Parses one where clause, asserts that parse() returns the expected result, and returns what
	 * the writer collected.
	 */
	private static String parse(String where, boolean expected) throws Exception {
		OslcV2QueryWriter writer = new OslcV2QueryWriter();
		OslcV2QueryParser parser = new OslcV2QueryParser(null, where, null, null, writer);
		assertEquals(where, expected, parser.parse());
		return writer.toString();
	}

	@Test
	public void compoundTermIsWrittenForEachTerm() throws Exception {
		String out = parse("dcterms:title=\"Brakes\" and oslc:shortTitle!=\"4\"", true);
		// The written terms keep their operators and drop the quotes around values.
		assertEquals("oslc.where=dcterms:title=Brakes and oslc:shortTitle!=4", out.trim());
	}

	@Test
	public void malformedWhereIsRefused() throws Exception {
		parse("dcterms:title=", false);
		parse("dcterms:title=\"open", false);
		parse("dcterms:title=\"x\" and", false);
	}

	@Test
	public void whereWithUnparsedRestOrTrailingBackslashIsRefused() throws Exception {
		// "or" is not accepted, so the rest stays unparsed and the clause is refused. A value
		// ending in a lone backslash is refused too.
		parse("dcterms:title=\"x\" or oslc:shortTitle=\"4\"", false);
		parse("dcterms:title=\"a\\\"b\\", false);
	}
}
