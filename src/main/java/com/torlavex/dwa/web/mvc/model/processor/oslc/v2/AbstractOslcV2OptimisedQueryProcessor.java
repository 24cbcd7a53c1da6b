package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.QueryServiceProcessor;
import com.torlavex.dwa.web.mvc.model.query.DoorsProperties;
import com.torlavex.dwa.web.mvc.model.query.DoorsQueryWriter;
import com.torlavex.dwa.web.mvc.model.query.Properties;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilder;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datalayer.workingset.impl.WorkingSetData;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.DateTimeUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.StringUtils;

/**
 * OSLC v2.0 based optimised query service handler.  This is the starting point to handle an
 * OSLC v2.0 query request (GET Request method on Service Provider).
 * 
 */
public abstract class AbstractOslcV2OptimisedQueryProcessor extends AbstractOslcRequestProcessor implements QueryServiceProcessor
{
	/**
	 * The filter is matched against this exact text, so spacing, quoting and attribute name must
	 * agree with what the query writer emits.
	 */
	protected final String LAST_MODIFIED_TIME = "attribute=\"Last Modified Time\" value=";
	protected final String START_FILTER_TAG = "<";
	protected final String END_FILTER_TAG = "/>";
	private WorkingSetBuilder workingSetBuilder;


	
	/**
	 * @param rmRest Remote rest API impl
	 * @param rmOslc Remote OSLC API impl
	 * @param rmCore Remote user/project/module API impl
	 * @param rmView Remote view API impl
	 * @param queryType Query type
	 */
	public AbstractOslcV2OptimisedQueryProcessor(RmREST rmRest,
											RmOSLC rmOslc,
											RmCore rmCore,
											RmView rmView,
											QueryType queryType)
	{
		// Without a builder, any filter carrying a last modified condition that survives the
		// published-date check will fail on the working set lookup.
		this(rmRest, rmOslc, rmCore, rmView, queryType, null /* workingSet */);
	}

	/**
	 * @param rmRest Remote rest API impl
	 * @param rmOslc Remote OSLC API impl
	 * @param rmCore Remote user/project/module API impl
	 * @param rmView Remote view API impl
	 * @param queryType Query type
	 * @param workingSetBuilder workingset impl
	 */
	public AbstractOslcV2OptimisedQueryProcessor(RmREST rmRest,
			RmOSLC rmOslc,
			RmCore rmCore,
			RmView rmView,
			QueryType queryType,
			WorkingSetBuilder workingSetBuilder)
	{
		super(rmRest, rmOslc, rmCore, rmView);
		this.workingSetBuilder = workingSetBuilder;
	}
	
	/**
	 * Gets the set of supported request methods
	 * @see com.torlavex.dwa.web.mvc.model.RequestProcessor#getSupportedRequestMethods()
	 * @return Set of methods
	 */
	public Set<String> getSupportedRequestMethods()
	{
		Set<String> supportedMethods = new HashSet<String>();
		supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
		// A fresh unmodifiable set each call, so callers cannot alter the advertised methods.
		Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
		return unmodifiedMethods;
	}
	
	/**
	 * Gets the set of supported mime types
	 * @see com.torlavex.dwa.web.mvc.model.RequestProcessor#getSupportedMimeTypes()
	 * @return Set of mime types
	 */
	public Set<String> getSupportedMimeTypes()
	{
		// TreeSet gives a stable sorted order for the advertised types.
		Set<String> supportedMimeTypes = new TreeSet<String>();
		supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
		Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
		return unmodifiedMimeTypes;
	}
	
	/**
	 * Get the Oslc version
	 * @return The version string
	 */
	public String getVersion()
	{
		return OslcVersion.V2.getVersion();
	}
	
	/**
	 * Get the workingset builder
	 * @return The builder
	 */
	protected WorkingSetBuilder getWorkingSetBuilder() {
		return workingSetBuilder;
	}
	
