/*
 * Answers a request for the OSLC V2 resource shape of a DOORS project with a Spring ModelAndView
 * for the shared resource-shape view. When the request carries a URN, get checks it against rmRest
 * as an existing container and loads the project through OslcV2ResourceBuilderOptimised, only to
 * put the project's title into the shape title. Reporting specialisations switch the shape URI
 * type and keep the title generic. The fixed property list comes from
 * createRmResourceShapeProjectProperties, which is protected so subclasses can override it. An
 * UncheckedException raised while building replaces the result with an error view.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilderOptimised;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Acp;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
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
 * Builds the OSLC V2 resource shape of a DOORS project.
 */
public class OslcV2ResourceShapeProjectProcessor extends AbstractOslcV2ResourceShapeProcessor implements ResourceShapeProcessor
{

    /**
     * Used both to verify the request URN and, together with rmCore, to load the project.
     */
    private final RmREST rmRest;
    /**
     * Passed only to the project builder in get.
     */
    private final RmCore rmCore;


    public OslcV2ResourceShapeProjectProcessor(RmREST rmRest, RmCore rmCore)
    {
        super();
        this.rmRest = rmRest;
        this.rmCore = rmCore;
    }


    /**
     * The URN is optional: with none, no checks or project lookup run, the title stays "DOORS
     * Project" and the shape URI is built from an empty URN string. A ModelAndView is returned
     * both on success and on UncheckedException; other exceptions propagate to the caller.
     */
    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails,
                            KeyValueStore<String, String> requestHeaders,
                            KeyValueStore<String, String> requestParams)
    {
        ModelAndView modelAndView = null;

        try
        {
            // The third argument is passed as true; a null result means the request named no URN,
            // and every later URN-specific step is skipped.
            TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams, true);
            if (null != urn)
            {
                // Both checks run before content negotiation or any building, so a URN that is not
                // an existing container stops the request early; if they throw UncheckedException,
                // the catch block builds the error view.
                RequestUtils.verifyAddressType(this.rmRest, Address.DestinationType.CONTAINER, urn, "urn", "");
                RequestUtils.verifyResourceExists(this.rmRest, Address.DestinationType.CONTAINER, urn);
            }

            //Mime Type
            String contentType = getContentType(requestHeaders);

            // A new builder is made on each call, so no builder state is shared between requests.
            OslcV2ResourceBuilderOptimised oslcV2ResourceBuilder = new OslcV2ResourceBuilderOptimised();

            // Read once and reused for the project lookup, the shape type choice and the title
            // rule.
            Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);
            OslcV2Project oslcV2Project = null;
            if (null != urn)
            {
                // The project is loaded only to supply its title; the fifth argument is passed as
                // null.
                oslcV2Project = oslcV2ResourceBuilder.getProject(this.rmCore, this.rmRest, urn, specialisations, null);
            }

            //Uri (ResourceShape) 
            OslcUriBuilder.ResourceShapeType rst = OslcUriBuilder.ResourceShapeType.Project;
            // Either reporting specialisation selects the ReportingProject shape; with neither,
            // the plain Project type set above stays.
            if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11) || specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE))
            {
                rst = OslcUriBuilder.ResourceShapeType.ReportingProject;
            }
            // Example: a request with a URN and REPORTING_LQE gets a ReportingProject shape URI
            // built from that URN's string, while a request without a URN passes an empty string.
            String rdfAboutUrl = getUriBuilder().getResourceShapeUri(getVersion(), rst, null != urn ? urn.toUrnString() : "");

            String title = "DOORS Project";
            // The project name is appended only for non-reporting requests that found a project; a
            // project titled Alpha gives "DOORS Project: Alpha", while any reporting request keeps
            // the generic title.
            if (!specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11) &&
                !specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE) &&
                null != oslcV2Project)
            {
                title += ": " + oslcV2Project.getTitle();
            }

            //Properties
            Collection<OslcV2ResourceShapeProperty> properties = createRmResourceShapeProjectProperties();

            // The model entries below are keyed by the names the resource-shape view reads;
            // DESCRIBES is the DOORS project RDF type.
            modelAndView = new ModelAndView(WebConstants.OslcV2GetResourceShapeViewDefinition.VIEW_NAME);

            modelAndView.addObject("CONTENT_TYPE", contentType);

            modelAndView.addObject("ADDITIONAL_HEADERS", this.getAdditionalHeaders());

            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);

            modelAndView.addObject("TITLE", title);

            modelAndView.addObject("DESCRIBES", Rm.DoorsProject);

            modelAndView.addObject("PROPERTIES", properties);
        }
        catch (UncheckedException ue)
        {
            // The content type from the try block is out of scope here and may itself be what
            // failed, so the Accept header is matched again against the supported types.
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), this.getSupportedMimeTypes());

            // if no matching mime type default to xml rdf
             contentType = (contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType);

            // The error view carries the same additional headers as a normal response.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, this.getAdditionalHeaders());
        }

        return modelAndView;
    }


    /**
     * Builds five fixed properties into a HashSet, so iteration order is not the order of the add
     * calls and any two that compare equal collapse to one. instanceShape is an optional reference
     * to a ResourceShape, title and description are required XML literals, type is an optional
     * resource and acp is a required resource; each passes true as its fifth argument.
     */
    protected Collection<OslcV2ResourceShapeProperty> createRmResourceShapeProjectProperties()
    {
        Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();
        OslcV2ResourceShapeProperty resourceShape = new OslcV2ResourceShapeProperty("instanceShape",
                                                                                    OslcCore.instanceShape.getURI(),
                                                                                    "Instance Shape",
                                                                                    "Resource Shape of the DOORS Project",
                                                                                    true,
                                                                                    OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(),
                                                                                    OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
                                                                                    OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
                                                                                    OslcCore.ResourceShape.getURI());

        OslcV2ResourceShapeProperty title = new OslcV2ResourceShapeProperty("title",
                                                                            OslcV2DCTerms.title.getURI(),
                                                                            "Title",
                                                                            "Title of the DOORS Project",
                                                                            true,
                                                                            OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
                                                                            OslcV2ResourceShapeProperty.ValueType.XMLLiteral.getUri());

        OslcV2ResourceShapeProperty description = new OslcV2ResourceShapeProperty("description",
                                                                                  OslcV2DCTerms.description.getURI(),
                                                                                  "Description",
                                                                                  "Description of the DOORS Project",
                                                                                  true,
                                                                                  OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
                                                                                  OslcV2ResourceShapeProperty.ValueType.XMLLiteral.getUri());

        // type and acp use the longer constructor, which repeats their predicate URI and passes
        // null and a further ExactlyOne occurrence URI.
        OslcV2ResourceShapeProperty type = new OslcV2ResourceShapeProperty("type",
                                                                           RDF.type.getURI(),
                                                                           "Type",
                                                                           "RDF type of the resource.",
                                                                           true,
                                                                           OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(),
                                                                           OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
                                                                           RDF.type.getURI(),
                                                                           null,
                                                                           OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri());
        OslcV2ResourceShapeProperty acp = new OslcV2ResourceShapeProperty("acp",
                                                                          Acp.getURI(),
                                                                          "Acp",
                                                                          "Access control point for the resource.",
                                                                          true,
                                                                          OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
                                                                          OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
                                                                          Acp.getURI(),
                                                                          null,
                                                                          OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri());
        properties.add(resourceShape);
        properties.add(title);
        properties.add(description);
        properties.add(type);
        properties.add(acp);

        return properties;
    }

}
