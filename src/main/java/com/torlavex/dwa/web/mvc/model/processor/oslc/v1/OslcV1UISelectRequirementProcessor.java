/*
 * Backs an OSLC v1 requirement selection dialog, following the same prefill handshake as the
 * create dialog. A POST takes an OSLC requirement body and a module URN, with an optional object
 * URN and placement, checks them, and builds a prefill of Guids, placement and attributes. It
 * files the prefill in the session's prefill cache under a fresh UUID. It replies with a
 * selectRequirement URL holding that id. A GET on that URL finds the prefill in the same cache and
 * exposes it to the selectRequirement view as PREFILL.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.UIProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v1.OslcV1RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.vo.oslc.RmPrefill;
import com.torlavex.festival.rmservices.vo.oslc.impl.RmPrefillImpl;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class OslcV1UISelectRequirementProcessor extends AbstractOslcRequestProcessor implements UIProcessor
{

	// Private Members //
    private final RmREST         rmRest;
    private final RmCore         rmCore;
    private final RmSession      rmSession;

	/**
	 * Keeps the collaborators without checking them, so a null one fails only when a request first
	 * uses it.
	 */
	public OslcV1UISelectRequirementProcessor( RmREST rmRest, RmCore rmCore, RmSession rmSession )
    {

        this.rmRest = rmRest;
        this.rmCore = rmCore;
        this.rmSession = rmSession;
    }

    /**
     * Returns a new read-only set of GET and POST on each call.
     */
    public Set<String> getSupportedRequestMethods ()
    {
        Set<String> supportedMethods = new HashSet<String>();
        // support GET
        supportedMethods.add( WebConstants.HttpRequestMethod.GET.name() );
        // support POST
        supportedMethods.add( WebConstants.HttpRequestMethod.POST.name() );
        Set<String> unmodifiedMethods = Collections
                .unmodifiableSet( supportedMethods );
        return unmodifiedMethods;
    }

    /**
     * The sorted union holds the OSLC requirement type once, although both source lists contain
     * it, with the empty entry first.
     */
    public Set<String> getSupportedMimeTypes ()
    {
        Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.addAll( getSupportedMimeTypesForPostRequest() );
        supportedMimeTypes.addAll( getSupportedMimeTypesForGetRequest() );
        Set<String> unmodifiedMimeTypes = Collections
                .unmodifiableSet( supportedMimeTypes );
        return unmodifiedMimeTypes;
    }

    /**
     * Picks the list by a case-insensitive method name; for example "post" yields only the OSLC
     * requirement type, while null, empty or unrecognised names yield the union of both lists.
     */
    public Set<String> getSupportedMimeTypes ( String type )
    {
        Set<String> supportedMimeTypes = new TreeSet<String>();

        if ( type != null && type.length() != 0 )
        {
            if ( type.equalsIgnoreCase( "GET" ) )
            {
                supportedMimeTypes = getSupportedMimeTypesForGetRequest();
            }
            else if ( type.equalsIgnoreCase( "POST" ) )
            {
                supportedMimeTypes = getSupportedMimeTypesForPostRequest();
            }
            else
            {
                if ( LogSystem.isDebugEnabled( getClass() ) )
                {
                    LogSystem.debug(
                            getClass(),
                            "The type identifier <{0}> is unknown, no supported mime types.",
                            new Object[] { type } );
                }
                // An unknown name gets every known type instead of an empty set.
                supportedMimeTypes = getSupportedMimeTypes();
            }
        }
        else
        {
            LogSystem
                    .debug(
                            getClass(),
                            "The type identifier is invalid, no supported mime types.",
                            new Object[0] );
            // A null or empty name takes the same combined set.
            supportedMimeTypes = getSupportedMimeTypes();
        }
        Set<String> unmodifiedMimeTypes = Collections
                .unmodifiableSet( supportedMimeTypes );
        return unmodifiedMimeTypes;
    }

    /**
     * Gets the supported mime types for GET.
     * 
     * @return the supported mime types for GET
     */
    private Set<String> getSupportedMimeTypesForGetRequest ()
    {
        Set<String> supportedMimeTypes = new TreeSet<String>();
        //handle GET request w/o Accept header
        supportedMimeTypes.add( "" );
        supportedMimeTypes.add( WebConstants.MimeType.TEXT_HTML
                .getIdentifier() );
        supportedMimeTypes.add( WebConstants.MimeType.APPLICATION_XHTML
                .getIdentifier() );
        // The wildcard entry lets a GET with a wildcard Accept value match this processor.
        supportedMimeTypes.add( WebConstants.MimeType.WILDCARD.getIdentifier() );
        supportedMimeTypes.add( WebConstants.MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier() );
        Set<String> unmodifiedMimeTypes = Collections
                .unmodifiableSet( supportedMimeTypes );

        return unmodifiedMimeTypes;
    }

    /**
     * Gets the supported mime types for POST.
     * 
     * @return the supported mime types for POST
     */
    private Set<String> getSupportedMimeTypesForPostRequest ()
    {
        Set<String> supportedMimeTypes = new TreeSet<String>();
        // The only POST type; post() checks the body's content type against this same identifier.
        supportedMimeTypes.add( WebConstants.MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier() );
        Set<String> unmodifiedMimeTypes = Collections
                .unmodifiableSet( supportedMimeTypes );

        return unmodifiedMimeTypes;
    }

    public String getVersion ()
    {
        return OslcVersion.V1.getVersion();
    }


    /**
     * Always starts from the selectRequirement view and swaps in an HTML error view if an
     * UncheckedException is thrown.
     */
    public ModelAndView get( KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
                             KeyValueStore<String, String> requestParams )
    {
        ModelAndView modelAndView = null;
        
        try
        {
        	modelAndView = new ModelAndView("rm/calm/v1/selectRequirement");
        	
            // Process the prefillId parameter.
            String prefillId = requestParams.getValue( "prefillId" );            
            // Blank, whitespace-only or absent ids skip the lookup, and the view then gets no
            // PREFILL entry at all.
            if ( StringUtils.hasText( prefillId ) )
            {
                // See if we have it stored in cache.
                Map<String, RmPrefill> prefillCache = rmSession.getPrefillCache();
                // An unknown id puts null under PREFILL. The cached entry stays in place, so the
                // same id can be used again.
                RmPrefill prefill = prefillCache.get( prefillId );
                
                // Add it to the model and view.
                modelAndView.addObject( "PREFILL", prefill );
                
            }
            
        }
        catch ( UncheckedException ue )
        {
            // The page is HTML, so errors on this path are rendered as HTML too.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView( ue,
                                                                            WebConstants.MimeType.TEXT_HTML
                                                                                    .getIdentifier(),
                                                                            getAdditionalHeaders() );
        }

        return modelAndView;
    }

    /**
     * Any failed check or conversion throws an UncheckedException and turns into an RDF/XML error
     * view. The cache is written only after every earlier step succeeds.
     */
    public ModelAndView post ( KeyValueStore<String, String> requestDetails,
            KeyValueStore<String, String> requestHeaders,
            KeyValueStore<String, String> requestParams )
    {
    
        final String SELECT_REQUIREMENT_URI = "/rm/calm/v1/selectRequirement";
        final String MODULE_URN_PARAM = "moduleUrn"; 
        final String OBJECT_URN_PARAM = "objectUrn";
        
        ModelAndView modelAndView = null;
        
        try
        {
		    // Get the module urn from the request.
		    TorlavexUrn moduleUrn = RequestUtils.getRequestUrn( requestParams, MODULE_URN_PARAM );
		    
		    // Verify the module urn is valid.
		    RequestUtils.verifyAddressType( rmRest, Address.DestinationType.MODULE, moduleUrn, MODULE_URN_PARAM, "" );
		    // The module must both be of module type and exist before the optional object URN or
		    // the body is read.
		    RequestUtils.verifyResourceExists( rmRest, Address.DestinationType.MODULE, moduleUrn, MODULE_URN_PARAM );
		    
		    // Check for the optional object urn- requirement relative to.
		    // NOTE: A null object urn indicates 'create the requirement in module'.
		    TorlavexUrn objectUrn = RequestUtils.getRequestUrn( requestParams, OBJECT_URN_PARAM, true );
		    
		    // Verify the request content is present and is an OSLC Requirement type.
		    RequestUtils.verifyRequestContentType( requestDetails,
		                                           WebConstants.MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier() );
		    // The body is read only after its content type matched the OSLC requirement type.
		    String requestContent = RequestUtils.getRequestContent( requestDetails, null, OslcV1Rm.Requirement );
		    
		    // Check for placement.
		    String placement = requestParams.getValue( "placement" );
		    // Whatever fromLiteral can't map becomes AFTER, so the prefill always holds a
		    // placement.
		    RelativePlacement relativePlacement = RelativePlacement.fromLiteral( placement );
		    if ( relativePlacement == null )
		    {
		        // Use AFTER as default.
		        relativePlacement = RelativePlacement.AFTER;
		    }
	    
	        // Builds the log arguments only when debug is on; a null objectUrn prints as an empty
	        // string.
	        if (LogSystem.isDebugEnabled(getClass()))
	        {
	            LogSystem.debug(getClass(),
	                            "Processing a POSTcreate requirement prefill request for module urn <{0}>, object urn <{1}>, placement <{2}>, content \n<{3}>}",
	                            new Object[]
	                            {
	                                moduleUrn.toUrnString(),
	                                (objectUrn == null ? "" : objectUrn.toUrnString()),
	                                placement,
	                                requestContent == null ? "" : requestContent
	                            });
	        }
		    
		    // Create an OSLC RDF Resource Generator.
		    OslcV1RdfResourceGenerator oslcRdfResourceGenerator = new OslcV1RdfResourceGenerator();
		    
		    // Parse the attribute values and add them to a map.
		    Model model = RdfUtils.createModel( requestContent, null );		    
            // Values come only from the properties listed in the requirement attribute mapping.
            // The generator's extra attributes are then merged in and replace mapped values that
            // share a key.
            Map<String, String> attributes = RdfUtils.getPropertyValues( model,
            			                                                 oslcRdfResourceGenerator.getRequirementAttributeMapping().getProperties(),
            			                                                 false );            
            Map<String, String> rmDoorsAttributes = oslcRdfResourceGenerator.getRmDoorsAttributes( model );
            attributes.putAll( rmDoorsAttributes );
            
		    Guid moduleGuid = rmCore.getGuid( moduleUrn );
		    // A null object URN leaves objectGuid null in the prefill.
		    Guid objectGuid = objectUrn != null ? rmCore.getGuid( objectUrn ) : null;

		    // Create the prefill.
		    RmPrefillImpl prefill = new RmPrefillImpl( moduleGuid, objectGuid, relativePlacement, attributes );
	
		    // Generate a prefill identifier.
		    String prefillId = UUID.randomUUID().toString();
		    
		    // Cache it in the session under the generated prefill identifier.
		    Map<String, RmPrefill> prefillCache = rmSession.getPrefillCache();
		    // Each successful POST adds an entry to the session cache; this class never removes
		    // one.
		    prefillCache.put( prefillId, prefill );
		    
		    LogSystem.debug( getClass(), "Adding key <{0}> to prefill cache for module <{1}>", new Object[] { prefillId, moduleUrn } );
		    
		    // Generate the prefill view.
		    StringBuilder prefillUrl = new StringBuilder( SELECT_REQUIREMENT_URI );
		    // The URL becomes /rm/calm/v1/selectRequirement?prefillId=<uuid>, which needs no
		    // escaping since a UUID string holds only hex digits and hyphens.
		    prefillUrl.append( "?prefillId=" + prefillId );
		    
		    // Answers 201 Created with RDF/XML content and the URL that get() resolves back to the
		    // cached prefill.
		    modelAndView = new ModelAndView( WebConstants.OslcV1CreateRequirementPrefillViewDefinition.VIEW_NAME );
		    modelAndView.addObject( "CONTENT_TYPE", WebConstants.MimeType.XML_RDF.getIdentifier() );
		    modelAndView.addObject( "ADDITIONAL_HEADERS", getAdditionalHeaders() );
		    modelAndView.addObject( "STATUS_CODE", WebConstants.HttpStatusCode.CREATED );
		    modelAndView.addObject( "PREFILL_URL", prefillUrl.toString() );
        }
        catch ( UncheckedException ue )
        {
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView( ue,
                                                                            WebConstants.MimeType.XML_RDF
                                                                                    .getIdentifier(),
                                                                            getAdditionalHeaders() );
        }

        return modelAndView;
    }

    /**
     * to string
     */
    public String toString ()
    {
        // Shows the GET list, then the POST list, each in sorted order.
        StringBuilder buf = new StringBuilder();
        buf.append( "GET:" );
        buf.append( " Mime Types " );
        buf.append( getSupportedMimeTypes( "GET" ) );
        buf.append( ", POST:" );
        buf.append( " Mime Types " );
        buf.append( getSupportedMimeTypes( "POST" ) );
        return buf.toString();
    }
}