	/**
	 * Get the lastmodified timestamp from OslcQuery and returns the date string.
	 * 
	 * Returns null if the filter has no last modified time condition.
	 * 
	 * @param origFilter
	 * @return the date string (ISO8601 format)
	 */
	protected String getLastModifiedTimestamp(String origFilter) {
		
		if (origFilter == null || origFilter.trim().length() < 1) {
			return null;
		}
		int index = origFilter.indexOf(LAST_MODIFIED_TIME);
		if (index < 0) {
			return null; // ignore
		}
		
		// the value lies between the quotes after the attribute and before "/>"
		int lastModifiedEndIndex = origFilter.indexOf(END_FILTER_TAG, index);
		// Skips the opening quote after "value=" and stops one char before "/>", dropping the
		// closing quote; e.g. value="2020-01-01T00:00:00Z"/> yields 2020-01-01T00:00:00Z. Assumes
		// a quoted value and a "/>" after it, else indexOf gives -1 and substring throws.
		String lastModifiedDateStr = origFilter.substring(index
				+ LAST_MODIFIED_TIME.length() + 1, lastModifiedEndIndex
				- END_FILTER_TAG.length() + 1);
		return lastModifiedDateStr;
	}
	
	/**
	 * Run container query
	 * @param containerUri The container for the query
	 * @param urn The urn to query for
	 * @param specialisations The resource specialisations
	 * @param resourceType The resource type
	 * @param doorsQueryWriter The query writer holding the filter and requested properties
	 * @param configContext The configuration context
	 * @return Set of resources
	 */
	protected Set<OslcV2Resource> runContainerQuery(String containerUri,
											   TorlavexUrn urn,
											   Collection<OslcV2Resource.Specialisation> specialisations,
											   OslcResource.ResourceType resourceType,
							                   DoorsQueryWriter doorsQueryWriter,
							                   String configContext)
	{
		return runContainerQuery(containerUri, urn, specialisations, resourceType, doorsQueryWriter, configContext, false);
	}

	
	/**
	 * Run container query
	 * @param containerUri The container for the query
	 * @param urn The urn to query for
	 * @param specialisations The resource specialisations
	 * @param resourceType The resource type
	 * @param doorsQueryWriter The query writer holding the filter and requested properties
	 * @param configContext The configuration context
	 * @param ignoreOptedinError Whether to ignore opted-in errors
	 * @return Set of resources
	 */
	protected Set<OslcV2Resource> runContainerQuery(String containerUri,
											   TorlavexUrn urn,
											   Collection<OslcV2Resource.Specialisation> specialisations,
											   OslcResource.ResourceType resourceType,
							                   DoorsQueryWriter doorsQueryWriter,
							                   String configContext,
							                   boolean ignoreOptedinError)
	{

		OslcUriBuilder oslcUriBuilder = new OslcUriBuilder();
		String moduleUri = oslcUriBuilder.getResourceUri(urn.toUrnString());
		String filter = doorsQueryWriter.getQueryString();
		String reportingFilter = getReportingFilter(filter, moduleUri);
		OslcV2ResourceBuilder oslcV2ResourceBuilder = new OslcV2ResourceBuilder();
		OslcV2RequirementCollection requirementCollection = oslcV2ResourceBuilder.getRequirementCollectionForQuery(
				getRmCore(),
				getRmRest(), 
				getRmView(),
				urn,
				null,
				reportingFilter,
				specialisations,
				configContext,
				ignoreOptedinError);
		Set<String> uris = requirementCollection.getRequirementURLs();
		
		// Get the resources themselves.  page the set into 100 elements.
		int i = 0;
		// Insertion order is kept so resources come back in the order the collection listed them;
		// the page is cleared and reused after each flush.
		Set<String> page = new LinkedHashSet<String>(100);
		
		DoorsProperties properties = doorsQueryWriter.getProperties();
		// Properties may be null here; callers of getResources then get no attribute predicates
		// and outputAll false.
		Properties requiredAttrPredicates = (null == properties) ? null : properties;
		boolean outputAll = (null == properties) ? false : properties.outputAll();
		
		// LinkedHashSet keeps the paged results in query order while dropping duplicates.
		Set<OslcV2Resource> resources = new LinkedHashSet<OslcV2Resource>(uris.size());
		for (String uri : uris)
		{
			page.add(uri);
			// Flushes every 100 URIs and once more at the last URI, so a final partial page is not
			// lost; with 250 URIs the pages are 100, 100 and 50.
			if (++i % 100 == 0 || i == uris.size() )
			{
				resources.addAll(getResources(page,
						resourceType,
						specialisations,
						requiredAttrPredicates,
						outputAll,
						configContext,
						ignoreOptedinError));
				page.clear();
			}
		}
		
		// Runs after all pages are fetched and records every URI the collection returned, not only
		// those that resolved to resources.
		updateWorkingSetRequirementUris(containerUri, uris);
		
		return resources;
		
	}
	
