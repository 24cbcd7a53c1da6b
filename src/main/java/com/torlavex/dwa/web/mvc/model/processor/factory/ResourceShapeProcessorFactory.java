package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.OslcProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ResourceShapeDatabaseRequirementCollectionProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ResourceShapeDatabaseRequirementProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ResourceShapeProjectProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ResourceShapeReportingRequirementCollectionProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ResourceShapeReportingRequirementProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ResourceShapeRequirementCollectionProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2ResourceShapeRequirementProcessor;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Factory responsible for creating an instance of a ResourceShapeProcessor based of incoming request
 * information. The factory can construct a processor which can handle requests for resource shapes.
 *
 */
public class ResourceShapeProcessorFactory
{
	private RmREST rmRest;
	private RmCore rmCore;
	private RmOSLC rmOslc;
	private RmView rmView;

	/**
	 * The various types of resources which an operation can be performed on.
	 */
	public enum ResourceType
	{
		DatabaseRequirement,
		DatabaseRequirementCollection,
		Requirement,
		RequirementCollection,
		ReportingRequirement,
		ReportingRequirementCollection,
		LqeReportingRequirement,
		LqeReportingRequirementCollection,
		Project;
	}

	/**
	 * All four services are required up front. A null service fails construction here instead of
	 * failing later while a request is being processed.
	 */
	public ResourceShapeProcessorFactory (RmREST rmRest, RmCore rmCore, RmOSLC rmOslc, RmView rmView)
	{
		if (rmRest == null)
		{
			LogSystem.error (ResourceShapeProcessorFactory.class, "Unable to create the factory because RmREST is null.", new Object[] {});
			throw new InternalException (InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"RmREST is invalid"});
		}
		if (rmCore == null)
		{
			LogSystem.error (ResourceShapeProcessorFactory.class, "Unable to create the factory because RmCore is null.", new Object[] {});
			throw new InternalException (InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"RmCore is invalid"});
		}
		if (rmOslc == null)
		{
			LogSystem.error (ResourceShapeProcessorFactory.class, "Unable to create the factory because rmOslc is null.", new Object[] {});
			throw new InternalException (InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"rmOslc is invalid"});
		}
		if (rmView == null)
		{
			LogSystem.error (ResourceShapeProcessorFactory.class, "Unable to create the factory because rmView is null.", new Object[] {});
			throw new InternalException (InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"rmView is invalid"});
		}

		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.rmOslc = rmOslc;
		this.rmView = rmView;
	}

	/**
	 * Creates an instance of ResourceShapeProcessor which can handle a request using the information which is
	 * passed in.
	 *
	 * @param details
	 * Relevant information regarding the request URL and user double
	 * @param headers
	 * The headers which were sent with the HTTP request
	 * @param params
	 * The parameters which were sent with the HTTP request
	 * @return
	 * An instance of ResourceShapeProcessor which can handle the request
	 */
	public ResourceShapeProcessor getProcessor (KeyValueStore<String, String> details, KeyValueStore<String, String> headers, KeyValueStore<String, String> params)
	{
		ResourceShapeProcessor processor = null;
		OslcProcessorFactoryUtils<ResourceShapeProcessor> factoryUtils = new OslcProcessorFactoryUtils<ResourceShapeProcessor> ();

		// The resource type is resolved first. It throws on an unacceptable media type or an
		// unrecognised uri, so the switch only ever sees a non-null value.
		ResourceType resourceType = getResourceType (details, headers, params);
		switch (resourceType)
		{
			case DatabaseRequirement:
				processor = factoryUtils.getProcessor (details, headers, getDatabaseRequirementProcessors ());
			break;
			case Requirement:
				processor = factoryUtils.getProcessor (details, headers, getRequirementProcessors ());
			break;
			case ReportingRequirement:
				processor = factoryUtils.getProcessor (details, headers, getReportingRequirementProcessors ());
			break;
			// The LQE variants share the reporting processors. getResourceTypeByUri never returns
			// the Lqe values, so these cases only matter if another caller produces them.
			case LqeReportingRequirement:
				processor = factoryUtils.getProcessor (details, headers, getReportingRequirementProcessors ());
			break;
			case DatabaseRequirementCollection:
				processor = factoryUtils.getProcessor (details, headers, getDatabaseRequirementCollectionProcessors ());
			break;
			case RequirementCollection:
				processor = factoryUtils.getProcessor (details, headers, getRequirementCollectionProcessors ());
			break;
			case ReportingRequirementCollection:
				processor = factoryUtils.getProcessor (details, headers, getReportingRequirementCollectionProcessors ());
			break;
			case LqeReportingRequirementCollection:
				processor = factoryUtils.getProcessor (details, headers, getReportingRequirementCollectionProcessors ());
			break;
			case Project:
				processor = factoryUtils.getProcessor (details, headers, getProjectProcessors ());
			break;
			// Reached only for an enum constant added without a matching case here.
			default:
				LogSystem.error (ResourceShapeProcessorFactory.class, "Unable to create a request processor for resource type <{0}>", new Object[] {resourceType});
				throw new OslcException (OslcException.Reason.UNEXPECTED_EXCEPTION, new Object [] {"Unable to create a request processor for resource type <" + resourceType + ">"});
		}

		return processor;
	}

	/**
	 * Returns a Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 database requirement resources.
	 *
	 * @return
	 * A Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 database requirement resources.
	 */
	private Set <ResourceShapeProcessor> getDatabaseRequirementProcessors ()
	{
		// Each call builds fresh processor instances. A LinkedHashSet keeps insertion order, which
		// is the order the processors are offered to the factory utility.
		Set <ResourceShapeProcessor> processors = new LinkedHashSet <ResourceShapeProcessor> ();

		// Any processors added here need to handle OSLC v2 database requirement resources.
		processors.add (new OslcV2ResourceShapeDatabaseRequirementProcessor (rmOslc));

		return processors;
	}

	/**
	 * Returns a Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 requirement resources.
	 *
	 * @return
	 * A Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 requirement resources.
	 */
	private Set <ResourceShapeProcessor> getRequirementProcessors ()
	{
		Set <ResourceShapeProcessor> processors = new LinkedHashSet <ResourceShapeProcessor> ();

		// Any processors added here need to handle OSLC v2 requirement resources.
		processors.add (new OslcV2ResourceShapeRequirementProcessor (rmRest, rmCore, rmView, rmOslc));

		return processors;
	}

	/**
	 * Returns a Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 reporting requirement resources.
	 *
	 * @return
	 * A Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 reporting requirement resources.
	 */
	private Set <ResourceShapeProcessor> getReportingRequirementProcessors ()
	{
		Set <ResourceShapeProcessor> processors = new LinkedHashSet <ResourceShapeProcessor> ();

		// Any processors added here need to handle OSLC v2 reporting requirement resources.
		processors.add (new OslcV2ResourceShapeReportingRequirementProcessor (rmRest, rmCore, rmOslc));

		return processors;
	}

	/**
	 * Returns a Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 database requirement collection resources.
	 *
	 * @return
	 * A Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 database requirement collection resources.
	 */
	private Set <ResourceShapeProcessor> getDatabaseRequirementCollectionProcessors ()
	{
		Set <ResourceShapeProcessor> processors = new LinkedHashSet <ResourceShapeProcessor> ();

		// Any processors added here need to handle OSLC v2 database requirement collection resources.
		processors.add (new OslcV2ResourceShapeDatabaseRequirementCollectionProcessor (rmOslc));

		return processors;
	}

	/**
	 * Returns a Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 requirement collection resources.
	 *
	 * @return
	 * A Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 requirement collection resources.
	 */
	private Set <ResourceShapeProcessor> getRequirementCollectionProcessors ()
	{
		Set <ResourceShapeProcessor> processors = new LinkedHashSet <ResourceShapeProcessor> ();

		// Any processors added here need to handle OSLC v2 requirement collection resources.
		processors.add (new OslcV2ResourceShapeRequirementCollectionProcessor (rmRest, rmCore, rmView, rmOslc));

		return processors;
	}

	/**
	 * Returns a Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 reporting requirement collection resources.
	 *
	 * @return
	 * A Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 reporting requirement collection resources.
	 */
	private Set <ResourceShapeProcessor> getReportingRequirementCollectionProcessors ()
	{
		Set <ResourceShapeProcessor> processors = new LinkedHashSet <ResourceShapeProcessor> ();

		// Any processors added here need to handle OSLC v2 reporting requirement collection resources.
		processors.add (new OslcV2ResourceShapeReportingRequirementCollectionProcessor (rmRest, rmCore, rmOslc));

		return processors;
	}

	/**
	 * Returns a Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 project resources.
	 *
	 * @return
	 * A Set of ResourceShapeProcessor objects which can handle the processing of requests
	 * for OSLC v2 project resources.
	 */
	private Set <ResourceShapeProcessor> getProjectProcessors ()
	{
		Set <ResourceShapeProcessor> processors = new LinkedHashSet <ResourceShapeProcessor> ();

		// Any processors added here need to handle OSLC v2 project resources.
		processors.add (new OslcV2ResourceShapeProjectProcessor (rmRest, rmCore));

		return processors;
	}

	/**
	 * Returns the kind of resource which the incoming request is specifying.
	 *
	 * @param details
	 * Relevant information regarding the request URL and user double
	 * @param headers
	 * The headers which were sent with the HTTP request
	 * @param params
	 * The parameters which were sent with the HTTP request
	 * @return
	 * The kind of resource which the incoming request is specifying.
	 */
	private ResourceType getResourceType (KeyValueStore<String, String> details, KeyValueStore<String, String> headers, KeyValueStore<String, String> params)
	{
		// We assume all known resource shape processors will work together to support
		// all known mime types which are associated to resources used by the application.
		Set <String> allSupportedResourceMimeTypes = new TreeSet <String> ();
		for (ResourceShapeProcessor processor : getRequirementProcessors ())
		{
			allSupportedResourceMimeTypes.addAll (processor.getSupportedMimeTypes ());
		}
		for (ResourceShapeProcessor processor : getDatabaseRequirementProcessors ())
		{
			allSupportedResourceMimeTypes.addAll (processor.getSupportedMimeTypes ());
		}
		for (ResourceShapeProcessor processor : getRequirementCollectionProcessors ())
		{
			allSupportedResourceMimeTypes.addAll (processor.getSupportedMimeTypes ());
		}
		for (ResourceShapeProcessor processor : getDatabaseRequirementCollectionProcessors ())
		{
			allSupportedResourceMimeTypes.addAll (processor.getSupportedMimeTypes ());
		}

		ResourceType resourceType = null;
		String acceptHeader = headers.getValue ("accept");
		Set <String> mimeTypes = RequestUtils.getMediaTypes (acceptHeader);
		Collection <OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations (details, headers, params);
		// The first acceptable media type that any processor supports is enough to proceed. The
		// media type does not choose the resource type; the uri and specialisations do that. Later
		// types in the header are ignored.
		for (String mimeType : mimeTypes)
		{
			if (allSupportedResourceMimeTypes.contains (mimeType))
			{
				resourceType = getResourceTypeByUri (details, specialisations);
				break;
			}
		}

		// Reached when the Accept header has no supported media type, including when it is absent
		// or empty and yields no media types. In that case the client gets
		// NOT_ACCEPTABLE_MEDIA_TYPE rather than a uri error.
		if (resourceType == null)
		{
			LogSystem.error (ResourceShapeProcessorFactory.class, "Unable to find request mime types <{0}> in known mime type list <{1}>", new Object[] {mimeTypes, allSupportedResourceMimeTypes});
			throw new HttpException (HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE, new Object[] {mimeTypes, allSupportedResourceMimeTypes});
		}

		return resourceType;
	}

	/**
	 * Returns the kind of resource which a request is related to by using information from
	 * the http request URI.
	 *
	 * @param details
	 * Uri and user double which are parts of an http request
	 * @param specialisations
	 * TheLQE specialisations of the request
	 * @return
	 * The kind of resource which a request is related to by using information from
	 * the http request URI.
	 */
	private ResourceType getResourceTypeByUri (KeyValueStore<String, String> details, Collection <OslcV2Resource.Specialisation> specialisations)
	{
		ResourceType resourceType = null;

		// The request URL comes from the details store under the requestUrl parameter name. If it
		// is missing, no branch below runs and the request is rejected as a bad uri.
		String uri = details.getValue (WebConstants.HttpParameter.requestUrl.name ());
		if (uri != null)
		{

			// RR11
			if (uri.contains ("/rm/oslc/shape/reporting-rr11/requirementCollection"))
			{
				resourceType = ResourceType.ReportingRequirementCollection;
			}
			else if (uri.contains ("/rm/oslc/shape/reporting-rr11/requirement"))
			{
				resourceType = ResourceType.ReportingRequirement;
			}
			else if (uri.endsWith ("/rm/oslc/shape/requirement"))
			{
				resourceType = ResourceType.DatabaseRequirement;
			}
			else if (uri.contains ("/rm/oslc/shape/requirement/"))
			{
				// The LQE reporting specialisation turns an ordinary requirement shape uri into a
				// reporting requirement, so it is served by the same processors as the RR11
				// reporting path.
				if (specialisations.contains (OslcV2Resource.Specialisation.REPORTING_LQE))
				{
					resourceType = ResourceType.ReportingRequirement;
				}
				else
				{
					resourceType = ResourceType.Requirement;
				}
			}
			else if (uri.endsWith ("/rm/oslc/shape/requirementCollection"))
			{
				resourceType = ResourceType.DatabaseRequirementCollection;
			}
			else if (uri.contains ("/rm/oslc/shape/requirementCollection/"))
			{
				if (specialisations.contains (OslcV2Resource.Specialisation.REPORTING_LQE))
				{
					resourceType = ResourceType.ReportingRequirementCollection;
				}
				else
				{
					resourceType = ResourceType.RequirementCollection;
				}
			}
			else if (uri.contains ("/rm/oslc/shape/project"))
			{
				resourceType = ResourceType.Project;
			}
		}

		// Reached when the uri is null or matches no known shape path. The client gets
		// BAD_REQUEST_PART naming only "uri".
		if (resourceType == null)
		{
			LogSystem.error (ResourceShapeProcessorFactory.class, "Unable to determine the resource type because the uri <{0}> is invalid. Expecting the uri to contain <{1}> or <{2}>.", new Object[] {uri, "/rm/oslc/shape/requirement/", "/rm/oslc/shape/requirementCollection/"});
			throw new HttpException (HttpException.Reason.BAD_REQUEST_PART, new Object[]{"uri"});
		}

		return resourceType;
	}
}
