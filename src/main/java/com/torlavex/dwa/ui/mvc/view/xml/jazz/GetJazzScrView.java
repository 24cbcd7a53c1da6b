/*
 * Renders a service provider catalogue as RDF/XML. renderModel gets the text from getJazzScr, logs
 * it at debug level and prints it. getJazzScr reads eight string values from the model, registers
 * six namespace prefixes on a new Jena model, and builds four top-level blank-node resources: the
 * catalog pointing at the service provider; the application with its domain, root services,
 * context root, registration and publisher; a TRS 1.0 provider; and a TRS 2.0 tracked resource
 * set. The finished model is serialised with a null about URL.
 */
package com.torlavex.dwa.ui.mvc.view.xml.jazz;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.ui.mvc.view.xml.oslc.v2.OslcV2RdfXmlView;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Jd;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.TrsV1;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.TrsV2;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants;
import com.torlavex.festival.generalservices.util.RdfUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Jazz Service Provider Catalogue view built from the model values with prefix
 * and namespaces assignment, including the TRS 1.0 and TRS 2.0 providers.
 */
public class GetJazzScrView extends OslcV2RdfXmlView {

  public GetJazzScrView(MessageSource messageSource) {
    super(messageSource);
  }

  protected void renderModel(Map model, HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    String rdfXml = getJazzScr(model);

    if (logger.isDebugEnabled()) {
      logResponse(request, response, rdfXml);
    }

    // Return the Response
    response.getWriter().print(rdfXml);
  }

  private String getJazzScr(Map model) {
    // All eight values are cast to String and are null when their key is absent; the URL values
    // become resource nodes below, while CONTEXT_ROOT_URL and TITLE end up in literals.
    String contextRootUrl = (String) model.get("CONTEXT_ROOT_URL");
    String rootservicesUrl = (String) model.get("ROOTSERVICES_URL");
    String jazzRegistrationUrl = (String) model.get("JAZZ_REGISTRATION_URL");
    String serviceProviderUrl = (String) model.get("SERVICE_PROVIDER_URL");
    String applicationAboutUrl = (String) model.get("APPLICATION_ABOUT_URL");
    String trackedResourceSetUrl = (String) model.get("TRACKED_RESOURCE_SET_URL");
    String trackedResourceSetV2Url = (String) model.get("TRACKED_RESOURCE_SET_V2_URL");
    String title = (String) model.get("TITLE");

    Model unwrappedModel = ModelFactory.createDefaultModel();
    unwrappedModel.setNsPrefix(Jd.getNsPrefix(), Jd.getURI());
    // The prefix name comes from OslcV1DCTerms but the namespace URI from OslcDCTerms, so that
    // prefix is bound to OslcDCTerms's URI.
    unwrappedModel.setNsPrefix(OslcV1DCTerms.getNsPrefix(), OslcDCTerms.getURI());
    unwrappedModel.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());
    unwrappedModel.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
    unwrappedModel.setNsPrefix(TrsV1.getNsPrefix(), TrsV1.getURI());
    unwrappedModel.setNsPrefix(TrsV2.getNsPrefix(), TrsV2.getURI());

    // Service Provider Catalog
    Resource resSp = unwrappedModel.createResource();
    // createResource() with no argument makes a blank node, so this catalog and the other
    // top-level resources have no URI of their own and are tied to named resources only through
    // their properties.
    resSp.addProperty(RDF.type, OslcV1Rm.RmServiceProviders);
    resSp.addProperty(Jd.service, unwrappedModel.createResource(serviceProviderUrl));
    
    // Application
    Resource resApplication = unwrappedModel.createResource();
    resApplication.addProperty(RDF.type, Jd.Application);

    Resource resDomain = unwrappedModel.createResource();
    // The domain is a further blank node whose identifier is the OslcV2Rm namespace URI stored as
    // a plain string literal, not as a resource.
    resDomain.addProperty(OslcDCTerms.identifier, OslcV2Rm.getURI());
    resApplication.addProperty(Jd.domain, resDomain);
    resApplication.addProperty(Jd.rootServices, unwrappedModel.createResource(rootservicesUrl));
    // The context root is stored as a literal, unlike the other URLs, which are added as resource
    // references.
    resApplication.addProperty(Jd.contextRoot, contextRootUrl);
    resApplication.addProperty(Jd.registration, unwrappedModel.createResource(jazzRegistrationUrl));
    resApplication.addProperty(OslcCore.publisher, unwrappedModel.createResource(applicationAboutUrl));
    
    // TRS Service Provider
    Resource resTRS = unwrappedModel.createResource();
    Resource resTRSChild = null;
    resTRS.addProperty(RDF.type, TrsV1.TrackedResourceSetProvider);
    resTRSChild = unwrappedModel.createResource(trackedResourceSetUrl);
    resTRS.addProperty(TrsV1.trackedResourceSet, resTRSChild);
    // The service type string is passed through RdfUtils.createEscapedUri with this model; the TRS
    // 2.0 node below uses the same call, so both advertise the same type.
    resTRS.addProperty(OslcV2DCTerms.type, RdfUtils.createEscapedUri(unwrappedModel, 
        OslcServiceConstants.OslcServiceType.OSLC_RM_2_0.getType()));
    // Title and description here are fixed literals, whereas the TRS 2.0 node builds its text from
    // the TITLE model value.
    resTRS.addProperty(OslcV2DCTerms.title, unwrappedModel.createLiteral("TRS 1.0 feed for DOORS 9"));
    resTRS.addProperty(OslcV2DCTerms.description, unwrappedModel.createLiteral("TRS 1.0 feed for DOORS 9 resources"));

    // TRS 2.0 Tracked Resource Set
    Resource resTRSv2 = unwrappedModel.createResource();
    Resource resTRSv2Child = null;
    resTRSv2.addProperty(RDF.type, TrsV2.TrackedResourceSet);
    resTRSv2Child = unwrappedModel.createResource(trackedResourceSetV2Url);
    resTRSv2.addProperty(TrsV2.trackedResourceSet, resTRSv2Child);
    resTRSv2.addProperty(OslcV2DCTerms.type, RdfUtils.createEscapedUri(unwrappedModel, 
        OslcServiceConstants.OslcServiceType.OSLC_RM_2_0.getType()));
    // With TITLE "Project A", both title and description become the fixed leading text followed by
    // "Project A (TRS 2.0)"; a null TITLE is joined in as the text "null".
    resTRSv2.addProperty(OslcV2DCTerms.title, unwrappedModel.createLiteral("DOORS 9 - " + title + " (TRS 2.0)"));
    resTRSv2.addProperty(OslcV2DCTerms.description, unwrappedModel.createLiteral("DOORS 9 - " + title + " (TRS 2.0)"));
        
    // Serialise the model for the Response
    String rdfXml = super.serialiseModel(unwrappedModel, null);
    
    return rdfXml;
  }
}
