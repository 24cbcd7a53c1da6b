package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.DxlServiceProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2RdfUtils;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.DoorsV2;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datamodel.impl.data.DXLServicesConfigImpl;
import com.torlavex.festival.generalservices.exception.DxlServiceException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.impl.util.RmEscapeUtils;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Class used to contain the operations that OSLC v2 provides for RM DXL
 * Service resources.
 * 
 * This class adheres to the OSLC specification 2.0, hence the name OSLC V2.
 *
 */
public class OslcV2DxlServiceProcessor extends AbstractOslcRequestProcessor implements DxlServiceProcessor {
        
    /** The RM OSLC component */
    private final RmOSLC rmOslc;  
    
    /**
     * Processor for handling RDF content.
     */
    private OslcV2RdfResourceGenerator oslcRdfResourceGenerator;
    
    /**
     * Constructor.
     * 
     * @param rmOslc the RM OSLC component
     */
    public OslcV2DxlServiceProcessor(final RmOSLC rmOslc) {
        this.rmOslc = rmOslc;
        this.oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
    }
    
    
    /**
     * Get the supported request methods for this RM resource provider.
     */
    public Set<String> getSupportedRequestMethods() {
        // The returned set is wrapped as unmodifiable, so callers cannot add methods; only GET and
        // PUT are served by this processor.
        final Set<String> supportedMethods = new HashSet<String>();
        
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        supportedMethods.add(WebConstants.HttpRequestMethod.PUT.name());
        
        final Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        
        return unmodifiedMethods;
    }
    
    
    /**
     * Get a set of all the mime types that the DXL Service provider supports. These
     * mime types may be used in the request/response.
     */
    public Set<String> getSupportedMimeTypes() {
        // A TreeSet keeps the types sorted, so iteration order is stable when the set is passed to
        // media type matching.
        final Set<String> supportedMimeTypes = new TreeSet<String>();

        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        
        final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        
        return unmodifiedMimeTypes;
    }
    
    
    /**
     * Get the version name of this OSCL resource provider.
     */
    public String getVersion() {
        // This processor always reports the OSLC 2.0 version, whatever the request asked for.
        return OslcVersion.V2.getVersion();
    }
    
    
    /**
     * Get a snapshot of an DXL Service.
     */
    public ModelAndView get(
            final KeyValueStore<String, String> requestDetails,
            final KeyValueStore<String, String> requestHeaders,
            final KeyValueStore<String, String> requestParams) {
        
        // Stays null only if an exception other than UncheckedException escapes, in which case
        // nothing is returned at all.
        ModelAndView modelAndView = null;

        try {

            // Get the request URL
            final String requestUrl = RequestUtils.getRequestUrl(requestDetails);

            if (LogSystem.isDebugEnabled(getClass())) {
                LogSystem.debug(getClass(), 
                        "Processing a GET DXL Service request for urn <{0}>", 
                        new Object[]{requestUrl});
            }

            // The request URL is used as the about URL
            final String rdfAboutUrl = requestUrl;

            // Get DXL Service name from request url
            String serviceName = requestUrl.substring(requestUrl.lastIndexOf('/') + 1);
            
            // The last path segment is first decoded as a query component and then XML-unescaped;
            // reversing these two steps would give a different name for input that is encoded both
            // ways.
            serviceName = RmEscapeUtils.decodeQuery(serviceName);
            serviceName = StringEscapeUtils.unescapeXml(serviceName);

            // throws an UncheckedException (e.g DXL_SERVICE_NOT_FOUND)if service not found by name
            DXLServicesConfigImpl dxlService = this.rmOslc.getDXLService(serviceName);
            // A null lookup is turned into the same DXL_SERVICE_NOT_FOUND error, so a missing
            // service always reaches the error view below.
            if (dxlService == null) {
                throw new DxlServiceException(DxlServiceException.Reason.DXL_SERVICE_NOT_FOUND, new Object[]{serviceName});
            }
            // Get the help of the DXL Service
            final String helpString = dxlService.getHelp();

            // Get the content type
            final String headerAccept = requestHeaders.getValue("accept");
            // When the Accept header matches no supported type, the response falls back to RDF/XML
            // rather than failing.
            String contentType = RequestUtils.getMatchingMediaType(headerAccept, getSupportedMimeTypes());
            contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;

            // Build the success ModelAndView
            modelAndView = new ModelAndView(WebConstants.GetOslcV2DxlServiceViewDefinition.VIEW_NAME);

            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("HELP", helpString);

        } catch (UncheckedException ue) {
            // The content type is worked out again here because the try block may have thrown
            // before computing it; the error body uses the same negotiation and fallback as a
            // success.
            final String headerAccept = requestHeaders.getValue("accept");
            String contentType = RequestUtils.getMatchingMediaType(headerAccept, getSupportedMimeTypes());
            contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
        }

        return modelAndView;
    }
    
    
    /**
     * Execute a DXL action
     */
    public ModelAndView put(
            final KeyValueStore<String, String> requestDetails,
            final KeyValueStore<String, String> requestHeaders,
            final KeyValueStore<String, String> requestParams) {
        
        ModelAndView modelAndView = null;
        
        try {
            // Get the request URL
            final String requestUrl = RequestUtils.getRequestUrl(requestDetails);
            
            // Get the request content arguments
			final String content = RequestUtils.getRequestContent(requestDetails, null, null, DoorsV2.arguments,
					RequestUtils.ContentVerifyType.ZeroOrOne);
            
            // Check the request HttpHeaders fields for the presence of the "Content-Type"
            // HttpHeaders field.  This is required for requests with content.
            if (content != null && content.length() > 0) {
            	// The Content-Type check runs only when a body is present, so a PUT with no
            	// arguments needs no Content-Type header.
            	RequestUtils.verifyRequestContentType(requestDetails, getSupportedMimeTypes());
            }
               
            if (LogSystem.isDebugEnabled(getClass())) {
                LogSystem.debug(getClass(), 
                        "Processing a PUT DXL Service request for urn <{0}>, content \n<{1}>", 
                        new Object[]{requestUrl, (content == null) ? "" : content});
            }
            
            // The request URL is used as the about URL
            final String rdfAboutUrl = requestUrl;
            
            // Get service name from request url
            String serviceName = requestUrl.substring(requestUrl.lastIndexOf('/') + 1);
            
            // The service name is decoded the same way as in get, so both methods resolve the same
            // URL to the same service.
            serviceName = RmEscapeUtils.decodeQuery(serviceName);
            serviceName = StringEscapeUtils.unescapeXml(serviceName);

            // throws an UncheckedException (e.g DXL_SERVICE_NOT_FOUND)if service not found by name
            DXLServicesConfigImpl dxlService = this.rmOslc.getDXLService(serviceName);
            if (dxlService == null) {
                throw new DxlServiceException(DxlServiceException.Reason.DXL_SERVICE_NOT_FOUND, new Object[]{serviceName});
            }
            
            // Get the arguments for the dxl service from the request content
            String args = "";
            
            // With null or empty content, args stays the empty string and the service runs with no
            // arguments.
            if (null != content && !content.isEmpty()) {
            	// Parse the request content into an RDF model
            	final Model dxlServiceModel = this.oslcRdfResourceGenerator.getDxlServiceInputModel(content);
            
            	args = OslcV2RdfUtils.getDxlServiceArgs(dxlServiceModel);
            }
            
            // Get the content type
            final String headerAccept = requestHeaders.getValue("accept");
            // Negotiation is done before running the service, so a failure in the service still
            // leaves the request details unchanged for the error path.
            String contentType = RequestUtils.getMatchingMediaType(headerAccept, getSupportedMimeTypes());
            contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
               
			// run the dxl service
			final String returnValue = this.rmOslc.runOSCLDXLService(dxlService.getName(), args);
			
			// Create the success response
            modelAndView = new ModelAndView(WebConstants.PutOslcV2DxlServiceViewDefinition.VIEW_NAME);
            
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("RETURN_VALUE", returnValue);
        } catch (UncheckedException ue) {
            // Repeats the negotiation because the failure may come before contentType was set in
            // the try block.
            final String headerAccept = requestHeaders.getValue("accept");
            String contentType = RequestUtils.getMatchingMediaType(headerAccept, getSupportedMimeTypes());
            contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
        }
            
        return modelAndView;
    }
}
