/*
 * Parses OSLC query text by recursive descent over one shared cursor, currentPos, into the query
 * string. Each parseX method tries to match its production at the cursor, advances past what it
 * consumed and usually appends the matched text to a caller's StringBuilder, while structural
 * events go to the writer. A few methods backtrack by saving the cursor and writer.length(), then
 * restoring both with discardAfter on failure; the others leave the cursor wherever matching
 * stopped. Subclasses supply parse and parseTerm, and parseSimpleTerm tries parseTerm before
 * falling back to a scoped term.
 */
package com.torlavex.festival.generalservices.oslc.parser;

import com.torlavex.festival.generalservices.oslc.parser.writer.OslcParserWriter;

/**
 * Base implementation of the OSLC query grammar shared by the concrete parsers,
 * extended to also allow prefix terms.
 */
public abstract class AbstractOslcParser implements OslcParser {
	
	/**
	 * The query string we are parsing
	 */
	private final String queryString;

	/**
	 * The current position of the parser
	 */
	private int currentPos;

	/**
	 * Assembler for parsed result
	 */
	private OslcParserWriter writer;
	
	/**
	 * @return current parse position within the query string
	 */
	@Override
	public int getCurrentPos() {
		return currentPos;
	}
	
	/**
	 * @param currentPos set current parse position within the query string
	 */
	@Override
	public void setCurrentPos(final int currentPos) {
		this.currentPos = currentPos;
	}
	
	/**
	 * @return query string being parsed 
	 */
	@Override
	public String getQueryString() {
		return queryString;
	}

	/**
	 * @return The writer set when the instance was constructed.
	 */
	@Override
	public OslcParserWriter getWriter() {
		return writer;
	}

	/**
	 * Constructs an OSLC query parser.
	 * @param queryString - an un-escaped UNICODE query string
	 * @param writer - writer to contain the intermediate representation of a valid parsed string 
	 */
	public AbstractOslcParser(final String queryString,
								final OslcParserWriter writer) {
		this.queryString = queryString;
		this.currentPos = 0;
		this.writer = writer;
	}

	
	@Override
	public abstract boolean parse();


	@Override
	public abstract boolean parseTerm();
	
	/**
	 * Matches a simple term, then any number of "and" simple-term pairs, allowing at most one
	 * space on each side of "and". For "a=1 and b=2" the writer gets the left term's output, the
	 * op, the right term's output, then writeCompoundTerm.
	 */
	@Override
	public boolean parseCompoundTerm() {
		boolean bRet = false;

		if (parseSimpleTerm()) {
			do {
				// This space is consumed even when no operator follows, so the true return below
				// leaves the cursor after it.
				parseLiteral(OslcParser.space);
				if (parseBooleanOp()) {
					parseLiteral(OslcParser.space);
					if (!parseSimpleTerm()) {
						bRet = false;
						return bRet;
					}
					writer.writeCompoundTerm();
				} else {
					return true;
				}
			} while (currentPos != queryString.length());
			bRet = true;
		}
		return bRet;
	}
	
	
	
	/**
	 * On failure the cursor and writer are rewound to this call's start, so the scoped term is
	 * tried from the same position without leftovers from the failed attempt.
	 */
	@Override
	public boolean parseSimpleTerm() {
		int startPos = currentPos;
		int writerIndex = writer.length();
		if (parseTerm()) {
			return true;
		}

		currentPos = startPos;
		// remove any partial parse tree.
		writer.discardAfter(writerIndex);
		return parseScopedTerm();
	}

	@Override
	public boolean parseBooleanOp() {
		if (parseLiteral(OslcParser.and)) {
			writer.writeBooleanOp(OslcParser.and);
			return true;
		}

		return false;
	}

	/**
	 * Expects an identifier or wildcard, then a parenthesised compound term, e.g. "p:q(a:b=1)".
	 * writeScopedTerm is emitted before the brace is checked, and nothing is rolled back here on
	 * failure.
	 */
	@Override
	public boolean parseScopedTerm() {
		StringBuilder identifier = new StringBuilder();

		if (!parseIdentifierWc(identifier)) {
			return false;
		}
		writer.writeScopedTerm(identifier.toString());

		if (!parseScopeStart()) {
			return false;
		}
		if (!parseCompoundTerm()) {
			return false;
		}
		if (!parseScopeEnd()) {
			return false;
		}

		return true;
	}


