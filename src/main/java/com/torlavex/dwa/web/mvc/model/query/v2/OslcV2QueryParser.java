package com.torlavex.dwa.web.mvc.model.query.v2;

import com.torlavex.dwa.web.mvc.model.query.Properties;
import com.torlavex.dwa.web.mvc.model.query.QueryWriter;

import java.io.UnsupportedEncodingException;

/*
 * The OslcQueryParser class is used to parse an OSLC Query String for a specific element.
 * The parser iterates through the String based on the OSLC Query grammar. If a specific 
 * parse fails this class will "backup" the current position in the input String, and the output of
 * the current QueryWriter. 
 * The parser makes callbacks to the writer passed in the constructor as it parses the String.
 * 
 * In general when a token is parsed, if the token is valid an attempt is made to parse the 
 * next element, if the next element or any components of that element fails to parse, the parser will
 * attempt to parse the next level of the grammar tree.
 */
public class OslcV2QueryParser {
	static final String and = "and";
	static final String notEquals = "!=";
	static final String lessOrEqual = "<=";
	static final String greaterOrEqual = ">=";
	static final String in = "in";
	static final String hats = "^^";
	static final String tru = "true";
	static final String untrue = "false";

	static final char space = ' ';
	static final char openBrace = '(';
	static final char closeBrace = ')';
	static final char colon = ':';
	static final char stop = '.';
	static final char hyphen = '-';
	static final char wildcard = '*';
	static final char openSquare = '[';
	static final char closeSquare = ']';
	static final char comma = ',';
	static final char at = '@';
	static final char underscore = '_';
	static final char equals = '=';
	static final char lessThan = '<';
	static final char greaterThan = '>';
	static final char doubleQuote = '\"';
	static final char ampersand = '&';
	
	private final String oslcPrefix;
	private final String oslcWhere;
	private final String oslcProperties;
	private final String oslcSelect;
	
	// The marker into the input string.
	// This is the position of the next character to be parsed in elementString.
	private int currentPos;
	
	// The writer output is extended whenever something matches the query,
	// and discarded to backtrack when something does not match the query.
	private QueryWriter writer;
	private String elementString;
	private Properties properties;
	
	public OslcV2QueryParser(String oslcPrefix, String oslcWhere, String oslcProperties, String oslcSelect, QueryWriter writer) {
		this.oslcPrefix = oslcPrefix;
		this.oslcWhere = oslcWhere;
		this.oslcProperties = oslcProperties;
		this.oslcSelect = oslcSelect;
		
		this.currentPos = 0;
		this.writer = writer;
		this.properties = writer.getProperties();
	}

	public boolean parse() throws UnsupportedEncodingException {
		// Sections run in a fixed order: prefix, properties, select, where. A false result skips
		// every later section; null or empty sections are skipped and leave the result unchanged.
		boolean parsedQueryElement = true;
		writer.writeRoot();
		if (null != oslcPrefix && 0 != oslcPrefix.length()) {
			this.currentPos = 0;
			this.elementString = oslcPrefix;
			parsedQueryElement = parseOslcPrefix();
		}
		if (null != oslcProperties && parsedQueryElement && 0 != oslcProperties.length()) {
			this.currentPos = 0;
			this.elementString = oslcProperties;
			parsedQueryElement = parseOslcProperties(properties);
		}
		if (null != oslcSelect && parsedQueryElement && 0 != oslcSelect.length()) {
			this.currentPos = 0;
			this.elementString = oslcSelect;
			parsedQueryElement = parseOslcSelect(properties);
		}		
		if (null != oslcWhere && parsedQueryElement && 0 != oslcWhere.length()) {
			this.currentPos = 0;
			this.elementString = oslcWhere;
			parsedQueryElement = parseOslcWhere();
		}
		return parsedQueryElement;
	}
	
	/*
	 * compoundTerm
	 */
	private boolean parseOslcWhere() throws UnsupportedEncodingException {
		writer.writeOslcWhere();
		return parseCompoundTerm() && currentPos == elementString.length();
	}

	private boolean parseOslcPrefix() throws UnsupportedEncodingException {
		writer.writeOslcPrefix();
		boolean isParsing = true;
		do {
			// A failing prefix term is not reported; this method always returns true and stops at
			// the first missing comma.
			parsePrefixTerm();
			if (!parseLiteral(comma)) {
				isParsing = false;
			}
		} while (isParsing);
		return true;
	}
	
