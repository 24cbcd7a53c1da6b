/*
 * Translates a value type's fundamental type into an integer editor code using a static lookup
 * table. Enumerations are the exception: they are resolved from their constraints, so that single-
 * and multi-value enumerations get different editors.
 */
package com.torlavex.dwa.ui.mvc.view.editors;

import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.core.ValueType.FundamentalType;

import java.util.HashMap;
import java.util.Map;

public abstract class EditorTypes {
	/**
	 * Filled once in the static block. Fundamental types not put there yield UNKNOWN.
	 */
	private static final Map<FundamentalType, Integer> EDITOR_TYPE_MAP = new HashMap<FundamentalType, Integer>();

	/** Editor types */
	public static final int INTEGER = 0;
	public static final int TEXT = 1;
	public static final int DATE = 2;
	public static final int DATETIME = 3;
	public static final int SINGLE_VALUE_ENUMERATION = 4;
	public static final int MULTI_VALUE_ENUMERATION = 5;
	public static final int STRING = 6;
	public static final int REAL = 7;
	public static final int USERNAME = 8;
	
	/** Unknown type, currently indicates no corresponding editor */
	public static final int UNKNOWN = -1;

	static {
		EDITOR_TYPE_MAP.put(FundamentalType.INTEGER, INTEGER);
		EDITOR_TYPE_MAP.put(FundamentalType.TEXT, TEXT);
		EDITOR_TYPE_MAP.put(FundamentalType.DATE, DATE);
		EDITOR_TYPE_MAP.put(FundamentalType.DATETIME, DATETIME);
		// DECIMAL is deliberately stored under the REAL code, so the map keys and code names do
		// not match one to one.
		EDITOR_TYPE_MAP.put(FundamentalType.DECIMAL, REAL);
		EDITOR_TYPE_MAP.put(FundamentalType.USERNAME, USERNAME); 
		EDITOR_TYPE_MAP.put(FundamentalType.STRING, STRING);
	}

	/**
	 * Map the value type given to the appropriate editor type.
	 * 
	 * @param type the type to map
	 * @return the appropriate editor type, or -1 if there is no corresponding
	 * editor
	 */
	public static final int mapValueTypeToEditorType(ValueType type) {
		FundamentalType fType = type.getFundamentalType();

		// The first EnumerationConstraint decides. For example, a multi-value constraint returns 5
		// and otherwise 4; later constraints are ignored.
		if (fType == FundamentalType.ENUMERATION) {
			ValueTypeImpl.Constraint<?>[] constraints = type.getConstraints();
			for (ValueTypeImpl.Constraint<?> constraint : constraints) {
				if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
					return ((ValueTypeImpl.EnumerationConstraint)constraint).isMultiValue()
							? MULTI_VALUE_ENUMERATION : SINGLE_VALUE_ENUMERATION;
				}
			}

			// An enumeration with no enumeration constraint, including an empty array, is an error
			// rather than UNKNOWN.
			throw new IllegalStateException("ENUMERATION type has no Constraint information.");
		} else {			
			Integer editorType = EDITOR_TYPE_MAP.get(fType);
			if (editorType != null)
				return editorType;
		}

		return UNKNOWN;
	}
}
