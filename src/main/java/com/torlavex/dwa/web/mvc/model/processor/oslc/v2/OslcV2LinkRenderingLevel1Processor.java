package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractLinkRenderingLevel1Processor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGeneratorOptimised;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2AttributeValueRenderer;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.PlainTextToXmlConverter;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * Class used to contain the operations that OSLC v2.0 provides for RM Link Rendering
 * Level 1 resources.
 */	

public class OslcV2LinkRenderingLevel1Processor extends AbstractLinkRenderingLevel1Processor{

	private final RmREST rmRest;
	private final RmCore rmCore;
	private final RmAddressing rmAddressing;
	private final RmView rmView;
	        
    /**
     * Constructor.
     * 
     * @param rmRest the OSLC REST component
     * @param rmCore the RM Core component
     * @param rmAddressing the RM Addressing component
     * @param rmView the RM View component
     */
    public OslcV2LinkRenderingLevel1Processor(
    		final RmREST rmRest,
    		final RmCore rmCore,
    		final RmAddressing rmAddressing, 
    		final RmView rmView) {
    	// The REST component goes both to the superclass and to a local field, so both use the
    	// same instance.
    	super(rmRest);
    	this.rmRest = rmRest;
    	this.rmCore = rmCore;
    	this.rmAddressing = rmAddressing;
    	this.rmView = rmView;
    }
        
