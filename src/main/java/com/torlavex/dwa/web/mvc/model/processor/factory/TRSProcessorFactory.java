/*
 * Picks the processor for a TRS request. The caller names the kind of request with a
 * TrsRequestType, and getProcessor builds a fresh candidate set for that kind, each candidate
 * sharing the one TrackedResourceSetBuilder given at construction. It hands that set to
 * TRSProcessorFactoryUtils, which filters it by the request's Accept header and method and returns
 * the first candidate that fits. Apart from the builder the factory keeps no state, and new
 * processor instances are created on every call.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.ProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.factory.util.TRSProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.trs.TRSProcessor;
import com.torlavex.dwa.web.mvc.model.processor.trs.v1.TRSV1BaseProcessor;
import com.torlavex.dwa.web.mvc.model.processor.trs.v1.TRSV1ChangeLogProcessor;
import com.torlavex.dwa.web.mvc.model.processor.trs.v1.TRSV1ResourceSetProcessor;
import com.torlavex.dwa.web.mvc.model.processor.trs.v2.TRSV2BaseProcessor;
import com.torlavex.dwa.web.mvc.model.processor.trs.v2.TRSV2ChangeLogProcessor;
import com.torlavex.dwa.web.mvc.model.processor.trs.v2.TRSV2ResourceSetProcessor;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import java.util.LinkedHashSet;
import java.util.Set;

public class TRSProcessorFactory
{
	/**
	 * Each constant maps to exactly one candidate-set method in getProcessor; a new constant needs
	 * its own case there or it falls into the default branch and throws.
	 */
	public enum TrsRequestType  {ResourceSet, Base, ChangeLog, ResourceSetV2, BaseV2, ChangeLogV2, ResourceSetProcessV2, BaseProcessV2, ChangeLogProcessV2}; 

	/**
	 * Passed to every processor this factory creates; the constructor guarantees it is non-null.
	 */
	private TrackedResourceSetBuilder trackedResourceSetBuilder;

	/**
	 * Fails fast with a logged InternalException on a null builder, so the processors built later
	 * never receive null.
	 */
	public TRSProcessorFactory(TrackedResourceSetBuilder trackedResourceSetBuilder) {
		if (trackedResourceSetBuilder == null){
			LogSystem.error(TRSProcessorFactory.class, "Unable to create the factory because trackedResourceSetBuilder is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"trackedResourceSetBuilder is invalid"});
		}
		this.trackedResourceSetBuilder = trackedResourceSetBuilder;
	}

	/**
	 * details may carry "requestMethod" and may be null, while headers must hold the "accept"
	 * value used for matching; params is not read here. When no candidate accepts the requested
	 * media types, the utility throws an HttpException with reason NOT_ACCEPTABLE_MEDIA_TYPE
	 * rather than returning null.
	 */
	public TRSProcessor getProcessor(TrsRequestType requestType, KeyValueStore<String, String> details, KeyValueStore<String, String> headers, KeyValueStore<String, String> params)
	{
		TRSProcessor processor = null;

		ProcessorFactoryUtils<TRSProcessor> factoryUtils = new TRSProcessorFactoryUtils<TRSProcessor>();

		// A null requestType throws NullPointerException at this switch, before any case or the
		// default is reached.
		switch (requestType)
		{
		case ResourceSet:
			processor = factoryUtils.getProcessor(details, headers, getResourceSetProcessors());
			break;

		case Base:
			processor = factoryUtils.getProcessor(details, headers, getBaseProcessors());
			break;

		case ChangeLog:
			processor = factoryUtils.getProcessor(details, headers, getChangeLogProcessors());
			break;

		case ResourceSetV2:
			processor = factoryUtils.getProcessor(details, headers, getV2ResourceSetProcessors());
			break;

		case BaseV2:
			processor = factoryUtils.getProcessor(details, headers, getV2BaseProcessors());
			break;

		case ChangeLogV2:
			processor = factoryUtils.getProcessor(details, headers, getV2ChangeLogProcessors());
			break;
			
		case ResourceSetProcessV2:
			processor = factoryUtils.getProcessor(details, headers, getV2ProcessResourceSetProcessors());
			break;

		case BaseProcessV2:
			processor = factoryUtils.getProcessor(details, headers, getV2ProcessBaseProcessors());
			break;

		case ChangeLogProcessV2:
			processor = factoryUtils.getProcessor(details, headers, getV2ProcessChangeLogProcessors());
			break;

		// Every current constant has its own case, so this branch only catches a constant added to
		// the enum without a matching case.
		default:
			LogSystem.error(TRSProcessorFactory.class, "Unable to create a request processor for type <{0}>", requestType);
			throw new HttpException(HttpException.Reason.UNEXPECTED_EXCEPTION, new Object[] {"Unable to create a request processor for type <" + requestType + ">"});
		}

		return processor;
	}

	/**
	 * LinkedHashSet keeps insertion order, which is the order the utility scans when it keeps the
	 * first match.
	 */
	private Set<TRSProcessor> getResourceSetProcessors() {
		Set<TRSProcessor> processors = new LinkedHashSet<TRSProcessor>();
		processors.add(new TRSV1ResourceSetProcessor(trackedResourceSetBuilder));
		return processors;
	}

	private Set<TRSProcessor> getBaseProcessors() {
		Set<TRSProcessor> processors = new LinkedHashSet<TRSProcessor>();
		processors.add(new TRSV1BaseProcessor(trackedResourceSetBuilder));
		return processors;
	}

	private Set<TRSProcessor> getChangeLogProcessors() {
		Set<TRSProcessor> processors = new LinkedHashSet<TRSProcessor>();
		processors.add(new TRSV1ChangeLogProcessor(trackedResourceSetBuilder));
		return processors;
	}
	
	private Set<TRSProcessor> getV2ResourceSetProcessors() {
		Set<TRSProcessor> processors = new LinkedHashSet<TRSProcessor>();
		processors.add(new TRSV2ResourceSetProcessor(trackedResourceSetBuilder));
		return processors;
	}

	private Set<TRSProcessor> getV2BaseProcessors() {
		Set<TRSProcessor> processors = new LinkedHashSet<TRSProcessor>();
		processors.add(new TRSV2BaseProcessor(trackedResourceSetBuilder));
		return processors;
	}

	private Set<TRSProcessor> getV2ChangeLogProcessors() {
		Set<TRSProcessor> processors = new LinkedHashSet<TRSProcessor>();
		processors.add(new TRSV2ChangeLogProcessor(trackedResourceSetBuilder));
		return processors;
	}
	
	/**
	 * The three ProcessV2 sets are returned empty, so a request of those kinds matches no
	 * processor for any media type and ends in the not-acceptable HttpException with an empty list
	 * of supported types.
	 */
	private Set<TRSProcessor> getV2ProcessResourceSetProcessors() {
		Set<TRSProcessor> processors = new LinkedHashSet<TRSProcessor>();
		return processors;
	}

	private Set<TRSProcessor> getV2ProcessBaseProcessors() {
		Set<TRSProcessor> processors = new LinkedHashSet<TRSProcessor>();
		return processors;
	}

	private Set<TRSProcessor> getV2ProcessChangeLogProcessors() {
		Set<TRSProcessor> processors = new LinkedHashSet<TRSProcessor>();
		return processors;
	}

}
