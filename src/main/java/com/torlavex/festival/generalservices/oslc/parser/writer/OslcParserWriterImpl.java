/*
 * Renders parsed query pieces as plain text into the inherited buffer: operators padded with
 * spaces, comparisons joined directly, 'in' lists in brackets and scopes in parentheses. It also
 * trims the buffer and records only angle-bracketed prefix URIs.
 */
package com.torlavex.festival.generalservices.oslc.parser.writer;

import java.util.Map;

public class OslcParserWriterImpl extends AbstractOslcParserWriter {

	public OslcParserWriterImpl() {
		super();
	}
	
	public OslcParserWriterImpl(Map<String, String> namespaceMap) {
		super(namespaceMap);
	}
	
	public void writeBooleanOp(String operator) {
		this.getOutString().append(" ");
		this.getOutString().append(operator);
		this.getOutString().append(" ");
	}
	
	/**
	 * With field "a" and value "1,2", relation "in" gives "a in [1,2 ]", while any other relation
	 * such as "=" gives "a1,2" style concatenation, e.g. "a=1"; a null relation throws
	 * NullPointerException.
	 */
	public void writeTerm(String field, String oslcValue, String oslcRelation) {
		if (oslcRelation.equals("in")) {
			this.getOutString().append(field);
			this.getOutString().append(" ");
			this.getOutString().append(oslcRelation);
			this.getOutString().append(" [");
			this.getOutString().append(oslcValue);
			this.getOutString().append(" ]");
		}
		else {
			this.getOutString().append(field);
			this.getOutString().append(oslcRelation);
			this.getOutString().append(oslcValue);
		}
	}
	
	public void writeScopedTerm(String s) {
		this.getOutString().append(s);
	}
	
	/**
	 * Keeps characters 0 to index-1 in a new builder; an index above the current length throws
	 * StringIndexOutOfBoundsException.
	 */
	public void discardAfter(int index) {
		String temp = this.getOutString().substring(0, index);
		this.setOutString(new StringBuilder(temp));
	}
	
	public void writeScopeStart() {
		this.getOutString().append('(');
	}
	
	public void writeScopeEnd() {
		this.getOutString().append(')');
	}
	
	public String toString() {
		return getOutString().toString();
	}

    /**
     * Stores "<abc>" as "abc"; a value without both brackets is dropped silently, and "<>" stores
     * an empty string.
     */
    public void writePrefixTerm(String prefix, String val ) {
      if (val.startsWith("<") && val.endsWith(">"))  {
        super.writePrefixTerm(prefix, val.substring(1, val.length()-1));
      }
    }
}
