/*
 * Chooses the reporting processor that handles an incoming RR11 reporting request. getProcessor
 * calls getReportingType, which collects the media types of every reporting processor, requires
 * the Accept header to name one of them and then maps the request URL to a ReportingType. The
 * processor set for that type is then passed, with details and headers, to
 * ReportingProcessorFactoryUtils for the final pick. The WorkingSetBuilder given to the
 * constructor is handed to each processor except the configuration one, which is built without
 * arguments.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.ReportingProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.reporting.ReportingProcessor;
import com.torlavex.dwa.web.mvc.model.processor.reporting.ReportingProcessor.ReportingType;
import com.torlavex.dwa.web.mvc.model.processor.reporting.rr11.RR11ConfigurationProcessor;
import com.torlavex.dwa.web.mvc.model.processor.reporting.rr11.RR11DeletedProcessor;
import com.torlavex.dwa.web.mvc.model.processor.reporting.rr11.RR11QueryBaseProcessor;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.widget.WebConstants;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class ReportingProcessorFactory {

	/**
	 * Set once by the constructor and never null afterwards.
	 */
	private WorkingSetBuilder workingSetBuilder;
	private final String REPORTING_RR11_DELETED_BASE_URI = "/rm/reporting-rr11/deleted";
	/**
	 * The deleted-requirement, deleted-collection and configuration suffixes are matched with
	 * endsWith in getReportingTypeByUri, so the request URL must end exactly with one of them.
	 */
	private final String REPORTING_RR11_DELETED_REQUIREMENT_URI = "/rm/reporting-rr11/deleted/requirement";
	private final String REPORTING_RR11_DELETED_REQUIREMENT_COLLECTION_URI = "/rm/reporting-rr11/deleted/requirementCollection";
	private final String REPORTING_RR11_CONFIGURATION = "/rm/reporting-rr11/getConfiguration";

	/**
	 * A null builder is logged and rejected with an InternalException before the field is set.
	 */
	public ReportingProcessorFactory(WorkingSetBuilder workingSetBuilder) {

		// Parameter validation
		if (workingSetBuilder == null) {
			LogSystem.error(this.getClass(), "Unable to create the factory because workingSetBuilder is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "workingSetBuilder is invalid");
		}

		this.workingSetBuilder = workingSetBuilder;

	}

	/**
	 * The reporting type is resolved first, so an unsupported Accept header or an unknown URL
	 * fails with an HttpException before any processor set is built. The utility then chooses
	 * among the set's processors using details and headers.
	 */
	public ReportingProcessor getProcessor(KeyValueStore<String, String> details, KeyValueStore<String, String> headers,
			KeyValueStore<String, String> params) {

		ReportingProcessor processor = null;
		ReportingProcessorFactoryUtils<ReportingProcessor> factoryUtils = new ReportingProcessorFactoryUtils<ReportingProcessor>();
		ReportingType resourceType = getReportingType(details, headers, params);

		switch (resourceType) {
		case RR11DeletedRequirement:
			processor = factoryUtils.getProcessor(details, headers, getRR11DeletedRequirementProcessors());
			break;
		case RR11DeletedRequirementCollection:
			processor = factoryUtils.getProcessor(details, headers, getRR11DeletedRequirementCollectionProcessors());
			break;
		case RR11QueryBase:
			processor = factoryUtils.getProcessor(details, headers, getRR11QueryBaseProcessors());
			break;
		case RR11Configuration:
			processor = factoryUtils.getProcessor(details, headers, getRR11ConfigurationProcessor());
			break;
		// Any ReportingType value without a case above is rejected with an OslcException instead
		// of returning a null processor.
		default:
			LogSystem.error(ResourceProcessorFactory.class, "Unable to create a request processor for resource type <{0}>",
					resourceType);
			throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION, "Unable to create a request processor for resource type <"
					+ resourceType + ">");
		}

		return processor;
	}

	//
	// region Processors
	//

	private Set<ReportingProcessor> getRR11DeletedRequirementProcessors() {
		// Each processor-set method builds a new LinkedHashSet holding one new processor on every
		// call. getProcessor therefore creates these processors twice: once for the media-type
		// union and once for selection.
		Set<ReportingProcessor> processors = new LinkedHashSet<ReportingProcessor>();
		processors.add(new RR11DeletedProcessor(workingSetBuilder, OslcResource.ResourceType.Requirement));
		return processors;
	}

	private Set<ReportingProcessor> getRR11DeletedRequirementCollectionProcessors() {
		Set<ReportingProcessor> processors = new LinkedHashSet<ReportingProcessor>();
		// Both deleted sets use the same processor class and differ only in the OSLC resource type
		// passed in.
		processors.add(new RR11DeletedProcessor(workingSetBuilder, OslcResource.ResourceType.RequirementCollection));
		return processors;
	}

	private Set<ReportingProcessor> getRR11QueryBaseProcessors() {
		Set<ReportingProcessor> processors = new LinkedHashSet<ReportingProcessor>();
		processors.add(new RR11QueryBaseProcessor(workingSetBuilder));
		return processors;
	}

	private Set<ReportingProcessor> getRR11ConfigurationProcessor() {
		Set<ReportingProcessor> processors = new LinkedHashSet<ReportingProcessor>();
		processors.add(new RR11ConfigurationProcessor());
		return processors;
	}

	//
	// region Methods
	//

	private ReportingType getReportingType(KeyValueStore<String, String> details, KeyValueStore<String, String> headers,
			KeyValueStore<String, String> params) {

		// A TreeSet merges and sorts the media types of all four sets, so duplicates collapse and
		// the not-acceptable error lists them in order. The Accept check runs against this union,
		// not against the processors for the URL's type.
		Set<String> allSupportedResourceMimeTypes = new TreeSet<String>();
		for (ReportingProcessor processor : getRR11DeletedRequirementProcessors()) {
			allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
		}
		for (ReportingProcessor processor : getRR11DeletedRequirementCollectionProcessors()) {
			allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
		}
		for (ReportingProcessor processor : getRR11QueryBaseProcessors()) {
			allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
		}
		for (ReportingProcessor processor : getRR11ConfigurationProcessor()) {
			allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
		}

		// The Accept header is looked up by its lowercase name
		ReportingType reportingType = null;
		String acceptHeader = headers.getValue("accept");
		Set<String> mimeTypes = RequestUtils.getMediaTypes(acceptHeader);
		// The first parsed Accept media type found in the union ends the loop. An unknown URL then
		// throws a bad-request HttpException from getReportingTypeByUri instead of the
		// not-acceptable error below.
		for (String mimeType : mimeTypes) {
			if (allSupportedResourceMimeTypes.contains(mimeType)) {
				reportingType = getReportingTypeByUri(details);
				break;
			}
		}

		if (reportingType == null) {
			LogSystem.error(ResourceShapeProcessorFactory.class, "Unable to find request mime types <{0}> in known mime type list <{1}>",
					mimeTypes, allSupportedResourceMimeTypes);
			throw new HttpException(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE, mimeTypes, allSupportedResourceMimeTypes);
		}

		return reportingType;
	}

	private ReportingType getReportingTypeByUri(KeyValueStore<String, String> details) {
		ReportingType reportingType = null;
		String uri = details.getValue(WebConstants.HttpParameter.requestUrl.name());

		if (uri != null) {
			// Every check is an exact suffix match, so the requirement and collection paths cannot
			// both match. A URL with anything after a suffix, such as
			// '/rm/reporting-rr11/queryBase/1', matches nothing; it is rejected as a bad uri, as
			// is a null URL.
			if (uri.endsWith(REPORTING_RR11_DELETED_REQUIREMENT_URI)) {
				reportingType = ReportingType.RR11DeletedRequirement;
			} else if (uri.endsWith(REPORTING_RR11_DELETED_REQUIREMENT_COLLECTION_URI)) {
				reportingType = ReportingType.RR11DeletedRequirementCollection;
			} else if (uri.endsWith("/rm/reporting-rr11/queryBase")) {
				reportingType = ReportingType.RR11QueryBase;
			} else if (uri.endsWith(REPORTING_RR11_CONFIGURATION)) {
				reportingType = ReportingType.RR11Configuration;
			}
		}

		if (reportingType == null) {
			LogSystem.error(this.getClass(), "Unable to determine the reporting resource type because the uri <{0}> is invalid.", uri);
			throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, "uri");
		}

		return reportingType;
	}

	//
	// endregion Methods
	//

}
