package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.dwa.web.mvc.util.HtmlTextEditorToDrmlConverter;
import com.torlavex.festival.generalservices.drml.DrmlValue;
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
 * Controller for handling edit of values of type String.<br/>
 * 
 * Note - the JavaDoc for interface methods explaining controller parameter and returned MAV are in the {@link EditController} interface JavaDoc.
 * 
 * @see EditController
 */
@Controller
@RequestMapping( { "/json/doors/textedit", "/json/doors/textedit/*" })
public class TextEditController extends BaseEditController implements EditController<String> {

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
    public TextEditController(final MessageSource messageSource, final RmCore rmCore, final RmView rmView, final RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.controller.editors.EditController#lockForEdit(com.torlavex.festival.generalservices.identity.Guid, com.torlavex.festival.generalservices.identity.Guid)
     */
    @RequestMapping ( value = "/lockForEdit", method = RequestMethod.POST )
    @Override
    public ModelAndView lockForEdit ( Guid objectGuid, Guid attrDefGuid ) {
    	// The text editor view name selects the editor rendered for the locked value.
    	ModelAndView modelAndView = super.lockForEdit(objectGuid, attrDefGuid, WebConstants.TextEditEditableValueViewDefinition.VIEW_NAME);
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
        try {
            // The view is looked up within the document containing the object, so both lookups
            // must succeed before the write.
            Guid documentGuid = getRmCore().getContainingDocument(objectGuid);
            AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid);

            if ( valueBlank ) {
                //No value was supplied to this method, treat this as clearing the value and writing a null value
                return writeBlankValueAndReleaseLock(appliedViewId, objectGuid, attrDefGuid);
            } else {
            	 // Write "text" value
                RmCore rmCore = getRmCore();

               //Write value for attribute
                HtmlTextEditorToDrmlConverter converter = new HtmlTextEditorToDrmlConverter();
                // HTML from the editor is turned into DRML here so markup survives as formatting;
                // this matches the string editor exactly and differs only in the request path and
                // view name.
                DrmlValue newValueDrml = converter.transform(value);
                // Unlocks as part of the write, and the lock is released once more after the try
                // block.
                rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid, appliedViewId);
            }
        } catch ( Exception e ) {
            // Every failure path logs the ids and returns the error response without the explicit
            // lock release below.
            LogSystem.error(TextEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", objectGuid, attrDefGuid );
            return errorResponse(objectGuid, e);
        }

        // Release lock on object
        ModelAndView modelAndView = super.releaseLock(objectGuid);
        return modelAndView;
    }

}
