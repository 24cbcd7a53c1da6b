/*
 * Pairs a change-type id with the URI of the configuration context it applies to.
 * DataChangeAttributes keeps these pairs in a set and drops a create when a delete for the same
 * URI arrives. The constructor stores empty strings in place of nulls, and no setter exists, so
 * both fields are never null afterwards. Equality uses both fields, but ordering uses only the
 * URI.
 */
package com.torlavex.festival.generalservices.dc;

public class ConfigContextChangeAttributes implements Comparable<ConfigContextChangeAttributes> {

	/** Value of change type, see ChangeType enum */
	private String changeTypeId;

	/** Resource Uri of group resource that is the context of this change */
	private String configContextUri;

	/**
	 * A null argument becomes "", so getters and equals never see null.
	 */
	public ConfigContextChangeAttributes(String changeTypeId, String configContext) {
		this.changeTypeId = changeTypeId == null ? "" : changeTypeId;
		this.configContextUri = configContext == null ? "" : configContext;
	}

	public String getChangeTypeId() {
		return changeTypeId;
	}

	public String getConfigContextUri() {
		return configContextUri;
	}


	@Override
	public int hashCode() {
		// The result is 1 plus the sum of the two string hashes, which ignores field order. ("a",
		// "b") and ("b", "a") get the same hash while equals returns false.
		int result = 1;

		if (changeTypeId != null) {
			result += changeTypeId.hashCode();
		}

		if (configContextUri != null) {
			result += configContextUri.hashCode();
		}

		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		// Object.equals is identity, so comparing an instance with itself returns true here.
		if(super.equals(object)) {
			return true;
		}

		if (! (object instanceof ConfigContextChangeAttributes)) {
			return false;
		}

		ConfigContextChangeAttributes configContextChangeAttributes = (ConfigContextChangeAttributes)object;
		if(configContextChangeAttributes.getChangeTypeId() == null && getChangeTypeId() != null) {
			return false;
		}

		if(configContextChangeAttributes.getChangeTypeId() != null && getChangeTypeId() != null
				&& !configContextChangeAttributes.getChangeTypeId().equals(getChangeTypeId())) {
			return false;
		}

		if(configContextChangeAttributes.getConfigContextUri() == null && getConfigContextUri() != null) {
			return false;
		}

		if(configContextChangeAttributes.getConfigContextUri() != null && getConfigContextUri() != null
				&& !configContextChangeAttributes.getConfigContextUri().equals(getConfigContextUri())) {
			return false;
		}

		return true;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ConfigContextChangeAttributes data) {
		// Orders by context URI alone. ("C", "/x") and ("D", "/x") compare as 0 although equals
		// returns false.
		return getConfigContextUri().compareTo(data.getConfigContextUri());
	}

	@Override
	public String toString() {

		StringBuilder buf = new StringBuilder();

		// The text starts with ", " so it can be appended after another description.
		buf.append(", changeType [" + (changeTypeId == null ? "" : changeTypeId) + "]");
		buf.append(", configContext [" + (configContextUri == null ? "" : configContextUri) + "]");

		return buf.toString();
	}
}
