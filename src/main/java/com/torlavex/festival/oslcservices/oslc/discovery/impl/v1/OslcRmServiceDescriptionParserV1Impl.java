/*
 * Turns a requirements-management service description XML string into an OslcServiceDescription
 * tagged as OSLC_RM_1_0. The root must have four direct children: requirementSelectionDialog,
 * requirementCreationDialog, requirementCollectionSelectionDialog and requirementFactory, and a
 * missing one raises OslcException naming it. The root's title and description are then read by
 * the inherited populateServiceDescriptionSummary. Each block is reduced to one resource by
 * getServiceDialogsWithRdfXml or getServiceFactoriesWithRdfXml. The selection and
 * collection-selection results are merged into one list. Any XML parse failure is reported as
 * OslcException with reason INVALID_DOCUMENT.
 */
package com.torlavex.festival.oslcservices.oslc.discovery.impl.v1;

import com.torlavex.festival.generalservices.configuration.ConfigurationException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceDescriptionProperty;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceType;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;
import com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescription;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceDialogResource;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceResource;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the OSLC Service Description Parser Model for the Requirements Management (RM) Domain.
 * The specific OSLC Service Descriptions "endpoints" that this class parses are <requirementSelectionDialog>, <requirementCreationDialog>, <requirementCollectionSelectionDialog> and <requirementFactory>. 
 * This class uses POJO objects that represent this hierarchy of information.
 * This class is specific to version 1.0 of the RM OSLC specification
 *
 */
public class OslcRmServiceDescriptionParserV1Impl extends OslcServiceDescriptionParserImpl {

	/**
	 * Element names used both for DOM lookups and as the property named in
	 * INVALID_DOCUMENT_PROPERTY errors; getProperty returns the exact string matched against child
	 * element names.
	 */
	public static enum OslcRmServiceDescriptionProperty {
		REQUIREMENT_SELECTION_DIALOG("requirementSelectionDialog"),
		REQUIREMENT_CREATION_DIALOG("requirementCreationDialog"),
		REQUIREMENT_COLLECTION_SELECTION_DIALOG("requirementCollectionSelectionDialog"),
		REQUIREMENT_FACTORY("requirementFactory"),
		FACTORY("Factory"),
		DIALOG("Dialog"),
		WIDGET("widget");
		
		private final String property;
		
		private OslcRmServiceDescriptionProperty(String property) {
			this.property = property;
		}

		public String getProperty() {
			return property;
		}
		
	}
	
	@Override
	public OslcServiceDescription parseServiceDescriptionDocument(String xmlString) {
		// The service type must be set before the helper calls below, because each of them reads
		// service.getServiceType().getType(); reordering would give a NullPointerException.
		OslcServiceDescription service = new OslcServiceDescriptionImpl();
		service.setServiceType(OslcServiceType.OSLC_RM_1_0);
		Document document = null;
		try {
		    // A ConfigurationException from parsing is logged with its message and rethrown as
		    // OslcException INVALID_DOCUMENT, so callers see only OslcException.
		    document = XmlUtils.buildDocumentFromString(xmlString, true);
		} catch (ConfigurationException ex) {
			LogSystem.error(OslcCmServiceDescriptionParserV1Impl.class, "The Service Descriptor document is invalid: {0}", new Object[]{ex.getMessage()});
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT);
		}
		Element root = document.getDocumentElement();
		
		// DomUtils.getChildElementByTagName looks only at direct children of the root and returns
		// the first match or null; deeper elements with the same name are not found.
		Element requirementSelectionDialog = DomUtils.getChildElementByTagName(root, OslcRmServiceDescriptionProperty.REQUIREMENT_SELECTION_DIALOG.getProperty());
		Element requirementCreationDialog = DomUtils.getChildElementByTagName(root, OslcRmServiceDescriptionProperty.REQUIREMENT_CREATION_DIALOG.getProperty());
		Element requirementCollectionSelectionDialog = DomUtils.getChildElementByTagName(root, OslcRmServiceDescriptionProperty.REQUIREMENT_COLLECTION_SELECTION_DIALOG.getProperty());
		Element requirementFactory = DomUtils.getChildElementByTagName(root, OslcRmServiceDescriptionProperty.REQUIREMENT_FACTORY.getProperty());

