package com.torlavex.festival.generalservices.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class SpringUriUtilsTest {

	@Test
	public void eachUriComponentIsEncodedWithItsOwnRules() throws Exception {
		// The path space and ü become UTF-8 escapes (ü → %C3%BC), "/" and "&" in the query stay as
		// they are, and the fragment is encoded too.
		assertEquals("http://host:8080/a%20b/%C3%BC?q=x%20y&r=1/2#f%20g",
				SpringUriUtils.encodeUri("http://host:8080/a b/\u00fc?q=x y&r=1/2#f g", "UTF-8"));
		// A URI with no "//" authority is still encoded after the scheme.
		assertEquals("urn:rational:a%20b", SpringUriUtils.encodeUri("urn:rational:a b", "UTF-8"));
		assertEquals("a b\u00e9", SpringUriUtils.decode("a%20b%C3%A9", "UTF-8"));
	}

	@Test
	public void unknownEncodingIsReportedAsUnsupportedEncoding() {
		try {
			// An unknown charset name raises the checked UnsupportedEncodingException.
			SpringUriUtils.encodeQuery("a", "no-such-charset");
			fail("unknown encoding accepted");
		} catch (UnsupportedEncodingException expected) {
		}
	}
}
