/*
 * Exposes a module view as an OSLC V1 requirement collection, which clients can read with GET and
 * update with PUT, while POST is rejected. Both GET and PUT check that the URN names an existing
 * module. They then take a snapshot through `getRequirementCollection`, which gathers the RDF
 * about URI, requirement URIs, public attributes, CALM link groups and the view name. The public
 * attributes are limited to the display names from the generator's attribute mapping. PUT checks
 * the request ETag against that snapshot and turns the RDF body into command XML by comparing it
 * with an RDF model of the current state. It sends the command XML only when it is non-empty, then
 * takes a new snapshot so the response carries the updated content and ETag. `UncheckedException`
 * in either method becomes an XML RDF error view.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v1.OslcV1RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV1RequirementCollectionImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.OslcV1RequirementCollection;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * Serves the requirement-collection MIME type only; the other RM services are passed in through
 * the constructor.
 */
public class OslcV1RequirementCollectionProcessor extends AbstractOslcRequestProcessor implements ResourceProcessor
{
    private final RmREST rmRest;
    private final RmOSLC rmOslc;
    private final RmView rmView;
    private final RmCore rmCore;
    
    /**
     * Built once per processor; it supplies both the attribute name mapping and the RDF-to-command
     * conversion used by PUT.
     */
    private OslcV1RdfResourceGenerator oslcRdfResourceGenerator;
    
