/*
 * Serves a tracked-resource-set page over HTTP: HEAD and GET, with RDF/XML or Turtle responses.
 * GET reads the DWA URI from the shared database configuration singleton and fails early if it is
 * blank. It then asks the tracked resource set builder for the newest page of change log events,
 * backfilling from older id windows until the page is full or the inherited needMoreChangeLogs
 * check stops it. The entries, resource set URIs and an optional previous page link go into a
 * named view. In either handler, an UncheckedException is turned into an error view whose type is
 * negotiated again from the Accept header.
 */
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

public class TRSV1ResourceSetProcessor extends AbstractTRSProcessor implements
    TRSProcessor {

  /**
   * Supplied once through the constructor; it is the source of the page size, the event id bounds,
   * the change log events and every URI placed in the view.
   */
  private TrackedResourceSetBuilder trackedResourceSetBuilder;

  public TRSV1ResourceSetProcessor(
      TrackedResourceSetBuilder trackedResourceSetBuilder) {
    this.trackedResourceSetBuilder = trackedResourceSetBuilder;
  }

  @Override
  public Set<String> getSupportedRequestMethods() {
    // A fresh set is built on each call and wrapped read-only, so callers cannot widen it; HEAD
    // and GET are the only methods listed.
    final Set<String> supportedMethods = new HashSet<String>();
    supportedMethods.add(WebConstants.HttpRequestMethod.HEAD.name());
    supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
    final Set<String> unmodifiedMethods = Collections
        .unmodifiableSet(supportedMethods);
    return unmodifiedMethods;
  }

  @Override
  public Set<String> getSupportedMimeTypes() {
    // A TreeSet keeps the identifiers in sorted order. The error paths also match the Accept
    // header against this same set.
    Set<String> supportedMimeTypes = new TreeSet<String>();
    supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
    supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_TURTLE
        .getIdentifier());
    supportedMimeTypes.add(WebConstants.MimeType.TEXT_TURTLE.getIdentifier());
    Set<String> unmodifiedMimeTypes = Collections
        .unmodifiableSet(supportedMimeTypes);
    return unmodifiedMimeTypes;
  }

  @Override
  public ModelAndView head(
      final KeyValueStore<String, String> requestDetails,
      final KeyValueStore<String, String> requestHeaders,
      final KeyValueStore<String, String> requestParams) {
    // HEAD only negotiates the content type and names a view; it reads no configuration and no
    // events.
    ModelAndView modelAndView = null;
    try {
      String contentType = getContentType(requestHeaders);
      modelAndView = new ModelAndView(
          WebConstants.HeadTrsV1ResourceSetViewDefinition.VIEW_NAME);
      modelAndView.addObject("CONTENT_TYPE",
          contentType);
      modelAndView.addObject(
          "ADDITIONAL_HEADERS",
          getAdditionalHeaders());
    } catch (UncheckedException ue) {
      // The type is derived again from the Accept header rather than reused from the try block,
      // because that block may be what failed. With no match it falls back to RDF/XML.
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
      // Without a DWA URI none of the page's links can be built, so the request fails with an
      // invalid-configuration error before any event is read.
      if (!StringUtils.hasText(baseUri)) {
        LogSystem
            .error(
                getClass(),
                "The Database Configuration values are either invalid or have not been set.");
        throw new OslcException(
            OslcException.Reason.INVALID_CONFIGURATION);
      }
      int pageSize = trackedResourceSetBuilder.getPageSize();
      long maxEventId = trackedResourceSetBuilder.getMaxChangeLogEventId();
      // The first window covers the pageSize ids just below the newest event id. For example, a
      // page size of 100 and a newest id of 250 ask for the range between 250 and 150.
      long minEventId = maxEventId - pageSize;
      List<TRSChangeLogEvent> changeLogEntries = trackedResourceSetBuilder
          .getChangeLogEvents(maxEventId, minEventId);
      // Fill up a partial page with entries from the preceding id ranges
      while (needMoreChangeLogs(changeLogEntries.size(), pageSize,
          minEventId)) {
        // Each pass slides the window a full page lower and appends only as many entries as the
        // page still lacks. With 60 found first, 40 are missing, so the window becomes 150 to 50
        // and at most 40 of its entries are added.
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
            // When a window has more entries than are needed, minEventId moves up to the newest
            // entry left over, so the previous page link starts where the leftovers are. For
            // example, 30 missing and 50 found moves it to the 31st entry's id.
            minEventId = fillerChangeLogEntries.get(fillerMaxCount).getId();
          }
        }
      }
      // No previous page is linked when the page stayed short or the window has dropped below id
      // 1. Otherwise the link ends in minEventId, so the next request resumes where this page
      // stopped.
      boolean noMoreChangeLogs = (changeLogEntries.size() < pageSize || minEventId < 1);
      String previousPageUri = (noMoreChangeLogs) ? null
          : trackedResourceSetBuilder.getChangeLogUri(baseUri,
              "") + "/" + minEventId;
      modelAndView = new ModelAndView(
          WebConstants.GetTrsV1ResourceSetViewDefinition.VIEW_NAME);
      modelAndView.addObject("CONTENT_TYPE",
          contentType);
      modelAndView.addObject(
          "ADDITIONAL_HEADERS",
          getAdditionalHeaders());
      // The resource set and base URIs come from the builder and are computed on each request from
      // the configured DWA URI.
      modelAndView.addObject("RDF_ABOUT_URL",
          trackedResourceSetBuilder.getResourceSetUri(baseUri, ""));
      modelAndView.addObject("BASE_URI",
          trackedResourceSetBuilder.getBaseUri(baseUri, ""));
      modelAndView.addObject(
          "CHANGE_LOG_ENTRY_LIST",
          changeLogEntries);
      modelAndView.addObject(
          "PREVIOUS_PAGE_URI", previousPageUri);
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
}