	/**
	 * The builder is cleared as well, since a failed identifier may already have appended
	 * characters.
	 */
	@Override
	public boolean parseIdentifierWc(StringBuilder identifier) {
		int startPos = currentPos;
		int writerIndex = writer.length();
		if (!parseIdentifier(identifier)) {
			currentPos = startPos;
			writer.discardAfter(writerIndex);
			identifier.delete(0, identifier.length());
			return (parseWildcard(identifier));
		}
		return true;
	}


	@Override
	public boolean parseIdentifier(StringBuilder identifier) {

		// Note that OSLC has no IRI namespace support or syntax. All identifiers are
		// essentially text with a specific syntax. An identifier may have a colon
		// character in it, which in turn may be confused with prefixed names. Therefore,
		// prefixed names are parsed as part of the identifier parsing

		return parsePrefixedName(identifier);
	}

	/**
	 * The longer prefix:local form is tried first; for "dc:" the local part fails, everything is
	 * reset, and the namespace form then yields "dc:".
	 */
	@Override
	public boolean parsePrefixedName(StringBuilder prefixedName) {
		int startPos = currentPos;
		int writerIndex = writer.length();
		if (!parsePnameLn(prefixedName)) {
			currentPos = startPos;
			writer.discardAfter(writerIndex);
			prefixedName.delete(0, prefixedName.length());
			return parsePnameNs(prefixedName);
		}
		return true;
	}

	@Override
	public boolean parsePnameLn(StringBuilder prefixedName) {
		if (!parsePnameNs(prefixedName)){
			return false;
		}
		return parsePnLocal(prefixedName);
	}


	/**
	 * The prefix result is ignored, so ":x" is also valid; only the colon is required.
	 */
	@Override
	public boolean parsePnameNs(StringBuilder prefixedName){
		parsePnPrefix(prefixedName);
		return parseLiteral(OslcParser.colon, prefixedName);	
	}
	
	/**
	 * The first character must be a base letter. Each pass takes one name character or skips a '.'
	 * without appending it, then the loop condition takes another: "a.b:" consumes "a.b" but the
	 * builder gets "ab", and parsing stops at the colon.
	 */
	@Override
	public boolean parsePnPrefix(StringBuilder prefixedName) {
		if (!parsePnCharsBase(prefixedName)) {
			return false;
		}
		do {
			if (!parsePnChars(prefixedName)) {
				parseLiteral(OslcParser.stop);
			}
		} while (parsePnChars(prefixedName));

		return true;
	}

	/**
	 * ASCII letters pass; digits, '_' and '-' do not. End of input returns false without moving
	 * the cursor.
	 */
	@Override
	public boolean parsePnCharsBase(StringBuilder prefixedName) {
		if (queryString.length() <= currentPos) {
			return false;
		}
		char c = queryString.charAt(currentPos);

		if (((c >= 'A') && (c <= 'Z')) 
		|| ((c >= 'a') && (c <= 'z')) 
		|| ((c >= '\u00C0') && (c <= '\u00D6')) 
		|| ((c >= '\u00D8') && (c <= '\u00F6')) 
		|| ((c >= '\u00F8') && (c <= '\u02FF')) 
		|| ((c >= '\u0370') && (c <= '\u037D')) 
		|| ((c >= '\u037F') && (c <= '\u1FFF')) 
		|| ((c >= '\u200C') && (c <= '\u200D')) 
		|| ((c >= '\u2070') && (c <= '\u218F')) 
		|| ((c >= '\u2C00') && (c <= '\u2FEF')) 
		|| ((c >= '\u3001') && (c <= '\uD7FF')) 
		|| ((c >= '\uF900') && (c <= '\uFDCF')) 
		|| ((c >= '\uFDF0') && (c <= '\uFFFD')) 
		|| ((c >= 0x10000) && (c <= 0xEFFFF))) {
			prefixedName.append(c);
			currentPos++;
			return true;
		}

		return false;
	}

