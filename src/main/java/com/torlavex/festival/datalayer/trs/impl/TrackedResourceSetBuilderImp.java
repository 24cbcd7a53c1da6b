package com.torlavex.festival.datalayer.trs.impl;

import com.torlavex.festival.datalayer.trs.TRSDataSource;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.configuration.ReloadConfigurationEvent;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * Acts only on configuration and context-closed events and ignores every other application event.
 * Every data method delegates to the TRS data source created when configuration is read.
 */
public class TrackedResourceSetBuilderImp implements TrackedResourceSetBuilder, ApplicationListener<ApplicationEvent> {
	
	// Logger used to log debug messages and configuration settings
	protected final Logger logger = LogManager.getLogger(getClass());
	
	// Stores the flag to enable or disable the tracked resource set support
	private boolean isTrsEnabled;
	
	// Stores the page size used to break up base feed and change log feed results
	// into smaller pages
	private int pageSize =  Integer.MAX_VALUE;
	
	// Stores the scheduler used to compact the base set
	private TRSCompactBaseSetScheduler scheduler;
	
	// Constants for paths
	public static final String TRS_RESOURCE_SET_URI_FRAGMENT = "/rm/trs";
	/**
	 * Appended after the base URI and version, e.g. baseUri + "/rm/trs" + version + "/base".
	 */
	public static final String TRS_BASE_URI_FRAGMENT = "/base";
	public static final String TRS_CHANGE_LOG_URI_FRAGMENT = "/changelog";
	
	private TRSDataSource trsDataSource;
	
	/**
	 * This method waits for the Spring application to read in property values.
	 * A Spring event is set to wait for when the properties have been read in so the
	 * properties wont be null.  We take this opportunity to set the tracked resource set
	 * values.
	 * @param event indicates which event triggered this method
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		
		// Runs on the initial load and on every reload, re-reading the enabled flag and page size
		// each time. The scheduler is created only once. A reload therefore neither applies new
		// schedule settings to a running scheduler nor stops it when TRS is disabled.
		if ((event instanceof InitialConfigurationEvent) || (event instanceof ReloadConfigurationEvent)) {
			Configuration configuration = ConfigurationImpl.getInstance();
			
			isTrsEnabled = configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.TRS_ENABLE);
			pageSize = configuration.getIntegerProperty(ConfigurationDefinition.IntegerProperty.TRS_PAGE_SIZE);
			
			// Verify the scheduler has not already been instantiated
			if (isTrsEnabled && (scheduler == null)) {
				initTrsCompactBaseScheduler();
			}
			
			//instantiate the tracked resource set data source
			trsDataSource = new TRSDerbyDAO();
			// A new data source is created and initialized on every configuration event, reloads
			// included, whether or not TRS is enabled. The scheduler, started above, reaches it
			// only through compactBaseSet, no earlier than one check interval after starting.
			trsDataSource.init();
			
			if (logger.isInfoEnabled()) {
				logger.info("Setting the tracked resource set values to: " + toString());
			}
			
		} else if (event instanceof ContextClosedEvent) {
			
			// The scheduler stops at its next check rather than at once.
			if (scheduler != null) {
				scheduler.setRunning(false);
			}
			
			trsDataSource.shutDown();
		}
	}
	
	/**
	 * Reads in the configuration settings for the compact base set scheduler and creates
	 * a new instance.  It is only instantiated if tracked resource set support has been enabled.
	 */
	private void initTrsCompactBaseScheduler() {
		
		Configuration configuration = ConfigurationImpl.getInstance();
		KeyValueStore<String, String> compactBaseSetScheduleEvents = configuration.getTrsCompactBaseSetSchedule();
		Integer compactBaseSetDeleteEventEligibleAge = configuration.getTrsChangeLogEventMinAge();
		
		// This builder is the scheduler's target, so each compaction uses whichever data source is
		// current at that moment.
		scheduler = new TRSCompactBaseSetScheduler(this);
		// A null schedule or null age leaves the scheduler's empty schedule or 14-day default in
		// place.
		scheduler.setScheduleEvents(compactBaseSetScheduleEvents);
		scheduler.setDeleteEventEligibleAge(compactBaseSetDeleteEventEligibleAge);
		
		Thread t = new Thread(scheduler, "TRSCompactBaseSetScheduler");
		// Daemon, so a scheduler still sleeping cannot keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		
		if (logger.isInfoEnabled()) {
			logger.info("Starting the TRS compact base set scheduler.");
		}
	}
	
