package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.acccess.AccessProcessor;
import com.torlavex.dwa.web.mvc.model.processor.acccess.v1.AcpV1Processor;
import com.torlavex.dwa.web.mvc.model.processor.acccess.v2.AccessContextListProcessor;
import com.torlavex.dwa.web.mvc.model.processor.factory.util.AcpProcessorFactoryUtils;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The <code>AccessProcessorFactory</code> class creates an access request processor to process the request.
 */
public class AccessProcessorFactory {
	
	// Private attributes
	private RmREST rmRest = null;
	private RmCore rmCore = null;
	private TrackedResourceSetBuilder trackedResourceSetBuilder = null;
	
	/**
	 * Constructs a new <code>AccessProcessorFactory</code>.
	 * 
	 * @param rmRest	An instance of the <code>RmREST</code> interface.
	 * 
	 * @param rmCore	An instance of the <code>RmCore</code> interface.
	 * 
	 * @param trackedResourceSetBuilder	The builder used to look up the tracked resources.
	 */
	public AccessProcessorFactory(RmREST rmRest, RmCore rmCore, TrackedResourceSetBuilder trackedResourceSetBuilder) {
		
		// RmREST and RmCore are required, but the tracked resource set builder is not checked, so
		// a null one only fails once an access context list request is processed.
		if (rmRest == null) {
			LogSystem.error(getClass(), "Unable to create the factory because RmREST is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmREST is invalid");
		}
		
		if (rmCore == null) {
			LogSystem.error(getClass(), "Unable to create the factory because RmCore is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmCore is invalid");
		}
		
		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.trackedResourceSetBuilder = trackedResourceSetBuilder;
	}
	
	/**
	 * Creates a request processor of the correct type and returns it.
	 * 
	 * <p>
	 * The request processor is expected to be used only to service the request for which it was created. A subsequent
	 * request should have its own request processor.
	 * 
	 * @param details	A key-value store with information about the request.
	 * 
	 * @param headers	A key-value store of the request headers. The keys must be unique.
	 * 
	 * @param params	A key-value store of the URI query parameters. The keys must be unique.
	 * 
	 * @return	The correct type of request processor, or <code>null</code> if no request processor can be determined.
	 */
	public AccessProcessor getProcessor(KeyValueStore<String, String> details, KeyValueStore<String, String> headers,
			KeyValueStore<String, String> params) {
		AccessProcessor processor = null;
		
		AcpProcessorFactoryUtils<AccessProcessor> factoryUtils = new AcpProcessorFactoryUtils<AccessProcessor>();
		// A fresh processor set is built for every call, so no processor is shared between
		// requests.
		processor = factoryUtils.getProcessor(details, headers, getAllProcessors());
		
		return processor;
	}		

	/**
	 * Returns all processors.
	 * 
	 * @return	A collection of processors that can handle requests to an access resource.
	 */
	private Set<AccessProcessor> getAllProcessors() {
		// A LinkedHashSet keeps insertion order, so the version 1 processor is offered to the
		// selection before the access context list processor.
		Set<AccessProcessor> processors = new LinkedHashSet<AccessProcessor>();
		
		processors.add(new AcpV1Processor(rmRest, rmCore));
		processors.add(new AccessContextListProcessor(rmRest, rmCore, trackedResourceSetBuilder));
		
		return processors;
	}

}
