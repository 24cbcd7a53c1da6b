package com.torlavex.dwa.web.mvc.model.processor.trs.v1;

import com.torlavex.dwa.web.mvc.model.processor.trs.AbstractTRSProcessor;
import com.torlavex.dwa.web.mvc.model.processor.trs.TRSProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEvent;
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
public class TRSV1ChangeLogProcessor extends AbstractTRSProcessor implements TRSProcessor {

    /**
     * Supplies page size, event ids and change log URIs; it is set once in the constructor.
     */
    private TrackedResourceSetBuilder trackedResourceSetBuilder;

    /**
     * Constructor.
     *
     * @param trackedResourceSetBuilder
     */
    public TRSV1ChangeLogProcessor(TrackedResourceSetBuilder trackedResourceSetBuilder) {
        this.trackedResourceSetBuilder = trackedResourceSetBuilder;
    }

    /**
     * Returns a {@link Set} of all the supported HTTP request method types.
     */
    @Override
    public Set<String> getSupportedRequestMethods() {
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

            // Populate the model and view
            modelAndView = new ModelAndView(WebConstants.HeadTrsV1ChangeLogViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", this.getAdditionalHeaders());

        } catch (UncheckedException ue) {
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"),
                    this.getSupportedMimeTypes());

            contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;

            // Populate the model and view
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, this.getAdditionalHeaders());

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

            String contentType = getContentType(requestHeaders);

            // Retrieve the DWA URI
            DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
            String baseUri = databaseConfiguration.getDwaUri();

            if (!StringUtils.hasText(baseUri)) {
                LogSystem.error(this.getClass(), "The Database Configuration values are either invalid or have not been set.");
                throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION);
            }

            int pageSize = this.trackedResourceSetBuilder.getPageSize();
            // The path index after "/changelog/" is the newest event on this page; when it is
            // missing, the latest change log event id is used.
            long maxEventId = RequestUtils.getPageIndex(requestDetails, "/changelog/", this.trackedResourceSetBuilder.getMaxChangeLogEventId());
            // The first window spans pageSize ids below maxEventId, e.g. 300 and 50 give 300 down
            // to 250.
            long minEventId = maxEventId - pageSize;

            // Initial fetch of data
            List<TRSChangeLogEvent> changeLogEntries = this.trackedResourceSetBuilder.getChangeLogEvents(maxEventId, minEventId);

            // Missing ids can make a window short, so older adjacent windows are fetched until the
            // page is full or id 1 is reached.
            while (needMoreChangeLogs(changeLogEntries.size(), pageSize, minEventId)) {

                // Determine how many were missing
                int missingPageCount = pageSize - changeLogEntries.size();

                long fillerMaxEventId = minEventId;
                // Unlike getPage, this loop has no cut-off check, so it may move back past the
                // cut-off event.
                minEventId = fillerMaxEventId - pageSize;

                // Fetch the next adjacent set of resources
                List<TRSChangeLogEvent> fillerChangeLogEntries = this.trackedResourceSetBuilder.getChangeLogEvents(fillerMaxEventId, minEventId);

                if (fillerChangeLogEntries.size() > 0) {
                    // Check if more than expected was returned, really should not happen
                    // unless a page size is changed
                    int fillerMaxCount = (fillerChangeLogEntries.size() < missingPageCount) ? fillerChangeLogEntries.size()
                            : missingPageCount;

                    // Add only as many as you need; use sub list
                    changeLogEntries.addAll(fillerChangeLogEntries.subList(0, fillerMaxCount));

                    // Do not allow an event to get skipped
                    if (missingPageCount < fillerChangeLogEntries.size()) {

                        // When the filler is trimmed, minEventId moves up to the newest unused
                        // event so the unused events start the previous page and are not skipped.
                        minEventId = fillerChangeLogEntries.get(fillerMaxCount).getId();

                    }

                }

            }

            // A short page, or a window that fell below id 1, means there are no older events, so
            // no previous link is given.
            boolean noMoreChangeLogs = (changeLogEntries.size() < pageSize) ? true : ((minEventId < 1) ? true : false);

            // The previous link's index is minEventId, which serves as the maxEventId for that
            // older page.
            String previousPageUri = (noMoreChangeLogs) ? null : this.trackedResourceSetBuilder.getChangeLogUri(baseUri, "") + "/" + minEventId;

            // The RDF subject identifies this page by its newest event id.
            String rdfAboutUrl = this.trackedResourceSetBuilder.getChangeLogUri(baseUri, "") + "/" + maxEventId;

            modelAndView = new ModelAndView(WebConstants.GetTrsV1ChangeLogViewDefinition.VIEW_NAME);

            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", this.getAdditionalHeaders());
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("CHANGE_LOG_ENTRY_LIST", changeLogEntries);
            modelAndView.addObject("PREVIOUS_PAGE_URI", previousPageUri);

        } catch (UncheckedException ue) {

            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"),
                    this.getSupportedMimeTypes());

            contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;

            // Populate the model and view
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());

        }

        return modelAndView;
    }

}
