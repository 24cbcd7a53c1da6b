/*
 * Contract for choosing one processor from a candidate set by request headers, with an optional
 * details store that carries the request method; AbstractProcessorFactoryUtils implements both
 * forms.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory.util;

import com.torlavex.dwa.web.mvc.model.processor.RequestProcessor;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import java.util.Set;

public interface ProcessorFactoryUtils<T extends RequestProcessor>
{
	public T getProcessor(KeyValueStore<String, String> headers, Set<T> allProcessors);
	public T getProcessor(KeyValueStore<String, String> details, KeyValueStore<String, String> headers, Set<T> allProcessors);

}
