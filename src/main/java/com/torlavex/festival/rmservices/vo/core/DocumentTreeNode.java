package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;

/**
 * Represents a node in the document tree i.e, can be a Project, Collection or Document.
 */
public interface DocumentTreeNode extends TreeNode {

    /**
     *
     * @return The index inside the baseline of this document tree node.
     */
    public BaselineIndexType getBaselineIndex();

    /**
     *
     * @return The number of baselines belonging to this document tree node.
     */
    public int getBaselineCount();

    /**
     * @return The timestamp of the last modification of an object belonging to the document.
     */
    public long getLastModifiedTimestamp();

    /**
     * @return Boolean value indicating whether a document is baselined/locked.
     */
    public boolean isBaselined();

    /**
     * @return Boolean value indicating whether a document is signable/unlocked.
     */
    public boolean isSignable();

    /**
     * @return Name of the baseline of this document.
     */
    public String getBaselineName();

    /**
     * @return The platform URI for the node. Is only set if requested via API - so may be null.
     */
    public String getUri();

    /**
     * @return Return true if the links are disabled
     */
    public boolean isDisableOslcLinks();

}
