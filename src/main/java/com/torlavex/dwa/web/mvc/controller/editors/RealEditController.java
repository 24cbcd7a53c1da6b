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
 * Controller for handling edit of values of type Double (real).<br/>
 * 
 * Note - the JavaDoc for interface methods explaining controller parameter and returned MAV are in the {@link EditController} interface JavaDoc.
 * 
 * @see EditController
 */
@Controller
@RequestMapping( { "/json/doors/realedit", "/json/doors/realedit/*" })
public class RealEditController extends BaseEditController implements EditController<Double> {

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
    public RealEditController(final MessageSource messageSource, final RmCore rmCore, final RmView rmView, final RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.controller.editors.EditController#lockForEdit(com.torlavex.festival.generalservices.identity.Guid, com.torlavex.festival.generalservices.identity.Guid)
     */
    @RequestMapping ( value = "/lockForEdit", method = RequestMethod.POST )
    @Override
    public ModelAndView lockForEdit ( Guid objectGuid, Guid attrDefGuid ) {
        // Each editor passes its own editable value view name, so the base lock logic is shared
        // while the rendered editor differs.
        ModelAndView modelAndView = super.lockForEdit(objectGuid, attrDefGuid, WebConstants.RealEditEditableValueViewDefinition.VIEW_NAME);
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
    public ModelAndView writeValueAndReleaseLock ( Guid viewGuid, Guid objectGuid, Guid attrDefGuid, Double value, boolean valueBlank ) {
        try {
            // The applied view is resolved from the containing document, so a failure to find
            // either ends in the catch block before anything is written.
            Guid documentGuid = getRmCore().getContainingDocument(objectGuid);
            AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid);

            //Write value for attribute
            if ( valueBlank ) {
                //No value was supplied to this method, treat this as clearing the value and writing a null value
                return writeBlankValueAndReleaseLock(appliedViewId, objectGuid, attrDefGuid);
            } else {
                // Write "real" value
                RmCore rmCore = getRmCore();
                // Double.toString gives the text form stored in the value, e.g. 2.5 becomes "2.5"
                // and 1e10 becomes "1.0E10"; a null value with valueBlank false throws
                // NullPointerException here and is reported through the catch below.
                DrmlValue newValueDrml = new DrmlValueImpl(Double.toString(value));
                // The write also drops the lock, yet the lock is released again after the try
                // block, so a successful request always makes two unlock calls on the object.
                rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid, appliedViewId);
            }
        } catch ( Exception e ) {
            // Every failure, whether from lookup, conversion or the write, is logged and answered
            // the same way, and the explicit lock release below is then skipped.
            LogSystem.error(RealEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", objectGuid, attrDefGuid );
            return errorResponse(objectGuid, e);
        }

        // Release lock on object
        ModelAndView modelAndView = super.releaseLock(objectGuid);
        return modelAndView;
    }

}
