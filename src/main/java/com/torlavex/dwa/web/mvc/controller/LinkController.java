/*
 * Serves POST endpoints under /json/doors/link that create and delete links between objects and
 * external links on an object, each through one RmCore call. When the call fails with a
 * TransactionSystemException, the handler unwraps its cause. getErrorModelAndView maps known
 * ServerException and DataModelException reasons to a DwaErrorMessage, and errorResponse places
 * that message as REASON on the generic error view. Causes without a mapping are rethrown:
 * unchecked ones bare, anything else still inside the wrapper. Success returns the empty view,
 * except in deleteLink, which returns the linked source and target.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping({
    "/json/doors/link",
    "/json/doors/link/*"   
})
public class LinkController extends BaseController {

    // The collaborators go to BaseController; the controller holds no state of its own.
    public LinkController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
    }

    // Only TransactionSystemException is handled here; any other exception from createLink
    // propagates unchanged.
    @RequestMapping(value = "/createLink", method = RequestMethod.POST)
    @SuppressWarnings("unchecked")
    public ModelAndView createLink(WebArgumentHandler.UndecoratedGuid sourceGuid, WebArgumentHandler.UndecoratedGuid targetGuid) {
        try {
            getRmCore().createLink(sourceGuid.guid, targetGuid.guid);
            return
                   new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);           
        } catch (TransactionSystemException transactionSystemException) {
            // Only the cause decides the response.
            Throwable cause = transactionSystemException.getCause();
            // A ServerException cause with a mapped reason becomes an error response. For example,
            // LINK_DISALLOWED yields REASON LINKSET_PAIRING_RESTRICTION. With an unmapped reason,
            // the ServerException is rethrown unwrapped.
            if (cause instanceof ServerException) {
                ServerException se = (ServerException) cause;
                ModelAndView modelAndView = getErrorModelAndView(se);
                if (modelAndView != null) {
                    return modelAndView;
                }
                throw se;
            } else if (cause instanceof UncheckedException) {
                throw (UncheckedException) cause;
            }
            // Any other cause type, including no cause at all, lets the original wrapper
            // propagate.
            throw transactionSystemException;
        }
    }
    
    // Returns null whenever the cause is neither exception type or its reason has no case, so
    // every caller must test for null. All four lock failures yield REQUIRED_LOCK_FAILURE, and
    // CREATE_LINK_FAILED and LINK_MOD_CANNOT_WRITE both yield CANNOT_WRITE_LINK_MODULE.
    private ModelAndView getErrorModelAndView(Throwable cause) {
        if (cause instanceof ServerException) {
            switch (((ServerException) cause).getReason()) {
                case FAILED_MODULE_SHARE_LOCK:
                case FAILED_SECTION_LOCK:
                case FAILED_MODULE_LOCK:
                    return errorResponse(WebConstants.DwaErrorMessage.REQUIRED_LOCK_FAILURE);                    
                case FAILED_NODE_LOCK:
                    return errorResponse(WebConstants.DwaErrorMessage.REQUIRED_LOCK_FAILURE);
                case CREATE_LINK_FAILED:
                case LINK_MOD_CANNOT_WRITE:
                    return errorResponse(WebConstants.DwaErrorMessage.CANNOT_WRITE_LINK_MODULE);                                    
                case LINK_DISALLOWED:
                    return errorResponse(WebConstants.DwaErrorMessage.LINKSET_PAIRING_RESTRICTION);
                case LINK_MOD_CREATE_DISALLOWED:
                    return errorResponse(WebConstants.DwaErrorMessage.LINK_MOD_CREATE_DISALLOWED);
            }
        } else if (cause instanceof DataModelException) {
            // Only OBJECT_NOT_FOUND is mapped. Only deleteLink can reach this branch, because the
            // other handlers pass only ServerException causes.
            DataModelException dme = (DataModelException)cause;
            switch (dme.getReason()) {
                case OBJECT_NOT_FOUND:
                    return errorResponse(WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND);
            }            
        }
        return null;
    }
   
    // The linked objects are read before the delete so the response can report them.
    @RequestMapping(value = "/deleteLink", method = RequestMethod.POST)
    @SuppressWarnings("unchecked")
    public ModelAndView deleteLink(WebArgumentHandler.UndecoratedGuid linkGuid) {
        try {
            RmCore rmCore = getRmCore();
            
            Pair<Guid, Guid> sourceAndTarget = rmCore.getLinkedObjects(linkGuid.guid);                                    
    
            rmCore.deleteLink(linkGuid.guid);
            
            ModelAndView modelAndView = new ModelAndView(WebConstants.LinkedObjectsViewDefinition.VIEW_NAME);
            modelAndView.addObject("SOURCE_TARGET_PAIR", sourceAndTarget);
            return modelAndView;
        } catch (TransactionSystemException transactionSystemException) {
            Throwable cause = transactionSystemException.getCause();
            // Unlike the other handlers, the raw cause is mapped directly, so a DataModelException
            // cause can also produce an error view. An unmapped cause is rethrown bare only if it
            // is an UncheckedException; otherwise the wrapper propagates.
            ModelAndView modelAndView = getErrorModelAndView(cause);
            if (modelAndView != null) {
                return modelAndView;
            } else if (cause instanceof UncheckedException) {
                throw (UncheckedException) cause;
            }           
            throw transactionSystemException;
        }
    }
    
    @RequestMapping(value = "/deleteExternalLink", method = RequestMethod.POST)
    @SuppressWarnings("unchecked")
    public ModelAndView deleteExternalLink(WebArgumentHandler.UndecoratedGuid objectGuid, final String externalLinkId) {
        try {
            getRmCore().deleteExternalLink(objectGuid.guid, externalLinkId);
            
            return
                   new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);        
        } catch (DataModelException e) {
            if (DataModelException.Reason.EXTERNAL_LINK_NOT_FOUND == e.getReason()) {
                return errorResponse(WebConstants.DwaErrorMessage.EXTERNAL_LINK_NOT_FOUND);
            } else {
                throw e;
            } 
        } catch (TransactionSystemException transactionSystemException) {
            Throwable cause = transactionSystemException.getCause();
            if (cause instanceof ServerException) {
                ServerException se = (ServerException) cause;
                ModelAndView modelAndView = getErrorModelAndView(se);
                if (modelAndView != null) {
                    return modelAndView;
                }
                throw se;
            } else if (cause instanceof UncheckedException) {
                throw (UncheckedException) cause;
            }
            throw transactionSystemException;
        }
    }
    
    @RequestMapping(value = "/createExternalLink", method = RequestMethod.POST)
    @SuppressWarnings("unchecked")
    public ModelAndView createExternalLink(WebArgumentHandler.UndecoratedGuid objectGuid, final String name, final String description,
                                                    final String path, final boolean url, final boolean outgoing) {
        // The url and outgoing flags are forwarded as received, and errors are unwrapped as in
        // createLink.
        try {
            getRmCore().createExternalLink(objectGuid.guid, name, 
                                           description, path, url, 
                                           outgoing);
            return
               new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);
        } catch (TransactionSystemException transactionSystemException) {
            Throwable cause = transactionSystemException.getCause();
            if (cause instanceof ServerException) {
                ServerException se = (ServerException) cause;
                ModelAndView modelAndView = getErrorModelAndView (se);
                if (modelAndView != null) {
                    return modelAndView;
                } 
                throw se;
            } else if (cause instanceof UncheckedException) {
                throw (UncheckedException) cause;
            }
            throw transactionSystemException;
        }      
    }

    @RequestMapping(value = "/createExternalLinkWithType", method = RequestMethod.POST)
    @SuppressWarnings("unchecked")
    public ModelAndView createExternalLinkWithType(WebArgumentHandler.UndecoratedGuid objectGuid, final String name, final String description,
            final String path, final boolean url, final boolean outgoing, String  linkType) {
        // Delegates with a null view guid, so the error handling lives only in the delegate.
        return createExternalLinkWithTypeAndView(objectGuid, name, description, path, url, outgoing, linkType, null);
    }
    
    @RequestMapping(value = "/createExternalLinkWithTypeAndView", method = RequestMethod.POST)
    @SuppressWarnings("unchecked")
    public ModelAndView createExternalLinkWithTypeAndView(WebArgumentHandler.UndecoratedGuid objectGuid, final String name, final String description, 
                                       final String path, final boolean url, final boolean outgoing, 
                                       String  linkType, String viewGuid) {            
        // The extended createExternalLink call adds the link type and view guid; its failures are
        // handled exactly as in createExternalLink.
        try {
            getRmCore().createExternalLink(objectGuid.guid, name, description, 
                                           path, url, outgoing, linkType, viewGuid);
            
            return
               new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);            
        } catch (TransactionSystemException transactionSystemException) {
            Throwable cause = transactionSystemException.getCause();
            if (cause instanceof ServerException) {
                ServerException se = (ServerException) cause;
                ModelAndView modelAndView = getErrorModelAndView(se);
                if (modelAndView != null) {
                    return modelAndView;
                }                
                throw se;
            } else if (cause instanceof UncheckedException) {
                throw (UncheckedException) cause;
            }
            throw transactionSystemException;
        }
        
    }       
    
    
    // Every mapped failure is rendered through this generic error view, with the message as
    // REASON.
    private ModelAndView errorResponse(WebConstants.DwaErrorMessage errorReason) {
        ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
        modelAndView.addObject("REASON", errorReason);
        return modelAndView;
    }
}
