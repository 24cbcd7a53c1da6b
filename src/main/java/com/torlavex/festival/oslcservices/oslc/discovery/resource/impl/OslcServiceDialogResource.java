package com.torlavex.festival.oslcservices.oslc.discovery.resource.impl;

/**
 * A selection or creation dialog of a service description: a service resource with the size
 * hints and id the description gives for the dialog.
 */
public class OslcServiceDialogResource extends OslcServiceResource {

	/**
	 * The size hints are kept as the text given, units included, and are never parsed to numbers.
	 */
	private String hintWidth;
	private String hintHeight;
	private String id;

	/**
	 * @return the width hint as given in the description (for example "600px"), or an empty
	 *         string or null when none was given
	 */
	public String getHintWidth() {
		return hintWidth;
	}

	public void setHintWidth(String hintWidth) {
		this.hintWidth = hintWidth;
	}

	/**
	 * @return the height hint as given in the description, or an empty string or null when none
	 *         was given
	 */
	public String getHintHeight() {
		return hintHeight;
	}

	public void setHintHeight(String hintHeight) {
		this.hintHeight = hintHeight;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// Appends the dialog fields to the service resource's text; a null field prints as "null".
		return super.toString() + ", hintWidth {" + hintWidth + "}, hintHeight {" + hintHeight + "}, id {" + id + "}";
	}
}
