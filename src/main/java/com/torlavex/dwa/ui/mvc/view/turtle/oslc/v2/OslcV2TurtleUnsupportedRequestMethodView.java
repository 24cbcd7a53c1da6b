/*
 * Answers a request whose HTTP method is not supported with a method-not-allowed error in OSLC V2
 * form. The default status is set to METHOD_NOT_ALLOWED, and the Allow header lists the supported
 * methods taken from the model. The failure message gets the unsupported and supported methods as
 * its context parameters, with no extended parameters.
 */
package com.torlavex.dwa.ui.mvc.view.turtle.oslc.v2;

import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * OSLC V2: return unsupported request method response code.
 */
public class OslcV2TurtleUnsupportedRequestMethodView extends OslcV2TurtleErrorView implements WebConstants.ErrorViewDefinition {

    /**
     * Constructor.
     *
     * @param messageSource Source of global messages
     */
    public OslcV2TurtleUnsupportedRequestMethodView(MessageSource messageSource) {
        super(messageSource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setDefaultResponseHeaderValues() {
        setDefaultHttpStatusCode(WebConstants.HttpStatusCode.METHOD_NOT_ALLOWED);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderModel(Map model,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception {

        PrintWriter out = response.getWriter();
        WebConstants.HttpStatusCode httpStatusCode = checkHttpStatusCode(model);

        String unsupportedRequestMethod = (String) model.get("UNSUPPORTED_REQUEST_METHOD");
        String supportedRequestMethods = (String) model.get("SUPPORTED_REQUEST_METHODS");

        // The parameters are passed in this order: the rejected method first, then the supported
        // list, for example "DELETE" and "GET, HEAD".
        String[] msgContextParams = new String[] {unsupportedRequestMethod, supportedRequestMethods};

        // Set before writeFailure writes to the body, because headers set after the response is
        // committed are ignored. With the example above this sends Allow: GET, HEAD.
        response.setHeader("Allow", supportedRequestMethods);

        super.writeFailure(out,
                httpStatusCode,
                HttpException.Reason.UNSUPPORTED_REQUEST_METHOD,
                msgContextParams,
                new String[] {});
    }

}
