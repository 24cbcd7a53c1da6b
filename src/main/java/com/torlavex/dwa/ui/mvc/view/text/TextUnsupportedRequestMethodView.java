/*
 * Answers requests whose HTTP method is not accepted, with 405 as the default status. renderModel
 * takes the rejected method and the accepted methods from the model, sends the accepted ones in
 * the Allow header, and writes a failure for the unsupported-request-method reason with both
 * values as message context.
 */
package com.torlavex.dwa.ui.mvc.view.text;

import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class TextUnsupportedRequestMethodView extends ErrorView {
    
    public TextUnsupportedRequestMethodView(MessageSource messageSource) {
        super(messageSource);
    }

    @Override
    protected void setDefaultResponseHeaderValues() {
        // Makes 405 the fallback status for this view.
        setDefaultHttpStatusCode(WebConstants.HttpStatusCode.METHOD_NOT_ALLOWED);
    }    
    
    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter writer = response.getWriter();

        WebConstants.HttpStatusCode statusCode = checkHttpStatusCode(modelMap);

        String unsupportedRequestMethod = (String)modelMap.get("UNSUPPORTED_REQUEST_METHOD");
        String supportedRequestMethods = (String)modelMap.get("SUPPORTED_REQUEST_METHODS");
        // The rejected method comes first and the accepted methods second in the context
        // parameters; an empty array is passed as the extended parameters.
        String[] msgContextParams = {unsupportedRequestMethod, supportedRequestMethods};

        // set "Allow" response header
        response.setHeader("Allow", supportedRequestMethods);
        
        // process controller output model
        super.writeFailure(writer, statusCode, HttpException.Reason.UNSUPPORTED_REQUEST_METHOD, msgContextParams, new String[]{});
    }
}
