/*
 * Renders an OSLC 1.0 requirements service descriptor as RDF/XML. renderModel delegates to
 * getServiceDescriptor, logs the text when debug logging is on, and then writes it to the response
 * writer. getServiceDescriptor combines localised labels from the inherited getGlobalisedMessage
 * lookup with strings the controller put in the model map. It builds a Jena model with one
 * descriptor resource that links a requirement factory and three dialogs, and passes that model to
 * the inherited serialiser along with the RDF_ABOUT_URL value.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View class for rendering the OSLC 1.0 requirements service descriptor.
 */
public class OslcV1ServiceDescriptorView extends OslcV1RdfXmlView {

	public OslcV1ServiceDescriptorView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// The whole document is built before anything is written, so the debug log and the
		// response carry the same string.
		String xml = getServiceDescriptor(modelMap);

		// The guard means logResponse runs only when debug logging is enabled, so the response
		// text is not logged on normal requests.
		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, xml);
		}

		response.getWriter().print(xml);

	}

	/**
	 * Gets service descriptor for DOORS Web Access.
	 */
	private String getServiceDescriptor(Map modelMap) {

		// Separator placed between each localised label and the service title. For example, a
		// label "Select requirement" with title "Module X" becomes "Select requirement Module X".
		// If TITLE is absent, Java string concatenation appends the text null instead.
		String SPACE = " ";
		/*
		 * Get globalised content
		 */
		String globalisedTitle = this
				.getGlobalisedMessage(DWAGlobalisationKey.CALM_SERVICE_DESCRIPTOR_TITLE);
		String globalisedSelectRequirementTitle = this
				.getGlobalisedMessage(DWAGlobalisationKey.CALM_SELECT_REQUIREMENT_TITLE);
		String globalisedCreateRequirementTitle = this
				.getGlobalisedMessage(DWAGlobalisationKey.CALM_CREATE_REQUIREMENT_TITLE);
		String globalisedSelectRequirementCollectionTitle = this
				.getGlobalisedMessage(DWAGlobalisationKey.CALM_SELECT_REQUIREMENT_COLLECTION_TITLE);
		String globalisedRequirementFactoryTitle = this
				.getGlobalisedMessage(DWAGlobalisationKey.OSLC_REQUIREMENT_FACTORY_TITLE);

		/*
		 * Get data from model map.
		 */
		String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");

		// Service title
		String title = (String) modelMap.get("TITLE");

		// Service descriptor description
		String description = globalisedTitle + SPACE + title;

		// Select Requirement title
		String selectRequirementTitle = globalisedSelectRequirementTitle
				+ SPACE + title;

		// Select Requirement URI
		String selectRequirementUri = (String) modelMap
				.get("SELECT_REQUIREMENT_URI");

		// Create Requirement title
		String createRequirementTitle = globalisedCreateRequirementTitle
				+ SPACE + title;

		// Create Requirement URI
		String createRequirementUri = (String) modelMap
				.get("CREATE_REQUIREMENT_URI");

		// Select requirement collection title
		String selectRequirementCollectionTitle = globalisedSelectRequirementCollectionTitle
				+ SPACE + title;

		// Select requirement collection URI
		String selectRequirementCollectionUri = (String) modelMap
				.get("SELECT_REQUIREMENT_COLLECTION_URI");

		// Requirement factory Title
		String requirementFactoryTitle = globalisedRequirementFactoryTitle
				+ SPACE + title;

		// Requirement factory URI
		String requirementFactoryUri = (String) modelMap
				.get("REQUIREMENT_FACTORY_URI");

		// Dialog height and width
		String width = (String) modelMap.get("WIDTH");
		// Width and height are read once as strings and reused as the size hints on all three
		// dialogs. They go into the model as plain string literals rather than typed numbers.
		String height = (String) modelMap.get("HEIGHT");

		/*
		 * Build the service descriptor parts
		 */

		// Create model
		Model model = ModelFactory.createDefaultModel();

		// use the OSLC vocabulary to create Jena resources
		model.setNsPrefix(OslcV1DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		// The namespace prefixes only control how the serialised XML abbreviates URIs. They add no
		// statements to the model.
		model.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());

		// Create service descriptor resource
		Resource serviceDescriptor = model.createResource(rdfAboutUrl);

		// Create requirement factory resource
		Resource requirementFactory = model.createResource();
		// The factory is a blank node because createResource is called with no URI. It is
		// reachable only through the requirementFactory link that the descriptor gets below.
		requirementFactory.addProperty(RDF.type, OslcV1Rm.Factory);
		requirementFactory.addProperty(OslcDCTerms.title,
				requirementFactoryTitle);
		requirementFactory.addProperty(OslcV1Rm.factory,
				model.createResource(requirementFactoryUri));
		serviceDescriptor.addProperty(OslcV1Rm.requirementFactory,
				requirementFactory);

		// Create select requirement collection dialog
		Resource selectRequirementCollectionDialog = model.createResource();
		// Each dialog is its own blank node with the same type and the same height and width
		// hints. Only the widget URI and the title differ between the three dialogs.
		selectRequirementCollectionDialog.addProperty(RDF.type,
				OslcV1Rm.Dialog);
		selectRequirementCollectionDialog.addProperty(OslcV1Rm.hintHeight,
				height);
		selectRequirementCollectionDialog.addProperty(OslcV1Rm.hintWidth, width);
		selectRequirementCollectionDialog.addProperty(OslcV1Rm.widget, model
				.createResource(selectRequirementCollectionUri));
		selectRequirementCollectionDialog.addProperty(OslcDCTerms.title,
				selectRequirementCollectionTitle);
		serviceDescriptor.addProperty(
				OslcV1Rm.requirementCollectionSelectionDialog,
				selectRequirementCollectionDialog);

		// Create requirement creation dialog
		Resource createRequirementDialog = model.createResource();
		createRequirementDialog.addProperty(RDF.type, OslcV1Rm.Dialog);
		createRequirementDialog.addProperty(OslcV1Rm.hintHeight, height);
		createRequirementDialog.addProperty(OslcV1Rm.hintWidth, width);
		createRequirementDialog.addProperty(OslcV1Rm.widget,
				model.createResource(createRequirementUri));
		createRequirementDialog.addProperty(OslcDCTerms.title,
				createRequirementTitle);
		serviceDescriptor.addProperty(OslcV1Rm.requirementCreationDialog,
				createRequirementDialog);

		// Create select requirement dialog
		Resource selectRequirementDialog = model.createResource();
		selectRequirementDialog.addProperty(RDF.type, OslcV1Rm.Dialog);
		selectRequirementDialog.addProperty(OslcV1Rm.hintHeight, height);
		selectRequirementDialog.addProperty(OslcV1Rm.hintWidth, width);
		selectRequirementDialog.addProperty(OslcV1Rm.widget,
				model.createResource(selectRequirementUri));
		selectRequirementDialog.addProperty(OslcDCTerms.title,
				selectRequirementTitle);
		serviceDescriptor.addProperty(OslcV1Rm.requirementSelectionDialog,
				selectRequirementDialog);

		// Add descriptor
		serviceDescriptor.addProperty(RDF.type, OslcV1Rm.ServiceDescriptor);
		// The descriptor's own type, description and title are added last. The description is the
		// localised descriptor label followed by the title, while the title property carries the
		// model-map title on its own.
		serviceDescriptor.addProperty(OslcDCTerms.description, description);
		serviceDescriptor.addProperty(OslcDCTerms.title, title);

		// The about URL that named the descriptor resource is also passed to the inherited
		// serialiser.
		String xml = this.serialiseModel(model, rdfAboutUrl);

		return xml;
	}
}
