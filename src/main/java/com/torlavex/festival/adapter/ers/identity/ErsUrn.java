package com.torlavex.festival.adapter.ers.identity;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * URN of an item in an ERS repository. The object id is made of dash-separated parts:
 * <pre>
 *   1-&lt;databaseId&gt;-A                                         database
 *   1-&lt;databaseId&gt;-F-&lt;container&gt;                            folder
 *   1-&lt;databaseId&gt;-P-&lt;container&gt;                            project
 *   1-&lt;databaseId&gt;-M-&lt;container&gt;                            module
 *   1-&lt;databaseId&gt;-B-&lt;container&gt;-&lt;version&gt;                  baseline of a module
 *   1-&lt;databaseId&gt;-O-&lt;absno&gt;-&lt;container&gt;                    object
 *   1-&lt;databaseId&gt;-V-&lt;absno&gt;-&lt;container&gt;-&lt;version&gt;          object in a baseline
 *   1-&lt;databaseId&gt;-L-&lt;linkmodule&gt;-&lt;srcmodule&gt;-&lt;srcabsno&gt;-&lt;tgtmodule&gt;-&lt;tgtabsno&gt;   link
 * </pre>
 * Container, version and module ids are the hex values of the GUID fields; absolute numbers are
 * decimal. Replacing "-O-&lt;absno&gt;-" of an object by "-M-" gives its module (see UrnUtils).
 */
public class ErsUrn extends TorlavexUrn {
	private static final long serialVersionUID = 1;

	/** Absolute number returned when the URN does not address an object. */
	private static final int NO_ABSNO = -1;

	/**
	 * Each type has a one-letter code and the fields written after it, in order, and a URN must
	 * hold exactly three more parts than the layout. For example "1-db-O-12-abc" splits into five
	 * parts: version, database id and code, then ABSNO 12 and CONTAINER abc.
	 */
	public enum Type {
		DATABASE("A"),
		FOLDER("F", Field.CONTAINER),
		PROJECT("P", Field.CONTAINER),
		DOCUMENT("M", Field.CONTAINER),
		BASELINE("B", Field.CONTAINER, Field.CONTAINER_VERSION),
		OBJECT("O", Field.ABSNO, Field.CONTAINER),
		OBJECT_IN_BASELINE("V", Field.ABSNO, Field.CONTAINER, Field.CONTAINER_VERSION),
		LINK("L", Field.CONTAINER, Field.SOURCE_CONTAINER, Field.SOURCE_ABSNO, Field.TARGET_CONTAINER, Field.TARGET_ABSNO);

		private final String code;
		/** The fields in the order they are written after the type code. */
		private final Field[] layout;

		private Type(String code, Field... layout) {
			this.code = code;
			this.layout = layout;
		}

