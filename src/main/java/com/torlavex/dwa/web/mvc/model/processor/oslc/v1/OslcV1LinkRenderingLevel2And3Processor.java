/*
 * Builds the OSLC V1 preview content for level 2 and level 3 link rendering, with one hook for a
 * module collection and one for a single requirement. Each hook creates a view under the
 * `rm/ui/preview/v1` path and fills it with attribute values read through `rmCore`. It then calls
 * inherited helpers to add created and modified details and links. The collection hook also
 * resolves the named view's display name, and the requirement hook adds baseline metadata, the
 * module's view definitions and the system and user attributes.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v1;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractLinkRenderingLevel2And3Processor;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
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

public class OslcV1LinkRenderingLevel2And3Processor extends AbstractLinkRenderingLevel2And3Processor
{
    /**
     * Prefix joined with "/" to each view-name constant, so the two hooks pick templates from the
     * same folder.
     */
    private final static String OSLC_V1_LINK_RENDERING_PATH = "rm/ui/preview/v1";
    private final RmCore rmCore;
    private final RmView rmView;
    private final RmAddressing rmAddressing;

    /**
     * `rmCore` and `rmAddressing` go both to the superclass and to local fields; `rmView` is kept
     * only here.
     */
    public OslcV1LinkRenderingLevel2And3Processor(RmREST rmRest, RmCore rmCore, RmView rmView, RmOSLC rmOslc, RmAddressing rmAddressing)
    {
        super(rmRest, rmCore, rmOslc, rmAddressing);
        this.rmCore = rmCore;
        this.rmView = rmView;
        this.rmAddressing = rmAddressing;
    }

    /**
     * Reports the OSLC V1 version string.
     */
    @Override
    public String getVersion()
    {
        return OslcVersion.V1.getVersion();
    }

    @Override
    protected ModelAndView getLinkRenderingContentForCollection(TorlavexUrn urn, String view)
    {
        // module name
        // description
        // Created On
        // Created By
        ModelAndView modelAndView = new ModelAndView(OSLC_V1_LINK_RENDERING_PATH + "/"
                + WebConstants.OslcV1LinkRenderingRequirementCollectionViewDefinition.VIEW_NAME);

        // Loads the attributes of the module itself, unlike the requirement hook, which reads them
        // from the containing document.
        Guid guid = this.rmCore.getGuid(urn);
        AttributeValueList avl = this.rmCore.getAllAttributeValues(guid);
        // AttributeValue objects, not strings, go into the model, so the template decides how to
        // render them.
        modelAndView.addObject("MODULE_NAME", avl.getAttributeValue("Name"));
        modelAndView.addObject("DESCRIPTION", avl.getAttributeValue("Description"));

        addCreatedModifiedByAttributes(modelAndView, avl);
        // The view-aware helper is used here, so the links shown depend on the requested view.
        addLinkAttributes(modelAndView, guid, view);

        Address address = this.rmAddressing.getAddress(urn, view);
        // The cast assumes a module URN always resolves to a DocumentAddress; any other Address
        // subtype throws ClassCastException.
        DocumentAddress documentAddress = (DocumentAddress) address;
        ViewDefinition viewDefinition = this.rmView.getViewDefinition(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
        // Likewise assumes the definition found for the document and view GUIDs is a
        // DocumentViewDefinition.
        String viewName = ((DocumentViewDefinition) viewDefinition).getViewName();
        modelAndView.addObject("VIEW", viewName);
        return modelAndView;
    }

    @Override
    protected ModelAndView getLinkRenderingContentForRequirement(TorlavexUrn urn)
    {
        // module name
        // description
        // attribute1, attribute2, attribute3 = abs no
        // views where used, module items and non module items
        // attribute4....
        // attributen
        // Created on, created by, modified on, modified by
        // Links

        ModelAndView modelAndView = new ModelAndView(OSLC_V1_LINK_RENDERING_PATH + "/"
                + WebConstants.OslcV1LinkRenderingRequirementViewDefinition.VIEW_NAME);

        Guid guid = this.rmCore.getGuid(urn);
        // Module-level values such as name, description and prefix come from the document that
        // contains the requirement.
        Guid documentGuid = this.rmCore.getContainingDocument(guid);
        AttributeValueList documentAttrs = this.rmCore.getAllAttributeValues(documentGuid);
        AttributeValueList avl = this.rmCore.getAllAttributeValues(guid);

        BaselineMetadata baselineMetaData = null;
        // Baseline metadata is looked up only when the attribute list reports a baselined
        // document.
        if ((avl != null) && (avl.isBaselinedDocument()))
            baselineMetaData = this.rmCore.getBaselineMetaDataForBaseline(documentGuid);

        // Added even when null, so the template always finds the key and can test it.
        modelAndView.addObject("BASELINE_METADATA", baselineMetaData);

        modelAndView.addObject("MODULE_NAME", documentAttrs.getAttributeValue("Name"));
        modelAndView.addObject("DESCRIPTION", documentAttrs.getAttributeValue("Description"));
        // The absolute number and the prefix are stored separately; the template combines them.
        modelAndView.addObject("OBJECT_ABS_NO", avl.getAttributeValue("Absolute Number"));
        modelAndView.addObject("PREFIX", documentAttrs.getAttributeValue("Prefix"));

        // Used in view
        ViewDefinitionResults<DocumentViewDefinition> viewDefs = this.rmView.getViewDefinitions(documentGuid);
        List<DocumentViewDefinition> viewDefinitionsList = viewDefs.getDefinitions();
        modelAndView.addObject("VIEW_DEFINITIONS_LIST", viewDefinitionsList);

        addSystemAndUserAttributes(modelAndView, avl);

        addCreatedModifiedByAttributes(modelAndView, avl);

        // The overload without a view is used, so requirement links do not depend on a view
        // parameter.
        addLinkAttributes(modelAndView, guid);

        return modelAndView;
    }

}
