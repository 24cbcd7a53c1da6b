/*
 * Chooses the query processor that handles an incoming query request. getProcessor first calls
 * getQueryType, which gathers the media types of every query processor, checks the Accept header
 * against them and then maps the request URL to a QueryType. The processor set for that type is
 * then passed, with details and headers, to OslcProcessorFactoryUtils, which makes the final pick.
 * The six collaborators given to the constructor are kept for the factory's lifetime and handed to
 * each processor it creates.
 */
package com.torlavex.dwa.web.mvc.model.processor.factory;

import com.torlavex.dwa.web.mvc.model.processor.factory.util.OslcProcessorFactoryUtils;
import com.torlavex.dwa.web.mvc.model.processor.oslc.QueryServiceProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.QueryServiceProcessor.QueryType;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2QueryDatabaseProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2QueryProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2QueryReportingRequirementCollectionProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.v2.OslcV2QueryReportingRequirementProcessor;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class QueryProcessorFactory {

	/**
	 * Set once by the constructor and never null afterwards; linkQueryBuilder goes only to the
	 * database processors, and workingSetBuilder only to the reporting ones.
	 */
	private RmView rmView;
	private RmREST rmRest;
	private RmOSLC rmOslc;
	private RmCore rmCore;
	private LinkQueryBuilder linkQueryBuilder;
	private WorkingSetBuilder workingSetBuilder;

	/**
	 * Checks the six dependencies in the order below, so the first null one is the one logged and
	 * named in the InternalException; nothing is assigned until every check passes.
	 */
	public QueryProcessorFactory(RmView rmView, RmOSLC rmOslc, RmREST rmRest, RmCore rmCore, LinkQueryBuilder linkQueryBuilder,
			WorkingSetBuilder workingSetBuilder) {

		// Parameter validation
		if (rmView == null) {
			LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because rmView is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmView is invalid");
		}

		if (rmRest == null) {
			LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because rmRest is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmRest is invalid");
		}

		if (rmOslc == null) {
			LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because rmOslc is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmOslc is invalid");
		}

		if (rmCore == null) {
			LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because rmCore is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "rmCore is invalid");
		}

		if (linkQueryBuilder == null) {
			LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because linkQueryBuilder is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "linkQueryBuilder is invalid");
		}

		if (workingSetBuilder == null) {
			LogSystem.error(ResourceProcessorFactory.class, "Unable to create the factory because workingSetBuilder is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "workingSetBuilder is invalid");
		}

		this.rmView = rmView;
		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.rmOslc = rmOslc;
		this.linkQueryBuilder = linkQueryBuilder;
		this.workingSetBuilder = workingSetBuilder;

	}

	/**
	 * The query type is resolved first, so an unsupported Accept header or an unknown URL fails
	 * with an HttpException before any processor set is built.
	 */
	public QueryServiceProcessor getProcessor(KeyValueStore<String, String> details, KeyValueStore<String, String> headers,
			KeyValueStore<String, String> params) {

		QueryServiceProcessor processor = null;
		OslcProcessorFactoryUtils<QueryServiceProcessor> factoryUtils = new OslcProcessorFactoryUtils<QueryServiceProcessor>();
		QueryType resourceType = getQueryType(details, headers, params);

		switch (resourceType) {
		case QueryDatabaseRequirement:
			processor = factoryUtils.getProcessor(details, headers, getQueryDatabaseRequirementProcessors());
			break;
		case QueryDatabaseRequirementCollection:
			processor = factoryUtils.getProcessor(details, headers, getQueryDatabaseRequirementCollectionProcessors());
			break;
		case QueryReportingRequirement:
			processor = factoryUtils.getProcessor(details, headers, getQueryReportingRequirementProcessors());
			break;
		case QueryReportingRequirementCollection:
			processor = factoryUtils.getProcessor(details, headers, getQueryReportingRequirementCollectionProcessors());
			break;
		case QueryService:
			processor = factoryUtils.getProcessor(details, headers, getQueryServiceProcessors());
			break;
		// Any QueryType value without a case above is rejected with an OslcException instead of
		// returning a null processor.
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

	private Set<QueryServiceProcessor> getQueryServiceProcessors() {
		// Each processor-set method builds a new LinkedHashSet holding one new processor on every
		// call. getProcessor therefore creates processors twice: once for the media-type union and
		// once for selection.
		Set<QueryServiceProcessor> processors = new LinkedHashSet<QueryServiceProcessor>();
		processors.add(new OslcV2QueryProcessor(rmRest, rmOslc, rmCore, rmView, QueryServiceProcessor.QueryType.QueryService));
		return processors;
	}

	private Set<QueryServiceProcessor> getQueryDatabaseRequirementProcessors() {
		Set<QueryServiceProcessor> processors = new LinkedHashSet<QueryServiceProcessor>();
		processors.add(new OslcV2QueryDatabaseProcessor(rmRest, rmOslc, rmCore, rmView, OslcResource.ResourceType.Requirement,
				QueryServiceProcessor.QueryType.QueryDatabaseRequirement, linkQueryBuilder));
		return processors;
	}

	private Set<QueryServiceProcessor> getQueryDatabaseRequirementCollectionProcessors() {
		Set<QueryServiceProcessor> processors = new LinkedHashSet<QueryServiceProcessor>();
		processors.add(new OslcV2QueryDatabaseProcessor(rmRest, rmOslc, rmCore, rmView, OslcResource.ResourceType.RequirementCollection,
				QueryServiceProcessor.QueryType.QueryDatabaseRequirementCollection, linkQueryBuilder));
		return processors;
	}

	private Set<QueryServiceProcessor> getQueryReportingRequirementProcessors() {
		Set<QueryServiceProcessor> processors = new LinkedHashSet<QueryServiceProcessor>();
		processors.add(new OslcV2QueryReportingRequirementProcessor(rmRest, rmOslc, rmCore, rmView,
				QueryServiceProcessor.QueryType.QueryDatabaseRequirement, workingSetBuilder));
		return processors;
	}

	private Set<QueryServiceProcessor> getQueryReportingRequirementCollectionProcessors() {
		Set<QueryServiceProcessor> processors = new LinkedHashSet<QueryServiceProcessor>();
		processors.add(new OslcV2QueryReportingRequirementCollectionProcessor(rmRest, rmOslc, rmCore, rmView,
				QueryServiceProcessor.QueryType.QueryDatabaseRequirementCollection, workingSetBuilder));
		return processors;
	}

	//
	// region Methods
	//

	private QueryType getQueryType(KeyValueStore<String, String> details, KeyValueStore<String, String> headers,
			KeyValueStore<String, String> params) {

		// A TreeSet merges and sorts the media types of all five sets, so a type shared by several
		// processors appears once and the error lists them in order. The Accept check runs against
		// this union, not against the processors for the URL's type; that narrower match is left
		// to the utility.
		Set<String> allSupportedResourceMimeTypes = new TreeSet<String>();
		for (QueryServiceProcessor processor : getQueryServiceProcessors()) {
			allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
		}
		for (QueryServiceProcessor processor : getQueryDatabaseRequirementProcessors()) {
			allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
		}
		for (QueryServiceProcessor processor : getQueryDatabaseRequirementCollectionProcessors()) {
			allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
		}
		for (QueryServiceProcessor processor : getQueryReportingRequirementProcessors()) {
			allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
		}
		for (QueryServiceProcessor processor : getQueryReportingRequirementCollectionProcessors()) {
			allSupportedResourceMimeTypes.addAll(processor.getSupportedMimeTypes());
		}

		// The Accept header is looked up by its lowercase name
		QueryType resourceType = null;
		String acceptHeader = headers.getValue("accept");
		// The first parsed Accept media type found in the union ends the loop, and from then on
		// the URL alone decides the type.
		Set<String> mimeTypes = RequestUtils.getMediaTypes(acceptHeader);
		for (String mimeType : mimeTypes) {
			if (allSupportedResourceMimeTypes.contains(mimeType)) {
				// A URL that matches no query path throws a bad-request HttpException here, so
				// that error takes precedence over the not-acceptable one below.
				resourceType = getQueryTypeByUri(details);
				break;
			}
		}

		// Still null only when no parsed Accept media type is supported; an empty parsed set also
		// ends here.
		if (resourceType == null) {
			LogSystem.error(ResourceShapeProcessorFactory.class, "Unable to find request mime types <{0}> in known mime type list <{1}>",
					mimeTypes, allSupportedResourceMimeTypes);
			throw new HttpException(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE, mimeTypes, allSupportedResourceMimeTypes);
		}

		return resourceType;
	}

	private QueryType getQueryTypeByUri(KeyValueStore<String, String> details) {
		QueryType resourceType = null;
		// A missing requestUrl leaves the type null, and it is then reported below as a bad uri.
		String uri = details.getValue(WebConstants.HttpParameter.requestUrl.name());

		if (uri != null) {
			// These two database paths use exact suffix matches.
			// '/rm/oslc/query/requirementCollection' does not end with
			// '/rm/oslc/query/requirement', so the two checks cannot overlap.
			if (uri.endsWith("/rm/oslc/query/requirement")) {
				resourceType = QueryServiceProcessor.QueryType.QueryDatabaseRequirement;
			} else if (uri.endsWith("/rm/oslc/query/requirementCollection")) {
				resourceType = QueryServiceProcessor.QueryType.QueryDatabaseRequirementCollection;
			} else if (uri.contains("/rm/oslc/query/reporting-rr11/requirementCollection")) {
				resourceType = QueryServiceProcessor.QueryType.QueryReportingRequirementCollection;
			} else if (uri.contains("/rm/oslc/query/reporting-rr11/requirement")) {
				resourceType = QueryServiceProcessor.QueryType.QueryReportingRequirement;
			} else if (uri.endsWith("/rm/oslc/query")) {
				resourceType = QueryServiceProcessor.QueryType.QueryService;
			} else if (uri.contains("/rm/oslc/query/urn")) {				
				resourceType = QueryServiceProcessor.QueryType.QueryService;
			}
		}

		if (resourceType == null) {
			LogSystem.error(QueryProcessorFactory.class, "Unable to determine the query resource type because the uri <{0}> is invalid.", uri);
			throw new HttpException(HttpException.Reason.BAD_REQUEST_PART, "uri");
		}

		return resourceType;

	}

	//
	// endregion Methods
	//

}
