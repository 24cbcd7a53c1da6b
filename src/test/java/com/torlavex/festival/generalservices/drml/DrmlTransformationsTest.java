package com.torlavex.festival.generalservices.drml;

import static org.junit.Assert.assertEquals;

import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;

import org.junit.Test;

public class DrmlTransformationsTest {

	@Test
	public void plainTextIsEscapedIntoDrmlAndRecoveredFromIt() throws Exception {
		String text = "if a < b && c > \"d\" then 'e'";
		DrmlValue drml = DrmlTransformations.transformPlainTextToDrmlValue(text);
		// All five XML special characters are escaped, and reading the text back gives the
		// original.
		assertEquals("if a &lt; b &amp;&amp; c &gt; &quot;d&quot; then &apos;e&apos;", drml.getXMLSafeVal());
		assertEquals(text, DrmlTransformations.transformValueToPlainTextString(drml));
		// A null text gives an empty value rather than a failure.
		assertEquals("", DrmlTransformations.transformPlainTextToDrmlValue(null).getXMLSafeVal());
	}

	@Test
	public void markupIsDroppedAndEscapesResolvedWhenExtractingText() throws Exception {
		DrmlValue drml = new DrmlValueImpl("<b>bold &amp; <i>italic</i></b> tail &lt;x&gt;");
		// Tags are removed with no space put in their place, and escapes are turned back into
		// characters.
		assertEquals("bold & italic tail <x>", DrmlTransformations.transformValueToPlainTextString(drml));
	}
}
