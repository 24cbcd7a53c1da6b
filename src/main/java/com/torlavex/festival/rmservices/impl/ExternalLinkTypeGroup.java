package com.torlavex.festival.rmservices.impl;

import java.util.ArrayList;

/**
 * The external links of one link type, grouped by provider; labelled by the type and its display
 * name.
 */
public class ExternalLinkTypeGroup extends ArrayList<ExternalLinkProviderGroup>
{
	/**
	 * Needed because ArrayList is Serializable; the type and name fields are serialised together
	 * with the list.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction, while the provider groups in the list can still change.
	 */
	private final String type;
	private final String name;

	/**
	 * @param type the link type (its uri, or "" for plain external links)
	 * @param name the display name of the link type
	 */
	public ExternalLinkTypeGroup(String type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}
}
