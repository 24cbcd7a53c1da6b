/*
 * Parses a QM 1.0 service description, which splits its resources between a testplans element and
 * a testcases element under the root. Both elements must exist; otherwise an OslcException names
 * the missing one. Selection dialogs, creation dialogs and factories are read from each element
 * with the inherited helpers. Each resource is stamped with a resource type built from the QM 1.0
 * type string plus testplan or testcase. The results are then merged into one list per kind, with
 * test plan entries first.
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

public class OslcQmServiceDescriptionParserV1Impl extends OslcServiceDescriptionParserImpl {

	/**
	 * Tag names for the two container elements and for the dialogs inside them, plus the singular
	 * suffixes testplan and testcase that are appended to the QM type string to form resource
	 * types.
	 */
	public enum OslcQmServiceDescriptionProperty {
		TEST_PLANS("testplans"),
		TEST_CASES("testcases"),
		TEST_PLAN("testplan"),
		TEST_CASE("testcase"),
		SELECTION_DIALOG("selectionDialog"),
		CREATION_DIALOG("creationDialog");
		
		private final String property;
		
		OslcQmServiceDescriptionProperty(String property) {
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
		// Set before any helper call, since each call reads the type back through
		// service.getServiceType().getType().
		service.setServiceType(OslcServiceType.OSLC_QM_1_0);
				
		//
		//	Attempt to build the Document object based on the given XML document string.
		//
		
		Document document = null;
		try {
			document = XmlUtils.buildDocumentFromString(xmlString, true);
		} catch (ConfigurationException ex) {
			// Failures here are logged against OslcCmServiceDescriptionParserV1Impl.class, the
			// same class the CM parser logs under, and are rethrown as INVALID_DOCUMENT.
			LogSystem.error(OslcCmServiceDescriptionParserV1Impl.class, "The Service Descriptor document is invalid: {0}", new Object[] { ex.getMessage() });
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT);
		}
		
		//
		//	Get the service descriptor element.
		//
		
		Element root = document.getDocumentElement();
		
		//
		//	Make sure the testplans and testcases elements can be found in the document.
		//
		
		Element testPlansElement = DomUtils.getChildElementByTagName(root, OslcQmServiceDescriptionProperty.TEST_PLANS.getProperty());
		// Only direct children of the root are considered, and the first element with each name is
		// the one used.
		Element testCasesElement = DomUtils.getChildElementByTagName(root, OslcQmServiceDescriptionProperty.TEST_CASES.getProperty());
		
		// Both lookups run before either check, and testplans is checked first, so a document
		// missing both elements reports testplans in the exception.
		if(testPlansElement == null) {
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcQmServiceDescriptionProperty.TEST_PLANS.getProperty());
		}
		
		if(testCasesElement == null) {
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, OslcQmServiceDescriptionProperty.TEST_CASES.getProperty());
		}
		
		//
		//	Populate the summary properties for the service descriptor. 
		//
		
		this.populateServiceDescriptionSummary(service, root);
		
		//
		//	Gather the selection dialogs, creation dialogs, and factories for the test plans.  
		//
		
		List<OslcServiceDialogResource> testPlansSelectionDialogs = this.getServiceDialogsWithXmlAttributes(testPlansElement, service.getServiceType().getType(), OslcQmServiceDescriptionProperty.SELECTION_DIALOG.getProperty());
		
		// Sets the resource type to the QM 1.0 type string with testplan appended and no
		// separator; for example, if getType() returned T, every entry here gets T + "testplan".
		for(OslcServiceDialogResource resource : testPlansSelectionDialogs) {
			resource.setResourceType(OslcServiceType.OSLC_QM_1_0.getType() + OslcQmServiceDescriptionProperty.TEST_PLAN.getProperty());
		}
		
		// Creation dialogs come from the same testplans element, read under a different tag name.
		List<OslcServiceDialogResource> testPlansCreationDialogs = this.getServiceDialogsWithXmlAttributes(testPlansElement, service.getServiceType().getType(), OslcQmServiceDescriptionProperty.CREATION_DIALOG.getProperty());
		
		for(OslcServiceDialogResource resource : testPlansCreationDialogs) {
			resource.setResourceType(OslcServiceType.OSLC_QM_1_0.getType() + OslcQmServiceDescriptionProperty.TEST_PLAN.getProperty());
		}
		
		// Factories use the shared FACTORY tag name from OslcServiceDescriptionProperty.
		List<OslcServiceResource> testPlansFactories = this.getServiceFactoriesWithXmlAttributes(testPlansElement, service.getServiceType().getType(), OslcServiceDescriptionProperty.FACTORY.getProperty());
		
		for(OslcServiceResource resource : testPlansFactories) {
			resource.setResourceType(OslcServiceType.OSLC_QM_1_0.getType() + OslcQmServiceDescriptionProperty.TEST_PLAN.getProperty());
		}
		
		//
		//	Gather the selection dialogs, creation dialogs, and factories for the test cases.  
		//
		
		List<OslcServiceDialogResource> testCasesSelectionDialogs = this.getServiceDialogsWithXmlAttributes(testCasesElement, service.getServiceType().getType(), OslcQmServiceDescriptionProperty.SELECTION_DIALOG.getProperty());
		
		// The test case pass mirrors the test plan pass, reading from testcases and stamping
		// testcase instead of testplan.
		for(OslcServiceDialogResource resource : testCasesSelectionDialogs) {
			resource.setResourceType(OslcServiceType.OSLC_QM_1_0.getType() + OslcQmServiceDescriptionProperty.TEST_CASE.getProperty());
		}
		
		List<OslcServiceDialogResource> testCasesCreationDialogs = this.getServiceDialogsWithXmlAttributes(testCasesElement, service.getServiceType().getType(), OslcQmServiceDescriptionProperty.CREATION_DIALOG.getProperty());
		
		for(OslcServiceDialogResource resource : testCasesCreationDialogs) {
			resource.setResourceType(OslcServiceType.OSLC_QM_1_0.getType() + OslcQmServiceDescriptionProperty.TEST_CASE.getProperty());
		}
		
		List<OslcServiceResource> testCasesFactories = this.getServiceFactoriesWithXmlAttributes(testCasesElement, service.getServiceType().getType(), OslcServiceDescriptionProperty.FACTORY.getProperty());
		
		for(OslcServiceResource resource : testCasesFactories) {
			resource.setResourceType(OslcServiceType.OSLC_QM_1_0.getType() + OslcQmServiceDescriptionProperty.TEST_CASE.getProperty());
		}			
		
		//
		//	Add all of the dialog and factory resources into the service descriptor.
		//
		
		List<OslcServiceDialogResource> selectionDialogs = new ArrayList<OslcServiceDialogResource>();
		// New lists are built so the helper results are combined with addAll, which leaves the
		// per-element lists unchanged.
		List<OslcServiceDialogResource> creationDialogs = new ArrayList<OslcServiceDialogResource>();
		List<OslcServiceResource> factories = new ArrayList<OslcServiceResource>();
		
		// Order is fixed as plans then cases; for example, two plan selection dialogs and one case
		// selection dialog give a three-item list with the case dialog last.
		selectionDialogs.addAll(testPlansSelectionDialogs);
		selectionDialogs.addAll(testCasesSelectionDialogs);
		
		creationDialogs.addAll(testPlansCreationDialogs);
		creationDialogs.addAll(testCasesCreationDialogs);
		
		factories.addAll(testPlansFactories);
		factories.addAll(testCasesFactories);
		
		// Each setter receives a merged list, so after this point the resource type is the only
		// record of whether an entry came from testplans or testcases.
		service.setSelectionDialogs(selectionDialogs);
		service.setCreationDialogs(creationDialogs);
		service.setFactories(factories);
				
		// 
		//	Return the service description object.
		//
		
		return service;
	}
}
