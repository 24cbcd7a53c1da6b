/*
 * Parses an '&'-separated query holding oslc.prefix and oslc.properties keys by offering each
 * segment to both sub-parsers in turn. parse reports whether any sub-parser matched at least once.
 */
package com.torlavex.festival.generalservices.oslc.v2.parser;

import com.torlavex.festival.generalservices.oslc.parser.AbstractOslcParser;
import com.torlavex.festival.generalservices.oslc.parser.OslcSubParser;
import com.torlavex.festival.generalservices.oslc.parser.writer.OslcParserWriter;

import java.util.LinkedList;
import java.util.List;

public class OslcV2PropertyByNameParser extends AbstractOslcParser {

    private List<OslcSubParser> subParsers = new LinkedList<OslcSubParser>();;

    public OslcV2PropertyByNameParser(String queryString_, OslcParserWriter writer_) {
        super(queryString_, writer_);
        // Built after the super call, because each sub-parser constructor calls getWriter() on
        // this parser and requires its own writer interface.
        subParsers.add(new OslcV2PrefixSubParser(this));
        subParsers.add(new OslcV2PropertySubParser(this, "oslc.properties="));
    }

    @Override
    public boolean parse() {
        boolean isParsing = true;
        boolean hasParsed = false;
        do {
            for (OslcSubParser subParser: subParsers) {
                isParsing = subParser.parse();
                // isParsing is overwritten by each sub-parser, so only hasParsed remembers a
                // match; another pass runs only if an '&' follows.
                hasParsed = isParsing ? true : hasParsed;
            }
            isParsing = parseLiteral('&');
        } while (isParsing);
        return hasParsed;
    }

    @Override
    public boolean parseTerm() {
        StringBuilder identifier = new StringBuilder();
        if (!parseIdentifierWc(identifier)) {
            return false;
        }
        return true;
    }

}
