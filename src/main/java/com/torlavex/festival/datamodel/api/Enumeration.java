/*
 * Declares an enumerated attribute type. Its named values map to integer ids, with lookups in both
 * directions by value, display value and id. It also covers adding, renaming and bulk-setting
 * values, and a flag that allows one or several values.
 */
package com.torlavex.festival.datamodel.api;

import java.util.List;

/**
 * An enumerated attribute type.
 */
public interface Enumeration extends AttributeType {
	
	List<String> getValues();
	String getValues(String value);
	void addValues(List<String> values);
	void replaceValue(String oldName, String newName);
	public int getId(String value);
	public String getIds(String displayValue);
	public int[] getIdList(String displayValue);
	public String getValue(int value);
	boolean contains(String value);
	boolean isMultiValue();
	void changeMultiValue(boolean multiValue);
	public void setMultiValue(boolean multiValue);
	public void setEnumerationValues(List<String> values, List<Integer> ids, List<String> shortNames, List<String> descriptions);
	public int getNextIndex();
	public List<Integer> getSortList();

}
