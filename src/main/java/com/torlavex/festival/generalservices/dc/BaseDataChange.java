/*
 * Holds the shared state of a single data change: an ERS sequence number, an ERS timestamp, a raw
 * change-type string and an optional set of working-set ids. Each subclass says which cache
 * handler should process the change. The nested ChangeType enum maps each named change to a short
 * string id. isSupportedChangeType checks a raw type string against a set of those enum values. It
 * first looks for an exact id match and only then falls back to substring matching.
 */
package com.torlavex.festival.generalservices.dc;

import java.util.Set;

public abstract class BaseDataChange {

	public static enum CacheHandlerEnum {
		HIERARCHY_OBJECT_CACHE, STATE_COMPONENT_CACHE, CONFIGURATION_CACHE, USER_RESOURCE_CACHE
	}

	public static enum ChangeType {

		// general types

		UNNAMED("unnamed"),

		DISCUSSIONS("discussions"),

		COMMENTS("comments"),

		// guid resource types

		STATE("state"),
		CREATE("C"),
		DELETE("D"),
		MODIFY("M"),
		UNDEFINED("u"),
		/** ACL */
		ACL("a"),
		ATTRIBUTE_TYPE("t"),
		ATTRIBUTE_DEFINITION("d"),
		LINK_OPERATION("l"),
		/**
		 * The empty id never matches a raw string in the substring pass, because the length check
		 * below skips empty ids.
		 */
		DESCENDANTS_ONLY(""),

		// configuration types
		CONFIGURATION_PUBLISH("publish"),

		CONFIGURATION_DOORS_SETTINGS("doorsSettings"),

		CONFIGURATION_DWA_SETTINGS("dwaSettings"),

		CONFIGURATION_REQ_SHAPE_CREATE("reqShapeCreate"),

		CONFIGURATION_COLL_SHAPE_CREATE("collShapeCreate"),

		CONFIGURATION_REQ_SHAPE_MODIFY("reqShapeModify"),

		CONFIGURATION_COLL_SHAPE_MODIFY("collShapeModify"),

		CONFIGURATION_PROJECT_SHAPE_CREATE("projectShapeCreate"),

		// uri resource
		// containers
		CREATE_FOLDER("Cf"),
		CREATE_PROJECT("Cp"),
		MODIFY_FOLDER("Mf"),
		MODIFY_PROJECT("Mp"),
		CONVERT_PROJECT_TO_FOLDER("Mfc"),
		CONVERT_FOLDER_TO_PROJECT("Mpc"),
		DELETE_FOLDER("Df"),
		DELETE_PROJECT("Dp"),
		ACL_FOLDER("Maf"),
		ACL_PROJECT("Map"),

		// documents, templates and artifacts
		MODIFY_CONVERT("Mc"),
		BASELINE("b")
		;

		private String stringValue;

		private ChangeType(String stringValue) {
			this.stringValue = stringValue;
		}

		/**
		 * Exact, case-sensitive comparison, so a null value gives false.
		 */
		public boolean is(String value) {
			return stringValue.equals(value);
		}

		public String getId() {
			return stringValue;
		}
	}

	/** Contains the working set ids if relevant to the change. */
	protected Set<String> workingSet;

	/** An ERS sequence number for the change. */
	protected long ersSequence;

	/** An ERS timestamp for the change. */
	protected long ersTimestamp;

	/** The type of change as specified by the changeType attribute. */
	protected String changeType;

	public long getErsSequence() {
		return ersSequence;
	}

	public long getErsTimestamp() {
		return ersTimestamp;
	}

	public String getChangeType() {
		return changeType;
	}

	public Set<String> getWorkingSet() {
		return workingSet;
	}

	/** A change without a working set applies to every working set. */
	public boolean hasWorkingSet(String workingSetId) {
		if (workingSet == null) {
			return true;
		}
		return workingSet.contains(workingSetId);
	}

	public abstract CacheHandlerEnum getCacheHandler();

	public static boolean isSupportedChangeType(Set<ChangeType> supportedChangeTypes, String typeToInspect) {
		if (supportedChangeTypes == null) {
			return false;
		}

		if (typeToInspect == null) {
			return false;
		}

		// An exact id match settles the answer at once, with no substring fallback. For example,
		// "Cf" matches CREATE_FOLDER, so the result is false unless CREATE_FOLDER is in the set,
		// even when CREATE ("C") is supported.
		ChangeType[] values = ChangeType.values();
		for (ChangeType value : values) {
			if(value.is(typeToInspect)) {
				return supportedChangeTypes.contains(value);
			}
		}

		// Fallback for compound strings that match no id exactly. With MODIFY ("M") supported,
		// "Mz" contains "M" and returns true.
		for (ChangeType changeType : supportedChangeTypes) {
			String id = changeType.getId();
			if(typeToInspect.contains(id)) {
				// An empty id is contained in every string, so without this check it would accept
				// any type.
				if(id.length() > 0) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public String toString() {

		StringBuilder buf = new StringBuilder();

		buf.append("sc type=[");
		buf.append(changeType == null ? "" : changeType);
		buf.append("]");

		buf.append(", ersSequence=[" + ersSequence + "]");
		buf.append(", ersTimestamp=[" + ersTimestamp + "]");
		buf.append(", workingSet=[" + (workingSet == null ? "" : workingSet.toString()) + "]");
		buf.append(", type=[" + this.getClass().getSimpleName() + "]");

		return buf.toString();
	}

}
