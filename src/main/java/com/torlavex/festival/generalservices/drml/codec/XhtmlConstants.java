/*
 * Maps XHTML element names, attribute names and URL query parameter names to enum constants
 * through three static lookup tables, and lists CSS class names as a fourth enum. Each of the
 * first three enums registers its tag in its own map as each constant is built; fromString then
 * looks a string up and falls back to UNRECOGNISED, and toString gives back the tag. CssClass only
 * carries names for output and has no reverse lookup.
 */
package com.torlavex.festival.generalservices.drml.codec;

import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;

import java.util.HashMap;
import java.util.Map;

public class XhtmlConstants {

    /**
     * Written only by the enum constructors, which touch these fields and so trigger this class's
     * static initialisation before the first put.
     */
    private static Map<String, XhtmlElement> elementByTag = new HashMap<String, XhtmlElement>();
    private static Map<String, XhtmlAttribute> attributeByTag = new HashMap<String, XhtmlAttribute>();
    private static Map<String, XhtmlQueryParameter> queryParamByTag = new HashMap<String, XhtmlQueryParameter>();

    public static enum XhtmlElement implements BaseXmlTransformer.ElementTag {
        /**
         * TR and TABLE_ROW share "tr", as TD and TABLE_CELL share "td"; constants are built in
         * declaration order and put overwrites, so fromString("tr") returns TABLE_ROW and
         * fromString("td") returns TABLE_CELL, though TR and TD still print their tag.
         */
        B("b"), P("p"), BR("br"), STRIKE("strike"), DEL("del"), U("u"), BLOCKQUOTE("blockquote"), UL("ul"), OL(
                "ol"), LI("li"), SUP("sup"), SUB("sub"), IMG("img"), I("i"), DIV("div"), H1(
                "h1"), H2("h2"), H3("h3"), H4("h4"), H5("h5"), H6("h6"), SPAN("span"), TD(
                "td"), TR("tr"), COL("col"), TABLE("table"), TABLE_ROW("tr"), TABLE_CELL(
                "td"), A("a"), WHITESPACE("&nbsp;"),

        /**
         * WHITESPACE's tag is the entity text "&nbsp;", so fromString matches it only when given
         * that exact string.
         */
        UNRECOGNISED(null);

        private final String elemtag;

        private XhtmlElement(String tag) {
            elementByTag.put(tag, this);
            this.elemtag = tag;
        }

        public static XhtmlElement fromString(String tag)
                throws InvalidMethodException {
            // Exact, case-sensitive match; unknown or null tags give UNRECOGNISED, as UNRECOGNISED
            // itself is stored under the null key.
            XhtmlElement ret = elementByTag.get(tag);
            return (ret == null) ? XhtmlElement.UNRECOGNISED : ret;
        }

        /**
         * For UNRECOGNISED this returns null.
         */
        public String toString() {
            return this.elemtag;
        }
    }

    public static enum XhtmlAttribute {
        SRC("src"), ID("id"), CLASS("class"), ALT("alt"), TITLE("title"), STYLE(
                "style"), HREF("href"), TARGET("target"), SV("sv"), HEIGHT(
                "height"), WIDTH("width"), TYPE("type"), DRML_FRAGMENT_PRESERVER(
                "_dwa_origdrml"), //holds the original DRML fragment in the XHTML
        UNRECOGNISED(null);

        private final String attrtag;

        private XhtmlAttribute(String tag) {
            attributeByTag.put(tag, this);
            this.attrtag = tag;
        }

        public static XhtmlAttribute fromString(String tag)
                throws InvalidMethodException {
            XhtmlAttribute ret = attributeByTag.get(tag);
            return (ret == null) ? XhtmlAttribute.UNRECOGNISED : ret;
        }

        public String toString() {
            return this.attrtag;
        }
    }

    public static enum XhtmlQueryParameter {
        VARIANT("variant"), OBJECTGUID("obj"), REFERENCE("ref"), STATEVERIFIER(
                "sv"), SOURCE("src"), UNRECOGNISED(null);

        private final String paramtag;

        private XhtmlQueryParameter(String tag) {
            queryParamByTag.put(tag, this);
            this.paramtag = tag;
        }

        public static XhtmlQueryParameter fromString(String tag)
                throws InvalidMethodException {
            // Example: "obj" yields OBJECTGUID, while "guid" yields UNRECOGNISED.
            XhtmlQueryParameter ret = queryParamByTag.get(tag);
            return (ret == null) ? XhtmlQueryParameter.UNRECOGNISED : ret;
        }

        public String toString() {
            return this.paramtag;
        }
    }

    /**
     * Not registered in any map; toString supplies the class name, e.g. INDENT3 gives "indent3".
     */
    public static enum CssClass {
        HEADINGNUM("headingNum"), INDENT1("indent1"), INDENT2("indent2"), INDENT3(
                "indent3"), INDENT4("indent4"), INDENT5("indent5"), INDENT6(
                "indent6"), INDENT7("indent7"), INDENT8("indent8"), INDENT9(
                "indent9"), INDENT10("indent10"), DOORS_INDENT1("doorsIndent1"), DOORS_INDENT2(
                "doorsIndent2"), DOORS_INDENT3("doorsIndent3"), DOORS_INDENT4(
                "doorsIndent4"), DOORS_INDENT5("doorsIndent5"), DOORS_INDENT6(
                "doorsIndent6"), DOORS_INDENT7("doorsIndent7"), DOORS_INDENT8(
                "doorsIndent8"), DOORS_INDENT9("doorsIndent9"), DOORS_INDENT10(
                "doorsIndent10"), HEADING1("heading1"), HEADING2("heading2"), HEADING3(
                "heading3"), HEADING4("heading4"), HEADING5("heading5"), HEADING6(
                "heading6"), COLUMNDATE("columnDate"), COLUMNINTEGER(
                "columnInteger"), COLUMNDECIMAL("columnDecimal"), COLUMNENUMERATION(
                "columnEnum"), COLUMNGENERAL("columnGeneral"), DELETED(
                "deleted");

        private final String name;

        private CssClass(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

}
