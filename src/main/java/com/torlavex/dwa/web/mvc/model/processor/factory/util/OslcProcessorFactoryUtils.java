/*
 * Picks among OSLC processors that already match the Accept header by the OSLC version read from
 * the headers, using getProcessorByVersion with the V1 version as the fallback.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory.util;

import com.torlavex.dwa.web.mvc.model.processor.oslc.OslcRequestProcessor;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import java.util.Set;

public class OslcProcessorFactoryUtils<T extends OslcRequestProcessor> extends VersionedProcessorFactoryUtils<T>
{
	
	/**
	 * Passed as the default to getProcessorByVersion; a candidate reporting this version is kept
	 * as the fallback when the requested version is not found.
	 */
	private final String DEFAULT_OSLC_VERSION = OslcVersion.V1.getVersion();

	protected T getPreferredProcessor(Set<T> processorsByMimeType, KeyValueStore<String, String> headers)
	{
		OslcVersion oslcVersion = RequestUtils.getOslcVersion(headers);
		// A header set without a version gives null here, which makes getProcessorByVersion take
		// the first candidate.
		String version = oslcVersion == null ? null : oslcVersion.getVersion();
		T processor = getProcessorByVersion(processorsByMimeType, version, DEFAULT_OSLC_VERSION);
		return processor;
	}
	
	
}
