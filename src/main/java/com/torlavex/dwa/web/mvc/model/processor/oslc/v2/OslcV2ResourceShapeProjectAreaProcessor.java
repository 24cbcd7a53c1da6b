/*
 * Builds the Spring ModelAndView that renders the OSLC resource shape of a project area in a
 * database. The get method logs the request when tracing, resolves the request URN and checks
 * through rmRest that it addresses a database, and then works out the response content type. It
 * then loads the project through OslcV2ResourceBuilderOptimised, using both injected services, to
 * get the shape's title. Service-provider and project-area URIs are built only for the LQE
 * reporting specialisation. The property list comes from
 * createRmResourceShapeProjectAreaProperties and is the same on every call. Any UncheckedException
 * thrown during this work is turned into an error view.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilderOptimised;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.AccessContext;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Process;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.vo.view.OslcV2Project;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.HashSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * Processor creating the ModelAndView for the OSLC ResourceShape of a RM project area.
 * 
 */
public class OslcV2ResourceShapeProjectAreaProcessor extends AbstractOslcV2ResourceShapeProcessor implements ResourceShapeProcessor
{
	/*
	 * Members																																
	 */
	private final RmREST			rmRest;
	/**
	 * Set once in the constructor and only read afterwards; it is passed to the resource builder
	 * along with rmRest when the project is loaded.
	 */
	private final RmCore			rmCore;

	/*
	 * Constructors																														
	 */
	/**
	 * Constructor.
	 * @param rmRestIn	The RmREST service.
	 * @param rmCoreIn	The RmCore service.
	 */
	public OslcV2ResourceShapeProjectAreaProcessor(final RmREST rmRestIn, final RmCore rmCoreIn)
	{
		// Used both for the URN address check and for the project lookup.
		rmRest = rmRestIn;
		rmCore = rmCoreIn;
	}

