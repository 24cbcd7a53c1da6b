/*
 * Renders an OSLC service provider catalog as RDF/XML from values the controller stores in the
 * model map under fixed keys. renderModel gets the text from getServiceProviderCatalog, logs it at
 * debug level and prints it to the response writer. getServiceProviderCatalog makes a root catalog
 * resource, nests one resource per entry of two optional maps (nested catalogs and service
 * providers, each keyed by URI with a title value), then attaches an OAuth configuration and a
 * publisher built by the two helpers, plus home, domain, description and title. The model is then
 * serialised through the inherited serialiseModel.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.authentication.oauth.v1.OAuthV1ConfigurationDetails;
import com.torlavex.festival.generalservices.util.RdfUtils;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2ServiceProviderCatalogView extends OslcV2RdfXmlView
{
    public OslcV2ServiceProviderCatalogView(MessageSource messageSource)
    {
        super(messageSource);
    }

    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String xml = getServiceProviderCatalog(modelMap);

        if (logger.isDebugEnabled())
        {
            logResponse(request, response, xml);
        }

        response.getWriter().print(xml);
    }

    private String getServiceProviderCatalog(Map modelMap)
    {
        String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
        String baseUri = (String) modelMap.get("BASE_URI");
        String title = (String) modelMap.get("TITLE");
        String description = (String) modelMap.get("DESCRIPTION");
        String domain = (String) modelMap.get("DOMAIN");
        // Both maps are optional: a null map skips its section entirely, and each entry maps a
        // resource URI to its title.
        Map<String, String> rmCatalogs = (Map<String, String>) modelMap.get("SERVICE_PROVIDER_CATALOGS");
        Map<String, String> rmServices = (Map<String, String>) modelMap.get("SERVICE_PROVIDERS");

        Model model = ModelFactory.createDefaultModel();

        model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcV2DCTerms.getURI());
        model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
        model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());

        Resource serviceProviderCatalog = model.createResource(rdfAboutUrl);

        // The same type statement is added again further down; since a Jena model holds a set of
        // statements, the repeat leaves a single statement.
        serviceProviderCatalog.addProperty(RDF.type, OslcCore.ServiceProviderCatalog);

        if (rmCatalogs != null)
        {
            Iterator<Map.Entry<String, String>> iterator = rmCatalogs.entrySet().iterator();

            // The loop counts to the map size while pulling entries from the iterator, so it
            // visits each entry once as long as the map is not changed during the loop; for
            // example an entry from a catalog URI to "Cat A" yields one typed, titled catalog
            // linked from the root.
            for (int i = 0; i < rmCatalogs.size(); ++i)
            {
                Map.Entry<String, String> entry = iterator.next();

                String catalogUri = entry.getKey();
                String catalogTitle = entry.getValue();

                Resource catalog = model.createResource(catalogUri);
                catalog.addProperty(RDF.type, OslcCore.ServiceProviderCatalog);
                catalog.addProperty(OslcV2DCTerms.title, catalogTitle);

                serviceProviderCatalog.addProperty(OslcCore.serviceProviderCatalog, catalog);
            }
        }

        if (rmServices != null)
        {
            Iterator<Map.Entry<String, String>> iterator = rmServices.entrySet().iterator();

            for (int i = 0; i < rmServices.size(); ++i)
            {
                Map.Entry<String, String> entry = iterator.next();

                String serviceUri = entry.getKey();
                String serviceTitle = entry.getValue();

                Resource serviceProvider = model.createResource(serviceUri);
                serviceProvider.addProperty(RDF.type, OslcCore.ServiceProvider);
                serviceProvider.addProperty(OslcV2DCTerms.title, serviceTitle);
                // Every provider gets the same details target, the base URI, not its own URI.
                serviceProvider.addProperty(OslcCore.details, RdfUtils.createEscapedUri(model, baseUri));

                serviceProviderCatalog.addProperty(OslcCore.serviceProvider, serviceProvider);
            }
        }

        // The map must hold OAuthV1ConfigurationDetails under its key, otherwise the helper fails
        // with NullPointerException.
        Resource oAuthV1Configuration = createOAuthConfigurationResource(model, modelMap);
        serviceProviderCatalog.addProperty(OslcCore.oauthConfiguration, oAuthV1Configuration);
        serviceProviderCatalog.addProperty(RDF.type, OslcCore.ServiceProviderCatalog);

        Resource publisher = createPublisherResource(model);
        serviceProviderCatalog.addProperty(OslcV2DCTerms.publisher, publisher);
        serviceProviderCatalog.addProperty(OslcV2Rm.home, model.createResource(baseUri));
        serviceProviderCatalog.addProperty(OslcCore.domain, model.createResource(domain));
        // Description and title are typed rdf:XMLLiteral, so the serialiser treats these strings
        // as XML content rather than plain text.
        serviceProviderCatalog.addProperty(OslcV2DCTerms.description, model.createTypedLiteral(description, XMLLiteralType.theXMLLiteralType));
        serviceProviderCatalog.addProperty(OslcV2DCTerms.title, model.createTypedLiteral(title, XMLLiteralType.theXMLLiteralType));

        // The root catalog URI is passed to serialiseModel as well as being the resource URI.
        String xml = serialiseModel(model, rdfAboutUrl);

        return xml;
    }

    private Resource createOAuthConfigurationResource(Model model, Map modelMap)
    {
        // Only the request token, authorisation and access token URLs go into this blank node; the
        // realm, domain and consumer key URL are not used here.
        OAuthV1ConfigurationDetails oAuthV1ConfigurationDetails = (OAuthV1ConfigurationDetails) modelMap.get("OAUTH_CONFIGURATION_DETAILS");

        Resource oAuthV1Configuration = model.createResource();
        oAuthV1Configuration.addProperty(RDF.type, OslcCore.OAuthConfiguration);
        oAuthV1Configuration.addProperty(OslcCore.oauthRequestTokenURI, oAuthV1ConfigurationDetails.getOAuthRequestTokenUrl());
        oAuthV1Configuration.addProperty(OslcCore.authorizationURI, oAuthV1ConfigurationDetails.getOAuthUserAuthorizationUrl());
        oAuthV1Configuration.addProperty(OslcCore.oauthAccessTokenURI, oAuthV1ConfigurationDetails.getOAuthAccessTokenUrl());

        return oAuthV1Configuration;
    }

    private Resource createPublisherResource(Model model)
    {
        // Title and label both come from the same globalisation key, so they always carry the same
        // text.
        String title = getGlobalisedMessage(DWAGlobalisationKey.ABOUT_TITLE);
        String label = getGlobalisedMessage(DWAGlobalisationKey.ABOUT_TITLE);

        // The base URI comes from the process-wide database configuration singleton rather than
        // from the request; the icon URL is that URI followed by a fixed image path.
        DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
        String baseUri = databaseConfiguration.getDwaUri();
        String icon = baseUri + "/images/RDOORS.gif";

        Resource publisher = model.createResource();
        publisher.addProperty(RDF.type, OslcCore.Publisher);
        publisher.addProperty(OslcCore.icon, model.createResource(icon));
        // The identifier is the base URI as a plain literal, while the icon is a resource
        // reference.
        publisher.addProperty(OslcV2DCTerms.identifier, baseUri);
        publisher.addProperty(OslcCore.label, label);
        publisher.addProperty(OslcV2DCTerms.title, model.createTypedLiteral(title, XMLLiteralType.theXMLLiteralType));

        return publisher;
    }
}
