/*
 * Edits an attribute holding a date with a time of day. lockForEdit locks through the base class
 * and shows the date-time editor view. The request overload of writeValueAndReleaseLock either
 * writes a blank value or builds a UTC Date from six fields and the session locale. It hands that
 * Date to the typed overload, which formats it to second precision, writes and unlocks through the
 * core, and returns the lock status view.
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
 * A controller for the operations on an editable UTC date with 
 * time mapped to the local time
 *
 */
@Controller
@RequestMapping({
    "/json/doors/datetimeedit", "/json/doors/datetimeedit/*"})
public class DateTimeEditController extends BaseEditController implements EditController<Date> { 

	public DateTimeEditController(MessageSource messageSource, RmCore rmCore, RmView rmView,RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(value = "/lockForEdit", method = RequestMethod.POST)
	@Override
	public ModelAndView lockForEdit(final Guid objectGuid, final Guid attrDefGuid) {		
		// On success the view receives both LOCK_STATUS and EDITABLE_VALUE from the base method;
		// on failure it gets the lock-failed view instead.
		final ModelAndView modelAndView = super.lockForEdit(objectGuid, attrDefGuid, 
				WebConstants.DateTimeEditEditableValueViewDefinition.VIEW_NAME);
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
			final int hours, final int minutes, final int seconds,
			boolean valueBlank) {
		try {
			// Document and applied view are looked up here only for a blank write; otherwise the
			// typed overload resolves them itself.
			if (valueBlank) {
				final Guid documentGuid = getRmCore().getContainingDocument(objectGuid);
				final AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid);
				return writeBlankValueAndReleaseLock(appliedViewId, objectGuid, attrDefGuid);
			}
		} catch (final Exception e) {
			LogSystem.error(DateTimeEditController.class, "Failed to update object <{0}>, attrDef <{1}>  "
					, new Object[]{objectGuid, attrDefGuid});
			return errorResponse(objectGuid, e);
		}
		// Year, month, day, hours, minutes and seconds are combined with the session locale into
		// one UTC Date by DWAUtils.
		Date utcDate = DWAUtils.getUTCDate(year, month, day, hours, minutes, seconds, UserSession.getUserSessionContext().getLocale());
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
			// The literal T separates date and time; milliseconds are dropped, and the fields
			// follow the formatter's default time zone.
			final String dateFormatTmpl = "yyyy-MM-dd'T'HH:mm:ss";
			final DateFormat serverDateFormat = new SimpleDateFormat(dateFormatTmpl);	
			final DrmlValue newValueDrml = new DrmlValueImpl(serverDateFormat.format(value));
			rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid, appliedViewId);
		} catch(final Exception e) {    
			LogSystem.error(DateTimeEditController.class, "Failed to update object <{0}>, attrDef <{1}>  "
					, new Object[]{objectGuid, attrDefGuid});
			return errorResponse(objectGuid, e);
		} 
		// The core has already unlocked, and this call fetches the lock status shown to the
		// client.
		final ModelAndView modelAndView = super.releaseLock(objectGuid);
		return modelAndView;
	}
}