	private boolean parseCompoundTerm() throws UnsupportedEncodingException {
		if (parseSimpleTerm()) {
			do {
				// Spaces around "and" are optional single characters, so "a=1and b=2" is also
				// accepted.
				parseLiteral(space);
				if (!parseBooleanOp())
					return true;
				parseLiteral(space);
				if (!parseSimpleTerm())
					return false;

				writer.writeCompoundTerm();
				// Stop once the whole input has been consumed.
				if (currentPos == elementString.length()) {
					return true;
				}
			} while (true);
		}
		return false;
	}

	private boolean parseSimpleTerm() throws UnsupportedEncodingException {
		int startPos = currentPos;
		int writerIndex = writer.length();
		// Plain terms are tried first; on failure the input position and writer output are rolled
		// back before trying a scoped term, so partial output from the failed attempt never stays.
		if (parseTerm()) {
			return true;
		}

		/*
		 * If current term does not parse immediately then restore the input
		 * position and discard the writer output so we can backtrack.
		 */
		currentPos = startPos;
		writer.discardAfter(writerIndex);
		return parseScopedTerm();
	}

	private boolean parseBooleanOp() {
		if (parseLiteral(and)) {
			writer.writeBooleanOp(and);
			return true;
		}
		return false;
	}

	/*
	 * term &= ( identifierWc <comp> value | identiferWC space <in> space
	 * [<value>] )
	 */
	private boolean parseTerm() throws UnsupportedEncodingException {
		StringBuilder identifier = new StringBuilder();
		StringBuilder value = new StringBuilder();
		StringBuilder operator = new StringBuilder();

		if (!parseIdentifierWc(identifier)) {
			return false;
		}
		
		if (parseComparisonOp(operator)) {
			if (parseValue(value)) {
				writer.writeTerm(identifier.toString(), value.toString(), operator.toString());
				return true;
			}
			return false;
		} 
		// The "in" form needs exactly one space before "in"; the space after it is optional.
		if (!parseLiteral(space))
			return false;

		if (!parseInOp(operator))
			return false;

		parseLiteral(space);
		if (parseInVal(value)) {
			writer.writeTerm(identifier.toString(), value.toString(), operator.toString());
			return true;
		} 

		return false;
	}

	/*
	 * identifierWc <openBrace> compoundTerm <closeBrace>
	 */
	private boolean parseScopedTerm() throws UnsupportedEncodingException {
		StringBuilder identifier = new StringBuilder();
		if (!parseIdentifierWc(identifier))
			return false;
		// The identifier and '(' are written before the input confirms the scope, so a failure
		// here leaves that output for the caller to discard.
		writer.writeScopedTerm(identifier.toString());
		if (!parseScopeStart())
			return false;
		if (!parseCompoundTerm())
			return false;
		if (!parseScopeEnd())
			return false;
		return true;
	}

	/*
	 * ( identifier | <wildcard> )
	 */
	private boolean parseIdentifierWc(StringBuilder identifier) {
		int startPos = currentPos;
		int writerIndex = writer.length();
		if (!parseIdentifier(identifier)) {
			currentPos = startPos;
			writer.discardAfter(writerIndex);
			// The identifier buffer is cleared so a partial name from the failed attempt is not
			// prefixed to the '*'.
			identifier.delete(0, identifier.length());
			return parseWildcard(identifier);
		}
		return true;
	}

	/*
	 * (prefixedName)
	 */
	private boolean parseIdentifier(StringBuilder identifier) {
		return parsePrefixedName(identifier);
	}

	/*
	 * (pnameLn | pnameNs)
	 */
	private boolean parsePrefixedName(StringBuilder prefixedName) {
		int startPos = currentPos;
		int writerIndex = writer.length();
		if (!parsePnameLn(prefixedName)) {
			currentPos = startPos;
			writer.discardAfter(writerIndex);
			// pnameLn may have appended the namespace part before failing on the local part; it is
			// cleared before retrying as a bare namespace.
			prefixedName.delete(0, prefixedName.length());
			return parsePnameNs(prefixedName);
		}
		return true;
	}

	/*
	 * pnameNs pnLocal
	 */
	private boolean parsePnameLn(StringBuilder prefixedName) {
		if (!parsePnameNs(prefixedName))
			return false;

		return parsePnLocal(prefixedName);
	}

