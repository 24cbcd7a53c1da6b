package com.torlavex.festival.generalservices.oslc.parser;

import com.torlavex.festival.generalservices.oslc.parser.writer.OslcParserWriter;

import java.io.UnsupportedEncodingException;

/**
 * Parser for the elements of the OSLC query grammar, including
 * prefix terms.
 */
public interface OslcParser {
	/**
	 * Query parameter names, each with its trailing '='; the concrete parsers match these at the
	 * start of their part of the query.
	 */
	public static final String oslcProperties = "oslc.properties=";
	public static final String oslcSelect     = "oslc.select=";
	public static final String oslcPrefix     = "oslc.prefix=";
	/**
	 * Multi-character tokens, matched exactly and case-sensitively by parseLiteral(String).
	 */
	public static final String and            = "and";
	public static final String notEquals      = "!=";
	public static final String lessOrEqual    = "<=";
	public static final String greaterOrEqual = ">=";
	public static final String in             = "in";
	public static final String hats           = "^^";
	public static final String tru            = "true";
	public static final String untrue         = "false";
	
	/**
	 * Single-character tokens, matched by parseLiteral(char).
	 */
	public static final char space        = ' ';
	public static final char openBrace    = '(';
	public static final char closeBrace   = ')';
	public static final char colon        = ':';
	public static final char stop         = '.';
	public static final char hyphen       = '-';
	public static final char wildcard     = '*';
	public static final char openSquare   = '[';
	public static final char closeSquare  = ']';
	public static final char openCurlyBacket = '{';
	public static final char closeCurlyBacket = '}';
	public static final char comma        = ',';
	public static final char at           = '@';
	public static final char underscore   = '_';
	public static final char equals       = '=';
	public static final char lessThan     = '<';
	public static final char greaterThan  = '>';
	public static final char doubleQuote  = '"';
	public static final char ampersand    = '&';
	

	/**
	 * Position and query string are shared state: every parse method reads and advances the same
	 * cursor, so callers may save and restore it to backtrack.
	 */
	public int getCurrentPos();
	public void setCurrentPos(final int currentPos);
	public String getQueryString();
	public OslcParserWriter getWriter();


	/**
	 * is used to parse the top-level production.
	 * @return true of successful parse, false otherwise
	 */
	public boolean parse();
	
	/**
	 * parse a term part
	 * @return - true if a valid <term> has been parsed, false otherwise
	 */
	public boolean parseTerm();

	/**
	 * @return - true if a valid <compoundTerm> has been parsed, false otherwise
	 */
	public boolean parseCompoundTerm()
		throws UnsupportedEncodingException;

	/**
	 * @return - true if a valid <simpleTerm> has been parsed, false otherwise
	 */
	public boolean parseSimpleTerm()
		throws UnsupportedEncodingException;

	/**
	 * @return - true if a valid <booleanOp> has been parsed, false otherwise
	 */
	public boolean parseBooleanOp();

	/**
	 * @return - true if a valid <scopedTerm> has been parsed, false otherwise
	 */
	public boolean parseScopedTerm()
		throws UnsupportedEncodingException;

	/**
	 * @param identifier - A StringBuilder that will be used as an argument to 
	 * append the parse value of an identifier to. <p>
	 * @return true of a valid <identifier> or <wildcard> has been parsed, false otherwise
	 */	
	public boolean parseIdentifierWc(StringBuilder identifier);

	/**
	 * @param identifier - A StringBuilder that will be used as an argument to 
	 * append the parse value of an identifier to. <p>
	 * @return true of a valid <identifier> has been parsed, false otherwise
	 */
	public boolean parseIdentifier(StringBuilder identifier);
	/**
	 * PN_* productions follow prefixed-name syntax: PNAME_LN is PNAME_NS followed by a local part,
	 * and PNAME_NS is an optional prefix plus ':'.
	 */
	public boolean parsePrefixedName(StringBuilder prefixedName);
	public boolean parsePnameLn(StringBuilder prefixedName);
	public boolean parsePnameNs(StringBuilder prefixedName);
	public boolean parsePnPrefix(StringBuilder prefixedName);
	public boolean parsePnCharsBase(StringBuilder prefixedName);
	public boolean parsePnChars(StringBuilder prefixedName);
	public boolean parsePnCharsU(StringBuilder prefixedName);
	public boolean parsePnLocal(StringBuilder prefixedName);

	/**
	 * @param op - A StringBuilder that will be used as an argument to 
	 * append the parse value of a comparison operator to. <p>
	 * @return true of a valid <ComparisonOp> has been parsed, false otherwise
	 */
	public boolean parseComparisonOp(StringBuilder op);

	/**
	 * @param identifier - A StringBuilder that will be used as an argument to 
	 * append the parse value of a wildcard to. <p>
	 * @return true of a valid <wildcard> has been parsed, false otherwise
	 */
	public boolean parseWildcard(StringBuilder identifier);
	public boolean parseInOp(StringBuilder inOp);
	/**
	 * Appends the comma-separated values of a bracketed list to inVal, without the brackets.
	 */
	public boolean parseInVal(StringBuilder inVal);
	public boolean parseValue(StringBuilder value);
	public boolean parseUriRefEsc(StringBuilder value);
	public boolean parseLiteralValue(StringBuilder value);
	public boolean parseBoolean(StringBuilder value);
	public boolean parseDecimal(StringBuilder value);
	public boolean parseStringEsc(StringBuilder value);
	public boolean parseLangTag(StringBuilder value);
	public boolean parseScopeStart();
	public boolean parseScopeEnd();
	public boolean parseLiteral(char c);
	public boolean parseLiteral(char c, StringBuilder temp);
	/**
	 * Looks only at the character just before the cursor; it returns false at position 0.
	 */
	public boolean previousLiteral(char c);
	public boolean parseNumeral(StringBuilder temp);
	public boolean parseLiteral(String token);
	public boolean parseLiteral(String token, StringBuilder temp);
	/**
	 * Parses one prefix declaration of the form prefix=<uri>.
	 */
	public boolean parsePrefixTerm()
		throws UnsupportedEncodingException;

}
