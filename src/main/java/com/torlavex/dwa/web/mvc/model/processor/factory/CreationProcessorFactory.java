package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.OslcProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v1.OslcV1RequirementProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2RequirementProcessor;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The <code>CreationProcessorFactory</code> class creates a resource request processor to process the request.
 */
public class CreationProcessorFactory {
	
	/**
	 * Enumerates the types of creation factory that this factory can create.
	 */
	public enum CreationFactoryType {
		
		Requirement;
				
	}

	// Private attributes
	private RmREST rmRest = null;
	private RmView rmView = null;
	private RmCore rmCore = null;
	private RmOSLC rmOslc = null;
	private WorkingSetBuilder workingSetBuilder = null;
	
	/**
	 * Constructs a new <code>CreationProcessorFactory</code>.
	 * 
	 * @param rmRest	An instance of the <code>RmREST</code> interface.
	 * 
	 * @param rmView	An instance of the <code>RmView</code> interface.
	 * 
	 * @param rmCore	An instance of the <code>RmCore</code> interface.
	 * 
	 * @param rmOslc	An instance of the <code>RmOSLC</code> interface.
	 * 
	 * @param workingSetBuilder	An instance of the <code>WorkingSetBuilder</code> interface.
	 */
	public CreationProcessorFactory(RmREST rmRest, RmView rmView, RmCore rmCore, RmOSLC rmOslc,
			WorkingSetBuilder workingSetBuilder) {
		
		if (rmRest == null) {
			LogSystem.error(CreationProcessorFactory.class,
					"Unable to create the factory because RmREST is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmREST is invalid");
		}
		
		if (rmView == null) {
			LogSystem.error(CreationProcessorFactory.class,
					"Unable to create the factory because RmView is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmView is invalid");
		}
		
		if (rmCore == null) {
			LogSystem.error(CreationProcessorFactory.class,
					"Unable to create the factory because RmCore is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmCore is invalid");
		}

		if (rmOslc == null) {
			LogSystem.error(CreationProcessorFactory.class,
					"Unable to create the factory because rmOslc is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmOslc is invalid");
		}

		// The error for a missing working set builder is logged under ResourceProcessorFactory,
		// not this class.
		if (workingSetBuilder == null) {
			LogSystem.error(ResourceProcessorFactory.class,
					"Unable to create the factory because workingSetBuilder is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "workingSetBuilder is invalid");
		}

		this.rmRest = rmRest;
		this.rmView = rmView;
		this.rmCore = rmCore;
		this.rmOslc = rmOslc;
		this.workingSetBuilder = workingSetBuilder;
	}
	
	/**
	 * Creates a creation factory processor of the requested type and returns it.
	 * 
	 * <p>
	 * The request processor is expected to be used only to service the request for which it was created. A subsequent
	 * request should have its own request processor.
	 * 
	 * @param creationFactoryType	The type of creation factory.
	 * 
	 * @param details	A key-value store with information about the request.
	 * 
	 * @param headers	A key-value store of the request headers. The keys must be unique.
	 * 
	 * @param params	A key-value store of the URI query parameters. The keys must be unique.
	 * 
	 * @return	The correct type of request processor, or <code>null</code> if no request processor can be determined.
	 */
	public ResourceProcessor getProcessor(CreationFactoryType creationFactoryType,
			KeyValueStore<String, String> details, KeyValueStore<String, String> headers,
			KeyValueStore<String, String> params) {
		ResourceProcessor processor = null;
		
		// Create the OSLC processor factory utils
		OslcProcessorFactoryUtils<ResourceProcessor> factoryUtils = new OslcProcessorFactoryUtils<ResourceProcessor>();
		
		// Determine the correct processor based on the creation factory type
		switch (creationFactoryType) {
		
			case Requirement:
				processor = factoryUtils.getProcessor(details, headers, getRequirementProcessors());
				break;

			// Unreachable while Requirement is the only constant; a new constant without its own
			// case ends here and throws.
			default:
				// Default case - unknown
				LogSystem.error(CreationProcessorFactory.class,
						"Unable to create a request processor for creation factory type <{0}>", creationFactoryType);
				throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION,
						"Unable to create a request processor for creation factory type <" + creationFactoryType + ">");
		}
		
		return processor;
	}		

	/**
	 * Returns the processors that can create final OSLC requirements.
	 * 
	 * @return A collection of processors that can create final OSLC requirement resources.
	 */
	private Set<ResourceProcessor> getRequirementProcessors() {
		// Insertion order puts the version 2 processor ahead of the version 1 processor when the
		// selection walks the set.
		Set<ResourceProcessor> processors = new LinkedHashSet<ResourceProcessor>();
		
		// The last constructor argument is always null here.
		processors.add(new OslcV2RequirementProcessor(rmRest, rmOslc, rmView, rmCore, workingSetBuilder,
				null));
		processors.add(new OslcV1RequirementProcessor(rmRest, rmCore, rmOslc));
		
		return processors;
	}

}
