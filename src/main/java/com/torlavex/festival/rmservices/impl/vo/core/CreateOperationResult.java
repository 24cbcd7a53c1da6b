package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * <p>
 * This class encapsulates the <i>new</i> object that has been created in the data model.
 * </p>
 *
 */
public class CreateOperationResult
{
	private final HierarchyObject createdItem;

	public CreateOperationResult(HierarchyObject createdItem)
	{
		this.createdItem = createdItem;
	}
	
	/**
	 * Return the new created item's guid 
	 * 
	 * @return Guid - The Guid of the created item
	 */
	public Guid getCreatedItemGuid()
	{
		// Throws NullPointerException if the created item was null.
		return createdItem.getGuid();
	}
}
