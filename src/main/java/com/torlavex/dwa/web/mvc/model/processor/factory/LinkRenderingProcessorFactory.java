package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.OslcProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.oslc.LinkRenderingProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v1.OslcV1LinkRenderingLevel1Processor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v1.OslcV1LinkRenderingLevel2And3Processor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2LinkRenderingLevel1Processor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2LinkRenderingLevel2And3Processor;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The <code>LinkRenderingProcessorFactory</code> class creates a link rendering request processor to process the
 * request.
 */
public class LinkRenderingProcessorFactory {
	
	/**
	 * Enumerates the levels at which a link can be rendered.
	 */
	public enum LinkRenderingLevel {
		
		Level1,
		Level2,
		Level3;
		
		/**
		 * Maps a size name to a level. Null or empty text returns the default; "small" gives
		 * Level2, "large" gives Level3, and any other text, including a different case such as
		 * "Small", also returns the default. Level1 is reachable only as the default.
		 */
		public static LinkRenderingLevel find(String levelToFind, LinkRenderingLevel defaultLevel) {
			LinkRenderingLevel linkRenderingLevel;
						
			if (levelToFind == null || levelToFind.length() == 0) {
				
				// Just use the default
				linkRenderingLevel = defaultLevel;		
			} 
			else {
				// Unrecognised text falls back to the default rather than failing.
				linkRenderingLevel = defaultLevel;
				if (levelToFind.equals("small")) {
					linkRenderingLevel = LinkRenderingLevel.Level2;
				} else if (levelToFind.equals("large")) {
					linkRenderingLevel = LinkRenderingLevel.Level3;
				}				
			}

			return linkRenderingLevel;
		}
		
	}

	// Private attributes
	private RmREST rmRest = null;
	private RmCore rmCore = null;
	private RmView rmView = null;
	private RmOSLC rmOslc = null;
	private RmAddressing rmAddressing = null;
	
