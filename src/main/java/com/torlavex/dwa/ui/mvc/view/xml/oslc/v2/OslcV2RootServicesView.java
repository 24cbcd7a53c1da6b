/*
 * Builds and writes a root services RDF/XML document from values the controller puts in the model
 * map under fixed string keys. renderModel asks getRootServices for the full XML text, logs it
 * when debug logging is on, and then prints it to the response writer. getRootServices fills a
 * Jena model with a root resource that carries OAuth endpoints, two tracked resource set
 * providers, a registration link, a service provider catalog link and a title, and serialises it
 * through the inherited serialiseModel. The serialised text is then edited by
 * addOslcV2ServiceProviderCatalog, which splices in a catalog block as raw XML rather than as
 * model statements.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.ui.mvc.view.xml.oslc.v1.OslcV1RdfXmlView;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Jd;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Jfs;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.RdmRdf;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.TrsV1;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.TrsV2;
import com.torlavex.festival.generalservices.authentication.oauth.v1.OAuthV1ConfigurationDetails;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants;
import com.torlavex.festival.generalservices.util.RdfUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2RootServicesView extends OslcV1RdfXmlView
{
    public OslcV2RootServicesView(MessageSource messageSource)
    {
        super(messageSource);
    }

    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The whole document is built as a string before the writer is touched, so an exception
        // while building it reaches the caller before any body text is printed.
        String xml = getRootServices(modelMap);

        // The guard skips the work of logResponse when debug logging is off.
        if (logger.isDebugEnabled())
        {
            logResponse(request, response, xml);
        }

        response.getWriter().print(xml);
    }

    private String getRootServices(Map modelMap)
    {
        // The map must hold an OAuthV1ConfigurationDetails under this key; if it is absent the
        // getter calls below throw NullPointerException, and a value of another type throws
        // ClassCastException here.
        OAuthV1ConfigurationDetails oauthConfigurationDetails = (OAuthV1ConfigurationDetails) modelMap.get("OAUTH_CONFIGURATION_DETAILS");
        String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
        String title = (String) modelMap.get("TITLE");
        String rmServiceProviders = (String) modelMap.get("SERVICE_PROVIDER_CATALOG_URL");
        String trackedResourceSetUrl = (String) modelMap.get("TRACKED_RESOURCE_SET_URL");
        String trackedResourceSetV2Url = (String) modelMap.get("TRACKED_RESOURCE_SET_V2_URL");
        String jazzRegistrationUrl = (String) modelMap.get("JAZZ_REGISTRATION_URL");

        String oauthRequestTokenUrl = oauthConfigurationDetails.getOAuthRequestTokenUrl();
        String oauthUserAuthorizationUrl = oauthConfigurationDetails.getOAuthUserAuthorizationUrl();
        String oauthAccessTokenUrl = oauthConfigurationDetails.getOAuthAccessTokenUrl();
        String oauthRequestConsumerKeyUrl = oauthConfigurationDetails.getOAuthRequestConsumerKeyUrl();
        String oauthRealmName = oauthConfigurationDetails.getOAuthRealmName();
        String oauthDomain = oauthConfigurationDetails.getOAuthDomain();

        Model model = ModelFactory.createDefaultModel();

        // The spliced catalog text uses the Jd and OslcCore prefixes by hand, so those two
        // declarations must stay for that hand-written markup to resolve.
        model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
        model.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());
        model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcV2DCTerms.getURI());
        model.setNsPrefix(Jfs.getNsPrefix(), Jfs.getURI());
        model.setNsPrefix(Jd.getNsPrefix(), Jd.getURI());
        model.setNsPrefix(TrsV1.getNsPrefix(), TrsV1.getURI());
        model.setNsPrefix(TrsV2.getNsPrefix(), TrsV2.getURI());
        model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
        model.setNsPrefix(RdmRdf.getNsPrefix(), RdmRdf.getURI());

        Resource root = model.createResource(rdfAboutUrl);
        // Realm name and domain are added as plain literals, while the four endpoint URLs are
        // wrapped in resources so they serialise as references rather than text.
        root.addProperty(Jfs.oauthRealmName, oauthRealmName);
        root.addProperty(Jfs.oauthDomain, oauthDomain);
        root.addProperty(Jfs.oauthRequestConsumerKeyUrl, model.createResource(oauthRequestConsumerKeyUrl));
        root.addProperty(Jfs.oauthAccessTokenUrl, model.createResource(oauthAccessTokenUrl));
        root.addProperty(Jfs.oauthUserAuthorizationUrl, model.createResource(oauthUserAuthorizationUrl));
        root.addProperty(Jfs.oauthRequestTokenUrl, model.createResource(oauthRequestTokenUrl));

        // First the Tracked Resource Set v1 service
        Resource trsServiceProviderResource = null;
        // The tracked resource set URL becomes the object of the provider below.
        trsServiceProviderResource = model.createResource(trackedResourceSetUrl); 
        
        // A resource created without a URI is a blank node, so the provider exists only as a
        // nested description under the root.
        Resource trackedResourceSetProvider = model.createResource();
        trackedResourceSetProvider.addProperty(RDF.type, TrsV1.TrackedResourceSetProvider);
        trackedResourceSetProvider.addProperty(TrsV1.trackedResourceSet, trsServiceProviderResource);
        // The service type URI is built by RdfUtils.createEscapedUri from the RM 2.0 service type
        // constant; the v2 provider uses the same value.
        trackedResourceSetProvider.addProperty(OslcV2DCTerms.type, RdfUtils.createEscapedUri(model, OslcServiceConstants.OslcServiceType.OSLC_RM_2_0.getType()));
        trackedResourceSetProvider.addProperty(OslcV2DCTerms.title, model.createLiteral("TRS 1.0 feed for DOORS 9"));
        trackedResourceSetProvider.addProperty(OslcV2DCTerms.description, model.createLiteral("TRS 1.0 feed for DOORS 9 resources"));

        // The v1 provider hangs off the root through the Rm predicate, while the v2 provider below
        // uses the RdmRdf predicate.
        root.addProperty(Rm.trackedResourceSetProvider, trackedResourceSetProvider);

        // Then the Tracked Resource Set v2 service
        Resource trsServiceProviderV2Resource = null;
        trsServiceProviderV2Resource = model.createResource(trackedResourceSetV2Url); 
        
        Resource trackedResourceSetV2Provider = model.createResource();
        trackedResourceSetV2Provider.addProperty(RDF.type, TrsV2.TrackedResourceSet);
        trackedResourceSetV2Provider.addProperty(TrsV2.trackedResourceSet, trsServiceProviderV2Resource);
        trackedResourceSetV2Provider.addProperty(OslcV2DCTerms.type, RdfUtils.createEscapedUri(model, OslcServiceConstants.OslcServiceType.OSLC_RM_2_0.getType()));
        // The request title is embedded in both title and description; a null title shows as the
        // text "null" through string concatenation.
        trackedResourceSetV2Provider.addProperty(OslcV2DCTerms.title, model.createLiteral("DOORS 9 - " + title + " (TRS 2.0)"));
        trackedResourceSetV2Provider.addProperty(OslcV2DCTerms.description, model.createLiteral("DOORS 9 - " + title + " (TRS 2.0)"));

        root.addProperty(RdmRdf.trackedResourceSetProvider, trackedResourceSetV2Provider);

        // Jazz Registration resource
        root.addProperty(Jd.registration, model.createResource(jazzRegistrationUrl));

        // RM Service Provider Resource
        root.addProperty(OslcV1Rm.rmServiceProviders, model.createResource(rmServiceProviders));

        // The root title is a plain literal, unlike the composed provider labels.
        root.addProperty(OslcV2DCTerms.title, title);

        // rdfAboutUrl is passed both as the root resource URI above and to serialiseModel.
        String xml = serialiseModel(model, rdfAboutUrl);

        // The same URL given to rmServiceProviders is reused as the about value of the spliced
        // catalog.
        String rootServicesXml = addOslcV2ServiceProviderCatalog(xml, rmServiceProviders);

        return rootServicesXml;
    }

    /**
     * Inserts an oslcCatalogs node holding a ServiceProviderCatalog for the given URI (with the RM domain)
     * just before the last closing rdf:Description tag of the serialised XML. The XML is returned unchanged
     * if no such tag is found.
     */
    private String addOslcV2ServiceProviderCatalog(String xml, String serviceProviderUri)
    {
        final String INDENT = "  ";

        // When the closing tag is absent lastIndexOf returns -1, so the test below fails and the
        // text is returned as it came in.
        int index = xml.lastIndexOf("</rdf:Description>");

        if (index > 0)
        {
            // Text before the last closing rdf:Description tag is copied, the catalog block is
            // appended after it, and the closing tag is written again at the end.
            StringBuilder oslcCatalog = new StringBuilder(xml.substring(0, index));
            oslcCatalog.append(INDENT);
            oslcCatalog.append("<" + Jd.getNsPrefix() + ":oslcCatalogs>\n");
            oslcCatalog.append("      ");
            // The catalog URI is written straight into the attribute value by concatenation.
            oslcCatalog.append("<" + OslcCore.getNsPrefix() + ":ServiceProviderCatalog rdf:about=\"" + serviceProviderUri + "\">\n");
            oslcCatalog.append("        ");
            // The domain reference is the OslcV2Rm namespace URI, so the catalog is marked as
            // belonging to the RM domain.
            oslcCatalog.append("<" + OslcCore.getNsPrefix() + ":domain rdf:resource=\"" + OslcV2Rm.getURI() + "\"/>\n");
            oslcCatalog.append("      ");
            oslcCatalog.append("</" + OslcCore.getNsPrefix() + ":ServiceProviderCatalog>\n");
            oslcCatalog.append("    ");
            oslcCatalog.append("</" + Jd.getNsPrefix() + ":oslcCatalogs>\n");
            oslcCatalog.append(INDENT);
            oslcCatalog.append("</rdf:Description>");
            xml = oslcCatalog.toString();
        }

        return xml;
    }
}
