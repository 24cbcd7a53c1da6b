/*
 * Serves Tracked Resource Set v1 base pages for HEAD and GET requests. A GET without a page index
 * after "/base/" is redirected to a URL ending in the builder's newest base resource id. A GET
 * with an index fetches one page of base resources below that id and passes them to the view with
 * the page's own link, an older-page link and the cutoff event URN. HEAD only sets the content
 * type and extra headers. Both handlers turn an UncheckedException into an error view whose
 * content type comes from the Accept header.
 */
package com.torlavex.dwa.web.mvc.model.processor.trs.v1;

import com.torlavex.dwa.web.mvc.model.processor.trs.AbstractTRSProcessor;
import com.torlavex.dwa.web.mvc.model.processor.trs.TRSProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.impl.TRSBaseResource;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Specialized Tracked Resource Set processor that processes the OSLC TRS v1 information.
 */
public class TRSV1BaseProcessor extends AbstractTRSProcessor implements TRSProcessor {

    /**
     * Builder passed to the constructor and used by every request for page size, resource ids,
     * URIs, base resources and the cutoff event URN.
     */
    private TrackedResourceSetBuilder trackedResourceSetBuilder;

    /**
     * Constructor.
     *
     * @param trackedResourceSetBuilder
     */
    public TRSV1BaseProcessor(TrackedResourceSetBuilder trackedResourceSetBuilder) {
        this.trackedResourceSetBuilder = trackedResourceSetBuilder;
    }

