/*
 * Parses an '&'-separated query holding oslc.prefix and oslc.select keys. Each pass offers the
 * current segment first to the prefix sub-parser and then to the select sub-parser, and parse
 * returns true if either matched at least once.
 */
package com.torlavex.festival.generalservices.oslc.v2.parser;

import com.torlavex.festival.generalservices.oslc.parser.AbstractOslcParser;
import com.torlavex.festival.generalservices.oslc.parser.OslcSubParser;
import com.torlavex.festival.generalservices.oslc.parser.writer.OslcParserWriter;

import java.util.LinkedList;
import java.util.List;

public class OslcV2SelectByNameParser extends AbstractOslcParser {

    private List<OslcSubParser> subParsers = new LinkedList<OslcSubParser>();

    public OslcV2SelectByNameParser(String queryString_, OslcParserWriter writer_) {
        super(queryString_, writer_);
        subParsers.add(new OslcV2PrefixSubParser(this));
        subParsers.add(new OslcV2PropertySubParser(this, "oslc.select="));
        
    }

    @Override
    public boolean parse() {
        boolean isParsing = true;
        boolean hasParsed = false;
        do {
            for (OslcSubParser subParser: subParsers) {
                // For "oslc.prefix=a=<u>&oslc.select=a:b", the first pass matches the prefix key
                // and the select sub-parser sees "&oslc.select=" and declines. After '&' is read,
                // the next pass matches the select key.
                isParsing = subParser.parse();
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