    public OslcV1RequirementCollectionProcessor(RmREST rmRest, RmOSLC rmOslc, RmView rmView, RmCore rmCore)
    {
        this.rmRest = rmRest;
        this.rmOslc = rmOslc;
        this.rmView = rmView;
        this.rmCore = rmCore;
        
        this.oslcRdfResourceGenerator = new OslcV1RdfResourceGenerator();
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#getSupportedRequestMethods()
     */
    @Override
    public Set<String> getSupportedRequestMethods()
    {
        Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        supportedMethods.add(WebConstants.HttpRequestMethod.PUT.name());

        Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#getSupportedMimeTypes()
     */
    @Override
    public Set<String> getSupportedMimeTypes()
    {
        // Only the OSLC 1 requirement collection type is accepted.
        Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.add(WebConstants.MimeType.XML_OSLC_1_REQUIREMENT_COLLECTION.getIdentifier());

        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#getVersion()
     */
    @Override
    public String getVersion()
    {
        return OslcVersion.V1.getVersion();
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#get(com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore)
     */
    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails, 
                            KeyValueStore<String, String> requestHeaders, 
                            KeyValueStore<String, String> requestParams)
    {
        ModelAndView modelAndView = null;
        try 
        {
            TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);
            // Only module addresses pass; object URNs are rejected before any collection data is
            // loaded.
            RequestUtils.verifyAddressType(rmRest, Address.DestinationType.MODULE, urn, "urn", "");   
            RequestUtils.verifyResourceExists(rmRest, Address.DestinationType.MODULE, urn);
            
            // May be null when the request names no view; it is passed through unchanged to the
            // collection lookup.
            String view = requestParams.getValue("view");

            // These display names decide which public attributes are loaded and written out in the
            // collection.
            List<String> additionalAttributeNames = this.oslcRdfResourceGenerator.getRequirementCollectionAttributeMapping().getDisplayNames();
            OslcV1RequirementCollection requirementCollection = getRequirementCollection(urn, 
                                                                                         view, 
                                                                                         additionalAttributeNames);
            
            modelAndView = new ModelAndView(WebConstants.OslcV1GetRequirementCollectionViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_OSLC_1_REQUIREMENT_COLLECTION.getIdentifier());
            
            modelAndView.addObject("RDF_ABOUT_URL", requirementCollection.getRdfAboutUrl());
            // The ETag sent here is the value that a later PUT must present to pass the ETag
            // check.
            modelAndView.addObject("ETAG", requirementCollection.getEtag());

            modelAndView.addObject("VIEW_DISPLAY_NAME", requirementCollection.getDisplayName());            
            modelAndView.addObject("ATTRIBUTE_VALUE_LIST", requirementCollection.getAttributeList());

            // CALM links are grouped by key, each key holding a list of link strings.
            modelAndView.addObject("CALM_LINK_TYPE_GROUPS", requirementCollection.getCalmLinkTypeGroups());
            modelAndView.addObject("REQUIREMENT_LINKS_LIST", requirementCollection.getRequirementURLs());
    	}
        catch (UncheckedException ue)
        {
            // Both GET and PUT report failures as XML RDF, using the same error builder.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, 
                                                                           WebConstants.MimeType.XML_RDF.getIdentifier(), 
                                                                           getAdditionalHeaders());
        }

        return modelAndView;
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#put(com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore)
     */
    @Override
    public ModelAndView put(KeyValueStore<String, String> requestDetails, 
                            KeyValueStore<String, String> requestHeaders, 
                            KeyValueStore<String, String> requestParams)
    {
        ModelAndView modelAndView = null;
        try 
        {
            TorlavexUrn urn = RequestUtils.getRequestUrn(requestParams);
            // The same module checks as GET run first, so a PUT on a missing or non-module
            // resource fails before the body is read.
            RequestUtils.verifyAddressType(rmRest, Address.DestinationType.MODULE, urn, "urn", "");   
            RequestUtils.verifyResourceExists(rmRest, Address.DestinationType.MODULE, urn);
            
            String view = requestParams.getValue("view");

            List<String> additionalAttributeNames = this.oslcRdfResourceGenerator.getRequirementCollectionAttributeMapping().getDisplayNames();
            // The snapshot is taken before any write; its ETag and GUIDs are used for the check
            // and for the update target.
            OslcV1RequirementCollection requirementCollection = getRequirementCollection(urn, 
                                                                                         view, 
                                                                                         additionalAttributeNames);

            // Runs before the body is parsed; if it throws an UncheckedException, the catch block
            // returns an error view and nothing is written.
            RequestUtils.verifyRequestEtag(requestHeaders, requirementCollection.getEtag());

            // The current state as an RDF model, which the generator compares with the request
            // content to derive the commands.
            Model existingCollectionModel = this.oslcRdfResourceGenerator.getRequirementCollectionModel(requirementCollection,
                                                                                                         additionalAttributeNames);
            
            // The content type is checked only after the ETag.
            RequestUtils.verifyRequestContentType(requestDetails, WebConstants.MimeType.XML_OSLC_1_REQUIREMENT_COLLECTION.getIdentifier());
            
            // The snapshot's about URL and the RequirementCollection type are passed so the body
            // can be read for that resource.
            String requestContent = RequestUtils.getRequestContent(requestDetails, 
                                                                   requirementCollection.getRdfAboutUrl(), 
                                                                   OslcV1Rm.RequirementCollection);
            // The guard avoids building the argument array when debug logging is off; messages go
            // to the OslcV1RequirementProcessor logger, not this class's.
            if (LogSystem.isDebugEnabled(OslcV1RequirementProcessor.class))
            {
                LogSystem.debug(OslcV1RequirementProcessor.class, 
                                "Processing a PUT requirement collection request for urn <{0}>, view <{1}>, content \n<{2}>", 
                                new Object[]{urn.toUrnString(), 
                                             view == null ? "" : view,
                                             requestContent == null ? "" : requestContent});
            }

            
            // The known CALM link types let the generator map link statements in the body to
            // commands.
            Map<String, String> linkTypes = this.rmOslc.getCalmLinkTypes();
            String commandXml = this.oslcRdfResourceGenerator.createRequirementCollectionCommandListFromRDF(requestContent, 
                    existingCollectionModel, urn, linkTypes);
            // Null or empty command XML means the body asked for no change, so the write is
            // skipped but the collection is still read again and returned.
            if (null != commandXml && commandXml.length() > 0)
            {
                // Targets the document and view GUIDs captured in the snapshot taken before the
                // ETag check.
                this.rmRest.putRequirementCollection(requirementCollection.getGuid(), 
                                                     requirementCollection.getViewGuid(), 
                                                     commandXml);
            }


            additionalAttributeNames = this.oslcRdfResourceGenerator.getRequirementCollectionAttributeMapping().getDisplayNames();
            // Read again after the write so the returned ETag and content reflect any update;
            // reusing the earlier snapshot would return a stale ETag.
            requirementCollection = getRequirementCollection(urn, view, additionalAttributeNames);
            // PUT responses use their own view name and, unlike GET, also carry the additional
            // headers.
            modelAndView = new ModelAndView(WebConstants.OslcV1PutRequirementCollectionViewDefinition.VIEW_NAME);

            modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_OSLC_1_REQUIREMENT_COLLECTION.getIdentifier());
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            
            modelAndView.addObject("RDF_ABOUT_URL", requirementCollection.getRdfAboutUrl());
            modelAndView.addObject("ETAG", requirementCollection.getEtag());

            modelAndView.addObject("VIEW_DISPLAY_NAME", requirementCollection.getDisplayName());            
            modelAndView.addObject("ATTRIBUTE_VALUE_LIST", requirementCollection.getAttributeList());

            modelAndView.addObject("CALM_LINK_TYPE_GROUPS", requirementCollection.getCalmLinkTypeGroups());
            modelAndView.addObject("REQUIREMENT_LINKS_LIST", requirementCollection.getRequirementURLs());
    	}
        catch (UncheckedException ue)
        {
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, 
                                                                           WebConstants.MimeType.XML_RDF.getIdentifier(), 
                                                                           getAdditionalHeaders());
        }

        return modelAndView;
    }
    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#post(com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore, com.torlavex.festival.generalservices.util.KeyValueStore)
     */
    @Override
    public ModelAndView post(KeyValueStore<String, String> requestDetails, 
                             KeyValueStore<String, String> requestHeaders, 
                             KeyValueStore<String, String> requestParams)
    {
        // Always delegates to the inherited not-supported response; the request is never
        // processed.
        return notSupported(requestDetails, requestHeaders, requestParams);
    }

