/*
 * Reports a request whose HTTP method the resource does not support. The default status becomes
 * method not allowed, the supported methods from the model map go into the Allow header, and the
 * failure is written with the unsupported and supported methods as message context and an empty
 * extended parameter array.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View implementation for an unsupported HTTP request method in the RDF/XML domain model. Uses Jena API to 
 * generate RDF/XML. 
 *
 */

public class OslcV1RdfXmlUnsupportedRequestMethodView extends OslcV1RdfXmlErrorView implements WebConstants.ErrorViewDefinition {

	public OslcV1RdfXmlUnsupportedRequestMethodView(MessageSource messageSource) {
		super(messageSource);
	}

    @Override
    protected void setDefaultResponseHeaderValues() {
        setDefaultHttpStatusCode(WebConstants.HttpStatusCode.METHOD_NOT_ALLOWED);
	}
    
	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		PrintWriter writer = response.getWriter();

        WebConstants.HttpStatusCode httpStatusCode = checkHttpStatusCode(modelMap);
        
        String unsupportedRequestMethod = (String) modelMap.get("UNSUPPORTED_REQUEST_METHOD");
        String supportedRequestMethods = (String) modelMap.get("SUPPORTED_REQUEST_METHODS");
        // The rejected method is context parameter 0 and the supported list is parameter 1, for
        // example {"DELETE", "GET, PUT"}. The same supported string is echoed unchanged as the
        // Allow header value.
        String[] msgContextParams = {unsupportedRequestMethod, supportedRequestMethods};

        // Tell the client which request methods the resource supports.
        response.setHeader("Allow", supportedRequestMethods);
        
        super.writeFailure(writer, httpStatusCode, HttpException.Reason.UNSUPPORTED_REQUEST_METHOD, msgContextParams, new String[0]);
	}
}
