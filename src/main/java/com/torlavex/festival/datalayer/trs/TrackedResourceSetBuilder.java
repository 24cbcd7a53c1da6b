package com.torlavex.festival.datalayer.trs;

import com.torlavex.festival.datalayer.trs.impl.TRSBaseResource;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEvent;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEventData;

import java.util.List;

/**
 * Tracked Resource Set (TRS) builder.
 */
public interface TrackedResourceSetBuilder {

    /**
     * Indicate if TRS is enabled.
     * @return <code>true</code> if enabled, otherwise <code>false</code>
     */
    public boolean isTrsEnabled();

    /**
     * Get the page size.
     * @return the page size
     */
    public int getPageSize();

    /**
     * Get the <trs:trackedResourceSet> element URI.
     * @param projectAreaId
     * @param componentId (optionally null)
     * @return trs resource set URI
     */
    public String getResourceSetUri(String projectAreaId, String componentId);

    /**
     * Get the <trs:base> element URI.
     * @param projectAreaId
     * @param componentId (optionally null)
     * @return trs base URI
     */
    public String getBaseUri(String projectAreaId, String componentId);

    /**
     * Get the <trs:changeLog> element URI
     * @param projectAreaId
     * @param componentId (optionally null)
     * @return trs change log URI
     */
    public String getChangeLogUri(String projectAreaId, String componentId);

    /**
     * Add TRS change event.
     * @param changeLogEventData
     */
    public int addChangeLogEvent(TRSChangeLogEventData changeLogEventData);

    /**
     * Add TRS change event based on a matching URI condition, potentially for several change events
     * @param changeLogEventData
     */
    public int addChangeLogEventByMatchingUri(TRSChangeLogEventData changeLogEventData);

    /**
     * Get <trs:change> elements.
     * @param pageNumber
     * @return list of change events
     */
    public List<TRSChangeLogEvent> getChangeLogEvents(int pageNumber);

    /**
     * Get <trs:change> elements.
     * @param fromEventId
     * @param toEventId
     * @return list of change events
     */
    public List<TRSChangeLogEvent> getChangeLogEvents(long fromEventId, long toEventId);

    /**
     * Get the maximum change event id.
     * @return the maximum change event id
     */
    public long getMaxChangeLogEventId();

    /**
     * Get <trs:base> elements.
     * @param pageNumber
     * @return list of base resources
     */
    public List<TRSBaseResource> getBaseResources(int pageNumber);

    /**
     * Get <trs:base> elements.
     * @param fromId
     * @param toId
     * @return list of base resources
     */
    public List<TRSBaseResource> getBaseResources(long fromId, long toId);

    /**
     * Get the maximum base resource set id.
     * @return the maximum base resource set id
     */
    public long getMaxBaseResourceId();

    /**
     * Get the cutoff event id.
     * @return cutoff event id
     */
    public long getCutOffEventId();

    /**
     * Gets the existing cutoff event.
     * @return the cutoff
     */
    public String getCutOffEventUrn();

    /**
     * Lookup the URNs for the specified project area
     * @param projectAreaId
     * @return List<String>
     */
    public List<String> getExtantUrns(String projectAreaId);

    /**
     * Compact base set.
     * @param pageSize
     */
    public void compactBaseSet(int pageSize);
    
    /**
     * Check for the existence of the specified project area in the TRS feed.
     * @param projectAreaId
     * @return boolean (true if projectAreaId exists)
     */
    public boolean projectAreaExistsInFeed(String projectAreaId);  

}
