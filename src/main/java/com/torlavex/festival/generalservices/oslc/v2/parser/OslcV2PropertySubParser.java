/*
 * Reads a comma-separated list of properties after a configured key such as "oslc.select=" or
 * "oslc.properties=". It builds an OslcV2SelectProperty tree for each entry and passes it to the
 * parser's writer, which must be an OslcPropertyWriter. parseProperty recurses into braces, so
 * each nested level becomes child entries of its parent.
 */
package com.torlavex.festival.generalservices.oslc.v2.parser;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.parser.OslcParser;
import com.torlavex.festival.generalservices.oslc.parser.OslcSubParser;
import com.torlavex.festival.generalservices.oslc.parser.writer.OslcPropertyWriter;

/**
 * oslc.properties and oslc.select both have the same syntactic structure, thus
 * both are handled by this sub parser, selected by the token to parse.
 */

public class OslcV2PropertySubParser implements OslcSubParser {
	private String tokenToParse;
	private OslcParser parser;
	private OslcPropertyWriter writer;
	
	public OslcV2PropertySubParser(OslcParser parser, String tokenToParse) {
		// A null key is logged at debug level and rejected with InternalException, and so is a
		// writer that lacks OslcPropertyWriter.
		if (tokenToParse == null) {
			LogSystem.debug(this.getClass(), "The token to parse can not be null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The token to parse can not be null.");
		}
		if (!(parser.getWriter() instanceof OslcPropertyWriter)) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Expecting parser writer of type <{0}>", OslcPropertyWriter.class.getSimpleName());
		}
 		
		this.tokenToParse = tokenToParse;
		this.parser = parser;
		this.writer = (OslcPropertyWriter)parser.getWriter();
	}
	
	public boolean parse() {
		if (parser.getQueryString().length() <= parser.getCurrentPos()) {
			return false;
		}
		int tokenEnd = parser.getQueryString().indexOf('=', parser.getCurrentPos());
		if (tokenEnd < 0) {
			return false;
		}
		// The key runs from the position up to and including the next '='; for
		// "oslc.select=dc:a,dc:b" that is "oslc.select=", and after a match the position sits at
		// 12.
		String token = parser.getQueryString().substring(parser.getCurrentPos(), tokenEnd+1);
		if (token.equals(tokenToParse)) {
		    boolean isParsing = true;

			// oslc.select=dcterm:subject,ttc:Status,dcterm:rights 
            parser.setCurrentPos(tokenEnd+1);
            do {
                token = parser.getQueryString().substring(parser.getCurrentPos(), parser.getQueryString().length() );
                OslcV2SelectProperty selectProperty = new OslcV2SelectProperty();

                // The entry is passed to the writer even when parseProperty fails, and in that
                // case its property stays null.
                parseProperty(selectProperty);
                writer.writeOslcProperties(selectProperty);
                
                // check if we have a next property coming
                if (!parser.parseLiteral(',')) {
                    isParsing = false;
                }
            } while (isParsing);
			return true;
		} 
		else
			return false;
	}


    /***
	 * Property     ::=  ( PN_PREFIX ':' PN_LOCAL | IdentifierWc ) ObjectSet?
	 * @param selectProperty
	 */
    private boolean parseProperty(OslcV2SelectProperty selectProperty) {
        
        StringBuilder propertyName     = new StringBuilder();
        // A prefixed name such as "dc:a" is tried first, then a wildcard identifier.
        if (!parser.parsePrefixedName(propertyName) && !parser.parseIdentifierWc(propertyName) ) 
        {
            return false;
        }
        selectProperty.setProperty(propertyName.toString());
        

        // property with nested properties ?
        if (!parser.parseLiteral('{')) {
            return true;
        }

        // there are some  nested properties
        while (parser.getQueryString().length() > parser.getCurrentPos()) {
            if (!parser.parseLiteral('}')) {
                int startPos = parser.getCurrentPos();
                OslcV2SelectProperty nestedProperty = new OslcV2SelectProperty();
                if (parseProperty(nestedProperty)) {
                    selectProperty.addNestedProperty(nestedProperty);
                }
                parser.parseLiteral(',');
                // If nothing has moved the position since startPos, the same text would be met
                // again, so the loop stops here instead of repeating forever.
                if (parser.getCurrentPos() == startPos) {
                    break;
                }
            }
            else {
                break;
            }
        }
        return true;
    }

}
