/*
 * Shared lock, edit and release logic for controllers that edit one attribute value of an object.
 * A subclass first calls lockForEdit. It checks that the session's package permits editing, asks
 * the core to lock the object's attribute and, on success, returns the given view with the lock
 * status and the current value. Writes go through writeValueAndUnlock on the core, after which
 * releaseLock builds the lock status view. Failures caught here become the 'Edit Operation Failed'
 * view through errorResponse, which also tries to release the lock.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.dwa.web.mvc.controller.BaseController;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.widget.WebConstants;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public abstract class BaseEditController extends BaseController {
	public BaseEditController(MessageSource messageSource, RmCore rmCore, RmView rmView,RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	/**
	 * attempts to LOCK a value for editing and returns the
	 * view passed as a parameter if successfull or a 'Edit Lock Failed' view
	 * if not
	 */
	protected ModelAndView lockForEdit(final Guid objectGuid, final Guid attrDefGuid,
			final String viewName){		
		LogSystem.debug(getClass(), "Locking for text edit: object, attrDef: {0}, {1}",
				new Object[]{objectGuid, attrDefGuid});		
		final RmSession rmSession = getRmSession();
		final PackageManager.UserPackage currentUserPackage = rmSession.getUserPackage();
		// The package check runs before any lock is attempted, so a session without editor rights
		// gets an exception and no lock is taken.
		if ( ! currentUserPackage.allowsOperationsFor(PackageManager.UserPackage.EDITOR) ) {
			throw new InvalidMethodException(
				InvalidMethodException.Reason.OPERATION_NOT_PERMITTED_IN_PACKAGE,
				new Object[]{currentUserPackage.toString()});
		}

		final RmCore rmCore = getRmCore();
		// The lock status goes into the model in both branches, so either view receives it under
		// LOCK_STATUS.
		final LockStatus lockStatus = rmCore.lockObject(objectGuid, attrDefGuid);
		// Failed to acquire the lock
		if ( ! lockStatus.isLockHeld() ) {	
			final ModelAndView modelAndView = new ModelAndView(WebConstants.EditLockFailedViewDefinition.VIEW_NAME);
			modelAndView.addObject("LOCK_STATUS", lockStatus);
			return modelAndView;
		}

		// lock acquired, build the response based on the view definition
		final ModelAndView modelAndView = new ModelAndView(viewName);
		modelAndView.addObject("LOCK_STATUS", lockStatus);

		// The value is read only after the lock is held, so the editor starts from the value as it
		// stood once locked.
		final AttributeValue value = getRmCore().getAttributeValue(objectGuid, attrDefGuid);
		modelAndView.addObject("EDITABLE_VALUE", value);
		
		return modelAndView;
	}


	/**
	 * Releases the current lock on a value
	 */
	protected ModelAndView releaseLock(final Guid objectGuid) {		
		try {	
			// Any exception from the core's release is turned into the error view rather than
			// propagated to the caller.
			final ModelAndView modelAndView = doReleaseLock(objectGuid, WebConstants.EditLockStatusViewDefinition.VIEW_NAME);
			return modelAndView;
		}
		catch (final Exception ex) {
			return errorResponse(objectGuid, ex);
		}
	}

	/**
	 * Used by both releaseLock and errorResponse; the caller picks the view name, and the status
	 * returned by the core is put under LOCK_STATUS.
	 */
	private ModelAndView doReleaseLock(Guid objectGuid, String viewNmae){
		final RmCore rmCore = getRmCore();
		final LockStatus lockStatus = rmCore.releaseLock(objectGuid);
		final ModelAndView modelAndView = new ModelAndView(viewNmae);
		modelAndView.addObject("LOCK_STATUS", lockStatus);
		return modelAndView;
	}

	/**
	 * Builds the 'Edit Operation Failed' error response for the client
	 * @param cause cause of the failure
	 * @return response indicating a client error 
	 */
	protected ModelAndView errorResponse(final Guid objectGuid, final Exception cause) {			
		ModelAndView modelAndView = null;
		try {
			// Releasing inside the error path lets a failed edit still free the lock; if that
			// release throws, the failure view is built without a LOCK_STATUS entry.
			modelAndView = doReleaseLock(objectGuid, WebConstants.EditOperationFailedViewDefinition.VIEW_NAME);
		} catch(final Exception ignore) {
			// Probably not locked by us (anymore), but we don't care
			modelAndView = new ModelAndView(WebConstants.EditOperationFailedViewDefinition.VIEW_NAME);
		}

		modelAndView.addObject("ERROR_MESSAGE", WebConstants.DwaErrorMessage.EDIT_DATA_ERROR);
		// The fixed error key is meant for display, while the exception text goes under
		// LOG_MESSAGE and may be null.
		modelAndView.addObject("LOG_MESSAGE", cause.getMessage());

		return modelAndView;
	}

	/**
	 * Writes an empty string, which the core stores and unlocks in one call, then uses releaseLock
	 * to build the status view; a failed write returns errorResponse and skips that release.
	 */
	protected ModelAndView writeBlankValueAndReleaseLock(final AppliedViewId appliedViewId, final Guid objectGuid,
			final Guid attrDefGuid){
		final RmCore rmCore = getRmCore();		
		try {
			final DrmlValue newValueDrml = new DrmlValueImpl("");
			rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid, appliedViewId);
		} catch(final Exception e) {    
			return errorResponse(objectGuid, e);
		} 
		final ModelAndView modelAndView = releaseLock(objectGuid);
		return modelAndView;
	}
}
