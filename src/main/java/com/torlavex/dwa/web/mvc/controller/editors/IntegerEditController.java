/*
 * Edits an integer attribute held as a Long. lockForEdit locks through the base class and shows
 * the integer editor view. writeValueAndReleaseLock resolves the document and applied view, then
 * either writes a blank value or writes the number's decimal text and unlocks through the core. It
 * then returns the lock status view from releaseLock, while failures return the base error
 * response.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.widget.WebConstants;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * A controller for the operations on an editable integer
 *
 */
@Controller
@RequestMapping({
    "/json/doors/integeredit", "/json/doors/integeredit/*"})
public class IntegerEditController extends BaseEditController implements EditController<Long> { 

	public IntegerEditController(MessageSource messageSource, RmCore rmCore, RmView rmView,RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(value = "/lockForEdit", method = RequestMethod.POST)
	@Override
	public ModelAndView lockForEdit(final Guid objectGuid, final Guid attrDefGuid) {		
		// On success the view receives LOCK_STATUS and EDITABLE_VALUE; on failure it gets the
		// lock-failed view instead.
		final ModelAndView modelAndView = super.lockForEdit(objectGuid, attrDefGuid, 
				WebConstants.IntegerEditEditableValueViewDefinition.VIEW_NAME);
		return modelAndView;
	}

	/* (non-Javadoc)
	 * @see com.torlavex.dwa.web.mvc.controller.editors.EditController#releaseLock(com.torlavex.festival.generalservices.identity.Guid)
	 */
	@RequestMapping(value = "/releaseLock", method = RequestMethod.POST)
	@Override
	public ModelAndView releaseLock(Guid objectGuid) {
		ModelAndView modelAndView = super.releaseLock(objectGuid);
		return modelAndView;
	}

	/* (non-Javadoc)
	 * @see com.torlavex.dwa.web.mvc.controller.editors.EditController#writeValueAndReleaseLock(com.torlavex.festival.generalservices.identity.Guid, com.torlavex.festival.generalservices.identity.Guid, com.torlavex.festival.generalservices.identity.Guid, java.lang.Object, boolean)
	 */
	@RequestMapping(value = "/writeValueAndReleaseLock", method = RequestMethod.POST)
	@Override
	public ModelAndView writeValueAndReleaseLock(final Guid viewGuid, final Guid objectGuid, 
			final Guid attrDefGuid,
			final Long value,
			boolean valueBlank) {				
		try {
			// Both blank and non-blank writes need the document and applied view, so they are
			// resolved before the branch.
			final Guid documentGuid = getRmCore().getContainingDocument(objectGuid);
			final AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid);
			
			if (valueBlank) {
				return writeBlankValueAndReleaseLock(appliedViewId, objectGuid, attrDefGuid);				
			}
			
			final RmCore rmCore = getRmCore();
			
			// The Long is unboxed for Long.toString, so a null value throws NullPointerException,
			// which the catch below answers; for example 42 is written as the text 42.
			final DrmlValue newValueDrml = new DrmlValueImpl(Long.toString(value));
			rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid, appliedViewId);
		} catch(final Exception e) {    
			// A failure is answered with the failure view, which releases the lock as well.
			LogSystem.warn(IntegerEditController.class, "Failed to update object <{0}>, attrDef <{1}>  "
					, new Object[]{objectGuid, attrDefGuid});
			return errorResponse(objectGuid, e);
		} 
		// The core has already unlocked, and this call fetches the lock status for the response.
		final ModelAndView modelAndView = super.releaseLock(objectGuid);
		return modelAndView;
	}

}
