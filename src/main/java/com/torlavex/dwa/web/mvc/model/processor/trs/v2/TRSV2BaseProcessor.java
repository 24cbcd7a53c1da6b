/*
 * Serves the version 2 base listing of tracked resources, a paged list of base resources walked
 * downward by resource id. GET first reads a page index from the request path after "/base/". When
 * none is found, GET redirects to the page that starts at the builder's highest base resource id.
 * Otherwise it collects up to a page of resources, backfilling from lower id windows, and links a
 * next page only when the page is full. Both handlers read the DWA URI from the shared
 * configuration singleton where they need it, and turn an UncheckedException into an error view
 * with a type negotiated from the Accept header.
 */
package com.torlavex.dwa.web.mvc.model.processor.trs.v2;

import com.torlavex.dwa.web.mvc.model.processor.trs.AbstractTRSProcessor;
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

import java.util.List;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class TRSV2BaseProcessor extends AbstractTRSProcessor {

  /**
   * Injected through the constructor and used for the page size, the id bounds, the base
   * resources, the base URI and the cutoff event URN.
   */
  private TrackedResourceSetBuilder trackedResourceSetBuilder;

  public TRSV2BaseProcessor(TrackedResourceSetBuilder trackedResourceSetBuilder) {
    this.trackedResourceSetBuilder = trackedResourceSetBuilder;
  }

  /**
   * HEAD only negotiates the content type and names a view; it reads no resources.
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
          WebConstants.HeadTrsV1BaseViewDefinition.VIEW_NAME);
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
      // -1 is the default handed to getPageIndex, so a result equal to it routes the request to
      // the redirect instead of to a page.
      int UNKNOWN_PAGE_INDEX = -1;
      long pageIndex = RequestUtils.getPageIndex(requestDetails, "/base/",
          UNKNOWN_PAGE_INDEX);
      if (pageIndex == UNKNOWN_PAGE_INDEX) {
        modelAndView = redirectToBaseWithPageIndex(requestHeaders,
            pageIndex);
      } else {
        modelAndView = getBaseResourcesForPageIndex(
            requestDetails, requestHeaders, requestParams);
      }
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

  /**
   * The pageIndex argument is overwritten with the builder's highest base resource id, so for a
   * highest id of 800 the redirect target is the v2 base URI followed by "/800".
   */
  private ModelAndView redirectToBaseWithPageIndex(
      final KeyValueStore<String, String> requestHeaders, long pageIndex) {
    String contentType = getContentType(requestHeaders);
    final DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl
        .getInstance();
    String baseUri = databaseConfiguration.getDwaUri();
    // A blank DWA URI leaves no redirect target to build, so the request fails with an
    // invalid-configuration error.
    if (!StringUtils.hasText(baseUri)) {
      LogSystem
          .error(
              getClass(),
              "The Database Configuration values are either invalid or have not been set.");
      throw new OslcException(
          OslcException.Reason.INVALID_CONFIGURATION);
    }
    pageIndex = trackedResourceSetBuilder.getMaxBaseResourceId();
    String baseUriWithPageIndex = trackedResourceSetBuilder.getBaseUri(
        baseUri, "2") + "/" + pageIndex;
    ModelAndView modelAndView = new ModelAndView(
        WebConstants.HttpRedirectViewDefinition.VIEW_NAME);
    modelAndView.addObject("CONTENT_TYPE",
        contentType);
    modelAndView.addObject("REDIRECT_URL",
        baseUriWithPageIndex);
    return modelAndView;
  }

  /**
   * Reads the page index a second time, now defaulting to the highest base resource id, and
   * gathers up to pageSize resources downward from it.
   */
  private ModelAndView getBaseResourcesForPageIndex(
      final KeyValueStore<String, String> requestDetails,
      final KeyValueStore<String, String> requestHeaders,
      final KeyValueStore<String, String> requestParams) {
    ModelAndView modelAndView = null;
    String contentType = getContentType(requestHeaders);
    final DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl
        .getInstance();
    String dwaUri = databaseConfiguration.getDwaUri();
    if (!StringUtils.hasText(dwaUri)) {
      LogSystem
          .error(
              getClass(),
              "The Database Configuration values are either invalid or have not been set.");
      throw new OslcException(
          OslcException.Reason.INVALID_CONFIGURATION);
    }
    int pageSize = trackedResourceSetBuilder.getPageSize();
    long maxEventId = RequestUtils.getPageIndex(requestDetails, "/base/",
        trackedResourceSetBuilder.getMaxBaseResourceId());
    // The first window spans pageSize ids below the requested index. For example, index 500 with a
    // page size of 100 asks for the range between 500 and 400.
    long minEventId = maxEventId - pageSize;
    List<TRSBaseResource> baseResources = trackedResourceSetBuilder
        .getBaseResources(maxEventId, minEventId);
    // Fill up a partial page with resources from the preceding id ranges
    while (needMoreEntries(baseResources.size(), pageSize, minEventId, 1)) {
      // The window slides a page lower on each pass. If 70 resources came first, 30 are missing
      // and the next window runs from 400 to 300.
      int missingPageCount = pageSize - baseResources.size();
      long fillerMaxEventId = minEventId;
      minEventId = fillerMaxEventId - pageSize;
      // The lower bound is clamped to 0 once it reaches 1 or below. For example, a filler max of
      // 101 gives 1, which becomes 0.
      minEventId = (1 >= minEventId) ? 0 : minEventId;
      List<TRSBaseResource> fillerChangeLogEntries = trackedResourceSetBuilder
          .getBaseResources(fillerMaxEventId, minEventId);
      if (fillerChangeLogEntries.size() > 0) {
        if (missingPageCount < fillerChangeLogEntries.size()) {
          // The window is narrowed to as many ids as are missing, so it cannot hold more
          // resources than the page needs and none are left below the next page's start.
          minEventId = fillerMaxEventId - missingPageCount;
          fillerChangeLogEntries = trackedResourceSetBuilder
              .getBaseResources(fillerMaxEventId, minEventId);
        }
        // After the narrowing, the refetched list is still capped at the missing count. In the
        // example, 80 found in 400 to 300 narrows the window to 400 to 370, and at most 30
        // resources are added.
        int fillerMaxCount = (fillerChangeLogEntries.size() < missingPageCount) ? fillerChangeLogEntries
            .size() : missingPageCount;
        baseResources.addAll(fillerChangeLogEntries.subList(0,
            fillerMaxCount));
      }
    }
    String rdfAboutUrl = trackedResourceSetBuilder.getBaseUri(dwaUri, "2");
    // This page URI carries the starting index, while the RDF about URL above does not.
    String baseUri = trackedResourceSetBuilder.getBaseUri(dwaUri, "2")
        + "/" + maxEventId;
    // A next page is linked only for a full page, and it starts at the final minEventId, 370 in
    // the example above.
    String nextPageUri = (baseResources.size() >= pageSize) ? trackedResourceSetBuilder
        .getBaseUri(dwaUri, "2") + "/" + minEventId
        : null;
    // The cutoff event URN is added to the view as the builder gives it.
    String cutoffEventUrn = trackedResourceSetBuilder.getCutOffEventUrn();
    modelAndView = new ModelAndView(
        WebConstants.GetTrsV2BaseViewDefinition.VIEW_NAME);
    modelAndView.addObject("CONTENT_TYPE",
        contentType);
    modelAndView.addObject(
        "ADDITIONAL_HEADERS",
        getAdditionalHeaders());
    modelAndView.addObject("RDF_ABOUT_URL",
        rdfAboutUrl);
    modelAndView.addObject(
        "CHANGE_LOG_ENTRY_LIST", baseResources);
    modelAndView
        .addObject("BASE_PAGE_URI", baseUri);
    modelAndView.addObject("NEXT_PAGE_URI",
        nextPageUri);
    modelAndView.addObject("CUTOFF_EVENT_URN",
        cutoffEventUrn);
    return modelAndView;
  }
}
