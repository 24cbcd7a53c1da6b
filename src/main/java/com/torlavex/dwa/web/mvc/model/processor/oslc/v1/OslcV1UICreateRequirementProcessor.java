/*
 * Backs an OSLC v1 requirement creation dialog with two steps that share one store, the session's
 * prefill cache. A POST takes an OSLC requirement body and moduleUrn, optional objectUrn and
 * placement parameters. It checks them, turns the body's RDF properties into an attribute map and
 * stores a prefill under a new random UUID. It answers with a URL that points back at the dialog
 * and carries that id. A later GET reads prefillId, looks it up in the same cache and hands the
 * result to the view, so a prefill only appears after the POST that stored it.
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

public class OslcV1UICreateRequirementProcessor extends AbstractOslcRequestProcessor implements UIProcessor
{

	// Private Members //
    private final RmREST         rmRest;
    private final RmCore         rmCore;
    private final RmSession      rmSession;

	/**
	 * Stores the three collaborators as given, with no null checks, so a null one fails only when
	 * a request first uses it.
	 */
	public OslcV1UICreateRequirementProcessor( RmREST rmRest, RmCore rmCore, RmSession rmSession )
    {

        this.rmRest = rmRest;
        this.rmCore = rmCore;
        this.rmSession = rmSession;
    }

    /**
     * Builds a new set on each call and wraps it read-only, so callers can't add methods to it.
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
     * The TreeSet merges both lists in sorted order, so the OSLC requirement type, which both
     * lists contain, appears once and the empty entry sorts first.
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
     * Matches the method name case-insensitively, so "get" and "GET" both pick the GET list; a
     * null, empty or unknown name falls through to the combined set of both methods.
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
                // Unknown names get every type this processor knows rather than an empty set.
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
            // A null or empty name also takes the combined set.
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
        // With the wildcard, a client that sends a wildcard Accept value is matched.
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
        // POST accepts only the OSLC v1 requirement type; post() enforces the same type on the
        // request body through verifyRequestContentType.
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
     * Always returns the createRequirement view; an UncheckedException replaces it with an error
     * view.
     */
    public ModelAndView get( KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
                             KeyValueStore<String, String> requestParams )
    {
        ModelAndView modelAndView = null;
        
        try
        {
        	modelAndView = new ModelAndView("rm/calm/v1/createRequirement");
        	
            // Process the prefillId parameter.
            String prefillId = requestParams.getValue( "prefillId" );            
            // hasText rejects null, empty and whitespace-only ids, so no cache lookup is made for
            // them and no PREFILL entry is added.
            if ( StringUtils.hasText( prefillId ) )
            {
                // See if we have it stored in cache.
                Map<String, RmPrefill> prefillCache = rmSession.getPrefillCache();
                // An id that isn't in the cache yields null, which is still added as PREFILL, so
                // the view must handle a null prefill. The entry is not removed here, so repeating
                // the GET with the same id returns the same prefill.
                RmPrefill prefill = prefillCache.get( prefillId );
                
                // Add it to the model and view.
                modelAndView.addObject( "PREFILL", prefill );
                
            }
            
        }
        catch ( UncheckedException ue )
        {
            // The GET serves a UI page, so its errors are rendered as HTML with the processor's
            // usual extra headers.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView( ue,
                                                                            WebConstants.MimeType.TEXT_HTML
                                                                                    .getIdentifier(),
                                                                            getAdditionalHeaders() );
        }

        return modelAndView;
    }

    /**
     * Each step below either passes or throws an UncheckedException, which the catch turns into an
     * RDF/XML error view. Nothing is cached unless every check and conversion before the put
     * succeeds.
     */
    public ModelAndView post ( KeyValueStore<String, String> requestDetails,
            KeyValueStore<String, String> requestHeaders,
            KeyValueStore<String, String> requestParams )
    {
    
        final String CREATE_REQUIREMENT_URI = "/rm/calm/v1/createRequirement";
        final String MODULE_URN_PARAM = "moduleUrn"; 
        final String OBJECT_URN_PARAM = "objectUrn";
        
        ModelAndView modelAndView = null;
        
        try
        {
		    // Get the module urn from the request.
		    TorlavexUrn moduleUrn = RequestUtils.getRequestUrn( requestParams, MODULE_URN_PARAM );
		    
		    // Verify the module urn is valid.
		    RequestUtils.verifyAddressType( rmRest, Address.DestinationType.MODULE, moduleUrn, MODULE_URN_PARAM, "" );
		    // Both checks run before anything else reads the URN, so a non-module or missing
		    // module stops the request before the body is parsed.
		    RequestUtils.verifyResourceExists( rmRest, Address.DestinationType.MODULE, moduleUrn, MODULE_URN_PARAM );
		    
		    // Check for the optional object urn- requirement relative to.
		    // NOTE: A null object urn indicates 'create the requirement in module'.
		    TorlavexUrn objectUrn = RequestUtils.getRequestUrn( requestParams, OBJECT_URN_PARAM, true );
		    
		    // Verify the request content is present and is an OSLC Requirement type.
		    RequestUtils.verifyRequestContentType( requestDetails,
		                                           WebConstants.MimeType.XML_OSLC_1_REQUIREMENT.getIdentifier() );
		    // The content type is checked before the body is read, so a body of the wrong type
		    // never reaches the RDF parser.
		    String requestContent = RequestUtils.getRequestContent( requestDetails, null, OslcV1Rm.Requirement );
		    
		    // Check for placement.
		    String placement = requestParams.getValue( "placement" );
		    // Any placement value that fromLiteral can't map yields null and ends up as AFTER, so
		    // the prefill always holds a placement.
		    RelativePlacement relativePlacement = RelativePlacement.fromLiteral( placement );
		    if ( relativePlacement == null )
		    {
		        // Use AFTER as default.
		        relativePlacement = RelativePlacement.AFTER;
		    }
	    
	        // The guard skips building the argument array and URN strings when debug is off; a
	        // null objectUrn is shown as an empty string.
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
            // Only the properties named by the requirement attribute mapping are extracted. The
            // generator's further attributes are then merged with putAll, so on a shared key their
            // value replaces the mapped one.
            Map<String, String> attributes = RdfUtils.getPropertyValues( model,
            			                                                 oslcRdfResourceGenerator.getRequirementAttributeMapping().getProperties(),
            			                                                 false );            
            Map<String, String> rmDoorsAttributes = oslcRdfResourceGenerator.getRmDoorsAttributes( model );
            attributes.putAll( rmDoorsAttributes );
            
		    Guid moduleGuid = rmCore.getGuid( moduleUrn );
		    // A null object URN leaves objectGuid null, which the prefill carries as the
		    // create-in-module case.
		    Guid objectGuid = objectUrn != null ? rmCore.getGuid( objectUrn ) : null;

		    // Create the prefill.
		    RmPrefillImpl prefill = new RmPrefillImpl( moduleGuid, objectGuid, relativePlacement, attributes );
	
		    // Generate a prefill identifier.
		    String prefillId = UUID.randomUUID().toString();
		    
		    // Cache it in the session under the generated prefill identifier.
		    Map<String, RmPrefill> prefillCache = rmSession.getPrefillCache();
		    // Each successful POST adds one entry to the session's cache; this class has no code
		    // that removes entries.
		    prefillCache.put( prefillId, prefill );
		    
		    LogSystem.debug( getClass(), "Adding key <{0}> to prefill cache for module <{1}>", new Object[] { prefillId, moduleUrn } );
		    
		    // Generate the prefill view.
		    StringBuilder prefillUrl = new StringBuilder( CREATE_REQUIREMENT_URI );
		    // With a generated id the URL looks like
		    // /rm/calm/v1/createRequirement?prefillId=<uuid>. UUID text is only hex digits and
		    // hyphens, so it needs no URL encoding.
		    prefillUrl.append( "?prefillId=" + prefillId );
		    
		    // Answers 201 Created with RDF/XML content and the prefill URL, which the client
		    // follows to open get() with the cached prefill.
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
        // Prints the GET list first, then the POST list, each as its sorted set.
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
