/*
 * Abstract base for version 1 parsers: subclasses implement parseServiceDescriptionDocument and
 * reuse the protected helpers to read DOM elements into resource objects.
 * populateServiceDescriptionSummary copies a title and an optional description onto the
 * description. The two XmlAttributes helpers turn each direct child with a given name into one
 * resource, reading child element text and namespaced attributes. They return an empty list when
 * no child matches and do not throw on missing values, unlike the RdfXml helpers in the RM
 * subclass.
 */
package com.torlavex.festival.oslcservices.oslc.discovery.impl.v1;

import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceDescriptionProperty;
import com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescription;
import com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescriptionParser;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceDialogResource;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceResource;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * This class represents the base OSLC Service Description Parser Model.
 * This class uses POJO objects that represent this hierarchy of information.
 * This class is specific to version 1.0 of the OSLC specification
 *
 */
public abstract class OslcServiceDescriptionParserImpl implements OslcServiceDescriptionParser {

	/**
	 * 
	 * @see com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescriptionParser#parseServiceDescriptionDocument(java.lang.String)
	 */
	@Override
	public abstract OslcServiceDescription parseServiceDescriptionDocument(String xmlString);
	
	/**
	 * Sets the title and, if present, the description of the service from the given element.
	 * @param dialog
	 * @param element
	 */
	protected void populateServiceDescriptionSummary(OslcServiceDescription dialog, Element element) {
		// getChildElementValueByTagName returns the text of the first direct child with that name,
		// or null when there is none.
		String title = DomUtils.getChildElementValueByTagName(element, OslcServiceDescriptionProperty.TITLE.getProperty());
		String description = DomUtils.getChildElementValueByTagName(element, OslcServiceDescriptionProperty.DESCRIPTION.getProperty());
		// The title is passed even when null; with OslcServiceDescriptionImpl this throws, so a
		// title is effectively mandatory.
		dialog.setTitle(title);
		// Guarded because OslcServiceDescriptionImpl.setDescription throws on null, which keeps
		// the description optional.
		if (description != null) {
			dialog.setDescription(description);
		}
	}
	
	/**
	 * Builds one dialog resource per direct child named elementName, in document order; no match
	 * gives an empty list.
	 */
	protected List<OslcServiceDialogResource> getServiceDialogsWithXmlAttributes(Element element, String namespace, String elementName) {
		List<OslcServiceDialogResource> serviceResources = new ArrayList<OslcServiceDialogResource>();
		List<Element> resourceElements = DomUtils.getChildElementsByTagName(element, elementName);
		OslcServiceDialogResource resource = null;
		
		for (Element resourceElement : resourceElements) {
			resource = new OslcServiceDialogResource();
			
			String title = DomUtils.getChildElementValueByTagName(resourceElement, OslcServiceDescriptionProperty.TITLE.getProperty());
			// The URL is read from child element text here, not from an rdf:resource attribute as
			// in the RDF/XML helpers.
			String resourceUrl = DomUtils.getChildElementValueByTagName(resourceElement, OslcServiceDescriptionProperty.URL.getProperty());
			resource.setTitle(title);
			resource.setResourceUrl(resourceUrl);
			
			// Boolean.valueOf is true only for "true" in any case, and getAttributeNS returns ""
			// when the attribute is absent; for example "TRUE" gives true, while "yes" or a
			// missing attribute gives false.
			Boolean isDefaultServiceForType = Boolean.valueOf(resourceElement.getAttributeNS(namespace, OslcServiceDescriptionProperty.DEFAULT.getProperty()));
			// Missing hint or id attributes come back as empty strings, not null.
			String hintWidth = resourceElement.getAttributeNS(namespace, OslcServiceDescriptionProperty.HINT_WIDTH.getProperty());
			String hintHeight = resourceElement.getAttributeNS(namespace, OslcServiceDescriptionProperty.HINT_HEIGHT.getProperty());
			String id = resourceElement.getAttributeNS(namespace, OslcServiceDescriptionProperty.ID.getProperty());
			// Unlike the id, the label comes from child element text and is null when absent.
			String label = DomUtils.getChildElementValueByTagName(resourceElement, OslcServiceDescriptionProperty.LABEL.getProperty());

			resource.setHintWidth(hintWidth);
			resource.setHintHeight(hintHeight);
			resource.setLabel(label);
			resource.setId(id);
			
			resource.isDefaultServiceForType(isDefaultServiceForType.booleanValue());
			serviceResources.add(resource);
		}
		return serviceResources;
	}
	
	/**
	 * Same walk as the dialog version, but each resource gets only a title, URL and default flag.
	 */
	protected List<OslcServiceResource> getServiceFactoriesWithXmlAttributes(Element element, String namespace, String elementName) {
		List<OslcServiceResource> serviceResources = new ArrayList<OslcServiceResource>();
		List<Element> resourceElements = DomUtils.getChildElementsByTagName(element, elementName);
		OslcServiceResource resource = null;
		for (Element resourceElement : resourceElements) {
			resource = new OslcServiceResource();
			
			String title = DomUtils.getChildElementValueByTagName(resourceElement, OslcServiceDescriptionProperty.TITLE.getProperty());
			String resourceUrl = DomUtils.getChildElementValueByTagName(resourceElement, OslcServiceDescriptionProperty.URL.getProperty());
			resource.setTitle(title);
			resource.setResourceUrl(resourceUrl);
			
			// Same default rule as for dialogs: only a case-insensitive "true" in the given
			// namespace marks the factory as default.
			Boolean isDefaultServiceForType = Boolean.valueOf(resourceElement.getAttributeNS(namespace, OslcServiceDescriptionProperty.DEFAULT.getProperty()));
			resource.isDefaultServiceForType(isDefaultServiceForType.booleanValue());
			serviceResources.add(resource);
		}
		return serviceResources;
	}
}
