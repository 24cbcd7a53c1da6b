/*
 * Serves OSLC v2 user resources read-only. GET strips the fragment from the request URL, resolves
 * the rest to a UserRecord, and passes the record, its ETag, a user-details about URL and the
 * fragment to the user view. The RmCore, the URI builder, content-type negotiation and
 * notSupported all come from the base class, and PUT and POST are delegated to notSupported.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

public class OslcV2UserProcessor extends AbstractOslcV2ResourceProcessor implements ResourceProcessor
{

    /**
     * Constructor
     * 
     * @param rmRest RM REST Services
     * @param rmView base view for RM 
     * @param rmCore core RM Services
     */
    public OslcV2UserProcessor(RmREST rmRest, RmView rmView, RmCore rmCore)
    {
        super(rmRest, rmView, rmCore);
    }

    /**
     * Only RDF/XML and XML are offered, and the same set is used to negotiate error responses in
     * get.
     */
    @Override
    public Set<String> getSupportedMimeTypes()
    {
        Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);

        return unmodifiedMimeTypes;
    }

    @Override
    public Set<String> getSupportedRequestMethods()
    {
        // Only GET is advertised, although put and post exist and answer through notSupported.
        final Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        final Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails,
                            KeyValueStore<String, String> requestHeaders,
                            KeyValueStore<String, String> requestParams)
    {
        ModelAndView modelAndView = null;

        if (LogSystem.isTraceEnabled(getClass()))
        {
            LogSystem.trace(getClass(),
                            "Start processing GET request with details <{0}>",
                            requestDetails != null ? requestDetails.toString() : "N/A");
        }

        try
        {
            // Negotiation happens inside the try, so an UncheckedException raised while choosing
            // the content type also yields the error view.
            String contentType = getContentType(requestHeaders);

            String requestUri = RequestUtils.getRequestUrl(requestDetails);
            // The fragment is removed before lookup, so URLs that differ only in fragment resolve
            // to the same record. For example, "u1#a" looks up "u1" and hands "a" to the view as
            // FRAGMENT_VALUE.
            String resourceUri = UriUtils.extractUriWithoutFragment(requestUri);
            // The fragment is read from the original request URI.
            String fragmentValue = UriUtils.extractUriFragment(requestUri);

            UserRecord userRecord = this.getRmCore().getUserResource(resourceUri);

            // No record for the URL is reported as a not-found error with "url" as the part name.
            if (userRecord == null)
            {
                LogSystem.debug(getClass(),
                                "Unable to find a user record for url <{0}>",
                                resourceUri);
                throw new HttpException(HttpException.Reason.NOT_FOUND_PART,
                                        new Object[]{"url"});
            }
            else if ((userRecord.getResourceUri() == null)
                     || !UriUtils.isValidUri(userRecord.getResourceUri()))
            {
                // A record that was found but stores a null or invalid resource URI is reported as
                // an internal error, not as not-found, because the request matched and the record
                // itself cannot be used.
                LogSystem.debug(getClass(),
                                "The resource uri is invalid for user record <{0}>",
                                resourceUri);
                throw new InternalException(InternalException.Reason.INVALID_URI,
                                            new Object[]{"url"});
            }

            // The about URL is built from the record's own resource URI, not from the request URL,
            // using the UserDetails resource type.
            String rdfAboutUrl = this.getUriBuilder()
                    .getUserResourceUri(OslcUriBuilder.UserResourceType.UserDetails,
                                        userRecord.getResourceUri());

            modelAndView = new ModelAndView(WebConstants.OslcV2GetUserViewDefinition.VIEW_NAME);

            modelAndView.addObject("ETAG",
                                   userRecord.getEtag());
            modelAndView.addObject("RDF_ABOUT_URL",
                                   rdfAboutUrl);
            modelAndView.addObject("CONTENT_TYPE",
                                   contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS",
                                   getAdditionalHeaders());
            modelAndView.addObject("USER_RECORD",
                                   userRecord);
            modelAndView.addObject("FRAGMENT_VALUE",
                                   fragmentValue);
        }
        catch (final UncheckedException ue)
        {
            // Error replies match Accept against RDF/XML and XML, and fall back to RDF/XML when
            // neither matches.
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders
                                                                           .getValue("accept"),
                                                                   getSupportedMimeTypes());
            contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier()
                    : contentType;
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
                                                                           contentType,
                                                                           getAdditionalHeaders());
        }

        // The finish trace is logged on both the success path and the error path.
        if (LogSystem.isTraceEnabled(getClass()))
        {
            LogSystem.trace(getClass(),
                            "Finished processing GET request with details <{0}>",
                            requestDetails != null ? requestDetails.toString() : "N/A");
        }

        return modelAndView;
    }

    @Override
    public ModelAndView put(KeyValueStore<String, String> requestDetails,
                            KeyValueStore<String, String> requestHeaders,
                            KeyValueStore<String, String> requestParams)
    {
        // PUT is refused through the inherited notSupported response.
        return notSupported(requestDetails, requestHeaders, requestParams);
    }

    @Override
    public ModelAndView post(KeyValueStore<String, String> requestDetails,
                             KeyValueStore<String, String> requestHeaders,
                             KeyValueStore<String, String> requestParams)
    {
        // POST is refused in the same way as PUT.
        return notSupported(requestDetails, requestHeaders, requestParams);
    }
}
