/*
 * Builds the Spring model for HEAD and GET requests on a version 2 tracked resource set. Both
 * methods pick a response content type from the request headers and attach the extra headers. When
 * an UncheckedException escapes, both instead return an error model typed from the Accept header.
 * GET also reads the DWA base URI from the database configuration and gathers up to one page of
 * change log events from the builder by walking down event-id windows. It links a previous page
 * when more events may remain.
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

public class TRSV2ResourceSetProcessor extends AbstractTRSProcessor {

	/**
	 * Supplies the page size, event ids, change log events and the URIs placed in the model; it is
	 * set once by the constructor.
	 */
	private TrackedResourceSetBuilder trackedResourceSetBuilder;
	
	public TRSV2ResourceSetProcessor(TrackedResourceSetBuilder trackedResourceSetBuilder) {
		this.trackedResourceSetBuilder = trackedResourceSetBuilder;
	}

	@Override
	public ModelAndView head(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {

		ModelAndView modelAndView = null;
		try {
			// Process the HTTP request
			String contentType = getContentType(requestHeaders);

			// Construct the model and return to controller to render the view
			modelAndView = new ModelAndView(WebConstants.HeadTrsV2ResourceSetViewDefinition.VIEW_NAME);
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());

		}
		catch (UncheckedException ue) {
			// The content type from the try block is out of scope here, so it is matched again
			// against the Accept header, and XML_RDF is used when nothing matches.
			String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), getSupportedMimeTypes());
			contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
		}

		return modelAndView;
	}


	@Override
	public ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {

		ModelAndView modelAndView = null;

		try {

			// Process the HTTP request
			String contentType = getContentType(requestHeaders);

			DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
			String baseUri = databaseConfiguration.getDwaUri();
			// A null, empty or whitespace-only DWA URI stops the request with an
			// INVALID_CONFIGURATION error rather than building links from it.
			if ( !StringUtils.hasText(baseUri) ) {
				LogSystem.error(getClass(), "The Database Configuration values are either invalid or have not been set.");
				throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION);
			}
			
			
			int pageSize = trackedResourceSetBuilder.getPageSize();
			long maxEventId = trackedResourceSetBuilder.getMaxChangeLogEventId();
			// The first window spans pageSize ids below the newest event: a maximum of 120 and a
			// page of 50 give bounds 120 and 70, while a maximum of 30 gives a lower bound of -20.
			long minEventId = maxEventId - pageSize;
			
			List<TRSChangeLogEvent> changeLogEntries = 	trackedResourceSetBuilder.getChangeLogEvents(maxEventId, minEventId);
			
			// While needMoreChangeLogs returns true for the collected count, the page size and the
			// lower bound, the window slides down by pageSize and only the events still missing
			// are appended. For example, 40 found of 50 adds at most 10 from the 70 to 20 window.
			while (needMoreChangeLogs(changeLogEntries.size(), pageSize, minEventId)) {
				int missingPageCount = pageSize - changeLogEntries.size();
				maxEventId = minEventId;
				minEventId = maxEventId - pageSize;
				List<TRSChangeLogEvent> fillerChangeLogEntries = 	trackedResourceSetBuilder.getChangeLogEvents(maxEventId, minEventId);
				
				//only add change log events if there is still a need
				if (fillerChangeLogEntries.size() > 0) {
					int fillerMaxCount = fillerChangeLogEntries.size() < missingPageCount ? fillerChangeLogEntries.size() : missingPageCount;
					changeLogEntries.addAll(fillerChangeLogEntries.subList(0, fillerMaxCount));
					// When only part of a window is used, minEventId is moved up to the newest
					// unused event so the previous-page link starts right after the last event
					// shown. For example, with 30 events found and 10 missing, minEventId becomes
					// the 11th event's id.
					if (missingPageCount < fillerChangeLogEntries.size())
						minEventId = fillerChangeLogEntries.get(fillerMaxCount).getId();
				}
			}
			
			//now you must build the previous page url

			boolean noMoreChangeLogs = changeLogEntries.size() < pageSize || minEventId < 1 ;				 

			// No previous page is linked when less than a full page was gathered or the lower
			// bound fell below 1. Otherwise the link is the version 2 change log URI plus a slash
			// and minEventId, such as ending in /20.
			String previousPageUri = noMoreChangeLogs ? null : 
						trackedResourceSetBuilder.getChangeLogUri(baseUri, "2") + "/" + minEventId;
				
			// Construct the model and return to controller to render the view
			modelAndView = new ModelAndView(WebConstants.GetTrsV2ResourceSetViewDefinition.VIEW_NAME);
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			// The resource set names itself with the URL of the request as it was received.
			modelAndView.addObject("RDF_ABOUT_URL", requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name())); 
			modelAndView.addObject("BASE_URI", trackedResourceSetBuilder.getBaseUri(baseUri, "2"));
			modelAndView.addObject("CHANGE_LOG_ENTRY_LIST", changeLogEntries);
			modelAndView.addObject("PREVIOUS_PAGE_URI", previousPageUri);
		}
		catch (UncheckedException ue) {
			String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), getSupportedMimeTypes());
			contentType = contentType == null ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
		}

		return modelAndView;
	}
}
