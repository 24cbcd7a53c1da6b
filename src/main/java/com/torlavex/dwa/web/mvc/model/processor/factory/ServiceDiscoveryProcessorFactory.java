package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.OslcProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.jazz.JazzPublisherProcessor;
import com.torlavex.dwa.web.mvc.model.processor.jazz.JazzRegistrationProcessor;
import com.torlavex.dwa.web.mvc.model.processor.jazz.JazzScrProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v1.OslcV1RootServicesProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v1.OslcV1ServiceDescriptorProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v1.OslcV1ServiceProviderCatalogProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2RootServicesProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ServiceDescriptorProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ServiceProviderCatalogProcessor;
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
 * Factory responsible for creating an instance of a ServiceDiscoveryProcessor based of incoming request
 * information.
 *
 */
public class ServiceDiscoveryProcessorFactory
{
	private RmCore rmCore;
	private RmREST rmRest;
	private RmView rmView;
	private RmOSLC rmOslc;

	/**
	 * The various types of service discovery operations which a user can perform.
	 */
	public enum ServiceDiscoveryType
	{
		RootServices,
		ServiceProviderCatalog,
		ServiceDescriptor,
		JazzScr,
		JazzRegistration,
		JazzPublisher;
	}

	/**
	 * All four services are required at construction, so every processor created later receives
	 * non-null dependencies.
	 */
	public ServiceDiscoveryProcessorFactory (RmCore rmCore, RmREST rmRest, RmOSLC rmOslc, RmView rmView)
	{
		if (rmCore == null)
		{
			LogSystem.error (ServiceDiscoveryProcessorFactory.class, "Unable to create the factory because RmCore is null.", new Object[] {});
			throw new InternalException (InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"RmCore is invalid"});
		}
		if (rmRest == null)
		{
			LogSystem.error (ServiceDiscoveryProcessorFactory.class, "Unable to create the factory because RmREST is null.", new Object[] {});
			throw new InternalException (InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"RmREST is invalid"});
		}
		if (rmOslc == null)
		{
			LogSystem.error (ServiceDiscoveryProcessorFactory.class, "Unable to create the factory because RmOSLC is null.", new Object[] {});
			throw new InternalException (InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"RmOSLC is invalid"});
		}
		if (rmView == null)
		{
			LogSystem.error (ServiceDiscoveryProcessorFactory.class, "Unable to create the factory because RmView is null.", new Object[] {});
			throw new InternalException (InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"RmView is invalid"});
		}

		this.rmCore = rmCore;
		this.rmRest = rmRest;
		this.rmOslc = rmOslc;
		this.rmView = rmView;
	}

	/**
	 * Creates an instance of ServiceDiscoveryProcessor which can handle a request using the information which is
	 * passed in.
	 *
	 * @param serviceDiscoveryType
	 * The type of service discovery operation the user has requested
	 * @param details
	 * Relevant information regarding the request URL and user double
	 * @param headers
	 * The headers which were sent with the HTTP request
	 * @param params
	 * The parameters which were sent with the HTTP request
	 * @return
	 * An instance of ServiceDiscoveryProcessor which can handle the request
	 */
	public ServiceDiscoveryProcessor getProcessor (ServiceDiscoveryType serviceDiscoveryType, KeyValueStore<String, String> details, KeyValueStore<String, String> headers, KeyValueStore<String, String> params)
	{
		ServiceDiscoveryProcessor processor = null;
		// A new utility instance is built per request. The chosen processor set is handed to it
		// along with the headers, and it picks one processor from that set.
		OslcProcessorFactoryUtils<ServiceDiscoveryProcessor> factoryUtils = new OslcProcessorFactoryUtils<ServiceDiscoveryProcessor> ();

		// A null serviceDiscoveryType makes this switch throw NullPointerException before any
		// processor is built.
		switch (serviceDiscoveryType)
		{
			case RootServices:
				processor = factoryUtils.getProcessor (details, headers, getRootServicesProcessors ());
			break;
			case ServiceProviderCatalog:
				processor = factoryUtils.getProcessor (details, headers, getServiceProviderCatalogProcessors ());
			break;
			case ServiceDescriptor:
				processor = factoryUtils.getProcessor (details, headers, getServiceDescriptorProcessors ());
			break;
			case JazzScr:
				processor = factoryUtils.getProcessor (details, headers, getJazzScrProcessors ());
			break;
			case JazzRegistration:
				processor = factoryUtils.getProcessor (details, headers, getJazzRegistrationProcessors ());
			break;
			case JazzPublisher:
				processor = factoryUtils.getProcessor (details, headers, getJazzPublisherProcessors ());
			break;
			// Reached only for an enum constant added without a matching case here.
			default:
				LogSystem.error (ServiceDiscoveryProcessorFactory.class, "Unable to create a request processor for service discovery type <{0}>", new Object[] {serviceDiscoveryType});
				throw new OslcException (OslcException.Reason.UNEXPECTED_EXCEPTION, new Object [] {"Unable to create a request processor for service discovery type <" + serviceDiscoveryType + ">"});
		}

		return processor;
	}

	/**
	 * Returns a Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for root services.
	 *
	 * @return
	 * A Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for root services.
	 */
	private Set <ServiceDiscoveryProcessor> getRootServicesProcessors ()
	{
		// Insertion order is kept. The v2 processor is added before the v1 processor, so it is
		// offered first when a request could match both. Keep that order when adding versions.
		Set <ServiceDiscoveryProcessor> processors = new LinkedHashSet <ServiceDiscoveryProcessor> ();

		// Any processors added here need to handle root services resource requests.
		processors.add (new OslcV2RootServicesProcessor (rmRest));
		processors.add (new OslcV1RootServicesProcessor (rmRest));

		return processors;
	}

	/**
	 * Returns a Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for service provider catalog resources.
	 *
	 * @return
	 * A Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for service provider catalog resources.
	 */
	private Set <ServiceDiscoveryProcessor> getServiceProviderCatalogProcessors ()
	{
		// As with root services, v2 is listed ahead of v1 so it takes precedence in selection.
		Set <ServiceDiscoveryProcessor> processors = new LinkedHashSet <ServiceDiscoveryProcessor> ();

		// Any processors added here need to handle service provider catalog resources.
		processors.add (new OslcV2ServiceProviderCatalogProcessor (rmCore, rmRest, rmView));
		processors.add (new OslcV1ServiceProviderCatalogProcessor (rmCore, rmRest));

		return processors;
	}

	/**
	 * Returns a Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for service descriptor resources.
	 *
	 * @return
	 * A Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for service descriptor resources.
	 */
	private Set <ServiceDiscoveryProcessor> getServiceDescriptorProcessors ()
	{
		// As with root services, v2 is listed ahead of v1 so it takes precedence in selection.
		Set <ServiceDiscoveryProcessor> processors = new LinkedHashSet <ServiceDiscoveryProcessor> ();

		// Any processors added here need to handle service descriptor resources.
		processors.add (new OslcV2ServiceDescriptorProcessor (rmCore, rmRest, rmOslc, rmView));
		processors.add (new OslcV1ServiceDescriptorProcessor (rmRest));

		return processors;
	}

	/**
	 * Returns a Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for Jazz server resources.
	 *
	 * @return
	 * A Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for Jazz server resources.
	 */
	private Set <ServiceDiscoveryProcessor> getJazzScrProcessors ()
	{
		Set <ServiceDiscoveryProcessor> processors = new LinkedHashSet <ServiceDiscoveryProcessor> ();

		// Any processors added here need to handle Jazz server resources.
		processors.add (new JazzScrProcessor (rmRest));

		return processors;
	}

	/**
	 * Returns a Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for Jazz registration resources.
	 *
	 * @return
	 * A Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for Jazz registration resources.
	 */
	private Set <ServiceDiscoveryProcessor> getJazzRegistrationProcessors ()
	{
		Set <ServiceDiscoveryProcessor> processors = new LinkedHashSet <ServiceDiscoveryProcessor> ();

		// Any processors added here need to handle Jazz registration resources.
		processors.add (new JazzRegistrationProcessor ());

		return processors;
	}

	/**
	 * Returns a Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for Jazz publisher resources.
	 *
	 * @return
	 * A Set of ServiceDiscoveryProcessor objects which can handle the processing of requests
	 * for Jazz publisher resources.
	 */
	private Set <ServiceDiscoveryProcessor> getJazzPublisherProcessors ()
	{
		Set <ServiceDiscoveryProcessor> processors = new LinkedHashSet <ServiceDiscoveryProcessor> ();

		// Any processors added here need to handle Jazz publisher resources.
		processors.add (new JazzPublisherProcessor ());

		return processors;
	}

}