	/**
	 * Constructs a new <code>LinkRenderingProcessorFactory</code>.
	 * 
	 * @param	rmRest	An instance of the <code>RmREST</code> interface.
	 * 
	 * @param	rmCore	An instance of the <code>RmCore</code> interface.
	 * 
	 * @param	rmView	An instance of the <code>RmView</code> interface.
	 * 
	 * @param	rmOslc	An instance of the <code>RmOSLC</code> interface.
	 * 
	 * @param	rmAddressing	An instance of the <code>RmAddressing</code> interface.
	 */
	public LinkRenderingProcessorFactory(RmREST rmRest, RmCore rmCore, RmView rmView, RmOSLC rmOslc,
			RmAddressing rmAddressing) {
		
		if (rmRest == null) {
			LogSystem.error(LinkRenderingProcessorFactory.class,
					"Unable to create the factory because RmREST is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmREST is invalid");
		}
		
		if (rmCore == null) {
			LogSystem.error(LinkRenderingProcessorFactory.class,
					"Unable to create the factory because RmCore is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmCore is invalid");
		}

		if (rmView == null) {
			LogSystem.error(LinkRenderingProcessorFactory.class,
					"Unable to create the factory because RmView is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmView is invalid");
		}

		if (rmOslc == null) {
			LogSystem.error(LinkRenderingProcessorFactory.class,
					"Unable to create the factory because RmOslc is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "RmOslc is invalid");
		}

		if (rmAddressing == null) {
			LogSystem.error(LinkRenderingProcessorFactory.class,
					"Unable to create the factory because rmAddressing is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmAddressing is invalid");
		}

		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.rmOslc = rmOslc;
		this.rmView = rmView;
		this.rmAddressing = rmAddressing;
	}
	
	/**
	 * Creates a OSLC CALM 2009 link rendering service request processor of the correct type and returns it.
	 * 
	 * <p>
	 * The request processor is expected to be used only to service the request for which it was created. A subsequent
	 * request should have its own request processor.
	 * 
	 * @param level	The level at which a link rendering should be performed.
	 * 
	 * @param details	A key-value store with information about the request.
	 * 
	 * @param headers	A key-value store of the request headers. The keys must be unique.
	 * 
	 * @param params	A key-value store of the URI query parameters. The keys must be unique.
	 * 
	 * @return	The correct type of request processor, or <code>null</code> if no request processor can be determined.
	 */
	public LinkRenderingProcessor getProcessorForCalm2009(LinkRenderingLevel level, KeyValueStore<String, String> details,
			KeyValueStore<String, String> headers, KeyValueStore<String, String> params) {
		LinkRenderingProcessor processor = null;
		
		// Create the OSLC processor factory utils
		OslcProcessorFactoryUtils<LinkRenderingProcessor> factoryUtils =
			new OslcProcessorFactoryUtils<LinkRenderingProcessor>();
		
		// Determine the correct processor based on the link rendering level
		switch (level) {
		
			case Level1:
				processor = factoryUtils.getProcessor(details, headers, getLevel1ProcessorsForCalm2009());
				break;

			default:
				// Default case - unknown
				LogSystem.error(LinkRenderingProcessorFactory.class,
						"Unable to create a request processor for level <{0}>", level);
				throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION,
						"Unable to create a request processor for level <" + level + ">");
		}
		
		return processor;
	}		
	/**
	 * Creates a link rendering service request processor of the correct type and returns it.
	 * 
	 * <p>
	 * The request processor is expected to be used only to service the request for which it was created. A subsequent
	 * request should have its own request processor.
	 * 
	 * @param level	The level at which a link rendering should be performed.
	 * 
	 * @param details	A key-value store with information about the request.
	 * 
	 * @param headers	A key-value store of the request headers. The keys must be unique.
	 * 
	 * @param params	A key-value store of the URI query parameters. The keys must be unique.
	 * 
	 * @return	The correct type of request processor, or <code>null</code> if no request processor can be determined.
	 */
	public LinkRenderingProcessor getProcessor(LinkRenderingLevel level, KeyValueStore<String, String> details,
			KeyValueStore<String, String> headers, KeyValueStore<String, String> params) {
		LinkRenderingProcessor processor = null;
		
		// Determine if the processor factory has been instructed to produce a resource of a specific OSLC version
		String oslcVersion = params.getValue("version");
		// A version query parameter is copied into the headers under the lower-cased
		// OSLC-Core-Version key so the version-based selection sees it. This changes the caller's
		// header store and overwrites or adds to any version sent as a header.
		if (null != oslcVersion) {
			headers.addValue("OSLC-Core-Version".toLowerCase(), oslcVersion);
		}
		
		// Create the OSLC processor factory utils
		OslcProcessorFactoryUtils<LinkRenderingProcessor> factoryUtils =
			new OslcProcessorFactoryUtils<LinkRenderingProcessor>();
		
		// Determine the correct processor based on the link rendering level
		switch (level) {
		
			case Level1:
				processor = factoryUtils.getProcessor(details, headers, getLevel1Processors());
				break;

			// Level2 and Level3 share one processor set; the level chosen does not change which
			// processor is picked here.
			case Level2:
				processor = factoryUtils.getProcessor(details, headers, getLevel2And3Processors());
				break;

			case Level3:
				processor = factoryUtils.getProcessor(details, headers, getLevel2And3Processors());
				break;

			default:
				// Default case - unknown
				LogSystem.error(LinkRenderingProcessorFactory.class,
						"Unable to create a request processor for level <{0}>", level);
				throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION,
						"Unable to create a request processor for level <" + level + ">");
		}
		
		return processor;
	}		

	/**
	 * Returns the processors that can render link-specific OSLC resources.
	 * 
	 * @return A collection of processors that render link resources.
	 */
	private Set<LinkRenderingProcessor> getLevel1ProcessorsForCalm2009() {
		Set<LinkRenderingProcessor> processors = new LinkedHashSet<LinkRenderingProcessor>();
		
		// The CALM 2009 path offers only the version 1 level 1 renderer, which takes no RmView.
		processors.add(new OslcV1LinkRenderingLevel1Processor(rmRest, rmCore, rmAddressing));
		
		return processors;
	}
		
	/**
	 * Returns the processors that can render link-specific OSLC resources.
	 * 
	 * @return A collection of processors that render link resources.
	 */
	private Set<LinkRenderingProcessor> getLevel1Processors() {
		Set<LinkRenderingProcessor> processors = new LinkedHashSet<LinkRenderingProcessor>();
		
		processors.add(new OslcV2LinkRenderingLevel1Processor(rmRest, rmCore, rmAddressing, rmView));
		
		return processors;
	}
	
	/**
	 * Returns the processors that can render link-specific OSLC resources.
	 * 
	 * @return A collection of processors that render link resources.
	 */
	private Set<LinkRenderingProcessor> getLevel2And3Processors() {
		Set<LinkRenderingProcessor> processors = new LinkedHashSet<LinkRenderingProcessor>();
		
		// Insertion order puts the version 2 renderer ahead of the version 1 renderer when the
		// selection walks the set.
		processors.add(new OslcV2LinkRenderingLevel2And3Processor(rmRest, rmCore, rmView, rmOslc, rmAddressing));
		processors.add(new OslcV1LinkRenderingLevel2And3Processor(rmRest, rmCore, rmView, rmOslc, rmAddressing));
		return processors;
	}
	
}
