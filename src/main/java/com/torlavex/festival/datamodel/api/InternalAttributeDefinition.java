/*
 * Adds internal queries to AttributeDefinition. These cover enumeration, mandatory and min/max
 * checks, default and bound values, the parent definition, history recording, display, visibility,
 * added and removed index lists, and conversion of string values between server and display form.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;

import java.util.List;

/**
 * This class abstracts internal features from AttributeDefinition and enables
 * those to be replaced with the DM equivalents.
 */
public interface InternalAttributeDefinition  extends AttributeDefinition {

	public boolean isEnumerated();
	
	public boolean isMandatory();
		
	public RemoteObject getParentDefinition();
	
	public AttributeValue getDefaultValue();
	
	public AttributeValue getMinimumValue();
	
	public AttributeValue getMaximumValue();
	
	public boolean hasMinMax();
	
	public boolean recordsHistory();
	
	public List<Integer> getDisplayList ();
	
	public List<Integer> getVisibilityList ();
	
	public List<Integer> getRemovedIndexList ();
	
	public List<Integer> getAddedIndexList();
	
	public boolean isSpecialized(AttributeDefinitionImp.SpecializedValue specialization);
	
	public String convertToServer (String value );
	
	/**
	 * Interface methods are implicitly public and abstract, so the explicit abstract modifier
	 * changes nothing here.
	 */
	abstract public String convertToDisplay (String value) ;

	public boolean enumerationContains (String value);
}
