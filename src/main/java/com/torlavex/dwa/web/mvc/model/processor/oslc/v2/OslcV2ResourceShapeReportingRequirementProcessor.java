/*
 * Builds the OSLC V2 reporting resource shape for a single DOORS requirement along the same path
 * as the requirement collection processor. REPORTING_RR11 is added to the request's
 * specialisations, REPORTING_LQE picks the shape URI type and project URIs, and rmCore's reporting
 * shapes supply attribute definitions and link predicates. When no reporting shapes are returned,
 * rmCore's default link predicate mapping is used instead. Fixed RM, identifier and soft-deleted
 * properties complete the set placed in the view model.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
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
 * Builds the OSLC V2 reporting resource shape of a DOORS requirement.
 */
public class OslcV2ResourceShapeReportingRequirementProcessor extends AbstractOslcV2ResourceShapeProcessor implements ResourceShapeProcessor
{

    final private RmREST rmRest;
    /**
     * Supplies the reporting shapes and, when none exist, the default link predicate mapping.
     */
    final private RmCore rmCore;
    /**
     * Passed to the base class link-property builder.
     */
    final private RmOSLC rmOslc;


    public OslcV2ResourceShapeReportingRequirementProcessor(RmREST rmRest, RmCore rmCore, RmOSLC rmOslc)
    {
        super();
        this.rmRest = rmRest;
        this.rmCore = rmCore;
        this.rmOslc = rmOslc;
    }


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
            // Mutates the returned collection, which must therefore accept additions;
            // REPORTING_RR11 then appears in the SPECIALISATIONS model entry.
            specialisations.add(OslcV2Resource.Specialisation.REPORTING_RR11);

            //Uri (ResourceShape), project-level for LQE when the request names a project
            String rdfAboutUrl = null;
            String projArtifactUrn = null;
            OslcUriBuilder.ResourceShapeType rft = null;
            if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE))
            {
                TorlavexUrn urn = UriUtils.extractUrn(requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name()));
                // Only a URN containing the literal "-P-" is kept; otherwise projArtifactUrn stays
                // null for the URI builders.
                if (null != urn && urn.toUrnString().contains("-P-"))
                {
                    projArtifactUrn = urn.toUrnString();
                }
                rft = OslcUriBuilder.ResourceShapeType.LqeReportingRequirement;
            }
            else
            {
                rft = OslcUriBuilder.ResourceShapeType.ReportingRequirement;
            }
            rdfAboutUrl = getUriBuilder().getResourceShapeUri(getVersion(), rft, projArtifactUrn);

            //Describes
            String title = "DOORS Requirement";
            //Request RM core to obtain the RM ResourceShape metadata
            //Get the full requirement AttrDefs List
            Set<String> linkTypePredicateUris = new HashSet<String>();
            // Empty defaults keep the builders below from receiving null when no shapes are
            // returned.
            Collection<AttributeDefinition> attrDefList = new HashSet<AttributeDefinition>();
            Shapes shapes = this.rmCore.getShapes(ShapesImpl.ShapesType.REPORTING.getId());
            if (shapes != null)
            {
                attrDefList = shapes.getRequirementAttrDefs();    
                linkTypePredicateUris = shapes.getRequirementLinkTypePredicateUris();
        
            }
            else
            {
                // Without reporting shapes there are no attribute properties, but a non-null
                // default mapping still yields one link predicate; a null mapping leaves the link
                // set empty.
                String defaultLinkTypePredicateMapping = this.rmCore.getDefaultLinkPredicateMapping();
                if (defaultLinkTypePredicateMapping!=null)
                {
                    linkTypePredicateUris.add(defaultLinkTypePredicateMapping);
                }                
            }

            String serviceProviderUri = null;
            String projectAreaUri = null;
            if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE))
            {
                // Project area and service provider URIs are computed only for LQE requests;
                // otherwise their model entries are null.
                OslcUriBuilder uriBuilder = new OslcUriBuilder();
                serviceProviderUri = uriBuilder.getProjectAreaServiceProviderUri(projArtifactUrn);
                projectAreaUri = uriBuilder.getProjectAreaUri(projArtifactUrn);
            }

            //Properties
            Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();
            // A HashSet holds the properties, so entries that compare equal collapse and iteration
            // order is unspecified.
            properties.addAll(createRmResourceShapeProperties("object", OslcV2Rm.Requirement.getURI()));
            properties.add(createRmResourceShapeRequirementProperties(rdfAboutUrl));
            // The second argument is false here, where the collection processor passes true, and
            // the last argument is true only for non-LQE requests.
            properties.addAll(createDoorsAttributeResourceShapeProperties(attrDefList, false, 
                    !specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE)));
            properties.addAll(createLinksResourceShapeProperties(this.rmOslc, linkTypePredicateUris, OslcV2Rm.Requirement,
                    specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE)));
            // Soft-deleted properties come from the base class and, unlike in the collection
            // shape, are part of the requirement shape.
            properties.addAll(createSoftDeletedResourceShapeProperties());

            modelAndView = new ModelAndView(WebConstants.OslcV2GetResourceShapeViewDefinition.VIEW_NAME);

            modelAndView.addObject("CONTENT_TYPE", contentType);

            modelAndView.addObject("ADDITIONAL_HEADERS", this.getAdditionalHeaders());

            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);

            modelAndView.addObject("TITLE", title);

            modelAndView.addObject("DESCRIBES", OslcV2Rm.Requirement);

            modelAndView.addObject("PROPERTIES", properties);
            
            modelAndView.addObject("SPECIALISATIONS", specialisations);

            modelAndView.addObject("PROJECT_AREA_URI", projectAreaUri);

            modelAndView.addObject("SERVICE_PROVIDER_URI", serviceProviderUri);
        }
        catch (UncheckedException ue)
        {
            // Same fallback as the other processors: the Accept header is matched again, and XML
            // RDF is used if nothing matches.
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), this.getSupportedMimeTypes());

            // if no matching mime type default to xml rdf
            contentType = (contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType);

            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, this.getAdditionalHeaders());
        }

        return modelAndView;
    }


    // identifier 
    private OslcV2ResourceShapeProperty createRmResourceShapeRequirementProperties(String moduleUri)
    {

        // A required string property holding the DOORS object's absolute number; its content does
        // not vary with the request.
        OslcV2ResourceShapeProperty identifier = new OslcV2ResourceShapeProperty("identifier",
                                                                                 OslcV2DCTerms.identifier.getURI(),
                                                                                 "Identifier",
                                                                                 "Absolute number of the DOORS object",
                                                                                 true,
                                                                                 OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
                                                                                 OslcV2ResourceShapeProperty.ValueType.String.getUri());
        return identifier;
    }

}