		/**
		 * Returns null for an unknown code; parse turns that into INVALID_URN.
		 */
		private static Type fromCode(String code) {
			for (Type type : values()) {
				if (type.code.equals(code)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Only the decimal flag affects checking: decimal fields must be all digits, the others only
	 * non-empty and free of the separator.
	 */
	public enum Field {
		CONTAINER(false),
		CONTAINER_VERSION(false),
		ABSNO(true),
		SOURCE_CONTAINER(false),
		SOURCE_ABSNO(true),
		TARGET_CONTAINER(false),
		TARGET_ABSNO(true);

		private final boolean decimal;

		private Field(boolean decimal) {
			this.decimal = decimal;
		}

		/** @return whether the field is an absolute number, written in decimal in a URN. */
		public boolean isDecimal() {
			return decimal;
		}
	}

	/**
	 * The parts of the object id. Fields outside the layout of the type (such as the "ffffffff"
	 * absno of a container GUID) are kept here but not written into the URN.
	 */
	public static class ObjectIdParts implements Serializable {
		private static final long serialVersionUID = 1;

		public final String databaseId;
		public final Type type;
		public final Map<Field, String> fields;

		public ObjectIdParts(String databaseId, Type type, Map<Field, String> fields) {
			this.databaseId = databaseId;
			this.type = type;
			this.fields = fields;
		}

		@Override
		public String toString() {
			return databaseId + ":" + type + ":" + fields;
		}
	}

	private final ObjectIdParts objectIdParts;

	/**
	 * Parses a URN string; an object id that does not follow the layout above throws
	 * InternalException INVALID_URN.
	 */
	public ErsUrn(String urn) {
		super(urn);
		this.objectIdParts = parse(urn, objectId);
	}

	public ErsUrn(String repositoryId, ObjectIdParts objectIdParts) {
		super(repositoryId, build(objectIdParts));
		this.objectIdParts = objectIdParts;
	}

	private static String build(ObjectIdParts parts) {
		// Fields outside the type's layout are never written, so they are lost when the URN is
		// parsed back.
		if (parts.databaseId == null || parts.databaseId.length() == 0 || parts.type == null) {
			throw new InternalException(InternalException.Reason.INVALID_URN_COMPONENT, parts);
		}
		// Starting with VERSION keeps built URNs acceptable to parse, which checks the first part
		// against it.
		StringBuilder buf = new StringBuilder(VERSION);
		buf.append(SEPARATOR_CHAR).append(parts.databaseId).append(SEPARATOR_CHAR).append(parts.type.code);
		for (Field field : parts.type.layout) {
			String value = parts.fields.get(field);
			if (!isValidValue(field, value)) {
				throw new InternalException(InternalException.Reason.INVALID_URN_COMPONENT, parts);
			}
			buf.append(SEPARATOR_CHAR).append(value);
		}
		return buf.toString();
	}

	private static ObjectIdParts parse(String urn, String objectId) {
		// split with a negative limit keeps empty parts, so "1-a--M" or a trailing '-' is rejected
		String[] tokens = objectId.split(SEPARATOR_STR, -1);
		// The length is checked first so tokens[2] is never read out of range; three parts also
		// make tokens[0] and tokens[1] safe to read.
		Type type = tokens.length >= 3 ? Type.fromCode(tokens[2]) : null;
		// type is tested first, so type.layout is only read for a known code.
		if (type == null || !VERSION.equals(tokens[0]) || tokens[1].length() == 0
				|| tokens.length != 3 + type.layout.length) {
			throw new InternalException(InternalException.Reason.INVALID_URN, urn);
		}
		Map<Field, String> fields = new EnumMap<Field, String>(Field.class);
		for (int i = 0; i < type.layout.length; i++) {
			Field field = type.layout[i];
			String value = tokens[3 + i];
			if (!isValidValue(field, value)) {
				throw new InternalException(InternalException.Reason.INVALID_URN, urn);
			}
			fields.put(field, value);
		}
		return new ObjectIdParts(tokens[1], type, fields);
	}

	/**
	 * Absolute numbers must be decimal digits; other values must be non-empty and may not hold the
	 * separator.
	 */
	private static boolean isValidValue(Field field, String value) {
		// The separator test matters for build, whose values come from the caller; parsed values
		// were already split on it.
		if (value == null || value.length() == 0 || value.indexOf(SEPARATOR_CHAR) >= 0) {
			return false;
		}
		if (field.decimal) {
			for (int i = 0; i < value.length(); i++) {
				if (!Character.isDigit(value.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	public ObjectIdParts getObjectIdParts() {
		return objectIdParts;
	}

	public String getDatabaseId() {
		return objectIdParts.databaseId;
	}

	/**
	 * @return the container (folder, project, module or link module) id, or null for the database
	 */
	public String getContainerId() {
		return layoutValue(Field.CONTAINER);
	}

	/**
	 * @return the baseline index, or null when the URN is not in a baseline
	 */
	public String getContainerVersion() {
		return layoutValue(Field.CONTAINER_VERSION);
	}

	/**
	 * Only BASELINE and OBJECT_IN_BASELINE carry a container version.
	 */
	public boolean isBaselined() {
		return objectIdParts.type == Type.BASELINE || objectIdParts.type == Type.OBJECT_IN_BASELINE;
	}

	public boolean isDatabase() {
		return objectIdParts.type == Type.DATABASE;
	}

	/**
	 * @return the absolute number of the object, or -1 when the URN addresses no object
	 */
	public int getAbsNo() {
		// The digit check puts no bound on length, so an absno such as "99999999999" passes parse
		// but fails here with INVALID_URN_COMPONENT.
		String absNo = layoutValue(Field.ABSNO);
		if (absNo == null) {
			return NO_ABSNO;
		}
		try {
			return Integer.parseInt(absNo);
		} catch (NumberFormatException e) {
			throw new InternalException(InternalException.Reason.INVALID_URN_COMPONENT, absNo);
		}
	}

	/**
	 * Only fields in the type's layout count; a value held in the map outside it, such as a
	 * container's "ffffffff" absno, gives null.
	 */
	private String layoutValue(Field field) {
		for (Field layoutField : objectIdParts.type.layout) {
			if (layoutField == field) {
				return objectIdParts.fields.get(field);
			}
		}
		return null;
	}
}
