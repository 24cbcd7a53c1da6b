/*
 * Contract each editor controller implements: lock one attribute of an object, release the
 * object's lock, and write a value of type T, or a blank, then release.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.festival.generalservices.identity.Guid;

import org.springframework.web.servlet.ModelAndView;

/**
 * Common interface for the editor controllers 
 *
 */
public interface EditController<T> {
	public abstract ModelAndView lockForEdit(final Guid objectGuid, final Guid attrDefGuid);
	public abstract ModelAndView releaseLock(Guid objectGuid);
	public abstract ModelAndView writeValueAndReleaseLock(final Guid viewGuid, final Guid objectGuid, 
			final Guid attrDefGuid, final T value, boolean valueBlank);
}
