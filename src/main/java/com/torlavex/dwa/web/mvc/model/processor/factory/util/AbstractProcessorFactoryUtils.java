/*
 * Shared selection logic for the processor factories. getProcessor reads the request method from
 * details and the Accept value from headers. It then narrows the candidate set to processors whose
 * supported media types for that method match, and asks the subclass's getPreferredProcessor to
 * pick one. An empty match set or a null pick ends in an HttpException listing the supported media
 * types, so a returned processor is never null.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory.util;

import com.torlavex.dwa.web.mvc.model.processor.RequestProcessor;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public abstract class AbstractProcessorFactoryUtils<T extends RequestProcessor> implements ProcessorFactoryUtils<T>
{
	/**
	 * Receives a non-empty set of candidates in match order; returning null makes the caller throw
	 * the not-acceptable exception.
	 */
	protected abstract T getPreferredProcessor(Set<T> processorsByMimeType, KeyValueStore<String, String> headers);

	/**
	 * Same as the three-argument form without details, so no request method takes part in
	 * matching.
	 */
	@Override
	public T getProcessor(KeyValueStore<String, String> headers, Set<T> allProcessors)
	{
		return getProcessor(null, headers, allProcessors);
	}

	@Override
	public T getProcessor(KeyValueStore<String, String> details, KeyValueStore<String, String> headers, Set<T> allProcessors)
	{
		T processor = null;
		String requestMethod = null;

		// details is optional; without it requestMethod stays null and is passed as null to each
		// processor's getSupportedMimeTypes.
		if (details != null) requestMethod = details.getValue("requestMethod");
		// headers is dereferenced directly, so it must not be null.
		String requestMimeTypes = headers.getValue("accept");

		// Get the processors that can handle the list of request mime-types
		Set<T> processorsByMimeType = getProcessorsByMimeType(allProcessors, requestMethod, requestMimeTypes);

		// If we didn't get any processors then no need to continue
		if (processorsByMimeType.size() == 0) throwNotAcceptableException(requestMimeTypes, requestMethod, allProcessors);

		// Get the processor we would like to use
		processor = getPreferredProcessor(processorsByMimeType, headers);

		// If processor is null then throw not acceptable exception
		if (processor == null) throwNotAcceptableException(requestMimeTypes, requestMethod, allProcessors);

		// We found the preferred processor
		if (LogSystem.isDebugEnabled(this.getClass()))
		{
			String logMsg = "Obtained processor <" + processor.getClass().getSimpleName() + "> for request mime types <" + requestMimeTypes + ">";
			if (requestMethod != null) logMsg = logMsg + " and request method <" + requestMethod + ">";
			LogSystem.debug(this.getClass(), logMsg);
		}

		return processor;
	}

	/**
	 * Always ends by throwing, so the lines after each call in getProcessor run only with a
	 * non-empty match set and a non-null processor.
	 */
	private void throwNotAcceptableException(String requestMimeTypes, String requestMethod, Set<T> allProcessors)
	{
		if (LogSystem.isDebugEnabled(this.getClass()))
		{
			String logMsg = "Unable to get a processor for request mime types <" + requestMimeTypes + ">";
			if (requestMethod != null) logMsg = logMsg + " and request method <" + requestMethod + ">";
			LogSystem.debug(this.getClass(), logMsg);
		}

		// TreeSet sorts and removes duplicates, so the error lists each supported type once, in
		// natural string order, gathered from all candidates and not only the matched ones.
		Set<String> supportedMimeTypes = new TreeSet<String>();
		for (T processor : allProcessors)
		{
			supportedMimeTypes.addAll(processor.getSupportedMimeTypes(requestMethod));
		}
		throw new HttpException(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE, new Object[] {requestMimeTypes, supportedMimeTypes});
	}

	private Set<T> getProcessorsByMimeType(Set<T> allProcessors, String requestMethod, String requestMimeTypes)
	{
		Set<T> processorsByMimeType = new LinkedHashSet<T>();
		Set<String> mimeTypes = RequestUtils.getMediaTypes(requestMimeTypes);

		// No need to loop over them if no mime types are specified
		if (mimeTypes.size() == 0)
		{
			// With no media types requested, each processor in allProcessors order is asked
			// whether the empty set is known against its supported types.
			for (T processor : allProcessors)
			{
				if (RequestUtils.isMimeTypeKnown(mimeTypes, processor.getSupportedMimeTypes(requestMethod))) processorsByMimeType.add(processor);
			}
		}
		else
		{

			// Media types form the outer loop, so the result is ordered by the first requested
			// type each processor matches, then by allProcessors order; for example, with Accept
			// types A then B, where P2 matches A and P1 only matches B, the result is [P2, P1]
			// even if P1 comes first in allProcessors.
			for (String mimeType : mimeTypes)
			{
				for (T processor : allProcessors)
				{
					if (RequestUtils.isMimeTypeKnown(mimeType, processor.getSupportedMimeTypes(requestMethod)))
					{
						if (!processorsByMimeType.contains(processor)) processorsByMimeType.add(processor);
					}
				}
			}

		}
		return processorsByMimeType;

	}

}
