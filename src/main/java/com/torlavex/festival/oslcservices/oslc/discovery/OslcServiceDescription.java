/*
 * Mutable model of a parsed OSLC service description. It holds the service type, a title and a
 * description, and three resource lists: factories, selection dialogs and creation dialogs. The
 * parsers shown create an instance, fill it through these setters and return it to the caller.
 */
package com.torlavex.festival.oslcservices.oslc.discovery;

import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceType;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceDialogResource;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceResource;

import java.util.List;

public interface OslcServiceDescription {

	
	OslcServiceType getServiceType();
	
	void setServiceType(OslcServiceType serviceType);
	
	String getTitle();
	
	void setTitle(String title);
	
	String getDescription();
	
	void setDescription(String description);
	
	List<OslcServiceResource> getFactories();	

	void setFactories(List<OslcServiceResource> factories);

	List<OslcServiceDialogResource> getSelectionDialogs();	

	void setSelectionDialogs(List<OslcServiceDialogResource> selectionDialogs);
	
	List<OslcServiceDialogResource> getCreationDialogs();	

	void setCreationDialogs(List<OslcServiceDialogResource> creationDialogs);	
	
}
