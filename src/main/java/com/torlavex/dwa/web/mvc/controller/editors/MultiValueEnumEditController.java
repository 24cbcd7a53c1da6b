/*
 * Edits a multi-value enumeration attribute. After locking through the base class, clients submit
 * the chosen labels as strings. The write reads the attribute's type constraints to find the
 * multi-value enumeration map of integer keys to labels. It translates each submitted label into
 * its key and stores the keys as comma-separated text. It then unlocks through the core and
 * returns the lock status view, or the base error response on any failure.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.widget.WebConstants;

import java.util.SortedMap;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * A controller for the operations on an editable multi value enum
 *
 */
@Controller
@RequestMapping({
    "/json/doors/multivalueenumedit", "/json/doors/multivalueenumedit/*"})
public class MultiValueEnumEditController extends BaseEditController implements EditController<String[]> { 

	public MultiValueEnumEditController(MessageSource messageSource, RmCore rmCore, RmView rmView,RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(value = "/lockForEdit", method = RequestMethod.POST)
	@Override
	public ModelAndView lockForEdit(final Guid objectGuid, final Guid attrDefGuid) {		
		final ModelAndView modelAndView = super.lockForEdit(objectGuid, attrDefGuid, 
				WebConstants.MultiValueEnumEditEditableValueViewDefinition.VIEW_NAME);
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
			final String[] value,
			boolean valueBlank) {				
		try {			
			final Guid documentGuid = getRmCore().getContainingDocument(objectGuid);
			final AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid);
			
			if (valueBlank) {
				return writeBlankValueAndReleaseLock(appliedViewId, objectGuid, attrDefGuid);				
			}
			
			final RmCore rmCore = getRmCore();
			// The current value is read only to reach its type, whose constraints supply the
			// key-to-label map.
			final AttributeValue attributeValue = rmCore.getAttributeValue(objectGuid, attrDefGuid);
			final ValueTypeImpl.Constraint<?>[] constraints = attributeValue.getType().getConstraints();
			SortedMap<Integer, String> enumValues = null;
			// Every constraint is scanned without a break, so if several multi-value enumeration
			// constraints exist the last one wins, and single-value ones are ignored.
			for(final ValueTypeImpl.Constraint<?> constraint: constraints) {
				if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
					if (((ValueTypeImpl.EnumerationConstraint)constraint).isMultiValue()) {
						enumValues = ((ValueTypeImpl.EnumerationConstraint)constraint).getEnumerationValues();						
					}
				}
			}
			// With no multi-value enumeration constraint nothing is written and an error response
			// is returned.
			if (null != enumValues) {
				final StringBuffer valueBuffer = new StringBuffer();
				int counter = 0;
				// Each submitted label is compared with every map label, both trimmed, and the
				// integer key is written instead. For example, the map 1 to Red and 2 to Blue with
				// input " Blue","Red" gives "2, 1": the order follows the input, labels that match
				// nothing are skipped, and a label stored under two keys adds both keys.
				for(final String singleValue: value) {
					for(final Integer intValue: enumValues.keySet()) {
						if (enumValues.get(intValue).trim().equals(singleValue.trim())) {
							// we found the correct value, add it to the buffer
							// and if there are more than one item, separate with ', '
							if (counter > 0) {
								valueBuffer.append(",");
								valueBuffer.append(" ");
							}
							valueBuffer.append(Integer.toString(intValue));
							counter++;
						}
					}
				}
				// If nothing matched, or the array was empty, an empty string is written, the same
				// text as a blank write.
				final DrmlValue newValueDrml = new DrmlValueImpl(valueBuffer.toString());
				rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid, appliedViewId);
			} else {
				// Thrown inside the try, so the catch below logs it and returns the error
				// response.
				throw new IllegalArgumentException("No multi value enumeration constraint applies to the attribute");
			}
		} catch(final Exception e) {    
			LogSystem.error(MultiValueEnumEditController.class, "Failed to update object <{0}>, attrDef <{1}>  "
					, new Object[]{objectGuid, attrDefGuid});
			return errorResponse(objectGuid, e);
		} 
		// The core has already unlocked, and this call fetches the lock status for the response.
		final ModelAndView modelAndView = super.releaseLock(objectGuid);
		return modelAndView;
	}

}
