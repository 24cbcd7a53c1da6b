/*
 * Edits a date-only attribute. Locking is not served here: lockForEdit always answers with the
 * failure view. The request overload of writeValueAndReleaseLock takes year, month and day and
 * either writes a blank value or builds a UTC Date at midnight with the session locale. It then
 * passes that Date to the typed overload, which formats it as yyyy-MM-dd, writes and unlocks
 * through the core, and returns the lock status view from releaseLock.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.widget.WebConstants;

import java.util.Date;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * A controller for the operations on an editable UTC date
 *
 */
@Controller
@RequestMapping({
	"/html/doors/dateedit", "/html/doors/dateedit/*",
    "/json/doors/dateedit", "/json/doors/dateedit/*"})
public class DateEditController extends BaseEditController implements EditController<Date> { 

	public DateEditController(MessageSource messageSource, RmCore rmCore, RmView rmView,RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(value = "/lockForEdit", method = RequestMethod.POST)
	@Override
	public ModelAndView lockForEdit(final Guid objectGuid, final Guid attrDefGuid) {		
		// No lock is requested, so the model carries neither LOCK_STATUS nor EDITABLE_VALUE; the
		// log message points clients to the datetimeedit endpoint instead.
		final ModelAndView modelAndView = new ModelAndView(WebConstants.EditOperationFailedViewDefinition.VIEW_NAME);
		modelAndView.addObject("ERROR_MESSAGE", WebConstants.DwaErrorMessage.EDIT_DATA_ERROR);
		modelAndView.addObject("LOG_MESSAGE", "Not supported - use /datetimedit/lockForEdit() instead.");	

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

	@RequestMapping(value = "/writeValueAndReleaseLock", method = RequestMethod.POST)
	public ModelAndView writeValueAndReleaseLock(final Guid viewGuid, final Guid objectGuid, 
			final Guid attrDefGuid,
			final int year, final int month, final int day,
			boolean valueBlank) {
		try {
			// The document and applied view are resolved before the blank check, so a lookup
			// failure returns the error response even when a real value was sent.
			final Guid documentGuid = getRmCore().getContainingDocument(objectGuid);
			final AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid);
			if (valueBlank) {
				return writeBlankValueAndReleaseLock(appliedViewId, objectGuid, attrDefGuid);
			}
		} catch (final Exception e) {
			LogSystem.error(DateTimeEditController.class, "Failed to update object <{0}>, attrDef <{1}>  "
					, new Object[]{objectGuid, attrDefGuid});
			return errorResponse(objectGuid, e);
		}
		// The time of day is fixed at 0 hours, 0 minutes and 0 seconds; how the month is numbered
		// and how the locale applies is left to DWAUtils.
		Date utcDate = DWAUtils.getUTCDate(year, month, day, 0, 0, 0, UserSession.getUserSessionContext().getLocale());
		// valueBlank is passed as false because the blank case has already returned above.
		return writeValueAndReleaseLock(viewGuid, objectGuid, attrDefGuid, utcDate, false);
	}

	@Override
	public ModelAndView writeValueAndReleaseLock(final Guid viewGuid, final Guid objectGuid, 
			final Guid attrDefGuid,
			final Date value,
			boolean valueBlank) {				
		try {
			final RmCore rmCore = getRmCore();
			final Guid documentGuid = getRmCore().getContainingDocument(objectGuid);
			final AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid);
			// Only the calendar date is kept, so any time part of the Date is dropped; the
			// formatter uses the default time zone, so the printed day follows that zone.
			final String dateFormatTmpl = "yyyy-MM-dd";
			final DateFormat serverDateFormat = new SimpleDateFormat(dateFormatTmpl);	
			final DrmlValue newValueDrml = new DrmlValueImpl(serverDateFormat.format(value));
			rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid, appliedViewId);
		} catch(final Exception e) {    
			LogSystem.error(DateTimeEditController.class, "Failed to update object <{0}>, attrDef <{1}>  "
					, new Object[]{objectGuid, attrDefGuid});
			return errorResponse(objectGuid, e);
		} 
		// The core has already unlocked, and this call fetches a fresh lock status for the
		// response.
		final ModelAndView modelAndView = super.releaseLock(objectGuid);
		return modelAndView;
	}
}
