/*
 * Builds an OSLC where-clause string in the inherited outString buffer, appending terms, boolean
 * operators and brackets in call order, while discardAfter cuts the buffer back to a saved length
 * so a rejected alternative leaves no text.
 */
package com.torlavex.dwa.web.mvc.model.query.v2;

import com.torlavex.dwa.web.mvc.model.query.QueryWriter;

public class OslcV2QueryWriter extends QueryWriter {
	@Override
	public void writeRoot() {
		// Prints the buffer as it stands and appends nothing.
		System.out.println(outString.toString());

	}

	@Override
	public void writeOslcWhere() {
		outString.append("oslc.where=");

	}

	@Override
	public void writeBooleanOp(String op) {
		outString.append(" ");
		outString.append(op);
		outString.append(" ");
	}

	@Override
	public void writeTerm(String id, String value, String operator) {
		// For "in", id "a:b" and value "1,2" give "a:b in [1,2 ]".
		if (operator.equals("in")) {
			outString.append(id);
			outString.append(" ");
			outString.append(operator);
			outString.append(" [");
			outString.append(value);
			outString.append(" ]");
		} else {
			outString.append(id);
			outString.append(operator);
			outString.append(value);
		}
	}

	@Override
	public void writeScopedTerm(String id) {
		outString.append(id);

	}

	@Override
	public void discardAfter(int index) {
		// Keeps only the first index characters; an index above the current length makes substring
		// throw.
		String temp = outString.substring(0, index);
		outString = new StringBuilder(temp);

	}

	@Override
	public void writeScopeStart() {
		outString.append('(');

	}

	@Override
	public void writeScopeEnd() {
		outString.append(')');

	}

	@Override
	public String toString() {
		// Each call also prints the buffer.
		System.out.println(outString.toString());
		return outString.toString();
	}
}