	/*
	 * (pnPrefix)? <colon>
	 */
	private boolean parsePnameNs(StringBuilder prefixedName) {
		// The prefix is optional, so its result is ignored and a lone ":" is a valid name.
		parsePnPrefix(prefixedName);
		return parseLiteral(colon, prefixedName);
	}

	/*
	 * pnCharsBase (((pnChars) | (<stop>))* pnChars)?
	 */
	private boolean parsePnPrefix(StringBuilder prefixedName) {
		if (!parsePnCharsBase(prefixedName))
			return false;

		// Get pnChars but if we cannot get pn chars we try for '.'
		// A '.' is not appended to the name.
		do {
			if (!parsePnChars(prefixedName)) {
				parseLiteral(stop);
			}
		} while (parsePnChars(prefixedName));
		return true;
	}

	/*
	 * [A-Z] | [a-z] | [\u00C0-\u00D6] | [\u00D8-\u00F6] | [\u00F8-\u02FF] |
	 * [\u0370-\u037D] | [\u037F-\u1FFF] | [\u200C-\u200D] | [\u2070-\u218F] |
	 * [\u2C00-\u2FEF] | [\u3001-\uD7FF] | [\uF900-\uFDCF] | [\uFDF0-\uFFFD] |
	 * [\u10000-\uEFFFF]
	 */
	private boolean parsePnCharsBase(StringBuilder prefixedName) {
		if (elementString.length() <= currentPos)
			return false;

		char c = elementString.charAt(currentPos);
		if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
				|| (c >= '\u00C0' && c <= '\u00D6')
				|| (c >= '\u00D8' && c <= '\u00F6')
				|| (c >= '\u00F8' && c <= '\u02FF')
				|| (c >= '\u0370' && c <= '\u037D')
				|| (c >= '\u037F' && c <= '\u1FFF')
				|| (c >= '\u200C' && c <= '\u200D')
				|| (c >= '\u2070' && c <= '\u218F')
				|| (c >= '\u2C00' && c <= '\u2FEF')
				|| (c >= '\u3001' && c <= '\uD7FF')
				|| (c >= '\uF900' && c <= '\uFDCF')
				|| (c >= '\uFDF0' && c <= '\uFFFD')
				|| (c >= 0x10000 && c <= 0xEFFFF)) {
			prefixedName.append(c);
			++currentPos;
			return true;
		}
		return false;
	}

	/*
	 * pnCharsU | <hyphen> | numeral | [\u00B7] | [\u0300-\u036F] |
	 * [\u203F-\u2040]
	 */
	private boolean parsePnChars(StringBuilder prefixedName) {
		if (elementString.length() <= currentPos)
			return false;

		if (parsePnCharsU(prefixedName) || parseLiteral(hyphen, prefixedName)
				|| parseNumeral(prefixedName)) {
			return true;
		}

		char c = elementString.charAt(currentPos);
		if ((c == '\u00B7') || (c >= '\u0300' && c <= '\u036F')
				|| (c >= '\u203F' && c <= '\u2040')) {
			prefixedName.append(c);
			++currentPos;
			return true;
		}
		return false;
	}

	/*
	 * pnCharsBase | <underscore> | '+'
	 */
	private boolean parsePnCharsU(StringBuilder prefixedName) {
		if (elementString.length() <= currentPos)
			return false;

		return (parsePnCharsBase(prefixedName)
				|| parseLiteral(underscore, prefixedName) || parseLiteral('+',
				prefixedName));
	}

	/*
	 * (pnCharsU | numeral) ((pnChars | <stop>)* pnChars)?
	 */
	private boolean parsePnLocal(StringBuilder prefixedName) {
		if (!parsePnCharsU(prefixedName)) {
			if (!parseNumeral(prefixedName))
				return false;
		}
		boolean success = true;
		do {
			if (!parsePnChars(prefixedName)) {
				parseLiteral(stop);
			}
		} while (parsePnChars(prefixedName) && success);
		return true;
	}

	/*
	 * (equals | notEquals | lessThan | lessOrEqual | greaterThan |
	 * greaterOrEqual)
	 */
	private boolean parseComparisonOp(StringBuilder op) {
		// Two-character operators are tried before their one-character prefixes; otherwise ">="
		// would match '>' and leave '=' to fail as a value.
		return (parseLiteral(greaterOrEqual, op)
				|| parseLiteral(notEquals, op) || parseLiteral(lessOrEqual, op)
				|| parseLiteral(equals, op) || parseLiteral(lessThan, op) || parseLiteral(
				greaterThan, op));
	}

	/*
	 * <wildcard>
	 */
	private boolean parseWildcard(StringBuilder identifier) {
		int startPos = currentPos;
		if (elementString.length() <= startPos)
			return false;
		char c = elementString.charAt(startPos);
		if (c == wildcard) {
			++currentPos;
			identifier.append(wildcard);
			return true;
		}
		return false;
	}

	/*
	 * <in>
	 */
	private boolean parseInOp(StringBuilder inOp) {
		return parseLiteral(in, inOp);
	}

	/*
	 * <openSquare> value ( <comma> value)* <closeSquare>
	 */
	private boolean parseInVal(StringBuilder inVal) {
		StringBuilder value = new StringBuilder();

		// Get the open square bracket...
		if (!parseLiteral(openSquare)) {
			return false;
		}
		// Get the first value...
		if (!parseValue(value)) {
			return false;
		}
		inVal.append(value);
		value.delete(0, value.length());
		// Get comma+value until end!
		while (true) {
			if (parseLiteral(closeSquare)) {
				break;
			}
			// The comma is copied into the value, so the writer receives the list as "v1,v2".
			if (!parseLiteral(comma, inVal)) {
				return false;
			}
			if (!parseValue(value)) {
				return false;
			}
			inVal.append(value);
			value.delete(0, value.length());
		}
		return true;
	}

	private boolean parseValue(StringBuilder value) {
		return (parseUriRefEsc(value) || parseLiteralValue(value));
	}

	/*
	 * <lessThan> ... <greaterThan>, where a '>' preceded by a backslash does
	 * not end the uriref.
	 */
	private boolean parseUriRefEsc(StringBuilder value) {
		if (!parseLiteral(lessThan, value))
			return false;
		int pos = currentPos;
		boolean foundUnescaped = false;
		while (!foundUnescaped && pos < elementString.length()) {
			pos = elementString.indexOf('>', pos);
			if (-1 == pos) {
				return false;
			}
			// Safe to read pos - 1 because the '<' at currentPos - 1 precedes any match, so pos is
			// at least currentPos.
			if ('\\' != elementString.charAt(pos - 1)) {
				foundUnescaped = true;
			} else {
				++pos;
				continue;
			}
			
			value.append(elementString.substring(currentPos, pos));
			currentPos = pos;
		
			// This always matches here, since pos points at the unescaped '>' just found.
			parseLiteral(greaterThan, value);
			return true;
		}
		return false;
	}

	/*
	 * boolean | decimal | stringEsc ( <hats> prefixedName )?
	 */
	private boolean parseLiteralValue(StringBuilder value) {
		if (parseBoolean(value) || parseDecimal(value)) {
			return true;
		}
			
		if (parseStringEsc(value)) {
			// Language tags always fail, so a string with a tag would be rejected; as written this
			// branch is never taken.
			if (parseLangTag(value)) 
				return false;
		} else {
			return false;
		}
		// A typed literal "..."^^prefix:name keeps the "^^" and type in the value.
		if (parseLiteral(hats, value)) {
			return parsePrefixedName(value);
		}
		return true;
	}

	private boolean parseBoolean(StringBuilder value) {
		if (!parseLiteral(tru, value) && !parseLiteral(untrue, value)) {
			return false;
		}
		return true;
	}

	/*
	 * <hyphen>? numeral+ (<stop> numeral*)?
	 */
	private boolean parseDecimal(StringBuilder value) {
		if (parseLiteral(hyphen, value)) {
			if (!parseNumeral(value)) 
				return false;
		} else if (!parseNumeral(value)) {
			return false;
		}
		// Digits and one '.' are taken until a '.' has been consumed; digits after it are read by
		// the next loop. For "-12.50" the first loop stops after "-12." and the second appends
		// "50".
		while ((parseNumeral(value) || parseLiteral(stop, value)) && !previousLiteral(stop)) {
		}
		while (parseNumeral(value)) {
		}
	
		return true;
	}

	/*
	 * <doubleQuote> (<\\><\\> | <\\><doubleQuote> | [~<doubleQuote>])*
	 * <doubleQuote>
	 */
	private boolean parseStringEsc(StringBuilder value) {
		if (!parseLiteral(doubleQuote)) 
			return false;
		
		boolean foundUnescaped = false;
		int pos = currentPos;
		// Gives up early when no '"' remains, so an unterminated string fails instead of running
		// to the end.
		if (-1 == elementString.indexOf("\"", pos)) {
			return false;
		}		
		while (!foundUnescaped && pos < elementString.length()) {
			if ('\\' == elementString.charAt(pos)) {
				++pos;
				// A backslash as the last character fails the parse.
				if (pos >= elementString.length()) {
					return false;
				}
				if ('\\' == elementString.charAt(pos)) {
					// An escaped backslash is kept as two backslashes, while an escaped quote
					// keeps only the quote.
					value.append('\\');
					value.append('\\');
					++pos;
				} else if ('\"' == elementString.charAt(pos)) {
					value.append(elementString.charAt(pos));
					++pos;
				} else {
					return false;
				}
			} else if ('\"' == elementString.charAt(pos)) {
				foundUnescaped = true;
				++pos;
			} else {
				value.append(elementString.charAt(pos));
				++pos;
			}
		}
		
		currentPos = pos;
		return true;
	}

	/*
	 * Language tags are not supported.
	 */
	private boolean parseLangTag(StringBuilder value) {
		return false;
	}
	
	/*
	 * select is parsed the same way as properties.
	 */
	private boolean parseOslcSelect(Properties properties) {
		return parseOslcProperties(properties);
	}
	/*
	 * property ( "{" properties "}" )? ( "," property ( "{" properties "}" )? )*
	 */
	private boolean parseOslcProperties(Properties properties) {
		boolean isParsing = true;
		do {
			StringBuilder property = new StringBuilder();
			// The result is ignored, so an empty property name is still passed to the writer.
			parseProperty(property);
		 	// The writer returns the node for nested properties, which the braces below fill
		 	// recursively.
		 	Properties childProperties = writer.writeOslcProperty(property.toString(), properties);
		 	if (parseLiteral('{')) {
		 		parseOslcProperties(childProperties);
		 		parseLiteral('}');
		 	}
			if (!parseLiteral(comma)) {
				isParsing = false;
			}
		} while (isParsing);
		return true;
	}
	
	/*
	 *	prefixedName | identifierWc 
	 */	
	private boolean parseProperty(StringBuilder selectProperty) {
		if (!(parsePrefixedName(selectProperty) || parseIdentifierWc(selectProperty))) 
			return false;
		return true;
	}
	
	public boolean parseScopeStart() {
		writer.writeScopeStart();
		return parseLiteral(openBrace);
	}

	public boolean parseScopeEnd() {
		writer.writeScopeEnd();
		return parseLiteral(closeBrace);
	}

	private boolean parseLiteral(char c) {
		return parseLiteral(c, null);
	}
	
	private boolean parseLiteral(char c, StringBuilder temp) {
		if (elementString.length() <= currentPos)
			return false;

		if (elementString.charAt(currentPos) == c) {
			++currentPos;
			if (null != temp) 
				temp.append(c);
			return true;
		}
		return false;
	}
	
	private boolean previousLiteral(char c) {
		if ((currentPos >= 1) && (elementString.charAt(currentPos-1) == c)) {
			return true;
		}
		return false;
	}

	private boolean parseNumeral(StringBuilder temp) {
		if (elementString.length() <= currentPos)
			return false;

		char c = elementString.charAt(currentPos);
		if (c >= '0' && c <= '9') {
			++currentPos;
			if (null != temp) 
				temp.append(c);
			return true;
		}
		return false;
	}

	private boolean parseLiteral(String token) {
		return parseLiteral(token, null);
	}
	
	private boolean parseLiteral(String token, StringBuilder t) {
		if ((currentPos + token.length()) <= elementString.length()) {
			if (elementString.substring(currentPos, currentPos + token.length()).equals(token)) {
				currentPos += token.length();
				if (null != t) 
					t.append(token);

				return true;
			}
		}
		return false;
	}
	
	// Prefix terms: pnPrefix <equals> uriref
	private boolean parsePrefixTerm() throws UnsupportedEncodingException {
		StringBuilder prefix = new StringBuilder();
		StringBuilder value = new StringBuilder();

		if (!parsePnPrefix(prefix))
			return false;
		if (!parseLiteral(equals)
				|| !parseUriRefEsc(value))
			return false;

		writer.writePrefixTerm(prefix.toString(), value.toString());
		return true;
	}

}
