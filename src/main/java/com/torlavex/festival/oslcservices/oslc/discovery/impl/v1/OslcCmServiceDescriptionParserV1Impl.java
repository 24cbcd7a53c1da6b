/*
 * Parses a CM 1.0 service description XML string into an OslcServiceDescription. It builds the
 * document, requires a changeRequests child under the root, and fills the summary fields from the
 * root. It then collects selection dialogs, creation dialogs and factories from inside
 * changeRequests, using helpers inherited from OslcServiceDescriptionParserImpl. A parse failure
 * or a missing changeRequests element ends in an OslcException instead of a partial result.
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

import java.util.List;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OslcCmServiceDescriptionParserV1Impl extends OslcServiceDescriptionParserImpl {

	/**
	 * Local element names read under changeRequests; getProperty returns the exact tag string
	 * handed to DomUtils and to the inherited helpers.
	 */
	public enum OslcCmServiceDescriptionProperty {
		CHANGE_REQUESTS("changeRequests"),
		SELECTION_DIALOG("selectionDialog"),
		CREATION_DIALOG("creationDialog");
		
		private final String property;
		
		OslcCmServiceDescriptionProperty(String property) {
			this.property = property;
		}
		
		public String getProperty() {
			return this.property;
		}		
		
	}
	
	@Override
	public OslcServiceDescription parseServiceDescriptionDocument(String xmlString) {
		
		// Create a new service description object.
		OslcServiceDescription service = new OslcServiceDescriptionImpl();
		// The type must be set first, because every helper call below reads it back through
		// service.getServiceType().getType().
		service.setServiceType(OslcServiceType.OSLC_CM_1_0);
				
		//
		//	Attempt to build the Document object based on the given XML document string.
		//
		
		Document document = null;
		try {
			// The second argument is passed as true to XmlUtils. A ConfigurationException is
			// logged with its message and rethrown as an OslcException with reason
			// INVALID_DOCUMENT.
			document = XmlUtils.buildDocumentFromString(xmlString, true);
		} catch (ConfigurationException ex) {
			LogSystem.error(OslcCmServiceDescriptionParserV1Impl.class, "The Service Descriptor document is invalid: {0}", new Object[] { ex.getMessage() });
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT);
		}
		
		//
		//	Get the service descriptor element.
		//
		
		Element root = document.getDocumentElement();
		
		//
		//	Make sure the changeRequests element can be found in the document.
		//
		
		Element changeRequests = DomUtils.getChildElementByTagName(root, OslcCmServiceDescriptionProperty.CHANGE_REQUESTS.getProperty());
		// DomUtils.getChildElementByTagName looks only at direct children of the root and returns
		// the first match, so a nested or repeated changeRequests element is not used.
		if(changeRequests == null) {
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcCmServiceDescriptionProperty.CHANGE_REQUESTS.getProperty());
		}
		
		//
		//	Populate the summary properties for the service descriptor. 
		//
		
		this.populateServiceDescriptionSummary(service, root);
		
		//
		//	Get the list of selection dialogs.
		//	
		
		List<OslcServiceDialogResource> selectionDialogs = this.getServiceDialogsWithXmlAttributes(changeRequests, service.getServiceType().getType(), OslcCmServiceDescriptionProperty.SELECTION_DIALOG.getProperty());
		service.setSelectionDialogs(selectionDialogs);
		
		//
		//	Get the list of creation dialogs.
		//
		
		List<OslcServiceDialogResource> creationDialogs = this.getServiceDialogsWithXmlAttributes(changeRequests, service.getServiceType().getType(), OslcCmServiceDescriptionProperty.CREATION_DIALOG.getProperty());
		service.setCreationDialogs(creationDialogs);
		
		//
		//	Get the list of change request factories.
		//
		
		List<OslcServiceResource> factories = this.getServiceFactoriesWithXmlAttributes(changeRequests, service.getServiceType().getType(), OslcServiceDescriptionProperty.FACTORY.getProperty());
		service.setFactories(factories);
		
		// 
		//	Return the service description object.
		//
		
		return service;
	}
}
