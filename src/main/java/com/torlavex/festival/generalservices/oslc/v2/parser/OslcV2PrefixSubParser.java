/*
 * Recognises an "oslc.prefix=" key at the shared parser's position and reads its comma-separated
 * prefix=URI terms. Each complete pair goes to the parser's writer, which must also be an
 * OslcPrefixWriter. All reading goes through the parser's position and literal helpers, so this
 * object keeps no position of its own.
 */
package com.torlavex.festival.generalservices.oslc.v2.parser;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.oslc.parser.OslcParser;
import com.torlavex.festival.generalservices.oslc.parser.OslcSubParser;
import com.torlavex.festival.generalservices.oslc.parser.writer.OslcPrefixWriter;

/***
 * handle the oslc.prefix term
 */
public class OslcV2PrefixSubParser implements OslcSubParser {
    private OslcParser         parser;
    private OslcPrefixWriter   writer;

    public OslcV2PrefixSubParser(OslcParser parser) {
        this.parser = parser;
        // The writer is checked here, so a wrong writer fails at construction with
        // InternalException instead of with a ClassCastException at the cast.
        if (!(parser.getWriter() instanceof OslcPrefixWriter)) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    "Expecting parser writer of type <{0}>",
                    OslcPrefixWriter.class.getSimpleName());
        }
        writer = (OslcPrefixWriter) parser.getWriter();
    }

    /***
     * parse oslc.prefix expression, a comma separated list of
     * prefix=<uri> terms that are passed to the prefix writer
     */    
    @Override
    public boolean parse() {
        
        if (parser.getQueryString().length() <= parser.getCurrentPos()) {
            return false;
        }
        // For "oslc.prefix=dc=<u>" at position 0, the first '=' is at 11, so the key read is
        // "oslc.prefix=" and the position moves to 12; a different key makes this return false
        // without moving.
        int tokenEnd = parser.getQueryString().indexOf('=', parser.getCurrentPos());
        if (tokenEnd < 0) {
            return false;
        }
        String token = parser.getQueryString().substring(parser.getCurrentPos(), tokenEnd + 1);
        if (token.equals("oslc.prefix=")) {

            parser.setCurrentPos(tokenEnd + 1);
            boolean isParsing = true;
            do {
                parsePrefixTerm();
                if (!parser.parseLiteral(',')) {
                    isParsing = false;
                }
            } while (isParsing);
            // Returns true once the key matched, whatever the terms yield.
            return true;
        }
        return false;
    }

    private boolean parsePrefixTerm() {
        StringBuilder prefix = new StringBuilder();
        StringBuilder value  = new StringBuilder();
        if (!parser.parsePnPrefix(prefix)) {
            return false;
        }
        // The pair is written only after both '=' and the URI reference are read; an earlier
        // failure writes nothing.
        if (parser.parseLiteral('=') && parser.parseUriRefEsc(value)) {
            writer.writePrefixTerm(prefix.toString(), value.toString());
            return true;
        }
        return false;
    }
    

}
