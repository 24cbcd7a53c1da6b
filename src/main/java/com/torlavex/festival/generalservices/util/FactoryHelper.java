/*
 * Loads a class by its fully qualified name and creates an instance through its no-argument
 * constructor, turning any failure into an InternalException.
 */
package com.torlavex.festival.generalservices.util;

import com.torlavex.festival.generalservices.exception.InternalException;

public abstract class FactoryHelper {

	public static Object createInstance(String classname) {
		Object factory = null;
		try {
			Class<?> theClass = Class.forName(classname);
		    factory = theClass.newInstance();
		} catch (Exception e) {
		    // Any failure, from an unknown class name to a constructor that throws, is rethrown
		    // with the class name passed along as context.
		    throw new InternalException(InternalException.Reason.ERROR_LOADING_CLASS, e,
		            new Object[] {classname});
		}
		return factory;
	}
}
