package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

import java.util.List;

/**
 * A page of nodes returned for a tree view.
 *
 * @param <T> the type of node
 */
public interface NodeResults<T extends Node>
{
    /**
     * @return the view id the nodes were produced for
     */
    public AppliedViewId getAppliedViewId();

    /**
     * @return the nodes
     */
    public List<T> getNodes();

    /**
     * @return true if there are more nodes than returned
     */
    public boolean hasMoreNodes();

    /**
     * @return the estimated total number of nodes
     */
    public int getEstimatedTotalSize();
}
