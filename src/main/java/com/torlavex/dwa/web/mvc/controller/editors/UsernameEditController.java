package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.widget.WebConstants;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for handling edit of values that are user name strings.<br/>
 * 
 * Note - the JavaDoc for interface methods explaining controller parameter and returned MAV are in the {@link EditController} interface JavaDoc.
 * 
 * @see EditController
 */
@Controller
@RequestMapping( { "/json/doors/usernameedit", "/json/doors/usernameedit/*" })
public class UsernameEditController extends BaseEditController implements EditController<String> {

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
    public UsernameEditController(final MessageSource messageSource, final RmCore rmCore, final RmView rmView, final RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
    }

    /* (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.controller.editors.EditController#lockForEdit(com.torlavex.festival.generalservices.identity.Guid, com.torlavex.festival.generalservices.identity.Guid)
     */
    @RequestMapping ( value = "/lockForEdit", method = RequestMethod.POST )
    @Override
    public ModelAndView lockForEdit ( Guid objectGuid, Guid attrDefGuid ) {
        ModelAndView modelAndView = super.lockForEdit(objectGuid, attrDefGuid, WebConstants.UsernameEditEditableValueViewDefinition.VIEW_NAME);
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
            Guid documentGuid = getRmCore().getContainingDocument(objectGuid);
            AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid);

            if ( valueBlank ) {
                //No value was supplied to this method, treat this as clearing the value and writing a null value
                return writeBlankValueAndReleaseLock(appliedViewId, objectGuid, attrDefGuid);
            }
            else {
            	
            	//Usernames containing the & char are rejected as illegal values
            	if( null != value && value.contains("&")) {
            		// Returns without releasing the lock, so the object stays locked after this
            		// rejection.
            		ModelAndView modelAndView = createIllegalValueErrorResponse(objectGuid,attrDefGuid);
       			 	return modelAndView;
            	}
        
            	//Write value for the attribute
            	DrmlValue newValueDrml = new DrmlValueImpl(value);
            	RmCore rmCore = getRmCore();
            	rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid, appliedViewId);
        	}
        }  catch (TransactionSystemException tse) {
        	Throwable cause = tse.getCause();
        	
        	// Only a ServerException cause with reason ILLEGAL_VALUE is mapped to the illegal
        	// value response; other causes and other reasons fall through to the generic error.
        	if( cause instanceof ServerException ) {
        		//This is a server exception, Let's see if it is an illegal value exception 
        		if(((ServerException)cause).getReason() == ServerException.Reason.ILLEGAL_VALUE) {
        			// Case: This is the illegal value exception
        			ModelAndView modelAndView = createIllegalValueErrorResponse(objectGuid,attrDefGuid);
        			 return modelAndView;
        		}
        		
        	} 
        	
        	//Case : All other exceptions. include non-server exceptions
        	LogSystem.error(getClass(), "Failed to update object <{0}>, attrDef <{1}>  ", objectGuid, attrDefGuid );
            return errorResponse(objectGuid, tse);
        
        } catch ( Exception e ) {
            LogSystem.error(getClass(), "Failed to update object <{0}>, attrDef <{1}>  ", objectGuid, attrDefGuid );
            return errorResponse(objectGuid, e);
        }

        // Release lock on object
        ModelAndView modelAndView = super.releaseLock(objectGuid);
        return modelAndView;
    }

	/**
	 * Construct an error response to inform the client that an illegal value was supplied.
	 * 
	 * @param objectGuid guid for object being updated
	 * @param attrDefGuid guid for attribute being updated
	 * @return the edit-operation-failed view carrying lock status, error message and log message
	 */
	private ModelAndView createIllegalValueErrorResponse(Guid objectGuid, Guid attrDefGuid) {
		// The message names the ampersand as the illegal value even when the server rejected the
		// value for another rule.
		String logMessage = "Illegal value {&} when updating object {" + objectGuid + "}, attrDef {" + attrDefGuid+"}";
		LogSystem.debug(getClass(),logMessage);
		
		RmCore rmCore = getRmCore();
		// The current lock status is read back so the client can tell whether it still holds the
		// lock after the failed edit.
		LockStatus lockStatus = rmCore.getLockStatus(objectGuid);
		
		ModelAndView modelAndView = new ModelAndView(WebConstants.EditOperationFailedViewDefinition.VIEW_NAME);
		modelAndView.addObject("LOCK_STATUS", lockStatus);
		// The error message is the generic controller type error constant, while the detailed text
		// goes only into LOG_MESSAGE.
		modelAndView.addObject("ERROR_MESSAGE",WebConstants.DwaErrorMessage.CONTROLLER_TYPE_ERROR);
		modelAndView.addObject("LOG_MESSAGE",logMessage);
		
		return modelAndView;
	}

}
