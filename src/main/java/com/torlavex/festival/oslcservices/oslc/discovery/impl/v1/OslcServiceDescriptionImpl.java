/*
 * Mutable holder for one parsed service description: its title, description, service type and
 * three lists of factory, selection dialog and creation dialog resources. The three lists start
 * empty, so getters return non-null lists until a setter passes null. setTitle and setDescription
 * reject null with OslcException INVALID_DOCUMENT_PROPERTY; the other setters accept any value.
 * Parsers create an instance, set the type, fill it through these setters and return it.
 */
package com.torlavex.festival.oslcservices.oslc.discovery.impl.v1;

import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceType;
import com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescription;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceDialogResource;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceResource;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an OSLC service description (v1)
 *
 */
public class OslcServiceDescriptionImpl implements OslcServiceDescription {

	private String title;
	private String description;
	/**
	 * Setters store the given list reference itself, and getters return the stored list, so later
	 * changes by either side are visible here.
	 */
	private List<OslcServiceResource> factories = new ArrayList<OslcServiceResource>();
	private List<OslcServiceDialogResource> selectionDialogs = new ArrayList<OslcServiceDialogResource>();
	private List<OslcServiceDialogResource> creationDialogs = new ArrayList<OslcServiceDialogResource>();
	private OslcServiceType serviceType;
	
	/**
	 * @see OslcServiceDescription#getServiceType()
	 */
	@Override
	public OslcServiceType getServiceType() {
		return serviceType;
	}

	/**
	 * @see OslcServiceDescription#setServiceType(OslcServiceType)
	 */
	@Override
	public void setServiceType(OslcServiceType serviceType) {
		this.serviceType = serviceType;
	}
	
	/**
	 * @return the title
	 */
	@Override
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	@Override
	public void setTitle(String title) {
		// Rejecting null makes a missing title element fail the whole parse, with "title" as the
		// named property.
		if (title == null) {		
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, "title");
		}
		this.title = title;
	}
	/**
	 * @return the description
	 */
	@Override
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	@Override
	public void setDescription(String description) {
		// populateServiceDescriptionSummary only calls this when a description was found, so a
		// missing description leaves the field null rather than throwing.
		if (description == null) {		
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, "description");
		}
		this.description = description;
	}
	
	/**
	 * @return the factories
	 */
	@Override
	public List<OslcServiceResource> getFactories() {
		return factories;
	}
	/**
	 * @param factories the factories to set
	 */
	@Override
	public void setFactories(List<OslcServiceResource> factories) {
		this.factories = factories;
	}
	/**
	 * @return the selectionDialogs
	 */
	@Override
	public List<OslcServiceDialogResource> getSelectionDialogs() {
		return selectionDialogs;
	}
	/**
	 * @param selectionDialogs the selectionDialogs to set
	 */
	@Override
	public void setSelectionDialogs(List<OslcServiceDialogResource> selectionDialogs) {
		this.selectionDialogs = selectionDialogs;
	}
	/**
	 * @return the creationDialogs
	 */
	@Override
	public List<OslcServiceDialogResource> getCreationDialogs() {
		return creationDialogs;
	}
	/**
	 * @param creationDialogs the creationDialogs to set
	 */
	@Override
	public void setCreationDialogs(List<OslcServiceDialogResource> creationDialogs) {
		this.creationDialogs = creationDialogs;
	}

	@SuppressWarnings("nls")
	@Override
	public String toString() {
		// The service type is not included; lists print through their own toString, and unset
		// fields print as "null".
		StringBuilder buf = new StringBuilder();
		buf.append("Title {" + title + "}");
		buf.append(", Description {" + description + "}");
		buf.append(", Factories {" + factories + "}");
		buf.append(", Selection Dialogs {" + selectionDialogs + "}");
		buf.append(", Creation Dialogs {" + creationDialogs + "}");
		return buf.toString();
	}
}
