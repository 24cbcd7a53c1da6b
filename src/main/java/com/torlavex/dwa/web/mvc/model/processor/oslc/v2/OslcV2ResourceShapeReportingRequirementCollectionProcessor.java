/*
 * Builds the OSLC V2 reporting resource shape for a DOORS requirement collection as a ModelAndView
 * for the shared resource-shape view. get adds the REPORTING_RR11 specialisation to whatever the
 * request names. It then uses REPORTING_LQE to choose between two shape URI types and, in the LQE
 * case, to derive a project artifact URN from the request URL along with service provider and
 * project area URIs. Attribute definitions and link predicates come from the reporting shapes held
 * by rmCore, and fixed RM, uses and container properties are added to them to form the property
 * set. An UncheckedException raised in get becomes an error view.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.impl.data.ShapesImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * Builds the OSLC V2 reporting resource shape of a DOORS requirement collection.
 */
public class OslcV2ResourceShapeReportingRequirementCollectionProcessor extends AbstractOslcV2ResourceShapeProcessor implements ResourceShapeProcessor
{
    /**
     * Source of the reporting shapes that supply attribute definitions and link predicate URIs.
     */
    final private RmCore rmCore;
    /**
     * Passed to the base class link-property builder.
     */
    final private RmOSLC rmOslc;


    public OslcV2ResourceShapeReportingRequirementCollectionProcessor(RmREST rmRest, RmCore rmCore, RmOSLC rmOslc)
    {
        super();
        this.rmCore = rmCore;
        this.rmOslc = rmOslc;
    }


