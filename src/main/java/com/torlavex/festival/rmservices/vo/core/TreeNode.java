package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;

/**
 * Represents a node in a tree.
 */
public interface TreeNode extends Node {

    /**
     * @return the parent GUID of this tree node.
     */
    public Guid getParent();

    /**
     * @return The name of this tree node, in case we have a document it also contains the docnr.
     */
    public String getPrimaryAttributeValue();

    /**
     * @return The type of this tree node
     */
    public Type getType();

    /**
     * @return GUID of this tree node
     */
    public Guid getGuid();

    /**
     * @return true if this tree node is a container, false it it's a document or documents have been excluded
     */
    public Boolean isContainer();

    /**
     * @return true if this tree node is a module
     */
    public Boolean isModule();

    /**
     * @return true if this tree node has been deleted
     */
    public boolean isDeleted();

    /**
     * @return The GuidList of ancestors (the ancestors bottom up: g0, g1, g2, g3,...gN)
     */
    public GuidList getAncestors();

    /**
     * @return The entire path, bottom up, to the root node.
     */
    public String getPathToRoot();

    /**
     * @return {@code true} if this tree node represents a valid resource in the system, {@code false} otherwise. If no such information was
     *         requested, always returns {@code false}.
     */
    public boolean isActiveResourceAsPerCurrentGC();

    /**
     * The only mutator in this otherwise read-only interface. It sets what
     * isActiveResourceAsPerCurrentGC returns. That getter reports false when the information was
     * never requested, so false alone does not prove the resource is inactive.
     */
    public void setActiveResourceAsPerCurrentGC(boolean active);
}
