/*
 * Writes the set of deleted URIs from the model as one plain comma-separated text body; the body
 * is empty when the model holds no set.
 */
package com.torlavex.dwa.ui.mvc.view.text.reporting.rr11;

import com.torlavex.dwa.ui.mvc.view.text.TextView;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Reporting RR1.1 : List Deleted Module Collections : View.
 */
public class GetReportingRR11DeletedView extends TextView {

    /**
     * Constructor.
     *
     * @param messageSource Source of global messages
     */
    public GetReportingRR11DeletedView(MessageSource messageSource) {
        super(messageSource);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderModel(Map map, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String respPayload = "";
        final Set<String> deletedUris = (Set) map.get("URIS");
        if (deletedUris != null) {
            // Set.toString gives "[a, b]", so cutting the first and last characters leaves "a, b",
            // in the set's iteration order. An empty set yields "[]" and so an empty body.
            respPayload = deletedUris.toString().substring(1, deletedUris.toString().length() - 1);
        }
        if (logger.isDebugEnabled()) {
            logResponse(req, res, respPayload);
        }
        res.getWriter().print(respPayload);
    }


}
