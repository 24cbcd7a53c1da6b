/*
 * Answers GET requests for the compact link rendering of a single object or a whole module and
 * returns a small view model headed by a title. `get` reads the `urn` and `view` parameters and
 * checks that the address is an object or a module that exists. It then loads the attribute lists
 * of the resource and of its containing document and passes both to `getTitle`, which picks the
 * title format by address type. Any `UncheckedException` raised along the way becomes an error
 * view in XML RDF instead of the compact rendering.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v1;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractLinkRenderingLevel1Processor;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v1.OslcV1AttributeValueRenderer;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * Registered per request method and MIME type; only GET is declared, so the inherited handlers
 * answer any other method.
 */
public class OslcV1LinkRenderingLevel1Processor extends AbstractLinkRenderingLevel1Processor
{    
    /**
     * Kept here as well as in the superclass because the address-type and existence checks in
     * `get` need it directly.
     */
    private final RmREST rmRest;
    private final RmCore rmCore;
    /**
     * Used only to resolve the destination type from the URN and the optional view.
     */
    private final RmAddressing rmAddressing;
    
    public OslcV1LinkRenderingLevel1Processor(RmREST rmRest, RmCore rmCore, RmAddressing rmAddressing)
    {
        super(rmRest);
        this.rmRest = rmRest;
        this.rmCore = rmCore;
        this.rmAddressing = rmAddressing;
    }

    /**
     * A new unmodifiable set is built on every call, so callers can read the result but any
     * attempt to add to it throws.
     */
    @Override
    public Set<String> getSupportedRequestMethods()
    {
        Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());

        Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    @Override
    public Set<String> getSupportedMimeTypes()
    {
        // A TreeSet keeps the types sorted; with one entry the order only matters if more types
        // are added.
        Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.add(WebConstants.MimeType.JAZZ_COMPACT_RENDERING.getIdentifier());

        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    @Override
    public String getVersion()
    {
        return OslcVersion.V1.getVersion();
    }

    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails, 
                            KeyValueStore<String, String> requestHeaders, 
                            KeyValueStore<String, String> requestParams)
    {
        // Always replaced before the return, either by the success view or by the error view in
        // the catch block.
        ModelAndView modelAndView = null;
        try 
        {
            TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);
            String view = requestParams.getValue("view");

            // objects and modules are both supported
            Set<Address.DestinationType> supportedAddressTypes = new HashSet<Address.DestinationType>();
            supportedAddressTypes.add(Address.DestinationType.OBJECT);
            supportedAddressTypes.add(Address.DestinationType.MODULE);
            // The set above lets both objects and modules through, so any other destination type
            // fails here, before any attribute lookup runs.
            RequestUtils.verifyAddressType(rmRest, supportedAddressTypes, urn, "urn", "", false);

            // The view parameter is passed along, so the same URN can resolve differently
            // depending on which view the request names.
            Address.DestinationType addressType = RequestUtils.getAddressType(rmAddressing, urn, view);
            boolean isCollection = addressType == Address.DestinationType.MODULE;
            // Passes true for objects and false for modules, so the existence check treats
            // soft-deleted objects and soft-deleted modules differently.
            boolean allowSoftDeleted = !isCollection;
            RequestUtils.verifyResourceExists(rmRest, addressType, urn, allowSoftDeleted);
            
            Guid guid = this.rmCore.getGuid(urn);
            // Both attribute lists are loaded whatever the address type, because `getTitle` takes
            // the prefix or the module name from the document list.
            Guid documentGuid = this.rmCore.getContainingDocument(guid);
            AttributeValueList objectAttrs = this.rmCore.getAllAttributeValues(guid);        
            AttributeValueList documentAttrs = this.rmCore.getAllAttributeValues(documentGuid);        
            String title = getTitle(addressType, documentAttrs, objectAttrs);

            
            modelAndView = new ModelAndView(WebConstants.OslcV1LinkRenderingLevel1ViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.JAZZ_COMPACT_RENDERING.getIdentifier());
            // The headers come from the superclass and go with the view so the renderer can add
            // them to the response.
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());   
            modelAndView.addObject("TITLE", title);
            // Adds the entries shared by all link rendering levels, built from the same URN, view
            // and resolved type.
            setCommonProperties(modelAndView, urn, view, addressType);
    	}
        catch (UncheckedException ue)
        {
            // Errors are reported as XML RDF even though success responses use the compact
            // rendering type.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, 
                                                                           WebConstants.MimeType.XML_RDF.getIdentifier(), 
                                                                           getAdditionalHeaders());
        }

        return modelAndView;
    }
    
    /**
     * get Module or Requirement title
     * @param addressType object or module
     * @param documentAttrs document attributes, used for the prefix and the module name
     * @param objectAttrs object attributes, used for the absolute number and the heading
     * @return the title
     */
    private String getTitle(Address.DestinationType addressType, AttributeValueList documentAttrs, AttributeValueList objectAttrs)
    {
        // All three lookups run before the type check, even though a module title uses none of
        // them.
        AttributeValue prefix = documentAttrs.getAttributeValue("Prefix"); 
        AttributeValue absNo = objectAttrs.getAttributeValue("Absolute Number"); 
        AttributeValue heading = objectAttrs.getAttributeValue("Object Heading"); 
        // Stays empty only if the chosen branch produces nothing; both branches assign a value.
        String title ="";
        // Any type other than OBJECT takes the module branch, which after the check in `get` can
        // only be MODULE.
        if (Address.DestinationType.OBJECT == addressType)
        {
            // Starts from the renderer's prefixed absolute number; for example, if that gives
            // "P-7" and the heading renders as "Scope", the final title is "P-7: Scope".
            title = OslcV1AttributeValueRenderer.getPrefixedAbsNo(prefix, absNo);
            String headingStr = OslcV1AttributeValueRenderer.getAttributeValueAsString(heading);
            // An empty heading string leaves the title as the bare prefixed number, with no
            // trailing colon.
            if (!"".equals(headingStr))
            {
                title += ": " + headingStr;
            }
        }
        else
        {
            // Module titles take only the document's "Name" attribute, rendered as a string.
            AttributeValue moduleName = documentAttrs.getAttributeValue("Name"); 
            title = OslcV1AttributeValueRenderer.getAttributeValueAsString(moduleName);        	
        }
        return title;
    }
}
