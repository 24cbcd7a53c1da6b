/*
 * Maps DRML element and attribute tag strings to enum constants and back: each constant registers
 * its tag in a static map as it is built, fromString looks a tag up there, and toString returns
 * the tag.
 */
package com.torlavex.festival.generalservices.drml;

import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;

import java.util.HashMap;
import java.util.Map;

public class DrmlConstants {

	/**
	 * Filled by the enum constructors; touching these fields initialises this class first, so both
	 * maps exist before the first put.
	 */
	private static Map<String, DrmlElement> elementByTag = new HashMap<String, DrmlElement>();
	private static Map<String, DrmlAttribute> attributeByTag = new HashMap<String, DrmlAttribute>();

	public static enum DrmlElement implements BaseXmlTransformer.ElementTag {
		STRONG("strong"), PARAGRAPH("p"), LINEBREAK("br"), STRIKETHRU("strike"), UNDERLINE(
				"u"), BLOCKQUOTE("blockquote"), UNORDEREDLIST("ul"), LISTENTRY(
				"li"), SUPERSCRIPT("sup"), SUBSCRIPT("sub"), EMPHASIS("em"), HYPERLINK(
				"hyperlink"), RESOURCE("resource"), WHITESPACE(" "), INTERNAL_DRML_WRAPPER(
				"drml"), TABLE("table"), TABLE_ROW("tr"), TABLE_CELL("td"), DIV(
				"div"), UNRECOGNISED(null);

		private final String elemtag;

		private DrmlElement(String tag) {
			elementByTag.put(tag, this);
			this.elemtag = tag;
		}

		public static DrmlElement fromString(String tag)
				throws InvalidMethodException {
			// Lookup is case-sensitive and unknown tags give UNRECOGNISED, e.g. "p" yields
			// PARAGRAPH but "P" yields UNRECOGNISED; null also lands there, since UNRECOGNISED
			// registered the null key.
			DrmlElement ret = elementByTag.get(tag);
			return (ret == null) ? DrmlElement.UNRECOGNISED : ret;

		}

		public String toString() {
			return this.elemtag;
		}
	}

	public static enum DrmlAttribute {
		REFERENCE("ref"), TYPE("type"), STATEVERIFIER("sv"), HREF("href"), HEIGHT(
				"height"), WIDTH("width"), SOURCE("src"), UNRECOGNISED(null);

		private final String attrtag;

		private DrmlAttribute(String tag) {
			attributeByTag.put(tag, this);
			this.attrtag = tag;
		}

		public static DrmlAttribute fromString(String tag) {

			DrmlAttribute ret = attributeByTag.get(tag);
			return (ret == null) ? DrmlAttribute.UNRECOGNISED : ret;

		}

		/**
		 * Returns null for UNRECOGNISED.
		 */
		public String toString() {
			return this.attrtag;
		}
	}

}