	/**
	 * Get whether the TRS feature has been enabled or not
	 */
	public boolean isTrsEnabled() {
		return isTrsEnabled;
	}

	/**
	 * Retrieves the page size that should be used for TRS page items
	 * @return number of max items per page
	 */
	public int getPageSize() {
		// Integer.MAX_VALUE until the first configuration event, in effect a single page.
		return pageSize;
	}
	
	/**
	 * Constructs the URI of the tracked resource set.
	 * @param baseUri the base application URI
	 * @param version the REST version to associate to the TRS resource set
	 * @return the URI that references the TRS resource set 
	 */
	public String getResourceSetUri(String baseUri, String version) {
		// version is appended with no separator, so it must carry its own leading slash; e.g.
		// "/v1" gives baseUri + "/rm/trs/v1".
		return baseUri + TRS_RESOURCE_SET_URI_FRAGMENT + version;
	}
	
	/**
	 * Constructs the URI that represents the tracked resource set base.
	 * @param baseUri the base application URI
	 * @param version the REST version to associate to the TRS resource set
	 * @return the URI that references the TRS base 
	 */
	public String getBaseUri(String baseUri, String version) {
		return baseUri + TRS_RESOURCE_SET_URI_FRAGMENT + version + TRS_BASE_URI_FRAGMENT;
	}
	
	/**
	 * Constructs the URI that represents the tracked resource set change log.
	 * @param baseUri the base application URI
	 * @param version the REST version to associate to the TRS resource set
	 * @return the URI that references the TRS change log 
	 */
	public String getChangeLogUri(String baseUri, String version) {
		return baseUri + TRS_RESOURCE_SET_URI_FRAGMENT + version + TRS_CHANGE_LOG_URI_FRAGMENT;
	}
	
	/**
	 * Creates a TRS change log event.
	 * @param trsChangeLogEventData The data required to populate a TRS change log event.
	 */
	public int addChangeLogEvent(TRSChangeLogEventData trsChangeLogEventData) {
		// The early return below hands back 0 and writes nothing to the data source. Every other
		// event is stored with its sequence id, and the data source's result is returned.
		String uri = trsChangeLogEventData.getResourceUri();
		String changeTypeId = trsChangeLogEventData.getChangeTypeId();
		
		// Ignore DELETE events for URIs ending with -A.
		// All other cases are processed as usual
		if (uri.endsWith("-A") && BaseDataChange.ChangeType.DELETE.getId().equals(changeTypeId)) {
			return 0;
		}
		
		long sequenceId = trsChangeLogEventData.getSequenceId();
		
		//add the change log event
		return trsDataSource.addChangeLogEvent(uri, changeTypeId, sequenceId);
	}
	
	/**
	 * Unlike addChangeLogEvent, this passes the matching condition instead of a resource URI and
	 * applies no "-A" DELETE filtering. The data source decides which resources the condition
	 * covers.
	 */
	public int addChangeLogEventByMatchingUri(TRSChangeLogEventData trsChangeLogEventData) {
		String changeTypeId = trsChangeLogEventData.getChangeTypeId();
		String matchingUri = trsChangeLogEventData.getMatchingCondition();
		long sequenceId = trsChangeLogEventData.getSequenceId();
		
		return trsDataSource.addChangeLogEventByMatchingUri(changeTypeId, matchingUri, sequenceId);
	}

	/**
	 * Returns a limited set of change log events since the last change log event.
	 * @param maxResults the max results of change log events to return
	 * @return the list of change log events given the actual number of results
	 */
	public List<TRSChangeLogEvent> getChangeLogEvents(int maxResults) {
		List<TRSChangeLogEvent> changeLogEvents = trsDataSource.getChangeLogEvents(maxResults);
		
		return changeLogEvents;
	}
	
