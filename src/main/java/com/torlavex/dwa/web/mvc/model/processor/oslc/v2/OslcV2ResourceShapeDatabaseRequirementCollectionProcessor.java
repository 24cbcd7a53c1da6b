package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.HashSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * Processor creating the ModelAndView for the OSLC resource shape of a requirement collection in the database.
 *
 */
public class OslcV2ResourceShapeDatabaseRequirementCollectionProcessor extends AbstractOslcV2ResourceShapeProcessor implements ResourceShapeProcessor
{
	/*
	 * Members																																
	 */
	private final RmOSLC	rmOslc;

	/*
	 * Constructors																														
	 */
	/**
	 * Constructor
	 */
	public OslcV2ResourceShapeDatabaseRequirementCollectionProcessor(final RmOSLC rmOslcIn)
	{
		rmOslc = rmOslcIn;
	}

	/*
	 * Methods																															
	 */
	/**
	 * Creates and returns the ModelAndView for the resource shape RDF/XML representation.
	 * 
	 * @param requestDetails	KeyValueStore containing request details.
	 * @param requestHeaders	KeyValueStore containing request headers.
	 * @param requestParams		KeyValueStore containing the request parameters.
	 * 
	 * @return	The ModelAndView for the resource shape RDF/HTML/JSON.
	 */
	@Override
	public ModelAndView get(	final KeyValueStore<String, String> requestDetails,
								final KeyValueStore<String, String> requestHeaders,
								final KeyValueStore<String, String> requestParams)
	{
		/*
		 * Create returning Model and View.
		 */
		ModelAndView  modelAndView = null;

		// Only UncheckedException is caught here; any other runtime failure propagates to the
		// caller instead of becoming an error view.
		try
		{
			/*
			 * Determine the response content type.
			 */
			final String contentType = getContentType(requestHeaders);
			/*
			 *  Build the ResourceShape URL.
			 */
			final String rdfAboutUrl = getUriBuilder().getResourceShapeUri(getVersion(), OslcUriBuilder.ResourceShapeType.RequirementCollection, null);

			final String title = "Resource shape for requirement collection in the database";

			// Specialisations come from request details, headers and parameters together and are
			// handed to the view unchanged alongside the shape properties.
			final Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);
			/*
			 * Create the resource shape Elements and return the modelAndView. Fill Oslc
			 * Resource Shape Components
			 */

			final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();
			// A null second argument means no resource type is passed for the formal module
			// properties, unlike the requirement shape, which passes the Requirement URI.
			properties.addAll(createRmResourceShapeProperties("formal module", null));
			// The shape's own URI is passed as the "uses" range URI, so rdfAboutUrl must be built
			// before this call.
			properties.add(createRmResourceShapeRequirementCollectionProperties (rdfAboutUrl));
			// Link properties here use only rmOslc, with no resource type argument, whereas the
			// requirement shape also passes Requirement.
			properties.addAll(createRmLinksResourceShapeProperties(rmOslc));
			properties.addAll(createDoorsExternalLinksResourceShapeProperties(rdfAboutUrl));
			properties.addAll(createDoorsContainerProperties());
	
			modelAndView = new ModelAndView(WebConstants.OslcV2GetResourceShapeViewDefinition.VIEW_NAME);
	
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
			modelAndView.addObject("TITLE", title);
			modelAndView.addObject("DESCRIBES", OslcV2Rm.RequirementCollection);
			modelAndView.addObject("PROPERTIES", properties);
			modelAndView.addObject("SPECIALISATIONS", specialisations);
		}
		catch (final UncheckedException ue)
		{
			/*
			 * Create exception ModelAndView
			 */
			String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), getSupportedMimeTypes());
			// Fall back to RDF/XML when the Accept header matches none of the supported MIME
			// types, so the error view always has a content type.
			contentType = (null != contentType) ? contentType : WebConstants.MimeType.XML_RDF.getIdentifier();
			// Only the exception branch builds this view; the success branch assigns modelAndView,
			// so null is returned only if no assignment happens.
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
		}

		return modelAndView;
	}

	/**
	 * Creates and returns the Rm ResourceShape Requirement Collection "uses" property.
	 * 
	 * @param moduleUri	The formal module uri.
	 * 
	 * @return	An OslcV2ResourceShapeProperty describing the "uses" property of the RequirementCollection.
	 */
	private OslcV2ResourceShapeProperty createRmResourceShapeRequirementCollectionProperties(final String moduleUri)
	{
		// ZeroOrMany lets a collection be empty; the final Boolean.valueOf(true) is passed
		// alongside the Requirement range URI in the last constructor argument.
		final OslcV2ResourceShapeProperty uses = new OslcV2ResourceShapeProperty("uses", OslcV2Rm.uses.getURI(), "Uses", "A collection uses a resource - the resource is in the requirement collection.", true,
				 OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(), OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
				 moduleUri, OslcV2Rm.Requirement.getURI(), Boolean.valueOf(true));

		return uses;
	}

	/**
	 * Creates and returns properties for a database requirement OSLC container
	 *
	 * @return	A Collection containing the OSLC container resource properties.
	 */
	private Collection<OslcV2ResourceShapeProperty> createDoorsContainerProperties()
	{
		/*
		 * Container Properties
		 */
		final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

		// ZeroOrOne: a container may omit its project, but may name at most one, as a reference to
		// a DoorsProject.
		final OslcV2ResourceShapeProperty isPartOf = new OslcV2ResourceShapeProperty("isPartOf",
				OslcV2DCTerms.isPartOf.getURI(), "Is Part Of", "The DOORS Project uri this resource is part of", true,
				OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(), OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
				OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(), Rm.DoorsProject.getURI());

		// isAppliedViewOf points back at a RequirementCollection, so a view references the module
		// it is applied to at most once.
		final OslcV2ResourceShapeProperty isAppliedViewOf = new OslcV2ResourceShapeProperty("isAppliedViewOf",
				Rm.isAppliedViewOf.getURI(), "IsAppliedViewOf", "The module uri this view is applied to", true,
				OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(), OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
				OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(), OslcV2Rm.RequirementCollection.getURI());

		properties.add(isPartOf);
		properties.add(isAppliedViewOf);

		return properties;
	}

}
