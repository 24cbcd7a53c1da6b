// Stand-in for the JSON library com.ibm.json.java (the published API jar has no parser).
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON object; parsing hands on to Jackson.
 */
public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * @throws IOException if the text is not a JSON object
	 */
	public static JSONObject parse(String text) throws IOException {
		return MAPPER.readValue(text, JSONObject.class);
	}
}
