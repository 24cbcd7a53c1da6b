/*
 * Publishes a root services document as RDF/XML. The OAuth configuration details, about URL, title
 * and service provider catalog URL from the model map become properties of one resource at the
 * about URL. The realm name, domain and title are plain literals, while the four OAuth endpoints
 * and the catalog are resource references. The model is serialised with the about URL as base,
 * logged at debug level and written to the response.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Jfs;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.festival.generalservices.authentication.oauth.v1.OAuthV1ConfigurationDetails;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View implementation for serialising a Root Services. Uses Jena API to 
 * generate RDF/XML. 
 *
 */

public class OslcV1RootServicesView extends OslcV1RdfXmlView {

	public OslcV1RootServicesView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
      String xml = getRootServices(modelMap);

      if (logger.isDebugEnabled()) {
			logResponse(request, response, xml);
		}
		
		response.getWriter().print(xml);
	}
	
	private String getRootServices(Map modelMap) {

		// The OAuth details object must be present, because each of its getters is called
		// unconditionally below and a missing entry throws a NullPointerException.
		OAuthV1ConfigurationDetails oauthConfigurationDetails = (OAuthV1ConfigurationDetails)modelMap.get("OAUTH_CONFIGURATION_DETAILS");
    	String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
    	String title = (String)modelMap.get("TITLE");
    	String rmServiceProviders = (String)modelMap.get("SERVICE_PROVIDER_CATALOG_URL");

    	String oauthRequestTokenUrl = oauthConfigurationDetails.getOAuthRequestTokenUrl();
    	String oauthUserAuthorizationUrl = oauthConfigurationDetails.getOAuthUserAuthorizationUrl();
    	String oauthAccessTokenUrl = oauthConfigurationDetails.getOAuthAccessTokenUrl();
    	String oauthRequestConsumerKeyUrl = oauthConfigurationDetails.getOAuthRequestConsumerKeyUrl();
    	String oauthRealmName = oauthConfigurationDetails.getOAuthRealmName();
    	String oauthDomain = oauthConfigurationDetails.getOAuthDomain();
    	
    	Model model = ModelFactory.createDefaultModel();
    	model.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());
    	// As in the link rendering view, the prefix name comes from the OSLC v1 terms class but
    	// the namespace URI comes from the general terms class that defines the title property.
    	model.setNsPrefix(OslcV1DCTerms.getNsPrefix(), OslcDCTerms.getURI());
    	model.setNsPrefix(Jfs.getNsPrefix(), Jfs.getURI());
    	Resource root = model.createResource(rdfAboutUrl);
    	root.addProperty(Jfs.oauthRealmName, oauthRealmName);
    	root.addProperty(Jfs.oauthDomain, oauthDomain);
    	// The endpoint URLs are added as resources rather than literals, so they serialise as
    	// rdf:resource references, while the realm name and domain above stay as text literals.
    	root.addProperty(Jfs.oauthRequestConsumerKeyUrl, model.createResource(oauthRequestConsumerKeyUrl));
    	root.addProperty(Jfs.oauthAccessTokenUrl, model.createResource(oauthAccessTokenUrl));
    	root.addProperty(Jfs.oauthUserAuthorizationUrl, model.createResource(oauthUserAuthorizationUrl));
    	root.addProperty(Jfs.oauthRequestTokenUrl, model.createResource(oauthRequestTokenUrl));
    	root.addProperty(OslcV1Rm.rmServiceProviders, model.createResource(rmServiceProviders));
    	root.addProperty(OslcDCTerms.title, title);

    	String xml = serialiseModel(model, rdfAboutUrl);
    	
    	return xml;
	}
}
