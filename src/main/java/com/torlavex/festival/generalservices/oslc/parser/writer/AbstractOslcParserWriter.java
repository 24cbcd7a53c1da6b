/*
 * Holds the output buffer and the prefix-to-URI map that query writers share. Every write method
 * here does nothing, so a subclass overrides only the output it produces. It inherits buffer
 * length, text, clearing and namespace lookup. The map given to the constructor or setter is kept
 * by reference, so prefixes stored through writePrefixTerm appear in the caller's map.
 */
package com.torlavex.festival.generalservices.oslc.parser.writer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class AbstractOslcParserWriter implements OslcParserWriter {

	private StringBuilder outString = new StringBuilder();
	private Map<String, String> namespaceMap;
	
	
	public AbstractOslcParserWriter() {
		super();
		namespaceMap = new HashMap<String, String>();
	}

	/**
	 * Keeps the caller's map itself, not a copy; with null, later getQualifierURI and
	 * writePrefixTerm calls throw NullPointerException.
	 */
	public AbstractOslcParserWriter(Map<String, String> namespaceMap) {
		super();
		this.namespaceMap  = namespaceMap;
	}

	protected StringBuilder getOutString() {
		return outString;
	}

	protected void setOutString(StringBuilder outString) {
		this.outString = outString;
	}

	public void writeRoot() {
	}

	public void writeOslcPrefix() {
	}

	public void writeCompoundTerm() {
	}

	public void writeSimpleTerm() {
	}

	public void writeBooleanOp(String operator) {
	}

	public void writeTerm(String id, String value, String operator)
			throws UnsupportedEncodingException {
	}

	public void writeScopedTerm(String id) {
	}

	public void writeIdentifierWc() {
	}

	public void writeIdentifier() {
	}

	public void writeScopeStart() {
	}

	public void writeScopeEnd() {
	}

	public void writeLiteral(char c) {
	}

    public void writeLiteral(String token) {
    }


	public void writeNumeral(char c) {
	}

	public void discardAfter(int index) {
	}

	public int length() {
		return outString.length();
	}

	public String toString() {
		return outString.toString();
	}

	/**
	 * Starts a fresh buffer and leaves the namespace map untouched; a builder obtained earlier
	 * from getOutString no longer receives writes.
	 */
	public void clear() {
		this.outString = new StringBuilder();
	}

	/**
	 * Returns null when no URI is stored for the prefix.
	 */
	public String getQualifierURI(String namespace) {
		String URI = namespaceMap.get(namespace);
		return URI;
	}

	public void writePrefixTerm(String prefix, String value) {
		namespaceMap.put(prefix, value);		
	}

    public Map<String, String> getNameSpaceMap() {
        return namespaceMap;
    }

    public void setNameSpaceMap(Map<String, String> namespaceMap) {
        this.namespaceMap = namespaceMap;
    }

}
