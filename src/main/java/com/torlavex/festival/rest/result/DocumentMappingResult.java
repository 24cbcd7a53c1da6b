/*
 * Holds a string-to-string map that callers cannot modify.
 */
package com.torlavex.festival.rest.result;

import java.util.Collections;
import java.util.Map;

public final class DocumentMappingResult {
	
	private final Map<String, String> objectMap;
	
	public DocumentMappingResult(Map<String, String> objectMap) {
		// Wraps rather than copies, so later changes to the passed map remain visible.
		this.objectMap = Collections.unmodifiableMap(objectMap);
	}

	public Map<String, String> getObjectMap() {	
		return objectMap;
	}
	
}
