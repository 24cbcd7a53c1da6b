package com.torlavex.festival.generalservices.dc;

import java.util.List;

/**
 * Receives parsed data changes. Session methods apply only to handlers whose isSessionBased()
 * returns true.
 */
public interface NotificationHandler {

	/**
	 * Return true if the dc list was successfully sent otherwise false.
	 * @param dcChanges the data changes to perform
	 */
	public boolean performDataChanges(List<BaseDataChange> dcChanges);
	
	/**
	 * Check for the flag "isSessionBased" prior to calling this method.
	 * 
	 * @param dcChanges the data changes to apply
	 * @param sessionId	Handler specific identifier to a session.
	 */
	public void applyChangesToSession(List<BaseDataChange> dcChanges, String sessionId);

	public boolean isSessionBased();
	
	/**
	 * Invalidates the given session.
	 * 
	 * @param sessionId	Handler specific identifier to a session.
	 */
	public void invalidateSession(String sessionId);
}
