package com.torlavex.festival.rmservices.vo.core;

/**
 * How the nodes of a tree view are to be returned.
 */
public interface TreeViewDefinition
{
    /**
     * Order of the branches of a tree.
     */
    public enum SortOrder { SORT_ASC, SORT_DESC }

    /**
     * @return the maximum number of nodes to return, -1 for no limit
     */
    public int getMaxResultSize();

    /**
     * @return the order of the branches
     */
    public SortOrder getSortOrder();
}
