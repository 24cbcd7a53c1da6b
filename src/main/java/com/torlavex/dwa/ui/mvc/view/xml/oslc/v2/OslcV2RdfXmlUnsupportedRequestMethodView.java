/*
 * Answers a request whose HTTP method the endpoint does not support, with METHOD_NOT_ALLOWED as
 * the default status. renderModel reads the rejected method and the supported methods from the
 * model map. It puts the supported list in the Allow header and writes an
 * UNSUPPORTED_REQUEST_METHOD failure through the inherited writeFailure.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2RdfXmlUnsupportedRequestMethodView extends OslcV2RdfXmlErrorView implements WebConstants.ErrorViewDefinition
{
    public OslcV2RdfXmlUnsupportedRequestMethodView(MessageSource messageSource)
    {
        super(messageSource);
    }
    /**
     * Sets the HTTP Status Code value that is returned in the header response
     * to METHOD_NOT_ALLOWED by default.
     */
    @Override
    protected void setDefaultResponseHeaderValues()
    {
        setDefaultHttpStatusCode(WebConstants.HttpStatusCode.METHOD_NOT_ALLOWED);
    }
    
    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        PrintWriter writer = response.getWriter();
        
        WebConstants.HttpStatusCode httpStatusCode = checkHttpStatusCode(modelMap);
        
        String unsupportedRequestMethod = (String)modelMap.get("UNSUPPORTED_REQUEST_METHOD");
        String supportedRequestMethods = (String)modelMap.get("SUPPORTED_REQUEST_METHODS");
        // The order matters to the message: the rejected method fills the first parameter and the
        // supported list the second, for example DELETE, then GET, POST.
        String[] msgContextParams = new String[]{  unsupportedRequestMethod, supportedRequestMethods };
        
        response.setHeader("Allow", supportedRequestMethods);
        // An empty extended parameter array is passed rather than null.
        super.writeFailure(writer, httpStatusCode, HttpException.Reason.UNSUPPORTED_REQUEST_METHOD, msgContextParams, new String[0]);
       
    }
}
