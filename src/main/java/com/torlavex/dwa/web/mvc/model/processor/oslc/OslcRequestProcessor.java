/*
 * Declares no members of its own; it is the common supertype that the OSLC processor interfaces
 * and the abstract OSLC processor extend or implement.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc;

import com.torlavex.dwa.web.mvc.model.processor.VersionedRequestProcessor;

public interface OslcRequestProcessor extends VersionedRequestProcessor {
		
}
