package com.torlavex.dwa.web.mvc.model.processor.trs;

import com.torlavex.dwa.web.mvc.model.processor.AbstractRequestProcessor;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEvent;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Abstract base class for TRS processing.
 */
public abstract class AbstractTRSProcessor extends AbstractRequestProcessor implements TRSProcessor {

    /**
     * Each call builds a new, empty store, so callers may add headers without affecting other
     * responses.
     */
    @Override
    protected KeyValueStore<String, String> getAdditionalHeaders() {
        KeyValueStore<String, String> additionalHeaders = new KeyValueStringStore();
        return additionalHeaders;
    }

    /**
     * Returns a {@link Set} of all the supported HTTP request method types.
     */
    @Override
    public Set<String> getSupportedRequestMethods() {
        // A fresh set is built per call and wrapped as unmodifiable, so callers cannot alter the
        // supported methods.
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
        // TreeSet keeps the MIME identifiers in sorted order, so iteration over the returned set
        // is stable.
        Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_TURTLE.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.TEXT_TURTLE.getIdentifier());

        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    /**
     * Convenience method to determine if the resource paging algorithm needs to continue fetching resources.
     *
     * @param changeLogEntrySize
     * @param pageSize
     * @param minEventId
     * @param cuttOffEventId
     * @return Flag indicating if more change log entries need to be fetched.
     */
    protected boolean needMoreEntries(int changeLogEntrySize, int pageSize, long minEventId, long cuttOffEventId) {
        // The page is already full
        if (changeLogEntrySize >= pageSize) {
            // A full page stops the backward search even if older events remain.
            return false;
        }

        // Reached the first event
        if (minEventId <= 1) {
            // Event ids at or below 1 mean the window has reached the start of the log, so there
            // is nothing older to fetch.
            return false;
        }

        // Have to include the cut off event
        if (cuttOffEventId >= minEventId) {
            // Once the window has reached the cut-off event, searching further back would pass
            // beyond it.
            return false;
        }

        return true;

    }

    /**
     * Fetches a page of change log events ending at the newest event.
     *
     * @param baseUri
     * @param previousPageUri receives the previous page link; left empty when there is none
     * @param trackedResourceSetBuilder
     * @param changeLogEntries receives the change log events of the page
     * @return The maximum change log event id of the page.
     */
    public long getPage(String baseUri, StringBuilder previousPageUri, TrackedResourceSetBuilder trackedResourceSetBuilder, List<TRSChangeLogEvent> changeLogEntries) {
        int pageSize = trackedResourceSetBuilder.getPageSize();
        long maxEventId = trackedResourceSetBuilder.getMaxChangeLogEventId();
        long cuttOffEventId = trackedResourceSetBuilder.getCutOffEventId();
        // The window is pageSize ids wide and ends at the newest event, e.g. max 120 and page 50
        // give the range 120 down to 70.
        long minEventId = maxEventId - pageSize;

        // Initial fetch of data
        changeLogEntries.addAll(trackedResourceSetBuilder.getChangeLogEvents(maxEventId, minEventId));

        // Gaps in the id sequence can leave the first window short, so older adjacent windows are
        // fetched until a rule in needMoreEntries stops the loop.
        while (needMoreEntries(changeLogEntries.size(), pageSize, minEventId, cuttOffEventId)) {

            // Determine how many were missing
            int missingPageCount = pageSize - changeLogEntries.size();

            // The next window starts where the previous one ended and is again pageSize ids wide.
            long fillerMaxEventId = minEventId;
            minEventId = fillerMaxEventId - pageSize;

            // Prevent cutting off the cut off event
            minEventId = (cuttOffEventId >= minEventId) ? cuttOffEventId - 1 : minEventId;

            // Fetch the next adjacent set of resources
            List<TRSChangeLogEvent> fillerChangeLogEntries = trackedResourceSetBuilder.getChangeLogEvents(fillerMaxEventId, minEventId);

            // An empty filler window adds nothing, but the loop still moves minEventId back, so it
            // ends once minEventId reaches 1 or the cut-off.
            if (fillerChangeLogEntries.size() > 0) {
                // Check if more than expected was returned, really should not happen
                // unless a page size is changed
                int fillerMaxCount = (fillerChangeLogEntries.size() < missingPageCount) ? fillerChangeLogEntries.size()
                        : missingPageCount;

                // Add only as many as you need; use sub list
                changeLogEntries.addAll(fillerChangeLogEntries.subList(0, fillerMaxCount));

                // Do not allow an event to get skipped
                if (missingPageCount < fillerChangeLogEntries.size()) {
                    // When only part of the filler is used, minEventId is raised to the newest
                    // unused event so the next page starts at the first event not returned; e.g.
                    // 10 missing and 15 fetched raise it to the 11th event's id.
                    minEventId = fillerChangeLogEntries.get(fillerMaxCount).getId();
                }

            }

        }

        // No previous page is offered when the page is short, the log start is passed, or, with a
        // cut-off set (greater than -1), the window has gone below it.
        boolean noMoreChangeLogs = (changeLogEntries.size() < pageSize) ? true
                : ((minEventId < 1) ? true : ((cuttOffEventId > -1) ? ((minEventId < cuttOffEventId) ? true : false) : false));

        // The entries and the previous page link reach the caller through its list and builder.
        previousPageUri.append((noMoreChangeLogs) ? "" : trackedResourceSetBuilder.getChangeLogUri(baseUri, "2") + "/" + minEventId);

        return maxEventId;

    }

    /**
     * Convenience method to determine if all the change log entries have been added.
     *
     * @param changeLogEntrySize
     * @param pageSize
     * @param minEventId
     * @return Flag indicating if more change log entries need to be fetched.
     */
    protected boolean needMoreChangeLogs(int changeLogEntrySize, int pageSize, long minEventId) {
        // The page is already full
        if (changeLogEntrySize >= pageSize) {
            return false;
        }

        // Reached the first event
        if (minEventId <= 1) {
            return false;
        }

        return true;

    }

}
