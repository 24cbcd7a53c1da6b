/*
 * Defines the callbacks a query parser makes as it recognises terms, boolean operators, scopes,
 * literals and numerals. It adds buffer controls (length, clear, discardAfter) and a prefix-to-URI
 * mapping that writePrefixTerm fills and getQualifierURI reads.
 */
package com.torlavex.festival.generalservices.oslc.parser.writer;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public interface OslcParserWriter {
	
	public void writeRoot();
	
	public void writeOslcPrefix();
	
	public void writeCompoundTerm();
	
	public void writeSimpleTerm();
	
	public void writeBooleanOp(String operator);
	
	public void writeTerm(String field, String oslcValue, String oslcRelation) throws UnsupportedEncodingException;
	
	public void writeScopedTerm(String s);
	
	public void writeIdentifierWc();
	
	public void writeIdentifier();
	
	public void writeScopeStart();
	
	public void writeScopeEnd();

	public void writeLiteral(char c);

	
	/***
	 * This method can be used to write string literal values
	 * @param token
	 */
    public void writeLiteral(String token);
	
	public void writeNumeral(char c);
	
	/**
	 * Implementations keep only output before index; OslcParserWriterImpl cuts its buffer to that
	 * length.
	 */
	public void discardAfter(int index);
	
	public int length();
	
	public void clear();

    public String getQualifierURI(String qualifier);
    
    public void writePrefixTerm(String prefix, String suffix);
    
    
    public Map<String, String> getNameSpaceMap();
	
}