    /**
     * Returns a {@link Set} of all the supported HTTP request method types.
     */
    @Override
    public Set<String> getSupportedRequestMethods() {
        // A new set is built on each call and wrapped read-only, so callers cannot add methods to
        // it.
        Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.HEAD.name());
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());

        Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    /**
     * Returns a {@link Set} of the supported MIME types.
     */
    @Override
    public Set<String> getSupportedMimeTypes() {
        // The TreeSet keeps the identifiers sorted, so media type matching sees them in a fixed
        // order; the result is read-only.
        Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_TURTLE.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.TEXT_TURTLE.getIdentifier());

        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    /**
     * Processes the HTTP HEAD request type for this process.
     */
    @Override
    public ModelAndView head(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {
        ModelAndView modelAndView = null;

        try {
            String contentType = getContentType(requestHeaders);

            modelAndView = new ModelAndView(WebConstants.HeadTrsV1BaseViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());

        } catch (UncheckedException ue) {

            // The error view matches the Accept header against getSupportedMimeTypes; when nothing
            // matches the result is null and the next line falls back to RDF XML.
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"),
                    this.getSupportedMimeTypes());

            contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;

            // Populate the model and view
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());

        }

        return modelAndView;
    }

    /**
     * Processes the HTTP GET request type for this process.
     */
    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {
        ModelAndView modelAndView = null;

        try {

            // The sentinel is passed to getPageIndex as its default and compared on return, so it
            // marks a request path with no index after "/base/".
            final int UNKNOWN_PAGE_INDEX = -1;

            long pageIndex = RequestUtils.getPageIndex(requestDetails, "/base/", UNKNOWN_PAGE_INDEX);

            if (pageIndex == UNKNOWN_PAGE_INDEX) {
                // The sentinel value passed here is not used; the redirect method replaces it with
                // the newest base resource id.
                modelAndView = this.redirectToBaseWithPageIndex(requestHeaders, pageIndex);
            } else {
                modelAndView = this.getBaseResourcesForPageIndex(requestDetails, requestHeaders, requestParams);
            }

        } catch (UncheckedException ue) {

            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"),
                    this.getSupportedMimeTypes());

            contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;

            // Populate the model and view
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());

        }

        return modelAndView;
    }

    /**
     * Builds a redirect view to the newest base page; e.g. a newest id of 250 gives the builder's
     * base URI followed by "/250".
     */
    private ModelAndView redirectToBaseWithPageIndex(KeyValueStore<String, String> requestHeaders, long pageIndex) {
        String contentType = getContentType(requestHeaders);

        // Retrieve the DWA URI
        DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
        String baseUri = databaseConfiguration.getDwaUri();

        // hasText is false for null, empty and whitespace-only strings, so any of these makes the
        // request fail with an invalid configuration error.
        if (!StringUtils.hasText(baseUri)) {
            LogSystem.error(this.getClass(), "The Database Configuration values are either invalid or have not been set.");
            throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION);
        }

        // The incoming page index is overwritten here, so every redirect targets the newest base
        // resource id.
        pageIndex = this.trackedResourceSetBuilder.getMaxBaseResourceId();
        String baseUriWithPageIndex = this.trackedResourceSetBuilder.getBaseUri(baseUri, "") + "/" + pageIndex;

        ModelAndView modelAndView = new ModelAndView(WebConstants.HttpRedirectViewDefinition.VIEW_NAME);
        modelAndView.addObject("CONTENT_TYPE", contentType);
        modelAndView.addObject("REDIRECT_URL", baseUriWithPageIndex);
        return modelAndView;
    }

    /**
     * Builds one base page for the index in the request path, using the window from that index
     * down by one page size; e.g. page size 100 and index 250 give ids 250 to 150 and a next link
     * ending "/150".
     */
    private ModelAndView getBaseResourcesForPageIndex(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
            KeyValueStore<String, String> requestParams) {
        ModelAndView modelAndView = null;

        String contentType = getContentType(requestHeaders);

        // Retrieve the DWA URI
        DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
        String dwaUri = databaseConfiguration.getDwaUri();

        if (!StringUtils.hasText(dwaUri)) {
            LogSystem.error(this.getClass(), "The Database Configuration values are either invalid or have not been set.");
            throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION);
        }

        int pageSize = this.trackedResourceSetBuilder.getPageSize();
        // The newest base resource id is only the default here; get calls this method only after
        // an index has been found in the path.
        long maxResourceId = RequestUtils.getPageIndex(requestDetails, "/base/", this.trackedResourceSetBuilder.getMaxBaseResourceId());

        // May be zero or negative for the oldest page; e.g. index 80 with page size 100 gives -20,
        // which later leaves the next link null.
        long minResourceId = maxResourceId - pageSize;

        // Fetch the base resources of this page
        List<TRSBaseResource> baseResources = this.trackedResourceSetBuilder.getBaseResources(maxResourceId, minResourceId);

        // The RDF subject is the base URI without an index, while BASE_PAGE_URI on the next line
        // adds this page's maxResourceId.
        String rdfAboutUrl = this.trackedResourceSetBuilder.getBaseUri(dwaUri, "");

        String baseUri = this.trackedResourceSetBuilder.getBaseUri(dwaUri, "") + "/" + maxResourceId;

        // A next link is given while older ids may remain below this page, even when gaps make
        // the page short, and minResourceId becomes that link's index.
        String nextPageUri = (minResourceId > 0) ? this.trackedResourceSetBuilder.getBaseUri(dwaUri, "") + "/" + minResourceId
                : null;

        // Retrieve the cutoff event
        String cutoffEventUrn = this.trackedResourceSetBuilder.getCutOffEventUrn();

        modelAndView = new ModelAndView(WebConstants.GetTrsV1BaseViewDefinition.VIEW_NAME);

        // The view named above reads these keys; the base resources go under
        // CHANGE_LOG_ENTRY_LIST, and NEXT_PAGE_URI is null on the oldest page.
        modelAndView.addObject("CONTENT_TYPE", contentType);
        modelAndView.addObject("ADDITIONAL_HEADERS", this.getAdditionalHeaders());
        modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
        modelAndView.addObject("CHANGE_LOG_ENTRY_LIST", baseResources);
        modelAndView.addObject("BASE_PAGE_URI", baseUri);
        modelAndView.addObject("NEXT_PAGE_URI", nextPageUri);
        modelAndView.addObject("CUTOFF_EVENT_URN", cutoffEventUrn);
        return modelAndView;
    }
}
