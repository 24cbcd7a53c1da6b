package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractLinkRenderingLevel2And3Processor;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2AttributeValueRenderer;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;

import org.springframework.web.servlet.ModelAndView;

/**
 * Class used to contain the operations that OSLC v2.0 provides for RM Link Rendering
 * Level 2 and 3 resources.
 */	

public class OslcV2LinkRenderingLevel2And3Processor extends AbstractLinkRenderingLevel2And3Processor{
	
	/**
	 * This path is prefixed to each view name, so both templates are resolved under the v2 preview
	 * folder.
	 */
	private static final String OSLC_V2_LINK_RENDERING_PATH = "rm/ui/preview/v2";
	private final RmCore rmCore;
	private final RmView rmView;
	private final RmAddressing rmAddressing;
	
	public OslcV2LinkRenderingLevel2And3Processor(
    		final RmREST rmRest,
    		final RmCore rmCore,
    		final RmView rmView,
    		final RmOSLC rmOslc,
    		final RmAddressing rmAddressing) {
	    	super(rmRest, rmCore, rmOslc, rmAddressing);
	    	this.rmCore = rmCore;
	    	this.rmView = rmView;
	    	this.rmAddressing = rmAddressing;
    	}
	
	@Override
	public String getVersion() {
		return OslcVersion.V2.getVersion();
	}

	/**
	 * Generates view that represents Link Rendering Level 2 and 3 content for the Requirement Collection (module).
	 * @param urn - the module urn
	 * @param view - the view id
	 * @return the view that represents Link Rendering Level 2 and 3 content for the Requirement Collection
	 */
	@Override
	protected ModelAndView getLinkRenderingContentForCollection(TorlavexUrn urn, String view) {
		
		// Create ModelAndView for Requirement Collection
		ModelAndView modelAndView = new ModelAndView(OSLC_V2_LINK_RENDERING_PATH + "/" + WebConstants.OslcV2LinkRenderingRequirementCollectionViewDefinition.VIEW_NAME);
		
		//Add Baseline Metadata to the View
		Guid guid = this.rmCore.getGuid(urn);
		
		AttributeValueList avl = this.rmCore.getAllAttributeValues(guid);
		BaselineMetadata baselineMetaData = null;
		// Check if module is a baseline
		if ((null != avl) && (avl.isBaselinedDocument())) {
			baselineMetaData = this.rmCore.getBaselineMetaDataForBaseline(guid);
		}
		modelAndView.addObject("BASELINE_METADATA", baselineMetaData);
		
		// avl may be null, so its attributes are only read when an attribute list was returned.
		modelAndView.addObject("MODULE_NAME", (null != avl) ? avl.getAttributeValue("Name") : null);
		modelAndView.addObject("DESCRIPTION", (null != avl) ? avl.getAttributeValue("Description") : null);
		modelAndView.addObject("GUID", guid);
		if (null != avl) {
			addCreatedModifiedByAttributes(modelAndView, avl);
		}
		addLinkAttributes(modelAndView, guid, view);
		
		Address address = this.rmAddressing.getAddressForLinkRender(urn, view);
		// The cast assumes the collection URN resolves to a document address.
		DocumentAddress documentAddress = (DocumentAddress)address;
		ViewDefinition viewDefinition = this.rmView.getViewDefinition(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
		String viewName = ((DocumentViewDefinition) viewDefinition).getViewName();
		modelAndView.addObject("VIEW", viewName);
		
		return modelAndView;
	}

	/**
	 * Generates view that represents Link Rendering Level 2 and 3 content for the Requirement.
	 * @param urn - the requirement urn
	 * @return the view that represents Link Rendering Level 2 and 3 content for the Requirement
	 */
	@Override
	protected ModelAndView getLinkRenderingContentForRequirement(TorlavexUrn urn) {
		// Create ModelAndView for Requirement
		ModelAndView modelAndView = new ModelAndView(OSLC_V2_LINK_RENDERING_PATH + "/" + WebConstants.OslcV2LinkRenderingRequirementViewDefinition.VIEW_NAME);
		Address address = this.rmAddressing.getAddressForLinkRender(urn, null);
        ObjectAddress objectAddress = (ObjectAddress) address;
        Guid guid = objectAddress.getObjectGuid();
        // Module-level attributes, baseline status and view definitions come from the containing
        // document, not from the requirement.
        Guid documentGuid = (objectAddress.getDocumentGuid());
        
        final AttributeValueList documentAttrs = this.rmCore.getAllAttributeValues(documentGuid);
        
        final AttributeValueList avl = this.rmCore.getAllAttributeValues(guid);
        
        BaselineMetadata baselineMetaData = null;
		// Check if module is a baseline
		if ((null != documentAttrs) && (documentAttrs.isBaselinedDocument())) {
			// Baseline status is read from the containing module, so a requirement inside a
			// baselined module gets that baseline's metadata.
			baselineMetaData = this.rmCore.getBaselineMetaDataForBaseline(documentGuid);
		}
		modelAndView.addObject("BASELINE_METADATA", baselineMetaData);
        
		modelAndView.addObject("MODULE_NAME", (null != documentAttrs) ? documentAttrs.getAttributeValue("Name") : null);
		modelAndView.addObject("DESCRIPTION", (null != documentAttrs) ? documentAttrs.getAttributeValue("Description") : null);
		modelAndView.addObject("OBJECT_ABS_NO", avl.getAttributeValue("Absolute Number"));
        final String prefix = (null != documentAttrs) ? OslcV2AttributeValueRenderer.getAttributeValueAsString(OslcV2AttributeValueRenderer.RenderType.PLAIN_TEXT, documentAttrs.getAttributeValue("Prefix"), guid) : null;
        // Added under an explicit key, so a null prefix is accepted.
        modelAndView.addObject("PREFIX", prefix);
        modelAndView.addObject("GUID", guid);
        // Every view definition of the containing module is listed, not only the view the request
        // named.
        ViewDefinitionResults<DocumentViewDefinition> viewDefs = this.rmView.getViewDefinitions(documentGuid);
        List<DocumentViewDefinition> viewDefinitionsList = viewDefs.getDefinitions();
        modelAndView.addObject("VIEW_DEFINITIONS_LIST", viewDefinitionsList);
        addSystemAndUserAttributes(modelAndView, avl);
        addCreatedModifiedByAttributes(modelAndView, avl);
        addLinkAttributes(modelAndView, guid);
        
    	return modelAndView;
	}

}