		// All four blocks are checked before anything is read, so a bad document yields no partial
		// result; when several are missing, the first in this order is the one reported.
		if (requirementSelectionDialog == null) {		
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcRmServiceDescriptionProperty.REQUIREMENT_SELECTION_DIALOG.getProperty());
		}
		if (requirementCreationDialog == null) {		
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcRmServiceDescriptionProperty.REQUIREMENT_CREATION_DIALOG.getProperty());
		}
		if (requirementCollectionSelectionDialog == null) {		
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcRmServiceDescriptionProperty.REQUIREMENT_COLLECTION_SELECTION_DIALOG.getProperty());
		}
		if (requirementFactory == null) {		
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcRmServiceDescriptionProperty.REQUIREMENT_FACTORY.getProperty());
		}
		// The title is required here: populateServiceDescriptionSummary passes a missing title as
		// null, and OslcServiceDescriptionImpl.setTitle throws on null.
		populateServiceDescriptionSummary(service, root);
		
		List<OslcServiceDialogResource> requirementSelectionDialogs = getServiceDialogsWithRdfXml(requirementSelectionDialog, service.getServiceType().getType(), OslcRmServiceDescriptionProperty.REQUIREMENT_SELECTION_DIALOG.getProperty());
		List<OslcServiceDialogResource> requirementCollectionSelectionDialogs = getServiceDialogsWithRdfXml(requirementCollectionSelectionDialog, service.getServiceType().getType(), OslcRmServiceDescriptionProperty.REQUIREMENT_COLLECTION_SELECTION_DIALOG.getProperty());
		// Each helper returns a one-element list, so this list holds two entries: the requirement
		// selection dialog first, then the collection selection dialog.
		List<OslcServiceDialogResource> selectionDialogs = new ArrayList<OslcServiceDialogResource>();
		selectionDialogs.addAll(requirementSelectionDialogs);
		selectionDialogs.addAll(requirementCollectionSelectionDialogs);
		
		List<OslcServiceDialogResource> creationDialogs = getServiceDialogsWithRdfXml(requirementCreationDialog, service.getServiceType().getType(), OslcRmServiceDescriptionProperty.REQUIREMENT_CREATION_DIALOG.getProperty());
		// The passed name "Factory" is the child looked up inside requirementFactory; the unused
		// namespace argument keeps the same signature as the dialog helper.
		List<OslcServiceResource> factories = getServiceFactoriesWithRdfXml(requirementFactory, service.getServiceType().getType(), OslcRmServiceDescriptionProperty.FACTORY.getProperty());
		// These setters replace the empty default lists of the service description with the lists
		// built here.
		service.setSelectionDialogs(selectionDialogs);
		service.setCreationDialogs(creationDialogs);
		service.setFactories(factories);
		return service;
	}	
	
	/**
	 * Reads the first <Dialog> child of the given element: its title, the rdf:resource
	 * of its <widget> and its size hints. The passed element name is replaced by "Dialog".
	 */
	protected List<OslcServiceDialogResource> getServiceDialogsWithRdfXml(Element element, String namespace, String elementName) {
		// Always returns a list of exactly one resource, or throws; the namespace argument is not
		// read.
		List<OslcServiceDialogResource> serviceResources = new ArrayList<OslcServiceDialogResource>();
		elementName = "Dialog";
		// Only the first Dialog child is read; any further Dialog siblings are ignored.
		Element dialogElement = DomUtils.getChildElementByTagName(element, elementName);
		if (dialogElement == null) {		
			// Reported as "Dialog" whichever requirement block was being read, so the error does
			// not say which block lacked it.
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcRmServiceDescriptionProperty.DIALOG.getProperty());
		}		
		OslcServiceDialogResource resource = new OslcServiceDialogResource();
		// Yields null when the Dialog has no title child; the value is stored as is.
		String title = DomUtils.getChildElementValueByTagName(dialogElement, OslcServiceDescriptionProperty.TITLE.getProperty());
		resource.setTitle(title);
		
		Element widget = DomUtils.getChildElementByTagName(dialogElement, OslcRmServiceDescriptionProperty.WIDGET.getProperty());
		if (widget == null) {		
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcRmServiceDescriptionProperty.WIDGET.getProperty());
		}		
		// Under the DOM API, getAttribute returns an empty string, not null, when the widget has
		// no rdf:resource attribute, so the URL can be "".
		String resourceUrl = widget.getAttribute(OslcServiceDescriptionProperty.RDF_RESOURCE.getProperty());
		resource.setResourceUrl(resourceUrl);
		
		// Hint values are the text of optional child elements and are null when absent.
		String hintWidth = DomUtils.getChildElementValueByTagName(dialogElement, OslcServiceDescriptionProperty.HINT_WIDTH.getProperty());
		String hintHeight = DomUtils.getChildElementValueByTagName(dialogElement, OslcServiceDescriptionProperty.HINT_HEIGHT.getProperty());
		resource.setHintWidth(hintWidth);
		resource.setHintHeight(hintHeight);
		serviceResources.add(resource);
		return serviceResources;
	}
	
	/**
	 * Reads the first child named elementName: its title and the rdf:resource
	 * of its inner factory element.
	 */
	protected List<OslcServiceResource> getServiceFactoriesWithRdfXml(Element element, String namespace, String elementName) {
		List<OslcServiceResource> serviceResources = new ArrayList<OslcServiceResource>();
		// Looks for the first direct child named elementName, "Factory" in the call from
		// parseServiceDescriptionDocument.
		Element factoryElement = DomUtils.getChildElementByTagName(element, elementName);
		if (factoryElement == null) {		
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcRmServiceDescriptionProperty.FACTORY.getProperty());
		}		
		// A dialog resource is used and stored in the OslcServiceResource list, so
		// OslcServiceDialogResource must be assignable to it; its hint fields stay unset here.
		OslcServiceDialogResource resource = new OslcServiceDialogResource();
		String title = DomUtils.getChildElementValueByTagName(factoryElement, OslcServiceDescriptionProperty.TITLE.getProperty());
		resource.setTitle(title);
		
		// The inner element is looked up by the base constants' FACTORY name, which is separate
		// from the RM enum's "Factory" used for the outer lookup.
		Element factory = DomUtils.getChildElementByTagName(factoryElement, OslcServiceDescriptionProperty.FACTORY.getProperty());
		if (factory == null) {		
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcServiceDescriptionProperty.FACTORY.getProperty());
		}		
		// An empty string results when the inner factory element has no rdf:resource attribute.
		String resourceUrl = factory.getAttribute(OslcServiceDescriptionProperty.RDF_RESOURCE.getProperty());
		resource.setResourceUrl(resourceUrl);
		serviceResources.add(resource);
		return serviceResources;
	}
}
