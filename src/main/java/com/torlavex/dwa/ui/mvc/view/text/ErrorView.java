/*
 * Writes error responses as a single plain text line, using the status code and localised message
 * handed to writeError by the inherited HttpErrorView flow.
 */
package com.torlavex.dwa.ui.mvc.view.text;

import com.torlavex.dwa.ui.mvc.view.http.HttpErrorView;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;

import org.springframework.context.MessageSource;

/**
 * Plain text view to return error response
 */
public class ErrorView extends HttpErrorView {

    public ErrorView(MessageSource messageSource) {
        super(messageSource);
    }

    @Override
    protected void writeError(PrintWriter writer, WebConstants.HttpStatusCode statusCode, String globalisedMsg, String globalisedExtendedMsg) throws Exception {
        // write response (default / error view)
        writer.println(statusCode + " (" + statusCode.getHttpStatusCode() + "): " + globalisedMsg);
    }
}
