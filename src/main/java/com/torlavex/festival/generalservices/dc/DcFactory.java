package com.torlavex.festival.generalservices.dc;

/**
 * Creates BaseDataChange objects from parsed DataChangeAttributes; callers check
 * canCreateDataChange before calling createDataChange.
 */
public interface DcFactory {

	/**
	 * True if this factory is capable of creating a change of the given type. The data change attributes should
	 * contain enough data to enable a decision to be made,
	 * @return true if capable
	 */
	boolean canCreateDataChange(DataChangeAttributes dataChangeAttributes);

	/**
	 * Creates a data change from the data change attributes. Null if the factory can't create from those.
	 * @return null if could not create
	 */
	BaseDataChange createDataChange(DataChangeAttributes dataChangeAttributes);

}
