/*
 * Builds the OSLC v2 resource shape that describes a requirement collection (a module) and hands
 * it to the resource shape view. get() reads the module urn and configuration context from the
 * request, checks that the address is a module that exists, and loads the collection through
 * OslcV2ResourceBuilder. It then gathers shape properties from the inherited helpers and the two
 * private builders below into one HashSet. Those properties go into the model together with the
 * title, about URL, content type and specialisations. Any UncheckedException raised on the way is
 * turned into an error model instead.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilder;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.springframework.web.servlet.ModelAndView;

public class OslcV2ResourceShapeRequirementCollectionProcessor extends AbstractOslcV2ResourceShapeProcessor implements
        ResourceShapeProcessor {

    /**
     * The injected services are each held for the life of the processor: rmRest is used for checks
     * and attribute definitions, rmCore and rmView are passed to the resource builder, and rmOslc
     * supplies the link properties.
     */
    private final RmREST rmRest;
    private final RmCore rmCore;
    private final RmView rmView;
    private final RmOSLC rmOslc;
    /**
     * Created once in the constructor and used only for the requirement collection attribute
     * mapping; get() declares a local variable of the same name for the title, which hides this
     * field from that point on.
     */
    private OslcV2RdfResourceGenerator oslcRdfResourceGenerator;

    public OslcV2ResourceShapeRequirementCollectionProcessor(RmREST rmRest, RmCore rmCore, RmView rmView, RmOSLC rmOslc) {
        this.rmRest = rmRest;
        this.rmCore = rmCore;
        this.rmView = rmView;
        this.rmOslc = rmOslc;
        this.oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
    }

    /**
     * The order matters: the urn and context are resolved first, then both checks run before any
     * data is loaded. An address of the wrong type or a missing module therefore ends in the error
     * model before the builder or attribute lookups are called.
     */
    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails,
            KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {

        // Both the success path and the UncheckedException path assign this before the return;
        // other exception types propagate to the caller.
        ModelAndView modelAndView = null;

        try {

            // Retrieve the module urn from Http params/details.
            // NOTE: We are retrieving it from params/details because it
            // may be retrieved from either, depending upon the request. 
            TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams);

            // The same context string is passed to both checks and to the builder, so every read
            // in this request sees one configuration.
            String configContext = getConfigContext(requestParams, requestHeaders);

            // Verify that the address is valid
            RequestUtils.verifyAddressType(rmRest, Address.DestinationType.MODULE, urn, "urn", configContext);

            // Verify that the requested module is available
            RequestUtils.verifyResourceExists(rmRest, Address.DestinationType.MODULE, urn, null, configContext);

            // Determine the mime type to use from the accept header.
            String contentType = getContentType(requestHeaders);

            // Get specific requirement collection attributes
            List<String> additionalAttributeNames = oslcRdfResourceGenerator
                    .getRequirementCollectionAttributeMapping().getDisplayNames();
            // Specialisations may come from any of the three request stores; they are passed to
            // the builder and also exposed to the view under SPECIALISATIONS.
            Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails,
                    requestHeaders, requestParams);

            // Get the needed requirement collection attributes 
            OslcV2ResourceBuilder oslcV2ResourceBuilder = new OslcV2ResourceBuilder();
            // The display names from the generator mapping are passed here and again to
            // getPublicAttributeDefinitions. As a result, the loaded collection and the attribute
            // shape properties are built from the same attribute list.
            OslcV2RequirementCollection requirementCollection = oslcV2ResourceBuilder.getRequirementCollection(rmCore,
                    rmRest, rmView, urn, null, additionalAttributeNames, specialisations, configContext, false);

            // Build the RDF about url
            String rdfAboutUrl = getUriBuilder().getResourceShapeUri(getVersion(),
                    OslcUriBuilder.ResourceShapeType.RequirementCollection, urn.toUrnString());

            // Build the RDF title
            // This does not support HTML markup
            OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
            // The fixed prefix is joined to plain text with markup removed, so a collection titled
            // Specs yields "Resource shape for requirement collection " followed by that text.
            String title = "Resource shape for requirement collection "
                + oslcRdfResourceGenerator.getTitleForRequirementCollectionAsXhtmlWithoutMarkup(requirementCollection.getAttributeList(),
                        requirementCollection.getDisplayName(), requirementCollection.getGuid());

            // Retrieve the public attribute definitions for the module
            Collection<AttributeDefinition> attrDefList = rmRest.getPublicAttributeDefinitions(requirementCollection.getGuid(),
                    false, additionalAttributeNames);
            
            // Create the resource shape properties
            
            // Create all resource shape properties within a collection
            Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

            // Add the properties used for requirement collection resource shape
            properties.addAll(createRmResourceShapeProperties("formal module", null));
            
            // Add the properties used for requirement collection resource shape
            properties.add(createRmResourceShapeRequirementCollectionProperties(rdfAboutUrl));
            
            // Add the properties used for attributes resource shape
            properties.addAll(this.createDoorsAttributeResourceShapeProperties(
                    attrDefList, requirementCollection.getModuleUri(), true));
            
            // Add the properties used for outgoing and incoming links to return in the resource shape
            properties.addAll(this.createRmLinksResourceShapeProperties(rmOslc, OslcV2Rm.RequirementCollection));

            // Add the properties for external links resource shape
            properties.addAll(this.createDoorsExternalLinksResourceShapeProperties(rdfAboutUrl));
            
            // Add container related properties
            properties.addAll(this.createDoorsContainerProperties());            
            
            //Create and return the model and view
            modelAndView = new ModelAndView(WebConstants.OslcV2GetResourceShapeViewDefinition.VIEW_NAME);
            // The view reads these keys. CONTENT_TYPE carries the type matched from the Accept
            // header, and PROPERTIES is a HashSet, so properties reach the view in no fixed order
            // and any that are equal collapse to one.
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("TITLE", title);
            modelAndView.addObject("DESCRIBES", OslcV2Rm.RequirementCollection);
            modelAndView.addObject("PROPERTIES", properties);
            modelAndView.addObject("SPECIALISATIONS", specialisations);            

        } catch (UncheckedException ue) {
            // Build an error xml response message to the client
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"),
                    getSupportedMimeTypes());
            // If we can't determine a proper content type, then default to mimeType, xmlRdf
            contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
            // On failure the content type is matched against getSupportedMimeTypes. An Accept
            // value that matches none of them yields null, so the error is written as XML RDF.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
        }

        return modelAndView;

    }

     /**
      * Returns the single "uses" property: zero or many references whose range is Requirement. The
      * argument, which get() passes as the shape's about URL, goes in the constructor slot after
      * the representation type.
      */
     private OslcV2ResourceShapeProperty createRmResourceShapeRequirementCollectionProperties (String moduleUri) {
        
        OslcV2ResourceShapeProperty uses = new OslcV2ResourceShapeProperty("uses",
                OslcV2Rm.uses.getURI(), "Uses",
                "A collection uses a resource - the resource is in the requirement collection.", 
                true,
                OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(), 
                OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
                OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
                moduleUri,
                OslcV2Rm.Requirement.getURI(),
                true);        
        
        // Returned on its own rather than in a collection, so the caller adds it with add instead
        // of addAll.
        return uses;
    }
     
    /**
     * Builds two container properties, each zero or one reference. isPartOf uses the Dublin Core
     * term with the DOORS project type as its range. isAppliedViewOf uses the Rm term with
     * RequirementCollection as its range.
     */
    private Collection<OslcV2ResourceShapeProperty> createDoorsContainerProperties ()
    {
        // A fresh set on each call; the caller merges it into its own HashSet, where equal
        // properties from other helpers are not repeated.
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
                                                                            "IsAppliedViewOf",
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
