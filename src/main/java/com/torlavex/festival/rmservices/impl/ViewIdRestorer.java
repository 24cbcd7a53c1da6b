package com.torlavex.festival.rmservices.impl;

/**
 * An applied view id that can be written to a string and restored from it. The string given out
 * is the class name, '@', then the class's own state; {@link RmViewImpl#getAppliedViewId(String)}
 * creates the class by name through its no-argument constructor and hands it the state part.
 */
public interface ViewIdRestorer
{
	/**
	 * @return the serialised view id: the class name, '@', then the state of the instance
	 */
	public String getState();

	/**
	 * Restores the instance from the state part (the text after the class name and '@').
	 */
	public void setState(String serialisedState);
}
