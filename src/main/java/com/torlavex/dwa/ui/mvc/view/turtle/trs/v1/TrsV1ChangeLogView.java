/*
 * Serves the TRS V1 change log as Turtle text. renderModel skips the body for HEAD requests.
 * Otherwise getTrackedResourceSet asks TrsV1ViewHelper for the change-log form of the tracked
 * resource set and serialises it with the RDF_ABOUT_URL entry. The result is logged at debug level
 * and then printed.
 */
package com.torlavex.dwa.ui.mvc.view.turtle.trs.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.ui.mvc.view.TrsV1ViewHelper;
import com.torlavex.dwa.ui.mvc.view.TrsView;
import com.torlavex.festival.generalservices.util.RdfUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * TRS V1: View for ChangeLog.
 */
public class TrsV1ChangeLogView extends TrsView {

    /**
     * Constructor.
     *
     * @param messageSource Source of global messages
     */
    public TrsV1ChangeLogView(MessageSource messageSource) {
        super(messageSource);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderModel(Map map, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The method comparison ignores case, and for HEAD the RDF model is never built, so this
        // empty string is what gets printed.
        String respPayload = "";

        //don't return response payload for a HEAD request
        if (!req.getMethod().equalsIgnoreCase("HEAD")) {
            respPayload = getTrackedResourceSet(map);
        }

        if (logger.isDebugEnabled()) {
            logResponse(req, res, respPayload);
        }

        res.getWriter().print(respPayload);
    }

    @SuppressWarnings("unchecked")
    private String getTrackedResourceSet(Map modelMap) {

        String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");

        // Uses the change-log variant of the helper, whereas TrsV1ResourceSetView calls
        // getTrackedResourceSet with the same RDF_ABOUT_URL handling.
        Model model = TrsV1ViewHelper.getTrackedResourceSetForChangeLog(modelMap);
        String xml = serialiseModel(model, rdfAboutUrl, RdfUtils.RdfFormat.TURTLE);
        return xml;

    }

}
