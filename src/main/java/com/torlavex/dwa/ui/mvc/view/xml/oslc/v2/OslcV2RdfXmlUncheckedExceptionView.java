/*
 * Renders an exception carried in the model map as an error response. renderModel takes a status
 * code and message parameters from the model, then branches on the EXCEPTION entry. Unchecked
 * exceptions with the FAILED_LOGIN key, server exceptions, data model exceptions and object lock
 * exceptions each get their own writer. Other unchecked exceptions get the generic failure writer,
 * and anything else becomes an internal server error. A trailing newline ends every response.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2RdfXmlUncheckedExceptionView extends OslcV2RdfXmlErrorView
{
    public OslcV2RdfXmlUncheckedExceptionView(MessageSource mSource)
    {
        super(mSource);
    }
    
    @Override
    public void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        PrintWriter writer = response.getWriter();
        
        WebConstants.HttpStatusCode httpStatusCode = checkHttpStatusCode(modelMap);
        String[] msgContextParams = getMessageContextParams(modelMap);
        String[] extendedMsgContextParams = getExtendedMessageContextParams(modelMap);
        
        Exception exception = (Exception)modelMap.get("EXCEPTION");
        
        // A null or checked exception fails this test and falls through to the else branch.
        if(exception instanceof UncheckedException) 
        {
            UncheckedException uncheckedException = (UncheckedException)exception;
            // The login check comes before the type checks, so a ServerException,
            // DataModelException or ObjectLockFailedException carrying the FAILED_LOGIN key is
            // handled as a failed login.
            if (uncheckedException.getGlobalisationKey().name().equals("FAILED_LOGIN")) {
                writeFailure(writer, httpStatusCode,  uncheckedException.getGlobalisationKey(), 
                        msgContextParams, extendedMsgContextParams,uncheckedException.getMessage());
                
                //put the relogin url in the response                
                writer.println(DwaProtocolVocabulary.REAUTHENTICATE_URL.toString()+"/dwa/welcome/welcome.jsp?logout=1");                
                // The session is invalidated after the failure text and the reauthentication line
                // are written, so the next request needs a fresh login.
                request.getSession().invalidate();
            } else if(uncheckedException instanceof ServerException) {
                handleServerException(writer, (ServerException)uncheckedException, 
                        httpStatusCode, msgContextParams, extendedMsgContextParams);
            } else if (uncheckedException instanceof DataModelException) {
                handleDataModelException(writer, (DataModelException)uncheckedException, 
                        httpStatusCode, msgContextParams, extendedMsgContextParams);
            } else if (uncheckedException instanceof ObjectLockFailedException) {
                // Only this handler also receives the request locale.
                handleObjectLockFailedException(writer, (ObjectLockFailedException)uncheckedException, 
                        httpStatusCode, msgContextParams, 
                        extendedMsgContextParams, request.getLocale());
            } else {
                super.writeFailure(writer, httpStatusCode, exception, 
                        msgContextParams, extendedMsgContextParams);
            }
        }
        else
        {
            // Whatever status checkHttpStatusCode returned is replaced here, and the generic
            // MVC_ERROR message is sent without the extended parameters.
            httpStatusCode = WebConstants.HttpStatusCode.INTERNAL_SERVER_ERROR;
            super.writeFailure(writer, httpStatusCode, WebConstants.DwaErrorMessage.MVC_ERROR, 
                    msgContextParams);
        }

        
        writer.println();
    }
}
