package com.torlavex.festival.widget;

/**
 * Contains information on how to sort a particular attribute group.
 */
class SortDescriptor {
	/**
	 * Position within the group; descriptors that share an index overwrite each other in
	 * AttributeSorter.
	 */
	public final Integer orderIndex;
	/** True if the attribute should always be treated as private and not shown to the users. */
	public final boolean treatAsPrivate;
	/** If <code>true</code> then the attribute should be treated as private if the artifact is already deleted */
	public final boolean privateIfDeleted;
	/** Used for the 'Name' attribute, which should be treated as a user attribute even though it is system defined and system maintained. */
	public final boolean setNotSystemMaintainedIfSystemDefined;

	public SortDescriptor(int orderIndex, boolean treatAsPrivate, boolean privateIfDeleted, boolean setNotSystemMaintainedIfSystemDefined) {
		this.orderIndex = orderIndex;
		this.treatAsPrivate = treatAsPrivate;
		this.privateIfDeleted = privateIfDeleted;
		this.setNotSystemMaintainedIfSystemDefined = setNotSystemMaintainedIfSystemDefined;
	}

	/**
	 * Plain descriptor whose attribute is always shown and keeps its own classification.
	 */
	public SortDescriptor(int orderIndex) {
		this(orderIndex, false, false, false);
	}
}