    /**
     * On success the model carries the specialisations with REPORTING_RR11 added. For LQE requests
     * it also carries the project area and service provider URIs; for other requests those two
     * entries are null.
     */
    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails,
                            KeyValueStore<String, String> requestHeaders,
                            KeyValueStore<String, String> requestParams)
    {
        ModelAndView modelAndView = null;

        try
        {
            //Mime Type
            String contentType = getContentType(requestHeaders);

            //Specialisations
            Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);
            // The collection returned by getSpecialisations is changed in place, so it must be
            // mutable. Adding REPORTING_RR11 makes the response a reporting shape, and the
            // addition shows in the SPECIALISATIONS model entry.
            specialisations.add(OslcV2Resource.Specialisation.REPORTING_RR11);

            //Uri (ResourceShape), project-level for LQE when the request names a project
            String rdfAboutUrl = null;
            String projArtifactUrn = null;
            OslcUriBuilder.ResourceShapeType rft = null;
            if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE))
            {
                TorlavexUrn urn = UriUtils.extractUrn(requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name()));
                // Only a URN whose string contains the literal "-P-" is kept; any other or missing
                // URN leaves projArtifactUrn null, and that null is passed on to the shape URI and
                // project area builders.
                if (null != urn && urn.toUrnString().contains("-P-"))
                {
                    projArtifactUrn = urn.toUrnString();
                }
                rft = OslcUriBuilder.ResourceShapeType.LqeReportingRequirementCollection;
            }
            else
            {
                rft = OslcUriBuilder.ResourceShapeType.ReportingRequirementCollection;
            }
            // Example: an LQE request whose URL holds a matching URN yields an
            // LqeReportingRequirementCollection URI built with that URN, and a non-LQE request
            // yields a ReportingRequirementCollection URI with a null URN.
            rdfAboutUrl = getUriBuilder().getResourceShapeUri(getVersion(), rft, projArtifactUrn);

            //Describes
            String title = "DOORS Requirement Collection";

            //Request RM core to obtain the RM ResourceShape metadata
            //Get the full RRC AttrDefs List
            Collection<AttributeDefinition> attrDefList = new HashSet<AttributeDefinition>();
            // Both collections start empty, so when no reporting shapes are returned the property
            // builders below receive empty collections rather than null.
            Set<String> linkTypePredicateUris = new HashSet<String>();

            
            // The reporting shapes are fetched by the REPORTING type's id; a null result means no
            // attribute or link properties are added.
            Shapes shapes = this.rmCore.getShapes(ShapesImpl.ShapesType.REPORTING.getId());
            
            if (shapes != null)
            {
                attrDefList = shapes.getRequirementCollectionAttrDefs();
                linkTypePredicateUris = shapes.getRequirementCollectionLinkTypePredicateUris();                
            }

            String serviceProviderUri = null;
            String projectArea = null;
            if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE))
            {
                // A fresh OslcUriBuilder is used here, while the shape URIs come from
                // getUriBuilder(); both URIs derive from the same projArtifactUrn, which may be
                // null.
                OslcUriBuilder uriBuilder = new OslcUriBuilder();
                serviceProviderUri = uriBuilder.getProjectAreaServiceProviderUri(projArtifactUrn);
                projectArea = uriBuilder.getProjectAreaUri(projArtifactUrn);
            }

            //Properties
            Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

            // Properties go into a HashSet, so entries that compare equal collapse and iteration
            // order is unspecified. The base-class RM properties are built with "formal module"
            // and the requirement collection type.
            properties.addAll(createRmResourceShapeProperties("formal module", OslcV2Rm.RequirementCollection.getURI()));

            //Add the FormalModule level attributes
            properties.addAll(createDoorsAttributeResourceShapeProperties(attrDefList, true,
                                                                          !specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE)));

            // Link properties use the collection's predicate URIs, and the LQE flag here is the
            // inverse of the last flag given to the attribute builder above.
            properties.addAll(createLinksResourceShapeProperties(this.rmOslc, linkTypePredicateUris, OslcV2Rm.RequirementCollection,
                    specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE)));
            // Adds the uses property that points to member requirements.
            properties.add(createRmResourceShapeRequirementCollectionProperties());
            properties.addAll(createDoorsContainerProperties());

            modelAndView = new ModelAndView(WebConstants.OslcV2GetResourceShapeViewDefinition.VIEW_NAME);

            modelAndView.addObject("CONTENT_TYPE", contentType);

            modelAndView.addObject("ADDITIONAL_HEADERS", this.getAdditionalHeaders());

            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);

            modelAndView.addObject("TITLE", title);

            // DESCRIBES is the requirement collection type, matching the type given to the RM base
            // properties.
            modelAndView.addObject("DESCRIBES", OslcV2Rm.RequirementCollection);

            modelAndView.addObject("PROPERTIES", properties);
            
            modelAndView.addObject("SPECIALISATIONS", specialisations);

            modelAndView.addObject("PROJECT_AREA_URI", projectArea);
            
            modelAndView.addObject("SERVICE_PROVIDER_URI", serviceProviderUri);
        }
        catch (UncheckedException ue)
        {
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), this.getSupportedMimeTypes());

            // if no matching mime type default to xml rdf
            contentType = (contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType);

            // The Accept header is matched again and XML RDF is used when nothing matches, as in
            // the project processor.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, this.getAdditionalHeaders());
        }

        return modelAndView;
    }


    /**
     * Builds the single uses property: zero or more references to requirements, with the reporting
     * requirement shape as the value shape. That shape URI is built on each call with the
     * ReportingRequirement type and a null URN, so LQE requests also point at this requirement
     * shape; the final argument is passed as true.
     */
    private OslcV2ResourceShapeProperty createRmResourceShapeRequirementCollectionProperties()
    {
        String requirementResourceShape = getUriBuilder().getResourceShapeUri(getVersion(), OslcUriBuilder.ResourceShapeType.ReportingRequirement, null);
        
        OslcV2ResourceShapeProperty uses = new OslcV2ResourceShapeProperty("uses",
                                                                           OslcV2Rm.uses.getURI(),
                                                                           "Uses",
                                                                           "A collection uses a resource - the resource is in the requirement collection.",
                                                                           true,
                                                                           OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(),
                                                                           OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
                                                                           OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
                                                                           requirementResourceShape,
                                                                           OslcV2Rm.Requirement.getURI(),
                                                                           true);

        return uses;
    }
    
    /**
     * Builds two optional reference properties that link the collection to what contains it:
     * isPartOf, with DOORS project values, and isAppliedViewOf, with requirement collection
     * values. They share the same flag and occurrence settings, and the returned set is merged by
     * the caller.
     */
    private Collection<OslcV2ResourceShapeProperty> createDoorsContainerProperties()
    {
        Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();
        
        OslcV2ResourceShapeProperty isPartOf = new OslcV2ResourceShapeProperty("isPartOf",
                                                                               OslcV2DCTerms.isPartOf.getURI(),
                                                                               "Is Part Of",
                                                                               "The DOORS Project uri this resource is part of",
                                                                               true,
                                                                               OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(),
                                                                               OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
                                                                               OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
                                                                                   Rm.DoorsProject.getURI());

        OslcV2ResourceShapeProperty isAppliedViewOf = new OslcV2ResourceShapeProperty("isAppliedViewOf",
                                                                                      Rm.isAppliedViewOf.getURI(),
                                                                                      "Is Applied View Of",
                                                                                      "The module uri this view is applied to",
                                                                                      true,
                                                                                      OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(),
                                                                                      OslcV2ResourceShapeProperty.ValueType.Resource.getUri(),
                                                                                      OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
                                                                                          OslcV2Rm.RequirementCollection.getURI());
        properties.add(isPartOf);
        properties.add(isAppliedViewOf);
        
        return properties;
    }
    
}
