/*
 * Describes one attribute type in the type system. When its fundamental type is ENUMERATION,
 * BOOLEAN or YES_NO, it also acts as the enumeration of allowed values. A value's position in
 * valueList is its id, and sortList holds those ids in display order; the colour and predicate
 * lists are stored beside them. The change, add and replace methods check the MODIFIED_LOCALLY
 * event before editing and signal it afterwards, while the plain setters assign fields directly
 * for population. getIds and getValues(String) convert between value text and id text, splitting
 * on commas for multi-valued types, and writeChanges hands a modified object to its manager.
 */
package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.api.exception.DataFormatException;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * 
 * The implementation of the AttributeType interface.
 * 
 * There is a single implementation of this type shared by Enumerations, Logicals and other.
 * Enumerated Values are stored in aligned Lists and have a 0-based index within that List.
 */
public class AttributeTypeImp
	extends TypeObjectImp
	implements AttributeType, Enumeration
{
	/**
	 * Used both to split incoming multi-value strings and to join the converted results, so a
	 * value that itself contains a comma is split into two parts.
	 */
	private static final String MULTI_LIST_DELIM = ",";

	private String almType;
	private String baseType;
	private boolean multiValue;
	/**
	 * Id given to the next added value. setEnumerationValues sets it to the number of loaded
	 * values, so after loading three values the next added value gets id 3.
	 */
	private int nextIndex;
	private AttributeDefinition.Type fundamentalType;

	private static final long serialVersionUID = -6434303100704047300L;

	/**
	 * Holds valueList indexes in display order. For example, valueList [a,b,c] with sortList
	 * [2,0,1] displays as c, a, b.
	 */
	private List<Integer> sortList;
	private List<String> valueList;
	private List<String> colourList;
	private List<String> enumValuePredicateUriList;

	private  TypeObjectManager<AttributeType> typeObjectManager;

	/*
	 * The real Guid is supplied by the caller
	 */
	private AttributeTypeImp(Guid guid, TypeObjectManager<AttributeType> manager) 
	{
		super(guid);
		this.typeObjectManager = manager;
		this.assertTypeSystemImmutability();
		resetLocalData();
	}
	
	public static AttributeType create (Guid guid, TypeObjectManager<AttributeType> manager) 
	{
		AttributeType at = new AttributeTypeImp(guid, manager);
		return at;
	}

	/*
	 * write changes to data store
	 */
	public void writeChanges()
	{	
		// Only an object in the MODIFIED state is passed to the manager; in any other state the
		// call does nothing.
		if (this.isState(RemoteObject.State.MODIFIED)){
			TypeObjectManager<AttributeType> manager = getManager();
			manager.writeChanges(this);
		}
	}

	/*
	 *  a concrete TypeObjectImp must have the means of supplying it's Manager
	 */
	@Override
	protected TypeObjectManager<AttributeType> getManager() {
		return typeObjectManager;
	}

	public void resetLocalData()
	{
		super.resetLocalData();
		
		almType = "";
		baseType = "";
		multiValue = false;
		nextIndex = 0;
		// A null fundamental type makes isEnumerated false, so the enumeration getters throw until
		// a type is set.
		fundamentalType = null;
		sortList = null;
		valueList = null;
		colourList = null;
		enumValuePredicateUriList = null;
	}
	
	/**
	 * Keeps the caller's list objects rather than copies, so later changes the caller makes to
	 * them show here. nextIndex starts after the loaded values.
	 */
	public void setEnumerationValues(List<String> valueList, List<Integer> sortList, List<String> colourList, List<String> enumValuePredicateUriList) 
	{
		this.valueList = valueList;
		this.sortList = sortList;		
		this.colourList = colourList;
		this.enumValuePredicateUriList = enumValuePredicateUriList;
		this.nextIndex = valueList.size();
	}
	
	@Override
	public boolean isGlobal() 
	{
		return true;
	}

	@Override
	public boolean contains(String thisValue) 
	{
		// No list means no values have been loaded, so nothing matches. Because equals is called
		// on stored values, a null argument returns false.
		if (valueList == null) {
			return false;
		}

		for (String aValue : valueList) {
			if (aValue.equals(thisValue)) {
				return true;
			}
		}
		return false;
	}

	public String getAlmType() 
	{
		return almType;
	}

	public String getBaseType() 
	{
		return baseType;
	}

	public AttributeDefinition.Type getFundamentalType() 
	{
		return fundamentalType;
	}
	
	public void changeFundamentalType(AttributeDefinition.Type newFundamentalType) 
	{
		assertValidEvent(RemoteObject.Event.MODIFIED_LOCALLY);
		setFundamentalType(newFundamentalType);
		notifyEvent(RemoteObject.Event.MODIFIED_LOCALLY);
	}

	public void setFundamentalType(AttributeDefinition.Type fundamentalType)
	{
		this.fundamentalType = fundamentalType;
		// Switching to an enumerated type creates empty lists when they are missing, so later
		// appends have somewhere to go. Switching away leaves existing lists in place.
		if (this.isEnumerated()) {
			this.assureLists();
		}
	}

	public int getNextIndex() 
	{
		return nextIndex;
	}

	public String getOrderedValue(int order) 
	{
		if (!isEnumerated()) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		// order is a display position, bounded by the size of sortList through enumerationCount.
		if (order >= enumerationCount() || order < 0) {
			throw new IndexOutOfBoundsException();
		}
		
		// Maps the display position to a value id, then the id to its text.
		int valueIndex = sortList.get(order);
		return valueList.get(valueIndex);
	}
	
	@Override
	public List<String> getValueList() 
	{
		if (!isEnumerated()) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		if (this.valueList == null){
			return Collections.emptyList();
		}
		// Callers get a read-only view; an empty list stands in when nothing has been loaded.
		return Collections.unmodifiableList(this.valueList);
	}
	
	@Override
	public List<String> getColourList() 
	{
		if (!isEnumerated()) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		if (this.colourList == null){
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(this.colourList);
	}
	
	@Override
	public List<String> getEnumValuePredicateUriList()
	{
		if (!isEnumerated()) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		if (this.enumValuePredicateUriList == null){
            return Collections.emptyList();
		}
		return Collections.unmodifiableList(this.enumValuePredicateUriList);
	}
	@Override
	public List<Integer> getSortList() 
	{
		if ( !isEnumerated() ) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		if (this.sortList == null ){
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(this.sortList);
	}
	
	//The enumeration values, in order.
	@Override
	public List<String> getValues() 
	{
		if ( !isEnumerated()) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		List<String> list = new ArrayList<String>();
		if ((this.sortList == null) || (this.valueList == null)){
			return list;
		}
		
		// Builds a fresh list in display order. With valueList [x,y] and sortList [1,0], the
		// result is [y,x].
		for (int index : this.sortList) {
			list.add(this.valueList.get(index));
		}
		return list;
	}

	@Override
	public void addValues(List<String> values) 
	{
		if ( !isEnumerated()) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		assertValidEvent(RemoteObject.Event.MODIFIED_LOCALLY);
		// The lists must exist before checking, because checkValidEnumerationValue walks
		// valueList.
		assureLists();

		for (String aValue : values) 
		{
			// Each value is compared with every stored value, including those added earlier in
			// this call, so a repeat inside the argument is rejected. Values added before the
			// failing one stay in place, and no event is signalled.
			checkValidEnumerationValue(aValue);
			this.valueList.add(aValue);
			// The new id goes at the end of sortList, so newly added values display last.
			this.sortList.add(nextIndex);
			nextIndex++;
		}
		notifyEvent(RemoteObject.Event.MODIFIED_LOCALLY);
	}
	
	private void checkValidEnumerationValue(String thisValue) 
	{
		if (thisValue == null) {
			throw new DataModelException(DataModelException.Reason.NULL_ENUMERATION_VALUE);
		}
		for (String aValue : valueList) {
			if (thisValue.equals(aValue)) {
				throw new DataModelException(DataModelException.Reason.DUPLICATE_ENUMERATION_VALUE, aValue);
			}
		}
	}
	
	@Override
	public void replaceValue(String originalValue, String newValue) 
	{
		if ( !isEnumerated()) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		if ((originalValue == null) || (newValue == null)) {
			throw new DataModelException(DataModelException.Reason.NULL_ENUMERATION_VALUE);
		}
		int index = -1;
		if (this.valueList != null) {
			index = getId(originalValue);
		}
		if (index < 0) {
			throw new DataModelException(DataModelException.Reason.ENUMERATION_VALUE_NOT_PRESENT, originalValue);
		}
		// When the new value equals the old one, the duplicate check is skipped, since it would
		// find the original and fail.
		if (!newValue.equals(originalValue)) {
			checkValidEnumerationValue(newValue);
		}
		assertValidEvent(RemoteObject.Event.MODIFIED_LOCALLY);
		// The text is replaced at the same index, so existing ids and the display order remain
		// valid.
		valueList.set(index, newValue);
		notifyEvent(RemoteObject.Event.MODIFIED_LOCALLY);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torlavex.festival.datamodel.api.Enumeration#isMultiValue()
	 */
	public boolean isMultiValue() 
	{
		return multiValue;
	}

	public void changeMultiValue(boolean newMultiValue) 
	{
		assertValidEvent(RemoteObject.Event.MODIFIED_LOCALLY);
		multiValue = newMultiValue;
		notifyEvent(RemoteObject.Event.MODIFIED_LOCALLY);
	}
	
	// for population
	public void setMultiValue(boolean multiValue) 
	{
		this.multiValue = multiValue;
	}

	public void setAlmType(String almType) 
	{
		this.almType = almType;
	}

	public void setBaseType(String baseType) 
	{
		this.baseType = baseType;
	}

	public int enumerationCount() 
	{
		// The count follows sortList, which is what the display-order accessors index.
		if (sortList == null) {
			return 0;
		}
		return sortList.size();
	}

	@Override
	public String getValue(int id) 
	{
		// Out-of-range ids return null instead of throwing; getStringValue turns that null into a
		// DataFormatException.
		if (id < 0) {
			return null;
		}
		
		if (id >= valueList.size()) {
			return null;
		}
		return valueList.get(id);
	}

	@Override
	public int getId(String aValue) 
	{
		if ((valueList == null) || (aValue == null)) {
			return -1;
		}
		// Linear search; the first matching index is the id, and -1 means the value is absent.
		for (int i=0; i<valueList.size(); i++) 
		{
			String value = valueList.get(i);
			if (aValue.equals(value)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public String getIds (String values) 
	{
		if (values == null) {
			return "";
		}
		if (values.length() == 0) {
			return "";
		}
	
		// Example: with valueList [red,green] and multi-value on, "green,red" becomes "1,0". An
		// unknown value throws through getStringId.
		if (!isMultiValue()) 
		{
			return getStringId(values);
		}
		else 
		{
			StringBuffer buffer = new StringBuffer();
			String [] result = values.split(MULTI_LIST_DELIM);
			for (int i=0; i<result.length; i++)
			{
				if (i > 0) {
					buffer.append(MULTI_LIST_DELIM);
				}
				buffer.append(getStringId(result[i]));
			}
			return buffer.toString();
		}
	}

	@Override
	public int[] getIdList (String values)
	{
		int [] list;
		
		if (values == null) {
			return new int[0];
		}
		if (values.length() == 0) {
			return new int[0];
		}
		// Unlike getIds, an unknown value here yields -1 in the array instead of throwing.
		if (!isMultiValue()) {
			list = new int[1];
			list[0] = getId(values);
		}
		else {
			String [] result = values.split(MULTI_LIST_DELIM);
			list = new int[result.length];
			for (int i=0; i<result.length; i++) {
				list[i] = getId(result[i]); 
			}
		}
		return list;
	}
	
	// Provide a 'decorated' mechanism on how this string value is encoded/decoded
	@Override
	public String getValues(String values) 
	{
		if (values == null) {
			return "";
		}
		if (values.length() == 0) {
			return "";
		}
		// The reverse of getIds: with valueList [red,green], "1,0" becomes "green,red".
		if (!isMultiValue()) {
			return getStringValue(values);
		}
		String [] result = values.split(MULTI_LIST_DELIM);
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<result.length; i++)
		{
			if (i > 0) {
				buffer.append(MULTI_LIST_DELIM);
			}
			buffer.append(getStringValue(result[i]));
		}
		return buffer.toString();
	}
	
	/**
	 * Strict form of getId: a missing value throws VALUE_NOT_IN_ENUMERATION instead of returning
	 * -1.
	 */
	public String getStringId(String aValue) 
	{
		if ((valueList == null) || (aValue == null)) {
			throw new DataFormatException(DataFormatException.Reason.VALUE_NOT_IN_ENUMERATION);
		}
		int id = getId(aValue);
		if (id < 0) {
			throw new DataFormatException(DataFormatException.Reason.VALUE_NOT_IN_ENUMERATION);
		}
		return Integer.toString(id);
	}
	
	private String getStringValue(String idStr) 
	{
		if (idStr == null) {
			return null;
		}
		if (idStr.length() == 0) {
			return null;
		}
		
		int id = 0;
		try {
			// Text that is not a number is reported as an internal error, not as a value missing
			// from the enumeration.
			id = Integer.parseInt(idStr);
		}
		catch (NumberFormatException nfe) {
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, nfe);
		}
		
		String value = getValue(id);
		if (value == null) {
			throw new DataFormatException(DataFormatException.Reason.VALUE_NOT_IN_ENUMERATION);
		}
		return value;
	}
	
	private void assureLists() {
		if (valueList == null) {
			valueList = new ArrayList<String>();
		}
		if (sortList == null) {
			sortList = new ArrayList<Integer>();
		}
	}

	/**
	 * All three fundamental types share the same value lists and sort-order handling.
	 */
	public boolean isEnumerated() {
		return (fundamentalType == AttributeDefinition.Type.ENUMERATION)
			|| (fundamentalType == AttributeDefinition.Type.BOOLEAN)
			|| (fundamentalType == AttributeDefinition.Type.YES_NO);
	}
	
	// for population
	@Override
	public void populateFrom(AttributeType oldType)
	{
		almType = oldType.getAlmType();
		baseType = oldType.getBaseType();
		fundamentalType =oldType.getFundamentalType();
		multiValue = oldType.isMultiValue();
		nextIndex = oldType.getNextIndex();
		// The list getters in this class throw NOT_AN_ENUMERATION for non-enumerated types, so
		// lists are copied only in the enumerated case. Fresh ArrayLists keep later edits here
		// from reaching oldType.
		if (isEnumerated()) {
			sortList = new ArrayList<Integer>(oldType.getSortList());
			valueList = new ArrayList<String>(oldType.getValueList());
			colourList = new ArrayList<String>(oldType.getColourList());
			enumValuePredicateUriList = new ArrayList<String>(oldType.getEnumValuePredicateUriList());
		} else {
			sortList = null;
			valueList = null;
			colourList = null;
			enumValuePredicateUriList = null;
		}
		setDescription(oldType.getDescription());
		setContainerGuid(oldType.getContainerGuid());
		// Assigned straight to the inherited field, since no setter is called for it here.
		additionalInformation = oldType.getAdditionalInformation();
		setDisplayName(oldType.getDisplayName());
	}
}
