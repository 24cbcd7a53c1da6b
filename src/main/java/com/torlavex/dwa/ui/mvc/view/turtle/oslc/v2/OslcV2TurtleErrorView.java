package com.torlavex.dwa.ui.mvc.view.turtle.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.ui.mvc.view.TrsView;
import com.torlavex.dwa.ui.mvc.view.http.HttpErrorView;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;

import org.springframework.context.MessageSource;

/**
 * OSLC-RM V2: Generic View.
 */
public class OslcV2TurtleErrorView extends HttpErrorView {

    /**
     * Constructor.
     *
     * @param messageSource Source of global messages
     */
    public OslcV2TurtleErrorView(MessageSource messageSource) {
        super(messageSource);
    }

    /**
     * OSLC-RM V2: writes an error resource holding the status code and message,
     * serialised as RDF, to the given writer.
     *
     * @param errorWriter           Writer for the error document
     * @param httpStatusCode        HTTP status code for the failure
     * @param msg                   Text description of the exception/failure
     * @param globalisedExtendedMsg Extended description of the exception/failure
     * @throws Exception Exception
     */
    @Override
    protected void writeError(PrintWriter errorWriter,
                              WebConstants.HttpStatusCode httpStatusCode,
                              String msg,
                              String globalisedExtendedMsg) throws Exception {
        // Builds a single blank-node error resource with its type, the numeric status code as a
        // literal, such as "404", and the message; the extended message is not written.
        Model model = ModelFactory.createDefaultModel();
        model.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());
        Resource error = model.createResource();
        error.addProperty(RDF.type, OslcV1Rm.Error);
        error.addProperty(OslcV1Rm.statusCode, Integer.toString(httpStatusCode.getHttpStatusCode()));
        error.addProperty(OslcV1Rm.message, msg);
        // A null about URL is passed, since the error resource has no URI of its own.
        String xml = TrsView.serialiseModel(model, null);
        errorWriter.print(xml);
    }

}
