/*
 * Selects a reporting processor by taking the first entry of the media-type matches produced by
 * AbstractProcessorFactoryUtils; it does not look at headers or versions.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory.util;

import com.torlavex.dwa.web.mvc.model.processor.reporting.ReportingProcessor;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import java.util.Iterator;
import java.util.Set;

public class ReportingProcessorFactoryUtils<T extends ReportingProcessor> extends AbstractProcessorFactoryUtils<T>
{
	protected T getPreferredProcessor(Set<T> processorsByMimeType, KeyValueStore<String, String> headers)
	{
		T processor = null;
		Iterator<T> iterator = processorsByMimeType.iterator();
		// Only the first element is taken, so the order of the match set decides the result; an
		// empty set yields null.
		if ( iterator.hasNext() )
		{
			T possibleProcessor = iterator.next();
			processor = possibleProcessor;
		}
		return processor;
	}

}
