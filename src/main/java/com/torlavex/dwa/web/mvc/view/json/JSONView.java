/*
 * Streams JSON responses. The final render method sets UTF-8 encoding, then the status, content
 * type and optional Etag from the model. It wraps the response writer in a JSONWriter in the
 * configured mode, lets the subclass write through it, flushes, then logs the view details.
 * Subclasses implement only the four-argument render method.
 */
package com.torlavex.dwa.web.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.BaseView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public abstract class JSONView extends BaseView
{
    private final JSONWriter.Mode viewMode;

    private static final String RESPONSE_ENCODING = "UTF-8";

	public JSONView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource);
		this.viewMode = viewMode;
	}

    public String getContentType()
    {
        return WebConstants.MimeType.TEXT_HTML.getIdentifier();
    }

    protected abstract void renderMergedOutputModel(JSONWriter jsonWrtier, Map model, HttpServletRequest request, HttpServletResponse response)
    throws Exception;

    /**
     * Headers must be set first: the servlet API ignores setCharacterEncoding once getWriter has
     * been called, and the status and headers cannot change once the body is committed.
     */
    public final void renderMergedOutputModel(Map modelMap, HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        setResponseHeaders(modelMap, request, response);

        JSONWriter jsonWriter = new JSONWriter(viewMode, response.getWriter());
        renderMergedOutputModel(jsonWriter, modelMap, request, response);
        jsonWriter.flush();

        // Logging runs after the flush, so an exception while writing skips it.
        logViewDetails(modelMap, request, response);
    }

    private void setResponseHeaders(Map modelMap, HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        // respond using Unicode encoding
        response.setCharacterEncoding(RESPONSE_ENCODING);

        // get output attributes
        WebConstants.HttpStatusCode httpStatusCode = this.checkHttpStatusCode(modelMap);
        String httpContentType = this.checkHttpContentType(modelMap);
        String etag = this.checkEtag(modelMap);

        // set response headers
        if (etag != null && etag.trim().length() > 0)
        {
            response.setHeader("Etag", etag);
        }
        response.setContentType(httpContentType);
        response.setStatus(httpStatusCode.getHttpStatusCode());
    }
}
