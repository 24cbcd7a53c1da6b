package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilder;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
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

/**
 * Builds the OSLC v2 resource shape for a requirement inside the module addressed by the URN. The
 * requirement collection is loaded only to supply the title, the GUID for attribute definitions,
 * and the module URI.
 */
public class OslcV2ResourceShapeRequirementProcessor extends AbstractOslcV2ResourceShapeProcessor implements
        ResourceShapeProcessor {

    private final RmREST rmRest;
    private final RmCore rmCore;
    private final RmView rmView;
    private final RmOSLC rmOslc;
    /**
     * Used in get for the collection attribute mapping; the title step builds its own local
     * generator.
     */
    private OslcV2RdfResourceGenerator oslcRdfResourceGenerator;

    public OslcV2ResourceShapeRequirementProcessor(RmREST rmRest, RmCore rmCore, RmView rmView, RmOSLC rmOslc) {
        this.rmRest = rmRest;
        this.rmCore = rmCore;
        this.rmView = rmView;
        this.rmOslc = rmOslc;
        this.oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
    }

    /**
     * Any UncheckedException is turned into an error view. It uses the accept header's matching
     * media type, or XML RDF if none matches.
     */
    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails,
            KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {

        ModelAndView modelAndView = null;

        try {

            // Retrieve the module urn from Http params/details.
            // NOTE: We are retrieving it from params/details because it
            // may be retrieved from either, depending upon the request. 
            TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams);

            // The same configuration context is used for validation, existence checking and the
            // collection lookup.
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
            Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails,
                    requestHeaders, requestParams);

            // Get the needed requirement collection attributes 
            OslcV2ResourceBuilder oslcV2ResourceBuilder = new OslcV2ResourceBuilder();
            // The collection is looked up even though this shape describes requirements, because
            // its GUID and module URI drive the attribute and link properties.
            OslcV2RequirementCollection requirementCollection = oslcV2ResourceBuilder.getRequirementCollection(rmCore,
                    rmRest, rmView, urn, null, additionalAttributeNames, specialisations, configContext, false);

            // Build the RDF about url
            String rdfAboutUrl = getUriBuilder().getResourceShapeUri(getVersion(),
                    OslcUriBuilder.ResourceShapeType.Requirement, urn.toUrnString());

            // Build the RDF title
            // This does not support HTML markup
            OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
            // The title concatenates the fixed prefix with the collection's title text, without
            // markup.
            String title = "Resource shape for a requirement in the "
                    + oslcRdfResourceGenerator.getTitleForRequirementCollectionAsXhtmlWithoutMarkup(requirementCollection.getAttributeList(),
                    requirementCollection.getDisplayName(), requirementCollection.getGuid());

            // Retrieve the public attribute definitions for the module
            Collection<AttributeDefinition> attrDefList = rmRest.getPublicAttributeDefinitions(requirementCollection.getGuid(),
                    true, additionalAttributeNames);
            
            // Get the list of module internal link predicate uris            
            Collection<String> linkPredicateUris = rmCore.getInternalLinkPredicateUris();
            
            // Create the resource shape properties
            
            // Create all resource shape properties within a collection
            Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

            // Add the properties used for requirement resource shape
            properties.addAll(createRmResourceShapeProperties("object", OslcV2Rm.Requirement.getURI()));
            
            // Add the properties used for attributes resource shape
            properties.addAll(this.createDoorsAttributeResourceShapeProperties(
                    attrDefList, requirementCollection.getModuleUri(), false));
            
            // Add the properties used for outgoing and incoming links to return in the resource shape
            properties.addAll(this.createRmLinksResourceShapeProperties(rmOslc, OslcV2Rm.Requirement));

            // Add the requirement resource shape properties
            properties.add(this.createRmResourceShapeRequirementProperties(rdfAboutUrl));
            
            // Add the properties for internal links resource shape
            properties.addAll(this.createDoorsInternalLinksResourceShapeProperties(rdfAboutUrl, linkPredicateUris, OslcV2Rm.Requirement.getURI()));
            
            // Add the properties for external links resource shape
            properties.addAll(this.createDoorsExternalLinksResourceShapeProperties(rdfAboutUrl));            
                                    
            // Add the soft delete properties
            properties.addAll(this.createSoftDeletedResourceShapeProperties());
            
            //Create and return the model and view
            modelAndView = new ModelAndView(WebConstants.OslcV2GetResourceShapeViewDefinition.VIEW_NAME);
            // Keys must match those read by the shared resource-shape view.
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("TITLE", title);
            modelAndView.addObject("DESCRIBES", OslcV2Rm.Requirement);
            // A HashSet collapses equal properties contributed by several builders, and its
            // iteration order is not fixed.
            modelAndView.addObject("PROPERTIES", properties);
            modelAndView.addObject("SPECIALISATIONS", specialisations);            

        } catch (UncheckedException ue) {
            // Build an error xml response message to the client
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"),
                    getSupportedMimeTypes());
            // If we can't determine a proper content type, then default to mimeType, xmlRdf
            contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
        }

        return modelAndView;

    }

    /**
     * Only the identifier property is built here; moduleUri is not used. Identifier is a required
     * string occurring exactly once.
     */
    private OslcV2ResourceShapeProperty createRmResourceShapeRequirementProperties (String moduleUri) {

        OslcV2ResourceShapeProperty identifier = new OslcV2ResourceShapeProperty(
                "identifier",
                OslcV2DCTerms.identifier.getURI(), "Identifier",
                "Absolute number of the DOORS object", 
                true,
                OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(), 
                OslcV2ResourceShapeProperty.ValueType.String.getUri());
        
        return identifier;   
    }
   
    
}