	/**
	 * Returns a subset of change log events between the max and min values as specified by
	 * the TRS client.
	 * @param maxEventId indicates the most recent change event retrieved by the client
	 * @param minEventId indicates the minimum change event id that must be retrieved
	 * @return the list of change log events within the defined event id range
	 */
	public List<TRSChangeLogEvent> getChangeLogEvents(long maxEventId, long minEventId) {
		
		List<TRSChangeLogEvent> changeLogEvents = trsDataSource.getChangeLogEvents(maxEventId, minEventId);
		
		return changeLogEvents;
	}
	
	/**
	 * Retrieves the maximum change log event id from the TRS data source.
	 * @return the most recent id that references the latest change log event that has been registered
	 */
	public long getMaxChangeLogEventId() {
		
		long maxEventId = trsDataSource.getMaxChangeLogEventId();
		
		return maxEventId;
	}
	
	/**
	 * Returns a subset of the latest base resources that are currently in the system.
	 * @param maxResults the maximum number of results that should be returned
	 * @return the base resources up to the maximum result count value
	 */
	public List<TRSBaseResource> getBaseResources(int maxResults) {
		
		List<TRSBaseResource> baseResources = trsDataSource.getBaseResources(maxResults);
		
		return baseResources;
	}
	
	/**
	 * Returns a subset of base resources between the max and min values as specified by
	 * the TRS client.
	 * @param maxResourceId indicates the most recent change log event id used by the client
	 * @param minResourceId indicates the minimum base resource id that must be retrieved
	 * @return the list of base resources within the defined resource id range
	 */
	public List<TRSBaseResource> getBaseResources(long maxResourceId, long minResourceId) {
		
		List<TRSBaseResource> baseResources = trsDataSource.getBaseResources(maxResourceId, minResourceId);
		
		return baseResources;
	}
	
	/**
	 * Retrieves the maximum base resource id from the TRS data source.
	 * @return the most recent id that references the latest base resource event that has been registered
	 */
	public long getMaxBaseResourceId() {
	
		long maxBaseResourceId = trsDataSource.getMaxBaseResourceId();
		
		return maxBaseResourceId;
	}
	
	/**
	 * Retrieves the lowest event id being cut off when the compact base set feature runs.
	 */
	public long getCutOffEventId() {
		
		long cutOffEventId = trsDataSource.getCutOffEventId();
		
		return cutOffEventId;
	}
	
	/**
	 * Retrieves the lowest change event urn being cut off when the compact base set feature runs.
	 */
	public String getCutOffEventUrn() {
		
		String cutOffEventUrn = trsDataSource.getCutOffEventUrn();
		
		return cutOffEventUrn;
	}
	
	/**
	 * Returns a list of base uris that match the specified filtering criteria. 
	 * @param baseUri the base uri filtering criteria
	 * @return the list of matching resources 
	 */
	public List<String> getExtantUrns(String baseUri) {
		return trsDataSource.getExtantUrns(baseUri);
	}
	
	/**
	 * Compacts the base set through the TRS data source.
	 * @param compactBaseSetMinEventAge the minimum age in minutes of events eligible for compaction
	 */
	public void compactBaseSet(int compactBaseSetMinEventAge) {
		// Called by the scheduler thread, not the request path; the age is in minutes.
		trsDataSource.compactBaseSet(compactBaseSetMinEventAge);
	}
	
	/**
	 * Generates a printable version of the tracked resource set builder
	 */
	@Override
	public String toString() {
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("enabled=[" + isTrsEnabled + "]");
		buf.append(", page size=[" + pageSize + "]");
		
		buf.append(", scheduler=[" + ((scheduler == null) ? "N/A" : scheduler.toString()) + "]");
		
		return buf.toString();
	}

	/**
	 * Answered by the data source alone, without consulting isTrsEnabled.
	 */
	@Override
	public boolean projectAreaExistsInFeed(String projectAreaUri) {
		return trsDataSource.projectAreaExistsInFeed(projectAreaUri);
		
	}
}
