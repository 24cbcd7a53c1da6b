/*
 * Renders a bare 404 response with no body, ignoring the model, and flushes the buffer so the
 * status is committed at once.
 */
package com.torlavex.dwa.web.mvc.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class HTTP404View extends BaseView
{
    public HTTP404View(MessageSource messageSource)
    {
        super(messageSource);
    }

    protected void renderMergedOutputModel(Map modelMap, HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.flushBuffer();
    }
}
