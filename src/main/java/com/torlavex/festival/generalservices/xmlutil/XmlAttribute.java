/*
 * Holds an immutable attribute name and value, ordering pairs by name and then by value, and
 * basing equality and hashing on both fields.
 */
package com.torlavex.festival.generalservices.xmlutil;

public final class XmlAttribute implements Comparable <XmlAttribute> {
	
	private final String value;
	private final String name;

	public XmlAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * A null name skips the name step, so such an attribute is ordered by its value alone; a null
	 * value with equal names compares as 0.
	 */
	public int compareTo(XmlAttribute compareAttribute) {
		if (name != null && !name.equals(compareAttribute.getName())) {
			return name.compareTo(compareAttribute.getName());
		}
		if (value != null && !value.equals(compareAttribute.getValue())) {
			return value.compareTo(compareAttribute.getValue());
		}
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof XmlAttribute) {
			XmlAttribute testEqual = (XmlAttribute) obj;
			if (!name.equals(testEqual.getName())) {
				return false;
			}
			if (!value.equals(testEqual.getValue())) {
				return false;
			}
		} else {
			//objects do not match
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		String nameStr = (name == null) ? "" : name;
		String valueStr = (value == null) ? "" : value;
		// Nulls hash as empty strings; XOR gives the same hash with name and value swapped, and a
		// pair such as "id"/"id" hashes to 0.
		int hash = nameStr.hashCode() ^ valueStr.hashCode();
		return hash;
	}
	
	@Override
	public String toString() {
		String nameStr = (name == null) ? "" : name;
		String valueStr = (value == null) ? "" : value;
		return "Name [" + nameStr + "]" + ", Value [" + valueStr + "]";
	}

}
