package com.torlavex.festival.oslcservices.oslc.discovery.resource.impl;

import com.torlavex.festival.oslcservices.oslc.exception.OslcException;

import org.springframework.util.StringUtils;

public class OslcServiceResource {

	private String title;
	private String resourceUrl;
	private String label;
	private boolean isDefaultServiceForType = false;
	private String resourceType;

	
	/**
	 * 
	 * @return the type of resource
	 */
	public String getResourceType() {
		return resourceType;
	}

	/**
	 * Set the type of resource
	 * 
	 * @param resourceType
	 */
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	
	/**
	 * 
	 * @return is this the default service for the resource type.
	 */
	
	public boolean isDefaultServiceForType() {
		return isDefaultServiceForType;
	}

	/**
	 * Should this be the default service for the resource type.
	 * 
	 * @param isDefaultServiceForType
	 */
	public void isDefaultServiceForType(boolean isDefaultServiceForType) {
		this.isDefaultServiceForType = isDefaultServiceForType;
	}
	
	/**
	 * Get the resource's title.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the resource's title.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// Null, empty and whitespace-only titles are rejected, so a title that was set always has
		// text; the field is still null until this is called.
		if (!StringUtils.hasText(title)) {
			throw new OslcException(
					OslcException.Reason.INVALID_DOCUMENT_PROPERTY, "title");
		}
		this.title = title;
	}

	/**
	 * Get the resource's resourceUrl.
	 * 
	 * @return the resource url
	 */
	public String getResourceUrl() {
		return resourceUrl;
	}

	/**
	 * Set the resource's resourceUrl.
	 * 
	 * @param resourceUrl
	 */
	public void setResourceUrl(String resourceUrl) {
		// Same rule as the title: a blank or null URL throws and leaves the previous value in
		// place.
		if (!StringUtils.hasText(resourceUrl)) {
			throw new OslcException(
					OslcException.Reason.INVALID_DOCUMENT_PROPERTY, "resource url");
		}
		this.resourceUrl = resourceUrl;
	}

	/**
	 * Get the resource's label.
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set the resource's label.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		// Unlike title and URL, the label is not checked and may be null or blank.
		this.label = label;
	}
	

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("title {" + title + "}");
		buf.append(", url {" + resourceUrl + "}");
		buf.append(", deafult {" + isDefaultServiceForType + "}");
		// A blank label is left out of the text entirely, while a null title or URL prints as
		// "null".
		if(StringUtils.hasText(label)) {
			buf.append(", label {" + label + "}");
		}
		return buf.toString();
	}

}
