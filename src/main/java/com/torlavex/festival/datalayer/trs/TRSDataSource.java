package com.torlavex.festival.datalayer.trs;

import com.torlavex.festival.datalayer.trs.impl.TRSBaseResource;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEvent;

import java.util.List;

/**
 * TRS data source.
 */
public interface TRSDataSource {

    /**
     * Called before any other method of the data source.
     */
    public void init();

    public void shutDown();

    /**
     * Returns an int count from the insert; the command classes log it as the number of events
     * inserted.
     */
    public int addChangeLogEvent(String resourceUri, String changeTypeId, long sequenceId);

    public int addChangeLogEventByMatchingUri(String changeTypeId, String matchingUri, long sequenceId);

    public List<TRSChangeLogEvent> getChangeLogEvents(int pageNumber);

    public List<TRSChangeLogEvent> getChangeLogEvents(long fromEventId, long toEventId);

    public long getMaxChangeLogEventId();

    public List<TRSBaseResource> getBaseResources(int pageNumber);

    public List<TRSBaseResource> getBaseResources(long fromId, long toId);

    public long getMaxBaseResourceId();

    public long getCutOffEventId();

    public String getCutOffEventUrn();

    /**
     * Takes a boxed Long, so callers may pass null.
     */
    public int setCutOffEventId(Long eventId);

    /**
     * The page size sets how many base resources are handled per step of the compaction.
     */
    public void compactBaseSet(int pageSize);

    /**
     * Lookup the URNs for the specified componentId
     * @param componentId
     * @return List<String>
     */
    public List<String> getExtantUrns(String componentId);
    
    /**
     * Check for the existence of the specified project area in the TRS feed.
     * @param componentId
     * @return boolean (true if the project area exists)
     */
    public boolean projectAreaExistsInFeed(String componentId);

}
