/*
 * Serves the TRS V1 base as Turtle. TrsV1ViewHelper builds an RDF model from the model map, and
 * that model is serialised together with the RDF_ABOUT_URL entry. A HEAD request gets an empty
 * body, but it is still logged at debug level and written.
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
 * TRS V1: view for base.
 */
public class TrsV1BaseView extends TrsView {

    /**
     * Constructor.
     * @param messageSrc Source of global messages
     */
    public TrsV1BaseView(MessageSource messageSrc) {
        super(messageSrc);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderModel(Map map, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The HEAD test ignores case, and for HEAD getBase never runs, so no model is built or
        // serialised.
        String respPayload = "";

        //don't return response payload for a HEAD request
        if (!req.getMethod().equalsIgnoreCase("HEAD")) {
            respPayload = getBase(map);
        }

        if (logger.isDebugEnabled()) {
            logResponse(req, res, respPayload);
        }

        res.getWriter().print(respPayload);
    }

    @SuppressWarnings("unchecked")
    private String getBase(Map modelMap) {

        String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");

        Model model = TrsV1ViewHelper.getBase(modelMap);
        // The RDF_ABOUT_URL value and the Turtle format are both handed to the inherited
        // serialiser.
        String xml = serialiseModel(model, rdfAboutUrl, RdfUtils.RdfFormat.TURTLE);
        return xml;

    }
}
