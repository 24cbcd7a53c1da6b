/*
 * Serves POST endpoints under /json/doors/currentuser for the current user: it reports the user
 * package and session credentials, closes the session, and switches the package between editor and
 * reviewer. Each handler takes its state from the RmSession supplied through BaseController.
 * Before a package reaches a view, convertPackage turns it into "Edit" or "Review". Any other
 * package value makes convertPackage log and throw, so a new package needs a case there and a
 * matching constant.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.exception.DWALicensingException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Controller/Actions for services dealing
 * with the current user
 */
@Controller
@RequestMapping({
        "/json/doors/currentuser",
        "/json/doors/currentuser/*"   
})
public class CurrentUserController extends BaseController {

    // The collaborators are passed straight to BaseController; the class keeps no instance state
    // of its own.
    public CurrentUserController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/getUserInfo", method = RequestMethod.POST)
    public ModelAndView getUserInfo() {
        // Credentials come from the thread's user session context, not from the RmSession. The
        // assert only runs when assertions are enabled, so with them off an empty or multi-entry
        // list reaches the view unchanged.
        UserSessionContext userSessionContext = UserSession.getUserSessionContext();
        List<Credentials> sessionCredentials = userSessionContext.getCredentials();
        assert sessionCredentials != null && sessionCredentials.size() == 1;

        // convertPackage throws InternalException for any package other than EDITOR or REVIEWER,
        // so a session holding another package fails here instead of rendering.
        PackageManager.UserPackage pack = this.getRmSession().getUserPackage();
        ModelAndView modelAndView = new ModelAndView(WebConstants.UserInfoViewDefinition.VIEW_NAME);
        modelAndView.addObject("PACK", convertPackage(pack));
        modelAndView.addObject("SESSION_CREDENTIALS", sessionCredentials);
        return modelAndView;
    }

    @RequestMapping(value = "/closeSession", method = RequestMethod.POST)
    public ModelAndView closeSession(HttpServletRequest httpServletRequest) {
        // The RmSession is closed under the HTTP session id before the HTTP session is
        // invalidated. After invalidate(), getSession() would create a new session with a
        // different id, so swapping the two steps would close the wrong session.
        LogSystem.debug(CurrentUserController.class, "CloseSession invoked for {0}", 
		        new Object[] { httpServletRequest.getSession().getId() });
        getRmSession().closeSession(httpServletRequest.getSession().getId());
        httpServletRequest.getSession().invalidate();
        // An anonymous View writes one fixed plain-text line instead of resolving a named view,
        // and it ignores the model.
        ModelAndView modelAndView = new ModelAndView(new View() {
            @Override
            @SuppressWarnings("unchecked")
            public void render(Map model, HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
                response.getWriter().println("close session invoked");
            }

            @Override
            public String getContentType() {
                return WebConstants.MimeType.TEXT_PLAIN.getIdentifier();
            }
        });
        return modelAndView;
    }

    // pack is matched case-sensitively against "Edit" and "Review". Any other value, including
    // null, only logs an error and leaves the package unchanged. The normal view still returns,
    // reporting the package as it stands.
    @RequestMapping(value = "/setPackage", method = RequestMethod.POST)
    public ModelAndView setUserPackage(String pack) {
        RmSession rmSession = this.getRmSession();
        try {
            if (EDIT.equals(pack)) {
                rmSession.setUserPackage(PackageManager.UserPackage.EDITOR);
            } else if (REVIEW.equals(pack)) {
                rmSession.setUserPackage(PackageManager.UserPackage.REVIEWER);
            } else {
                LogSystem.error(CurrentUserController.class, "Unknown Package Requested {0}", new Object[] { pack });
            }
            ModelAndView modelAndView = new ModelAndView(WebConstants.SetPackageViewDefinition.VIEW_NAME);
            modelAndView.addObject("PACK", convertPackage(rmSession.getUserPackage()));
            return modelAndView;
        }//Rather specific exceptions
        catch (DWALicensingException dle) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.SetPackageErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("PACK", convertPackage(rmSession.getUserPackage()));
            modelAndView.addObject("REASON", dle);
            return modelAndView;
        }
    }

    // Maps EDITOR to "Edit" and REVIEWER to "Review". Every other constant breaks out of the
    // switch into the failure path below.
    private String convertPackage(PackageManager.UserPackage userPackage) {

        switch (userPackage) {
        case EDITOR:
            return EDIT;
        case REVIEWER:
            return REVIEW;
        default:
            break;

        }

        // Reached only for constants without a case above; it logs first and then aborts the
        // request with an invariant-violation InternalException.
        LogSystem.error(CurrentUserController.class, "Unknown Package Requested {0}", new Object[] { userPackage });
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unknown Package:" + userPackage });

    }

    // The same constants parse the request in setUserPackage and produce the output here, so the
    // accepted strings and the returned strings stay identical.
    private static final String EDIT = "Edit";
    private static final String REVIEW = "Review";

}
