/*
 * Adds version-based choice to the shared selection logic; subclasses call getProcessorByVersion
 * from getPreferredProcessor to pick among candidates that already match the requested media
 * types.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory.util;

import com.torlavex.dwa.web.mvc.model.processor.VersionedRequestProcessor;

import java.util.Set;

public abstract class VersionedProcessorFactoryUtils<T extends VersionedRequestProcessor> extends AbstractProcessorFactoryUtils<T> implements ProcessorFactoryUtils<T>
{

	/**
	 * With version null the first candidate is returned. Otherwise a candidate whose getVersion()
	 * is == version returns at once, while one that is == defaultVersion is only remembered and
	 * replaced by any later one. For example, with [P1, P2] both on the default and no candidate
	 * on the requested version, the result is P2, and with no match at all it is null.
	 */
	protected T getProcessorByVersion(Set<T> processors, String version, String defaultVersion) 
	{
		T processor = null;
        for (T possibleProcessor : processors) {
            if(version == null) {
            	processor = possibleProcessor;
            	break;
            }
            String processorVersion = possibleProcessor.getVersion();
            if(processorVersion == version) {
            	processor = possibleProcessor;
            	break;
            }
            if(processorVersion == defaultVersion) {
            	processor = possibleProcessor;
            }
        }

        return processor;
    }

}
