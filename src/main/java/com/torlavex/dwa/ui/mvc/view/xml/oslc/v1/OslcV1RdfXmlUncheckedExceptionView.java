/*
 * Renders an exception from the model map as an error response. Unchecked exceptions are split by
 * globalisation key and subtype: a FAILED_LOGIN key writes the failure and a re-authentication
 * line, then invalidates the session; server and data model exceptions go to their own handlers;
 * the rest go to the inherited failure writer. Any other exception is reported as an internal
 * server error with the generic MVC message, and a trailing newline ends every response.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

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
 * View implementation for an unchecked exception in the RDF/XML domain model. Uses Jena API to 
 * generate RDF/XML. 
 *
 */

public class OslcV1RdfXmlUncheckedExceptionView extends OslcV1RdfXmlErrorView {

	public OslcV1RdfXmlUncheckedExceptionView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	public void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		PrintWriter writer = response.getWriter();
		
		WebConstants.HttpStatusCode httpStatusCode = checkHttpStatusCode(modelMap);
		String[] msgContextParams = getMessageContextParams(modelMap);
		String[] extendedMsgContextParams = getExtendedMessageContextParams(modelMap);
		
		Exception exception = (Exception)modelMap.get("EXCEPTION");
		if (exception instanceof UncheckedException) {
			UncheckedException uncheckedException = (UncheckedException)exception;
			
			// The key is matched by its name() string, and this check comes before the subtype
			// checks, so a FAILED_LOGIN key takes this branch even when the exception is a server
			// or data model exception.
			if (uncheckedException.getGlobalisationKey().name().equals("FAILED_LOGIN")) {
				
		        // Failed login: write the failure, point the client at the re-authentication URL
		        // and end the session.
		        writeFailure(writer, httpStatusCode, uncheckedException.getGlobalisationKey(), msgContextParams, extendedMsgContextParams, uncheckedException.getMessage());
		        writer.println(DwaProtocolVocabulary.REAUTHENTICATE_URL.toString() + "/dwa/welcome/welcome.jsp?logout=1");
		        // The session is invalidated only after the failure and the re-authentication line
		        // have been written.
		        request.getSession().invalidate();
			}
			else if (exception instanceof ServerException) {
				handleServerException(writer, (ServerException)exception, httpStatusCode, msgContextParams, extendedMsgContextParams);
			}
			else if (exception instanceof DataModelException) {
				handleDataModelException(writer, (DataModelException)exception, httpStatusCode, msgContextParams, extendedMsgContextParams);
			}
			else {
				super.writeFailure(writer, httpStatusCode, exception, msgContextParams, extendedMsgContextParams);
			}
		}
		else {
			super.writeFailure(writer, WebConstants.HttpStatusCode.INTERNAL_SERVER_ERROR, WebConstants.DwaErrorMessage.MVC_ERROR, msgContextParams);
		}

		writer.println();
	}
}
