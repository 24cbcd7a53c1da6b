/*
 * Extends the request processor contract with a version string.
 */
package com.torlavex.dwa.web.mvc.model.processor;

public interface VersionedRequestProcessor extends RequestProcessor {

	String getVersion();	
}
