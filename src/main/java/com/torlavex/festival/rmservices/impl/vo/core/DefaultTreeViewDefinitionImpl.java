package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.rmservices.vo.core.TreeViewDefinition;

/**
 * <p>
 * This class provides default implementations of getMaxResultSize() and getSortOrder()
 * for concrete implementations of {@link TreeViewDefinition} to override, if required.
 * </p>
 * 
 * <p>
 * The default implementation of getMaxResultSize() returns <b>-1</b>. The default
 * implementation of getSortOrder() return SortOrder.SORT_ASC, meaning the branches
 * are sorted in ascending order.
 * </p>
 * 
 * 
 */
public class DefaultTreeViewDefinitionImpl implements TreeViewDefinition
{
	/**
	 * Subclasses override these defaults when they need a limit or a different order.
	 */
	public int getMaxResultSize() 
	{
		// -1 is the default result size used by tree views that do not set a limit.
		return -1;
	}

	public SortOrder getSortOrder()
	{
		return SortOrder.SORT_ASC;
	}
}
