package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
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
 * Processor creating the ModelAndView for the OSLC resource shape of a requirement in the database.
 * 
 */
public class OslcV2ResourceShapeDatabaseRequirementProcessor extends AbstractOslcV2ResourceShapeProcessor implements ResourceShapeProcessor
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
	public OslcV2ResourceShapeDatabaseRequirementProcessor(final RmOSLC rmOslcIn)
	{
		rmOslc = rmOslcIn;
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
		/*
		 * Create returning Model and View.
		 */
		ModelAndView  modelAndView = null;

		// Only UncheckedException is turned into an error view; other exceptions escape this
		// method.
		try
		{
			/*
			 * Determine the response content type.
			 */
			final String contentType = getContentType(requestHeaders);
			/*
			 *  Build the ResourceShape URL.
			 */
			final String rdfAboutUrl = getUriBuilder().getResourceShapeUri(getVersion(), OslcUriBuilder.ResourceShapeType.Requirement, null);

			final String title = "Resource shape for a requirement in the database";

			// Specialisations are read from all three request stores and passed through to the
			// view untouched.
			final Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);
			/*
			 * Create the resource shape Elements and return the modelAndView. Fill Oslc
			 * Resource Shape Components
			 */

			final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();
			// Unlike the collection shape, the object properties are typed with the Requirement
			// URI.
			properties.addAll(createRmResourceShapeProperties("object", OslcV2Rm.Requirement.getURI()));
			// Link properties are restricted with the Requirement type here, in contrast to the
			// collection shape.
			properties.addAll(createRmLinksResourceShapeProperties(rmOslc, OslcV2Rm.Requirement));
			// Adds the DOORS absolute number as dcterms:identifier, declared ExactlyOne, so every
			// requirement must carry exactly one.
			properties.add(createRmResourceShapeRequirementProperties());
			properties.addAll(createDoorsExternalLinksResourceShapeProperties(rdfAboutUrl));

			modelAndView = new ModelAndView(WebConstants.OslcV2GetResourceShapeViewDefinition.VIEW_NAME);

			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
			modelAndView.addObject("TITLE", title);
			modelAndView.addObject("DESCRIBES", OslcV2Rm.Requirement);
			modelAndView.addObject("PROPERTIES", properties);
			modelAndView.addObject("SPECIALISATIONS", specialisations);
		}
		catch (final UncheckedException ue)
		{
			/*
			 * Create exception ModelAndView.
			 */
			String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), getSupportedMimeTypes());
			// When the Accept header matches no supported type, the error response defaults to
			// RDF/XML.
			contentType = (null != contentType) ? contentType : WebConstants.MimeType.XML_RDF.getIdentifier();
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
		}

		return modelAndView;
	}

	/**
	 * Creates and returns the Rm ResourceShape Requirement identifier property.
	 * 
	 * @return	An OslcV2ResourceShapeProperty describing the identifier of a Requirement.
	 */
	private OslcV2ResourceShapeProperty createRmResourceShapeRequirementProperties()
	{
		/*
		 * The DOORS numeric  identifier property.
		 */
		final OslcV2ResourceShapeProperty identifier = new OslcV2ResourceShapeProperty("identifier", OslcV2DCTerms.identifier.getURI(), "Identifier", "Absolute number of the DOORS object",
				true, OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(), OslcV2ResourceShapeProperty.ValueType.String.getUri());

		return identifier;
	}

}
