/*
 * Chooses the processor for a UI request that creates a requirement. getProcessor builds a V2 and
 * a V1 candidate around the same RmREST, RmCore and RmSession that the constructor checked.
 * OslcProcessorFactoryUtils then picks one by the Accept header and by the OSLC version in the
 * headers.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.OslcProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.oslc.UIProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v1.OslcV1UICreateRequirementProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2UICreateRequirementProcessor;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmSession;

import java.util.LinkedHashSet;
import java.util.Set;

public class UICreateRequirementProcessorFactory
{
	private RmREST rmRest;
	private RmCore rmCore;
	private RmSession rmSession;

	/**
	 * Checks the three services in turn; the first null one is logged and rejected with an
	 * InternalException, so candidates built later always get non-null services.
	 */
	public UICreateRequirementProcessorFactory(RmREST rmRest, RmCore rmCore, RmSession rmSession)
	{
		if (rmRest == null)
		{
			LogSystem.error(this.getClass(), "Unable to create the factory because RmREST is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"RmREST is invalid"});
		}
		if (rmCore == null)
		{
			LogSystem.error(this.getClass(), "Unable to create the factory because RmCore is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"RmCore is invalid"});
		}
		if (rmSession == null)
		{
			LogSystem.error(this.getClass(), "Unable to create the factory because rmSession is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"rmSession is invalid"});
		}
		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.rmSession = rmSession;

	}

	
	/**
	 * params is not read, and details only supplies the optional request method; new processor
	 * instances are built on each call.
	 */
	public UIProcessor getProcessor(KeyValueStore<String, String> details, KeyValueStore<String, String> headers, KeyValueStore<String, String> params)
	{
		UIProcessor processor = null;

		OslcProcessorFactoryUtils<UIProcessor> factoryUtils = new OslcProcessorFactoryUtils<UIProcessor>();

		processor = factoryUtils.getProcessor(details, headers, getAllProcessors());
		
		return processor;
	}
	
	private Set<UIProcessor> getAllProcessors() {
		Set<UIProcessor> processors = new LinkedHashSet<UIProcessor>();
		// V2 is added before V1, so when both accept the same media type and the request names no
		// OSLC version, the V2 processor is returned.
		processors.add(new OslcV2UICreateRequirementProcessor(rmRest, rmCore, rmSession));
		processors.add(new OslcV1UICreateRequirementProcessor(rmRest, rmCore, rmSession));
		return processors;
	}

}
