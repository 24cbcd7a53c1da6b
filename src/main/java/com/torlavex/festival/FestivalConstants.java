/*
 * Holds shared constants as public static final fields, with no methods: punctuation and word
 * strings, attribute names, a table of allowed character code point ranges, a protocol version
 * string and bit flags for web service package levels. Callers read the values directly, so
 * changing one affects every user. DASH and MINUS hold the same value.
 */
package com.torlavex.festival;

import com.torlavex.festival.generalservices.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handy strings used by all Festival code
 */
public class FestivalConstants {

    public static final String EMPTY_STRING = "";
    public static final String COLON = ":";
    public static final String SEMICOLON = ";";
    public static final String MINUS = "-";
    public static final String PLUS = "+";  // the plus sign character
    public static final String COMMA = ",";
    public static final String PERIOD = ".";
    public static final String TRUE_STRING = "true";
    public static final String FALSE_STRING = "false";
    public static final String YES_STRING = "yes";
    public static final String NO_STRING = "no";
    public static final String BACKSLASH = "/";
    public static final String AT = "@";
    public static final String EQUALS = "=";
    public static final String AMPERSAND = "&";
    public static final String SPACE = " ";
    public static final String GMT = "GMT";
    public static final String UNDERSCORE = "_";
    public static final String DASH = "-";
    public static final String OPEN_BRACE = "{";
    public static final String CLOSE_BRACE = "}";
    public static final String HASH = "#";

    public static final int SERVER_DATE_LENGTH = 10;

    public static final String URI_FILE_SCHEMA_LITERAL = "file";
    public static final String ESCAPED_RDM_LEGACY_URL_PREFIX = "/%3F";
    
    // Attribute name constants. Look for usages before changing these.
    public static final String LAST_MODIFIED_BY_ATTR_NAME = "Last Modified By";
    public static final String LAST_MODIFIED_ON_ATTR_NAME = "Last Modified On";
    public static final String CREATED_BY_ATTR_NAME = "Created By";
    public static final String CREATED_ON_ATTR_NAME = "Created On";
    public static final String OBJECT_TEXT_ATTR_NAME = "Object Text";
    public static final String OBJECT_HEADING_ATTR_NAME = "Object Heading";
    public static final String OBJECT_NUMBER_ATTR_NAME = "Object Number";

    /*
     * Valid document characters are contained in these ranges (0x9,
     * 0xA, 0xD, [0x20-0xD7FF], [0xE000-0xFFFD], [0x10000-0x10FFFF])
     */
    public static final List<Pair<Integer, Integer>> CDATA_CHARACTERS_RANGES = Collections.unmodifiableList(
            new ArrayList<Pair<Integer, Integer>>() {
                // The anonymous ArrayList subclass made by the instance initializer below is
                // serializable like ArrayList, so it declares its own serialVersionUID.
                private static final long serialVersionUID = 1419547446272093400L;

                {
                    // Each Pair is a start and end parsed as hexadecimal; lone characters such as
                    // tab here are stored with both ends equal, e.g. "9" parses to 9 for both.
                    add(new Pair<Integer, Integer>(Integer.parseInt("9",
                            16), Integer.parseInt("9",
                            16)));
                    add(new Pair<Integer, Integer>(Integer.parseInt("A",
                            16), Integer.parseInt("A",
                            16)));
                    add(new Pair<Integer, Integer>(Integer.parseInt("D",
                            16), Integer.parseInt("D",
                            16)));
                    // "20" parses to 32 and "D7FF" to 55295, so this pair spans the range from the
                    // space character upward.
                    add(new Pair<Integer, Integer>(Integer.parseInt("20",
                            16), Integer.parseInt("D7FF",
                            16)));
                    add(new Pair<Integer, Integer>(Integer.parseInt("E000",
                            16), Integer.parseInt("FFFD",
                            16)));
                    // The upper end, 0x10FFFF or 1114111, is beyond any single char value, so a
                    // check against this pair must use code points rather than chars.
                    add(new Pair<Integer, Integer>(Integer.parseInt("10000",
                            16), Integer.parseInt("10FFFF",
                            16)));
                }
            });
    
    // Version 2.0 of TRS.
    public static final String TRS_2_0_VERSION = "2";
    
    // Web service package levels
    public static final int WS_TRS = 1;
    /**
     * Each level is a distinct bit (WS_TRS 1, WS_LQ 2, WS_REPORTING 4), so levels can be combined
     * with bitwise OR, e.g. WS_TRS | WS_REPORTING gives 5, and tested with AND.
     */
    public static final int WS_LQ = 1 << 1;
    public static final int WS_REPORTING = 1 << 2;
}
