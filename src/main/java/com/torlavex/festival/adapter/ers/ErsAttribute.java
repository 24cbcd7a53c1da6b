package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * One XML attribute of a server reply: the known attribute (null for an unknown name) and its
 * value.
 */
class ErsAttribute {

	private final ErsConstants.Attribute attribute;
	private final String value;

	ErsAttribute(ErsConstants.Attribute attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

	public ErsConstants.Attribute getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return the value parsed as a GUID, or null when there is no value
	 */
	public Guid getGuid() {
		// The GUID is built from the value text even when the attribute name is unknown; nothing
		// checks its form first.
		return null == value ? null : new ErsGuid(value);
	}
}