    /**
     * Get the supported request methods for this RM resource provider.
     */
    @Override
    public Set<String> getSupportedRequestMethods() {
        final Set<String> supportedMethods = new HashSet<String>();     
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());      
        final Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        
        return unmodifiedMethods;
    }
    
    /**
     * Get a set of all the mime types that the Link Rendering Level 1 provider supports. These
     * mime types may be used in the request/response.
     */
    @Override
    public Set<String> getSupportedMimeTypes() {
        final Set<String> supportedMimeTypes = new TreeSet<String>();
        
        // Only the compact rendering type is offered; the error path below answers as RDF/XML
        // regardless.
        supportedMimeTypes.add(WebConstants.MimeType.XML_OSLC_COMPACT_RENDERING.getIdentifier()); 
        
        final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        
        return unmodifiedMimeTypes;
    }
    
    /**
     * Get the version name of this Link Rendering Level 1 resource provider.
     */
    @Override
    public String getVersion() {
        return OslcVersion.V2.getVersion();
    }
   
    /**
     * Get a representation of an RM artifact
     */
	@Override
	public ModelAndView get(KeyValueStore<String, String> requestDetails,
			KeyValueStore<String, String> requestHeaders,
			KeyValueStore<String, String> requestParams) {
		
		ModelAndView modelAndView = null;
        try {
        	final TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);
        	String configContext = getConfigContext(requestParams, requestHeaders);   
            final String view = requestParams.getValue("view");
            
            // Check for requirement or requirement collection
            final Set<Address.DestinationType> supportedAddressTypes = new HashSet<Address.DestinationType>();  
            supportedAddressTypes.add(Address.DestinationType.OBJECT);
            supportedAddressTypes.add(Address.DestinationType.MODULE);
            // Rejects URNs that are neither objects nor modules before any lookup by type is done.
            RequestUtils.verifyAddressType(this.rmRest, supportedAddressTypes, urn, "urn", configContext, false);
            
            // Get destination type - could be Document or Object and confirm resource exists
            final Address.DestinationType addressType = RequestUtils.getAddressType(this.rmAddressing, urn, view, configContext);
            final boolean isCollection = addressType == Address.DestinationType.MODULE;
            // Soft-deleted objects may still be rendered, but a soft-deleted module is treated as
            // not found.
            final boolean allowSoftDeleted = !isCollection;
            RequestUtils.verifyResourceExists(this.rmRest, addressType, urn, allowSoftDeleted, configContext);
            
            AttributeValueList objectAttrs = null;
            AttributeValueList documentAttrs = null;
            AttributeValue prefixAttribute = null;
            
            String label = null;
            Guid guid;
            
            if (addressType == Address.DestinationType.MODULE) {
            	// The cast holds because addressType was confirmed as MODULE above.
            	final DocumentAddress documentAddress = (DocumentAddress) this.rmAddressing.getAddress(urn, view, configContext);
            	guid = documentAddress.getDocumentGuid();
                Guid documentGuid = this.rmCore.getContainingDocument(guid);
            	// For a module, objectAttrs and documentAttrs both hold module attributes; guid is
            	// the module's own document guid.
            	objectAttrs = this.rmCore.getAllAttributeValues(guid);
            	documentAttrs = this.rmCore.getAllAttributeValues(documentGuid);
            	// Get label
                if(null != documentAddress){
                	label = this.rmRest.getLinkLabel(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
                }
            } else {
            	final OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
            	// Extra attribute names come from the requirement mapping, so the public
            	// attributes fetched include those the short title needs.
            	final List<String> additionalAttributeNames = oslcRdfResourceGenerator.getRequirementAttributeMapping().getDisplayNames();
            	final ObjectAddress objectAddress = (ObjectAddress) this.rmAddressing.getAddress(urn, view, configContext);
            	guid = objectAddress.getObjectGuid();
                Guid documentGuid = (objectAddress.getDocumentGuid());
                objectAttrs = this.rmRest.getPublicAttributeValues(guid, additionalAttributeNames, null, false, null, null); 
                // prefixAttribute is set only for requirements; for modules it stays null and the
                // renderer gets null.
                prefixAttribute = this.rmCore.getAttributeValue(documentGuid, "Prefix");
                // Get label
                if(null != objectAddress){
                	label = this.rmRest.getLinkLabel(objectAddress.getObjectGuid());
                }
            }
            
            final OslcV2RdfResourceGenerator oslcV2RdfResourceGenerator = new OslcV2RdfResourceGenerator();
            final String prefix = OslcV2AttributeValueRenderer.getAttributeValueAsString(OslcV2AttributeValueRenderer.RenderType.PLAIN_TEXT, prefixAttribute, guid);
            
            // getTitle chooses its branch from addressType, matching the attribute lists filled
            // above.
            final String title = getTitle(urn, view, addressType, documentAttrs, objectAttrs, guid, prefix, configContext);
            String shortTitle = null;
            if (isCollection) {
            	shortTitle = oslcV2RdfResourceGenerator.getRequirementCollectionShortTitle(title);
            } else {
            	shortTitle = oslcV2RdfResourceGenerator.getRequirementShortTitle(objectAttrs, prefix);
            }
            
            // Build ModelAndView with all of the required model objects
            modelAndView = new ModelAndView(WebConstants.OslcV2LinkRenderingLevel1ViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_OSLC_COMPACT_RENDERING.getIdentifier());
         	modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            modelAndView.addObject("TITLE", title);
            modelAndView.addObject("SHORT_TITLE", shortTitle);
            modelAndView.addObject("LABEL", label);
            modelAndView.addObject("configContext", configContext);
            setCommonProperties(modelAndView, urn, view, addressType);
            
        } catch (UncheckedException ue) {
            // Errors are answered as RDF/XML, not as the compact rendering type used on success.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), getAdditionalHeaders());
        }
        
        return modelAndView;
	}
	
	/**
	 * Use this method to generate the XML title for the requirement or requirement collection.
	 *  
	 * @param urn - the urn of the requirement or module.
	 * @param viewId - Main content view
	 * @param addressType - Address type (Module or Object)
	 * @param documentAttrs - Module attributes
	 * @param objectAttrs - Requirement attributes
	 * @param resourceGuid - the guid of the resource
	 * @param prefix - module prefix
	 * @param configContext - config context
	 * 
	 * @return requirement or module title
	 */
	private String getTitle(final TorlavexUrn urn, final String viewId, final Address.DestinationType addressType, final AttributeValueList documentAttrs, 
							final AttributeValueList objectAttrs, final Guid resourceGuid, final String prefix, final String configContext){
		
		String title = "";
		final OslcV2RdfResourceGeneratorOptimised oslcV2RdfResourceGenerator = new OslcV2RdfResourceGeneratorOptimised();
		
		// Get Title for Requirement
		if(Address.DestinationType.OBJECT == addressType){	
			// Requirement titles combine the object attributes with the module prefix.
			title = oslcV2RdfResourceGenerator.getTitleForRequirementAsPlainText(objectAttrs, prefix, resourceGuid);
    	// Get Title for Module
        }else{
        	// Module titles include the display name of the requested view, so the same module
        	// under different views gets different titles.
        	final DocumentAddress docAddress = this.rmRest.getDocumentAddress(urn, viewId, configContext);
        	final DocumentViewDefinition viewDefinition = (DocumentViewDefinition) this.rmView.getViewDefinition(docAddress.getDocumentGuid(), docAddress.getViewGuid());
        	final String viewDisplayName = viewDefinition.getViewName();
        	title = oslcV2RdfResourceGenerator.getTitleForRequirementCollectionAsPlainText(documentAttrs, viewDisplayName, resourceGuid);
        }
		
		// The plain-text title is converted to XML before being returned, so callers place it in
		// the view without escaping it again.
		final String xmlStringTitle = PlainTextToXmlConverter.transform(title);
		return xmlStringTitle;
	}
}