    private OslcV1RequirementCollection getRequirementCollection(TorlavexUrn urn, 
                                                                 String viewId, 
                                                                 List<String> additionalAttributeNames)
    {
        // Resolves the module URN and optional view ID to the document and view GUIDs that every
        // lookup below uses.
        DocumentAddress documentAddress  = this.rmRest.getDocumentAddress(urn, viewId);
        String rdfAboutUri = rmView.getUri(documentAddress.getDocumentGuid(), 
                                           documentAddress.getViewGuid());

        // The raw view ID is passed along with the view GUID, so the requirement URIs follow the
        // requested view.
        Set<String> requirementUris = this.rmRest.getRequirementCollectionRequirementUris(documentAddress.getDocumentGuid(),
                documentAddress.getViewGuid(), viewId);
        // Only attributes whose names are in the given list are loaded, and only public ones.
        AttributeValueList avl = this.rmRest.getPublicAttributeValues(documentAddress.getDocumentGuid(), additionalAttributeNames);
        
        // Link groups are looked up by document GUID and view ID, not by view GUID.
        Map<String, List<String>> calmLinkTypeGroups = this.rmCore.getCalmLinksByGroups(documentAddress.getDocumentGuid(), viewId);
        
        // The cast assumes the definition is a DocumentViewDefinition; any other subtype throws
        // ClassCastException, which is not an UncheckedException.
        DocumentViewDefinition viewDefinition = (DocumentViewDefinition) this.rmView.getViewDefinition(documentAddress.getDocumentGuid(), documentAddress.getViewGuid(), true);
        String viewName = viewDefinition.getViewName();
        
        // Collects every lookup into one value object, so the callers read the URI, ETag,
        // attributes and links from a single source.
        OslcV1RequirementCollection requirementCollection = new OslcV1RequirementCollectionImpl(rdfAboutUri,
                                                                                                documentAddress.getDocumentGuid(),
                                                                                                documentAddress.getViewGuid(),
                                                                                                viewName,
                                                                                                avl,
                                                                                                requirementUris,
                                                                                                calmLinkTypeGroups);
        return requirementCollection;
    }
}
