/*
 * Serves the version 2 change log as pages of events walked downward by event id. GET reads the
 * starting id from the request path after "/changelog/", defaulting to the newest event id. It
 * fetches one page-sized window below that id and backfills from older windows while the inherited
 * needMoreChangeLogs check asks for more. The entries, a self URI that includes the starting id
 * and an optional previous page link go into a named view. In either handler, an
 * UncheckedException becomes an error view whose type is negotiated from the Accept header.
 */
package com.torlavex.dwa.web.mvc.model.processor.trs.v2;

import com.torlavex.dwa.web.mvc.model.processor.trs.AbstractTRSProcessor;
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

import java.util.List;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class TRSV2ChangeLogProcessor extends AbstractTRSProcessor {

  /**
   * Set by the constructor; it supplies the page size, event ids, events and change log URIs.
   */
  private TrackedResourceSetBuilder trackedResourceSetBuilder;

  public TRSV2ChangeLogProcessor(
      TrackedResourceSetBuilder trackedResourceSetBuilder) {
    this.trackedResourceSetBuilder = trackedResourceSetBuilder;
  }

  /**
   * HEAD only negotiates the content type and names a view; no events are fetched.
   */
  @Override
  public ModelAndView head(
      final KeyValueStore<String, String> requestDetails,
      final KeyValueStore<String, String> requestHeaders,
      final KeyValueStore<String, String> requestParams) {
    ModelAndView modelAndView = null;
    try {
      String contentType = getContentType(requestHeaders);
      modelAndView = new ModelAndView(
          WebConstants.HeadTrsV2ChangeLogViewDefinition.VIEW_NAME);
      modelAndView.addObject("CONTENT_TYPE",
          contentType);
      modelAndView.addObject(
          "ADDITIONAL_HEADERS",
          getAdditionalHeaders());
    } catch (UncheckedException ue) {
      String contentType = RequestUtils.getMatchingMediaType(
          requestHeaders.getValue("accept"),
          getSupportedMimeTypes());
      contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF
          .getIdentifier() : contentType;
      modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
          contentType, getAdditionalHeaders());
    }
    return modelAndView;
  }

  @Override
  public ModelAndView get(final KeyValueStore<String, String> requestDetails,
      final KeyValueStore<String, String> requestHeaders,
      final KeyValueStore<String, String> requestParams) {
    ModelAndView modelAndView = null;
    try {
      String contentType = getContentType(requestHeaders);
      final DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl
          .getInstance();
      String baseUri = databaseConfiguration.getDwaUri();
      // A blank DWA URI would leave every link in the page unbuildable, so the request fails
      // before reading events.
      if (!StringUtils.hasText(baseUri)) {
        LogSystem
            .error(
                getClass(),
                "The Database Configuration values are either invalid or have not been set.");
        throw new OslcException(
            OslcException.Reason.INVALID_CONFIGURATION);
      }
      int pageSize = trackedResourceSetBuilder.getPageSize();
      // A request without an index after "/changelog/" starts from the newest event, so the bare
      // change log URL shows the latest page.
      long maxEventId = RequestUtils.getPageIndex(requestDetails,
          "/changelog/", trackedResourceSetBuilder.getMaxChangeLogEventId());
      long minEventId = maxEventId - pageSize;
      List<TRSChangeLogEvent> changeLogEntries = trackedResourceSetBuilder
          .getChangeLogEvents(maxEventId, minEventId);
      // Fill up a partial page with entries from the preceding id ranges
      while (needMoreChangeLogs(changeLogEntries.size(), pageSize,
          minEventId)) {
        // Each pass moves the window a full page lower. With page size 100 and 60 entries found
        // between 300 and 200, 40 are missing and the next window runs from 200 to 100.
        int missingPageCount = pageSize - changeLogEntries.size();
        long fillerMaxEventId = minEventId;
        minEventId = fillerMaxEventId - pageSize;
        List<TRSChangeLogEvent> fillerChangeLogEntries = trackedResourceSetBuilder
            .getChangeLogEvents(fillerMaxEventId, minEventId);
        if (fillerChangeLogEntries.size() > 0) {
          int fillerMaxCount = (fillerChangeLogEntries.size() < missingPageCount) ? fillerChangeLogEntries
              .size() : missingPageCount;
          changeLogEntries.addAll(fillerChangeLogEntries.subList(0,
              fillerMaxCount));
          if (missingPageCount < fillerChangeLogEntries.size()) {
            // Leftover entries in the last window move minEventId up to the newest of them, so
            // the previous page link starts where they are and they are not skipped.
            minEventId = fillerChangeLogEntries.get(fillerMaxCount).getId();
          }
        }
      }
      // A short page or a window below id 1 yields no previous link; otherwise the link resumes at
      // minEventId.
      boolean noMoreChangeLogs = (changeLogEntries.size() < pageSize || minEventId < 1);
      String previousPageUri = (noMoreChangeLogs) ? null
          : trackedResourceSetBuilder.getChangeLogUri(baseUri, "2") + "/"
              + minEventId;
      // The about URL includes maxEventId, so each page names itself by the id it starts from.
      String rdfAboutUrl = trackedResourceSetBuilder.getChangeLogUri(baseUri,
          "2") + "/" + maxEventId;
      modelAndView = new ModelAndView(
          WebConstants.GetTrsV2ChangeLogViewDefinition.VIEW_NAME);
      modelAndView.addObject("CONTENT_TYPE",
          contentType);
      modelAndView.addObject(
          "ADDITIONAL_HEADERS",
          getAdditionalHeaders());
      modelAndView.addObject("RDF_ABOUT_URL",
          rdfAboutUrl);
      modelAndView.addObject(
          "CHANGE_LOG_ENTRY_LIST",
          changeLogEntries);
      modelAndView.addObject(
          "PREVIOUS_PAGE_URI", previousPageUri);
    } catch (UncheckedException ue) {
      // The error type is negotiated from the Accept header, falling back to RDF/XML when nothing
      // matches.
      String contentType = RequestUtils.getMatchingMediaType(
          requestHeaders.getValue("accept"),
          getSupportedMimeTypes());
      contentType = (contentType == null) ? WebConstants.MimeType.XML_RDF
          .getIdentifier() : contentType;
      modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
          contentType, getAdditionalHeaders());
    }
    return modelAndView;
  }
}
