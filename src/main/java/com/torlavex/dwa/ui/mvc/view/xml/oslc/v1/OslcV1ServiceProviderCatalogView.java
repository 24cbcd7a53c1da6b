package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1ServiceDiscovery;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View class for rendering OSLC 1.0 Service Provider Catalog.
 */
public class OslcV1ServiceProviderCatalogView extends OslcV1RdfXmlView {

	public OslcV1ServiceProviderCatalogView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String xml = getServiceProviderCatalog(modelMap);

		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, xml);
		}

		response.getWriter().print(xml);

	}

	/**
	 * Gets service provider catalog.
	 */
	private String getServiceProviderCatalog(Map modelMap) {

		/*
		 * Get data from model map.
		 */
		String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");

		// RM service provider catalog title
		String title = (String) modelMap.get("TITLE");

		// RM service provider catalog details
		String details = (String) modelMap.get("DETAILS_URI");

		// The collection of RM Service provider catalogs
		Map<String, String> rmCatalogs = (Map<String, String>) modelMap
				.get("SERVICE_PROVIDER_CATALOGS");

		// The collection of RM Service providers
		Map<String, String> rmServices = (Map<String, String>) modelMap
				.get("SERVICE_PROVIDERS");

		/*
		 * Build the RM service provider catalog parts
		 */

		// New model to hold the Service provider catalog
		Model model = ModelFactory.createDefaultModel();

		// use the OSLC vocabulary to create Jena resources
		model.setNsPrefix(OslcV1DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV1ServiceDiscovery.getNsPrefix(),
				OslcV1ServiceDiscovery.getURI());
		model.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());

		// Create RM service provider catalog
		Resource serviceProviderCatalog = model.createResource(rdfAboutUrl);

		// Service provider catalogs
		if (rmCatalogs != null) {

			Iterator<Map.Entry<String, String>> iterator = rmCatalogs.entrySet()
					.iterator();

			// The loop is bounded by size() while the iterator advances once per pass, so each
			// entry is visited once. The map must not change during the loop.
			for (int i = 0; i < rmCatalogs.size(); i++) {

				// Get the entry
				Map.Entry<String, String> entry = iterator.next();

				// Get the attributes
				String catalogUri = entry.getKey();
				// Keys are catalog URIs and values are titles; being map keys, the URIs cannot
				// repeat.
				String catalogTitle = entry.getValue();

				// Create the service provider catalog entry
				Resource provider = model.createResource(catalogUri);
				// Nested catalogs are named resources identified by their URI, whereas service
				// providers below are blank nodes.
				provider.addProperty(RDF.type,
						OslcV1ServiceDiscovery.ServiceProviderCatalog);
				provider.addProperty(OslcDCTerms.title, catalogTitle);

				// Add to the catalog
				serviceProviderCatalog.addProperty(
						OslcV1ServiceDiscovery.entry, provider);
			}
		}

		// Service providers
		if (rmServices != null) {

			Iterator<Map.Entry<String, String>> iterator = rmServices.entrySet()
					.iterator();

			for (int i = 0; i < rmServices.size(); i++) {
				
				// Get the entry
				Map.Entry<String, String> entry = iterator.next();

				// Get the attributes
				String serviceUri = entry.getKey();
				String serviceTitle = entry.getValue();

				// Create the service provider entry
				Resource provider = model.createResource();
				provider.addProperty(RDF.type,
						OslcV1ServiceDiscovery.ServiceProvider);
				// Every provider gets the same DETAILS_URI; only the services URI and title vary
				// per entry.
				provider.addProperty(OslcV1ServiceDiscovery.details, model.createResource(details));
				provider.addProperty(OslcV1ServiceDiscovery.services, model
						.createResource(serviceUri));
				provider.addProperty(OslcDCTerms.title, serviceTitle);

				// Add to the catalog
				serviceProviderCatalog.addProperty(
						OslcV1ServiceDiscovery.entry, provider);
			}
		}

		// Add service provider descriptor
		serviceProviderCatalog.addProperty(RDF.type,
				OslcV1ServiceDiscovery.ServiceProviderCatalog);
		// When both maps are null or empty, the catalog still carries its type and title.
		serviceProviderCatalog.addProperty(OslcDCTerms.title, title);

		String xml = this.serialiseModel(model,rdfAboutUrl);

		return xml;

	}

}
