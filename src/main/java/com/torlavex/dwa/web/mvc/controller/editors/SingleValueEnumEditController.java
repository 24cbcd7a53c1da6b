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
 * Controller for handling edit of single value enumeration values, supplied as String.<br/>
 * 
 * Note - the JavaDoc for interface methods explaining controller parameter and returned MAV are in the {@link EditController} interface JavaDoc.
 * 
 * @see EditController
 */
@Controller
@RequestMapping( { "/json/doors/singlevalueenumedit", "/json/doors/singlevalueenumedit/*" })
public class SingleValueEnumEditController extends BaseEditController implements EditController<String> {

    /**
     * Constructs an instance of the controller based on the given arguments.
     * 
     * @param messageSource  a message source used for resolving localized messages based on Locale.
     * 
     * @param rmCore core service for interacting with the underlying DRM facility
     * 
     * @param rmView view service for interacting with the underlying DRM facility
     * 
     * @param rmSession session service to manage lock on objects being edited, for serialized access via a single client - this is vital to the operation of the bean.
     */
    public SingleValueEnumEditController(final MessageSource messageSource, final RmCore rmCore, final RmView rmView, final RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.controller.editors.EditController#lockForEdit(com.torlavex.festival.generalservices.identity.Guid, com.torlavex.festival.generalservices.identity.Guid)
     */
    @RequestMapping ( value = "/lockForEdit", method = RequestMethod.POST )
    @Override
    public ModelAndView lockForEdit ( Guid objectGuid, Guid attrDefGuid ) {
        ModelAndView modelAndView = super.lockForEdit(objectGuid, attrDefGuid, WebConstants.SingleValueEnumEditEditableValueViewDefinition.VIEW_NAME);
        return modelAndView;
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.controller.editors.EditController#releaseLock(com.torlavex.festival.generalservices.identity.Guid)
     */
    @RequestMapping ( value = "/releaseLock", method = RequestMethod.POST )
    @Override
    public ModelAndView releaseLock (Guid objectGuid ) {
        ModelAndView modelAndView = super.releaseLock(objectGuid);
        return modelAndView;
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.controller.editors.EditController#writeValueAndReleaseLock(com.torlavex.festival.generalservices.identity.Guid, com.torlavex.festival.generalservices.identity.Guid, com.torlavex.festival.generalservices.identity.Guid, java.lang.Object, boolean)
     */
    @RequestMapping ( value = "/writeValueAndReleaseLock", method = RequestMethod.POST )
    @Override
    public ModelAndView writeValueAndReleaseLock ( Guid viewGuid, Guid objectGuid, Guid attrDefGuid, String value, boolean valueBlank ) {
        boolean written = false;
        try {
        	
            // Lookup failures for the document or view go to the catch block before any value is
            // written.
            Guid documentGuid = getRmCore().getContainingDocument(objectGuid);
            AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid);

            if ( valueBlank ) {
                //No value was supplied to this method, treat this as clearing the value and writing a null value
                return writeBlankValueAndReleaseLock(appliedViewId, objectGuid, attrDefGuid);
            } else {
            	 // Write "single value enum" value
                RmCore rmCore = getRmCore();
                // The current attribute value is read only to reach its type and the enumeration
                // constraints that map labels to keys.
                AttributeValue attributeValue = rmCore.getAttributeValue(objectGuid, attrDefGuid);
                ValueTypeImpl.Constraint<?>[] constraint = attributeValue.getType().getConstraints();
                // Stays null when no matching constraint exists, and then nothing is written
                // and an error response is returned.
                SortedMap<Integer, String> enumValues = null;
                for ( ValueTypeImpl.Constraint<?> c : constraint ) {
                    // Only a single value enumeration constraint is taken; if several match, the
                    // last one seen wins, and multi value enumerations are ignored entirely.
                    if ( c instanceof ValueTypeImpl.EnumerationConstraint && false == ((ValueTypeImpl.EnumerationConstraint)c).isMultiValue() )
                        enumValues =( (ValueTypeImpl.EnumerationConstraint) c ).getEnumerationValues();
                }
                if (null != enumValues) {
                    // The label is mapped back to its integer key, which is what gets stored, so
                    // "High" is written as the text of its key, e.g. "2".
                    for ( int intValue : enumValues.keySet() ) {
                        // Labels are compared after trimming both sides and case sensitively; a
                        // null value throws NullPointerException and goes to the error response.
                        if ( enumValues.get(intValue).trim().equals(value.trim()) ) {
                            // Duplicate labels cause one write per matching key, the later write
                            // replacing the earlier; an unmatched label writes nothing and an
                            // error response is returned.
                            DrmlValue newValueDrml = new DrmlValueImpl(Integer.toString(intValue));
                            rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid, appliedViewId);
                            written = true;
                        }
                    }          
                }
               
            }
            if ( !written ) {
                throw new IllegalArgumentException("No single value enumeration entry matches the supplied value");
            }
        } catch ( Exception e ) {
            LogSystem.error(SingleValueEnumEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", objectGuid, attrDefGuid );
            return errorResponse(objectGuid, e);
        }

        // Release lock on object
        ModelAndView modelAndView = super.releaseLock(objectGuid);
        return modelAndView;
    }

}
