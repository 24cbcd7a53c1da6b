/*
 * Renders an exception taken from the model as an OSLC V2 error body, choosing the output by the
 * exception's type and globalisation key. The status code and both sets of message parameters are
 * read from the model first and shared by the branches. A failed login also adds a
 * reauthentication line and ends the session. Anything that is not an UncheckedException becomes
 * an internal server error, and the output always ends with a newline.
 */
package com.torlavex.dwa.ui.mvc.view.turtle.oslc.v2;

import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * OSLC-RM V2 : Unchecked Exception View.
 */
public class OslcV2TurtleUncheckedExceptionView extends OslcV2TurtleErrorView {

    /**
     * Constructor.
     *
     * @param messageSource Source of global messages
     */
    public OslcV2TurtleUncheckedExceptionView(MessageSource messageSource) {
        super(messageSource);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void renderModel(Map model,
                            HttpServletRequest request,
                            HttpServletResponse response) throws Exception {

        PrintWriter out = response.getWriter();

        WebConstants.HttpStatusCode httpStatusCode = checkHttpStatusCode(model);

        String[] msgContextParams = getMessageContextParams(model);
        String[] extendedMsgContextParams = getExtendedMessageContextParams(model);

        // A missing entry gives null, which fails every instanceof test and so takes the
        // internal-server-error branch.
        Exception exception = (Exception) model.get("EXCEPTION");

        if (exception instanceof UncheckedException) {
            UncheckedException uncheckedException = (UncheckedException) exception;

            // The key's name is compared as text, so only a key named exactly FAILED_LOGIN takes
            // this branch.
            if (uncheckedException.getGlobalisationKey().name().equals("FAILED_LOGIN")) {
                writeFailure(out, httpStatusCode, uncheckedException.getGlobalisationKey(), msgContextParams, extendedMsgContextParams, uncheckedException.getMessage());
                // Adds a second line holding the reauthenticate marker followed by the welcome
                // page path, with logout=1 as its query.
                out.println(DwaProtocolVocabulary.REAUTHENTICATE_URL.toString() + "/dwa/welcome/welcome.jsp?logout=1");
                // getSession creates a session if none exists, so there is always one to
                // invalidate; the failure body has already been written by this point.
                request.getSession().invalidate();
            } else if (exception instanceof ServerException) {
                handleServerException(out,
                                      (ServerException) exception,
                                      httpStatusCode,
                                      msgContextParams,
                                      extendedMsgContextParams);
            } else if (exception instanceof DataModelException) {
                handleDataModelException(out,
                                         (DataModelException) exception,
                                         httpStatusCode,
                                         msgContextParams,
                                         extendedMsgContextParams);
            } else {
                super.writeFailure(out, httpStatusCode, exception, msgContextParams, extendedMsgContextParams);
            }

        } else {
            // Ignores the model's status code and uses INTERNAL_SERVER_ERROR with the generic MVC
            // error message.
            super.writeFailure(out,
                               WebConstants.HttpStatusCode.INTERNAL_SERVER_ERROR,
                               WebConstants.DwaErrorMessage.MVC_ERROR,
                               msgContextParams,
                               extendedMsgContextParams);
        }
        out.println();
    }
}