	/*
	 * Methods																															
	 */
	/**
	 * Creates and returns the ModelAndView for the ResourceShape response.
	 * 
	 * @param requestDetails	KeyValueStore containing request details.
	 * @param requestHeaders	KeyValueStore containing request headers.
	 * @param requestParams		KeyValueStore containing the request parameters.
	 * 
	 * @return	The ModelAndView for the ResourceShape request.
	 */
	@Override
	public ModelAndView get(final KeyValueStore<String, String> requestDetails, final KeyValueStore<String, String> requestHeaders, final KeyValueStore<String, String> requestParams)
	{
		// The guard avoids building the argument array and the details string when trace logging
		// is off.
		if (LogSystem.isTraceEnabled(getClass()))
		{
			// Null request details are logged as "N/A", so the trace itself cannot fail on them.
			LogSystem.trace(getClass(), "Start processing GET request with details <{0}>", new Object[]{(null != requestDetails) ? requestDetails.toString() : "N/A"});
		}

		/*
		 * Create returning Model and View.
		 */
		ModelAndView  modelAndView = null;

		// Only UncheckedException is caught; any other exception thrown here leaves the method.
		try
		{
			/*
			 * Get URN id mandatory in this operation
			 */
			final TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams, true);
			// The address check is skipped when no URN was resolved.
			if (null != urn)
			{
				// Fails the request unless the URN resolves to a DATABASE destination, so shapes
				// are only served for database addresses.
				RequestUtils.verifyAddressType(rmRest, Address.DestinationType.DATABASE, urn, "urn", "");
			}

			// The request URL serves as the rdf:about of the shape and is also handed to the
			// builder for the project lookup.
			final String requestUri = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());
			final String contentType = getContentType(requestHeaders);
			// Get project information
			final OslcV2ResourceBuilderOptimised oslcV2ResourceBuilder = new OslcV2ResourceBuilderOptimised();
			// The specialisations feed the project lookup and also decide below whether the LQE
			// URIs are built.
			final Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);

			// This is the call that reaches the RM services; the shape's title depends on its
			// result.
			final OslcV2Project oslcV2Project = oslcV2ResourceBuilder.getProjectArea(rmCore, rmRest, urn, requestUri, specialisations);

			/*
			 * Create the RDF nodes.
			 */
			final String rdfAboutUrl = requestUri;
			// The title is the project's own title, unlike the fixed titles used by the
			// requirement shapes.
			final String title = oslcV2Project.getTitle();

			// Both URIs stay null unless the LQE reporting specialisation was requested.
			String serviceProviderUri = null;
			String projectAreaUri = null;

			if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE))
			{
				// Only create these uris for the LQE reporting specialisation
				OslcUriBuilder uriBuilder = new OslcUriBuilder();
				// Both URIs are derived from the same URN string, so they always refer to the same
				// project area.
				serviceProviderUri = uriBuilder.getProjectAreaServiceProviderUri(urn.toUrnString());
				projectAreaUri = uriBuilder.getProjectAreaUri(urn.toUrnString());
			}

			/*
			 * Create the ResourceShape Elements. Fill Oslc ResourceShape Components.
			 */
			final Collection<OslcV2ResourceShapeProperty> properties = createRmResourceShapeProjectAreaProperties();
			// The view is created only after every lookup has succeeded, so a failure never leaves
			// a half-filled model; the catch block builds a separate error view instead.
			modelAndView = new ModelAndView(WebConstants.OslcV2GetResourceShapeViewDefinition.VIEW_NAME);

			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
			modelAndView.addObject("TITLE", title);
			modelAndView.addObject("DESCRIBES", Rm.DoorsProject);
			modelAndView.addObject("PROPERTIES", properties);
			// Null for requests without the LQE specialisation; the view receives the key with a
			// null value.
			modelAndView.addObject("SERVICE_PROVIDER_URI", serviceProviderUri);
			modelAndView.addObject("PROJECT_AREA_URI", projectAreaUri);
		}
		catch (final UncheckedException ue)
		{
			/*
			 * Create exception ModelAndView.
			 */
			String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), getSupportedMimeTypes());
			// Falls back to RDF/XML when the Accept header matches none of the supported types.
			// The value is negotiated again here because the content type from the try block is
			// out of scope in the catch.
			contentType = (null != contentType) ? contentType : WebConstants.MimeType.XML_RDF.getIdentifier();
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
		}
		// Returns either the shape view or the error view, never null, because one of the two
		// assignments always runs before this point.
		return modelAndView;
	}

	/**
	 * Creates and returns Rm ResourceShape Project Area resource properties
	 * 
	 * @return	A Collection containing the ResourceShape properties for a Rm Project Area.
	 */
	protected Collection<OslcV2ResourceShapeProperty> createRmResourceShapeProjectAreaProperties()
	{
		/*
		 * The properties list
		 */
		final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<>();

		// States that a project may point to at most one resource shape, given by reference.
		final OslcV2ResourceShapeProperty resourceShape = new OslcV2ResourceShapeProperty("instanceShape", OslcCore.instanceShape.getURI(), "Instance Shape", "Resource Shape of the DOORS Project",
				true, OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(), OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
				OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(), OslcCore.ResourceShape.getURI());

		// Title and description are each declared exactly once and typed as XML literals rather
		// than plain strings.
		final OslcV2ResourceShapeProperty title = new OslcV2ResourceShapeProperty("title", OslcV2DCTerms.title.getURI(), "Title", "Title of the DOORS Project", true,
				OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(), OslcV2ResourceShapeProperty.ValueType.XMLLiteral.getUri());

		final OslcV2ResourceShapeProperty description = new OslcV2ResourceShapeProperty("description", OslcV2DCTerms.description.getURI(), "Description", "Description of the DOORS Project", true,
				OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(), OslcV2ResourceShapeProperty.ValueType.XMLLiteral.getUri());

		// Unlike the title and description, this property and the ones below use the longer
		// constructor, which takes a URI, a null and a further occurrence URI after the value
		// type.
		final OslcV2ResourceShapeProperty type = new OslcV2ResourceShapeProperty("type", RDF.type.getURI(), "Type", "RDF type of the resource.", true,
				OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(), OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
				RDF.type.getURI(), null, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri());

		final OslcV2ResourceShapeProperty accessContext = new OslcV2ResourceShapeProperty("acl", AccessContext.accessContext.getURI(), "AccessContext", "Access context for the resource.", true,
				OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(), OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
				AccessContext.accessContext.getURI(), null, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri());

		final OslcV2ResourceShapeProperty serviceProvider = new OslcV2ResourceShapeProperty("serviceProvider", OslcCore.serviceProvider.getURI(), "Service Provider", "Service provider for the Project Area.", true,
				OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(), OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
				OslcCore.serviceProvider.getURI(), null, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri());

		// Properties are collected in a HashSet, so the view gets them in no guaranteed order and
		// must not depend on the insertion order here.
		properties.add(resourceShape);
		properties.add(title);
		properties.add(description);
		properties.add(type);
		properties.add(accessContext);
		properties.add(serviceProvider);

		// The three access-visibility properties follow the same pattern: each is declared exactly
		// once, and each repeats its own predicate URI in the longer constructor's extra URI slot.
		final OslcV2ResourceShapeProperty isAccessVisibleToMembers = new OslcV2ResourceShapeProperty( "isAccessVisibleToMembers", Process.isAccessVisibleToMembers.getURI(),
				"isAccessVisibleToMembers", "This boolean property is true when the project area is visible to its members.", true, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
				OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), Process.isAccessVisibleToMembers.getURI(), null, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri());

		final OslcV2ResourceShapeProperty isAccessVisibleToAccessList = new OslcV2ResourceShapeProperty( "isAccessVisibleToAccessList", Process.isAccessVisibleToAccessList.getURI(),
				"isAccessVisibleToAccessList", "This boolean property is true when the project area is visible to members of the read access list.", true, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
				OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), Process.isAccessVisibleToAccessList.getURI(), null, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri());

		final OslcV2ResourceShapeProperty isAccessPublic = new OslcV2ResourceShapeProperty( "isAccessPublic", Process.isAccessPublic.getURI(),
				"isAccessPublic", "This boolean property is true when the project area is public.", true, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
				OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), Process.isAccessPublic.getURI(), null, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri());

		properties.add(isAccessVisibleToMembers);
		properties.add(isAccessVisibleToAccessList);
		properties.add(isAccessPublic);

		// Each call returns a new set, so callers may change it without affecting later requests.
		return properties;
	}
}
