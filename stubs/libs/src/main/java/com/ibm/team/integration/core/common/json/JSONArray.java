// Stand-in for the single sign-on client library com.ibm.team.integration.core.common (not served by any registry).
package com.ibm.team.integration.core.common.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON array; parsing hands on to Jackson.
 */
public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * @throws IOException if the text is not a JSON array
	 */
	public static JSONArray parse(Reader reader) throws IOException {
		return MAPPER.readValue(reader, JSONArray.class);
	}
}