	/**
	 * Adds '-', ASCII digits, the middle dot and the combining ranges to what parsePnCharsU
	 * accepts.
	 */
	@Override
	public boolean parsePnChars(StringBuilder prefixedName) {
		if (queryString.length() <= currentPos) {
			return false;
		}

		if (parsePnCharsU(prefixedName)) {
			return true;
		} else if (parseLiteral(OslcParser.hyphen, prefixedName)) {
			return true;
		} else if (parseNumeral(prefixedName)) {
			return true;
		} else {
			char c = queryString.charAt(currentPos);

			if ((c == '\u00B7') 
			|| ((c >= '\u0300') && (c <= '\u036F')) 
			|| ((c >= '\u203F') && (c <= '\u2040'))) {
				prefixedName.append(c);
				currentPos++;
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean parsePnCharsU(StringBuilder prefixedName) {
		if (queryString.length() <= currentPos) {
			return false;
		}

		if (parsePnCharsBase(prefixedName)) {
			return true;
		} else if (parseLiteral(OslcParser.underscore, prefixedName)) {
			return true;
		} else if (parseLiteral('+', prefixedName)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The local part may also start with a digit, as in "dc:1x"; it then uses the same loop as
	 * parsePnPrefix, so dots are skipped without being appended.
	 */
	@Override
	public boolean parsePnLocal(StringBuilder prefixedName) {
		boolean bRet = true;

		if (!parsePnCharsU(prefixedName)) {
			if (!parseNumeral(prefixedName)) {
				return false;
			}
		}

		do {
			if (!parsePnChars(prefixedName)) {
				parseLiteral(OslcParser.stop);
			}
		} while (parsePnChars(prefixedName) && bRet);

		return true;
	}


	/**
	 * For "<=5", matching '<' first would consume "<" and leave "=5" unparsed.
	 */
	@Override
	public boolean parseComparisonOp(StringBuilder op) {
		// order is important because of common prefixes.
		if (!parseLiteral(OslcParser.greaterOrEqual, op) 
		&& !parseLiteral(OslcParser.notEquals, op) 
		&& !parseLiteral(OslcParser.lessOrEqual, op) 
		&& !parseLiteral(OslcParser.equals, op) 
		&& !parseLiteral(OslcParser.lessThan, op) 
		&& !parseLiteral(OslcParser.greaterThan, op)) {
			return false;
		}

		return true;
	}


	@Override
	public boolean parseWildcard(StringBuilder identifier) {
		if (queryString.length() <= currentPos) {
			return false;
		}
		int startPos = currentPos;
		if (queryString.charAt(startPos) == OslcParser.wildcard) {
			currentPos++;
			identifier.append(OslcParser.wildcard);
			return true;
		}

		return false;
	}


	@Override
	public boolean parseInOp(StringBuilder inOp) {
		return parseLiteral(OslcParser.in, inOp);
	}

	/**
	 * The brackets are not appended but commas are, so "[1,<u>]" yields "1,<u>". No whitespace is
	 * allowed, and "[]" fails because a first value is required.
	 */
	@Override
	public boolean parseInVal(StringBuilder inVal) {
		StringBuilder value = new StringBuilder();
		if (!parseLiteral(OslcParser.openSquare)) {
			return false;
		}
		if (!parseValue(value)) {
			return false;
		}
		inVal.append(value);
		value.delete(0, value.length());
		while (!parseLiteral(OslcParser.closeSquare)) { 
			if (!parseLiteral(OslcParser.comma, inVal)) {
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

	@Override
	public boolean parseValue(StringBuilder value) {
		if (!parseUriRefEsc(value) && (!parseLiteralValue(value))) {
			return false;
		}

		return true;
	}

	/**
	 * Copies from "<" to the first '>' not preceded by a backslash, keeping both delimiters and
	 * the backslashes: `<a\>b>` yields `<a\>b>`. Without such a '>' it returns false, with the
	 * cursor left after '<'.
	 */
	@Override
	public boolean parseUriRefEsc(StringBuilder value) {
		if (!parseLiteral(OslcParser.lessThan, value)) {
			return false;
		}

		boolean foundUnescaped = false;
		int pos = currentPos;

		while (!foundUnescaped && pos < queryString.length()) {
			pos = queryString.indexOf(OslcParser.greaterThan, pos);

			if (-1 == pos) {
				// oops, that is not an escaped string!
				return false;
			}

			if ('\\' != queryString.charAt(pos - 1)) {
				// we found it
				foundUnescaped = true;
				value.append(queryString.substring(currentPos, pos));
				currentPos = pos;
				parseLiteral(OslcParser.greaterThan, value);

				return true;
			}
			// escaped delimiter, continue searching after it
			pos++;
		}

		return false;
	}

	/**
	 * A quoted string may carry "^^" and a prefixed datatype name: `"x"^^xsd:int` appends
	 * `x^^xsd:int`, the quotes dropped. parseLangTag never succeeds, so "^^" is always checked
	 * after a string.
	 */
	@Override
	public boolean parseLiteralValue(StringBuilder value) {
		if (parseBoolean(value) || parseDecimal(value)) {
			return true;
		}

		if (parseStringEsc(value)) {
			if (!parseLangTag(value)) {
				if (parseLiteral(OslcParser.hats, value)) {
					return parsePrefixedName(value);
				} else {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean parseBoolean(StringBuilder value) {
		if (!parseLiteral(OslcParser.tru, value) && !parseLiteral(OslcParser.untrue, value)) {
			return false;
		}

		return true;
	}

	/**
	 * For "-12.5" the first loop takes "2" and ".", previousLiteral then stops it, and the second
	 * loop takes "5". "3." is accepted, and a lone '-' returns false after being consumed.
	 */
	@Override
	public boolean parseDecimal(StringBuilder value) {
		if (parseLiteral(OslcParser.hyphen, value)) {
			if (!parseNumeral(value)) {
				return false;
			}
		} else if (!parseNumeral(value)) {
			return false;
		}

		// consume digits up to and including the first period
		while ((parseNumeral(value) || parseLiteral(OslcParser.stop, value)) && !previousLiteral(OslcParser.stop)) {
		}

		// then the remaining digits
		while (parseNumeral(value)) {
		}

		return true;
	}

	@Override
	public boolean parseStringEsc(StringBuilder value) {
		if (!parseLiteral(OslcParser.doubleQuote)) {
			return false;
		}

		boolean foundUnescaped = false;
		int pos = currentPos;

		while (!foundUnescaped && pos < queryString.length()) {
			pos = queryString.indexOf(OslcParser.doubleQuote, pos);

			if (-1 == pos) {
				// oops, that is not an escaped string!
				return false;
			}

			if ('\\' != queryString.charAt(pos - 1)) {
				// we found it
				foundUnescaped = true;
				value.append(queryString.substring(currentPos, pos));
				currentPos = pos;
				parseLiteral(OslcParser.doubleQuote);
				return true;
			}
			// escaped delimiter, continue searching after it
			pos++;
		}

		return false;
	}

	@Override
	public boolean parseLangTag(StringBuilder value) {
		// language tags are not supported
		return false;
	}


	/**
	 * The writer records the scope boundary before the brace is checked, so it is recorded even
	 * when the brace is missing.
	 */
	@Override
	public boolean parseScopeStart() {
		writer.writeScopeStart();
		return parseLiteral(OslcParser.openBrace);
	}

	@Override
	public boolean parseScopeEnd() {
		writer.writeScopeEnd();
		return parseLiteral(OslcParser.closeBrace);
	}

	@Override
	public boolean parseLiteral(char c) {
		return parseLiteral(c, null);
	}
	
	/**
	 * A null builder matches without recording; at most one character is consumed.
	 */
	@Override
	public boolean parseLiteral(char c, StringBuilder temp) {
		if (queryString.length() <= currentPos) {
			return false;
		}
		if (queryString.charAt(currentPos) == c) {
			currentPos++;
			if (null != temp) {
				temp.append(c);
			}
			return true;
		}
		return false;
	}

	/**
	 * Was the last parsed value a literal?
	 * @param c the character to compare the last literal parsed to
	 * @return true if the literal was what we are looking for
	 */
	@Override
	public boolean previousLiteral(char c) {
		// False at position 0; parseDecimal uses it to detect that its first loop has just
		// consumed a period.
		if ((currentPos >= 1) && (queryString.charAt(currentPos - 1) == c)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean parseNumeral(StringBuilder temp) {
		if (queryString.length() <= currentPos) {
			return false;
		}
		char c = queryString.charAt(currentPos);
		if ((c >= '0') && (c <= '9')) {
			currentPos++;
			if (null != temp) {
				temp.append(c);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean parseLiteral(String token) {
		return parseLiteral(token, null);
	}
	
	@Override
	public boolean parseLiteral(String token, StringBuilder temp) {
		// The length check comes first so substring never runs past the end of the string.
		if ((currentPos + token.length() <= queryString.length()) 
			&& queryString.substring(currentPos, 
					currentPos + token.length()).equals(token)) {
			currentPos += token.length();
			if (null != temp) {
				temp.append(token);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Matches prefix "=" URI reference: ex=<u> leads to writePrefixTerm("ex", "<u>"), the value
	 * keeping its angle brackets. The writer is only called on full success, but the cursor is not
	 * restored on failure.
	 */
	@Override
	public boolean parsePrefixTerm(){
		StringBuilder prefix = new StringBuilder();
		StringBuilder value = new StringBuilder();
		
		if (!parsePnPrefix(prefix)){
			return false;
		}
		if (!parseLiteral(equals)){ 
			return false;
		}
		if (parseUriRefEsc(value)) {
			writer.writePrefixTerm(prefix.toString(), value.toString());
			return true;
		}
		return false;
	}

	
}
