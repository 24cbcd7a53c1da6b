package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.rmservices.vo.core.Node;

/**
 * Utility class to convert between the datamodel interface kind type and the vo kind type.
 *
 */
public final class KindTypeMapper {

	/**
	 * Method to return the Node.Type that matches the supplied KindType
	 * @param dataModelKind the KindType to be converted to a Node.Type
	 * @return the associated Node.Type
	 */
	public static final Node.Type getVOKind(Kind.KindType dataModelKind) {
		// A null kind throws a NullPointerException from the switch rather than mapping to
		// UNKNOWN.
		switch (dataModelKind) {
		case DATABASE:
			return Node.Type.DATABASE;
		case DOCUMENT:
			return Node.Type.DOCUMENT;
		case FOLDER:
			return Node.Type.FOLDER;
		case PROJECT:
			return Node.Type.PROJECT;
		// BASELINE maps to BASELINE_ENTRY, and the reverse mapping does not return BASELINE.
		case BASELINE:
			return Node.Type.BASELINE_ENTRY;
		// Links, headings, requirements and other object subtypes all collapse to
		// INFORMATION_OBJECT, so the round trip loses the subtype.
		case LINK:
		case LINK_SET:
		case HEADING:
		case REQUIREMENT:
		case BACKGROUND:
		case INFORMATION_OBJECT:
			return Node.Type.INFORMATION_OBJECT;
		case UNKNOWN:
		default:
			return Node.Type.UNKNOWN;
		}
	}
	
	/**
	 * Method to return the Kind.KindType that matches the supplied Node.Type
	 * @param voKind the Node.Type to be converted to a Kind.KindType
	 * @return the associated Kind.KindType
	 */
	public static final Kind.KindType getDataModelKindType(Node.Type voKind) {
		// A null type throws a NullPointerException from the switch.
		switch (voKind) {
		case DATABASE:
			return Kind.KindType.DATABASE;
		case DOCUMENT:
			return Kind.KindType.DOCUMENT;
		case FOLDER:
			return Kind.KindType.FOLDER;
		case PROJECT:
			return Kind.KindType.PROJECT;
		case INFORMATION_OBJECT:
			return Kind.KindType.INFORMATION_OBJECT;
		case BASELINE_ENTRY:
			// no subtype for baseline for the datamodel interface so default to unknown
		case UNKNOWN:
		default:
			return Kind.KindType.UNKNOWN;
		}
	}
	
	

}