	/**
	 * Adds a create requirement working set change for each requirement uri.
	 * @param containerUri
	 * @param requirementUris
	 */
	private void updateWorkingSetRequirementUris(String containerUri, Set<String> requirementUris)
	{
		// Needs a builder from the six-argument constructor; with null this throws as soon as the
		// set is non-empty.
		WorkingSetBuilder workingSetBuilder = getWorkingSetBuilder();
		WorkingSetData data = null;
		for (String uri : requirementUris)
		{
			data = new WorkingSetData(
						OslcResource.ResourceType.Requirement, 
						BaseDataChange.ChangeType.CREATE.getId(), 
						uri, 
						containerUri,
						null/*force change*/);
			if (LogSystem.isTraceEnabled(getClass()))
			{
				LogSystem.trace(getClass(), 
							"Adding working set create requirement data <{0}> for uri <{1}>", 
							new Object[]{data, uri});
			}
			workingSetBuilder.addWorkingSetChange(data);
		}
	}
	
	/**
	 * Get server side filter based on requested last modified time.
	 * 
	 * 1. Get the server side predicate mapping published date.  If this is newer than the last modified date, no filter is used.
	 * 2. Check if the module was added to the working set or modified after the requested date. If it is, no filter is used.
	 * 3. Otherwise return the last modified time condition from the original filter.
	 * 
	 * @param origFilter
	 * @param moduleUri
	 * @return the filter, or an empty string when no filtering applies
	 */
	private String getReportingFilter(String origFilter, String moduleUri)  {

		// An empty string, not null, means no server side filtering.
		if (origFilter == null || origFilter.trim().length() < 1) {
			return "";
		}
		int index = origFilter.indexOf(LAST_MODIFIED_TIME);
		if (index < 0) {
			return ""; // ignore
		}
		
		String lastModifiedDateStr = getLastModifiedTimestamp(origFilter);
		// Check for the published date 1st.
		String publishedDateStr = getRmCore().getPredicateMappingPublishedDate();
		// A predicate mapping published after the requested date may change how earlier data maps,
		// so the whole module is fetched rather than only newer changes.
		if (StringUtils.hasText(publishedDateStr) && StringUtils.hasText(lastModifiedDateStr)) {
			Date publishedDate = DateTimeUtils.getDateFromIso8601(publishedDateStr);
			Date lastModifiedDate = DateTimeUtils.getDateFromIso8601(lastModifiedDateStr);
			if (publishedDate != null && lastModifiedDate != null && publishedDate.after(lastModifiedDate)) {
				if (LogSystem.isDebugEnabled(getClass())) {
					LogSystem.debug(getClass(), "Skipping last modified time because the published date <{0}> is newer than the supplied date <{1}>.",
							new Object[] { publishedDateStr, lastModifiedDateStr });
				}
				return "";
			}
		}
		
		// now check working set
		if (StringUtils.hasText(lastModifiedDateStr)) {
			// A module that entered the working set or changed on or after the date must be
			// returned in full, so the date condition is dropped.
			boolean isModuleUpdatedAfterOrOnDate = getWorkingSetBuilder().isRequirementCollectionUpdatedAfterDate(moduleUri, lastModifiedDateStr);
			if (isModuleUpdatedAfterOrOnDate) { 
				if (LogSystem.isDebugEnabled(getClass())) {
					LogSystem.debug(getClass(), "Skipping last modified time because the module was added to the working set or modified after the supplied date <{0}>.",
							new Object[] { lastModifiedDateStr });
				}
				return "";
			}
		}
		
		// now search for "/>" and "<"
		int endIndex = origFilter.indexOf(END_FILTER_TAG, index);
		// Takes the whole element around the condition, from its nearest preceding "<" to the end
		// of "/>", so only that condition is sent to the server and any other filter parts are
		// left out.
		int startIndex = origFilter.lastIndexOf(START_FILTER_TAG, endIndex);
		String newFilter = origFilter.substring(startIndex , (endIndex + END_FILTER_TAG.length()));
		
		return newFilter;
	
	}

	
}
