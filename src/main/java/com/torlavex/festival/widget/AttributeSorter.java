/*
 * Splits attribute values into three presentation groups and keeps each one in display order. add
 * drops private values, places system-defined system attributes and system-defined user attributes
 * at fixed positions taken from two static name-to-SortDescriptor tables, and sorts every other
 * value by a locale collation key of its display name. When asked, the constructor inserts a
 * synthetic read-only Deleted attribute with value Yes through the same add path.
 * getUserAttributeValues returns the fixed user attributes followed by the alphabetical ones, and
 * getSystemAttributeValues returns the fixed system attributes.
 */
package com.torlavex.festival.widget;

import com.torlavex.festival.datamodel.impl.data.UserPermissionsImpl;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.impl.RmVoBuilderUtils;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValuePermissions;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Use this class to sort user and system defined attributes into individual collections in order
 * for later presentation.
 */
public class AttributeSorter {

	/** Maps the attribute's name to an index that defines its presentational group order */
	private static final Map<String, SortDescriptor> systemGroupOrderMap = new HashMap<String, SortDescriptor>();
	static {
		// Indices run 0 to 7 in insertion order (Absolute Number 0, Deleted 4, Object Number 7)
		// and become TreeMap keys, so inserting a new entry shifts every later one.
		int order = 0;
		systemGroupOrderMap.put("Absolute Number", new SortDescriptor(order++));
		systemGroupOrderMap.put("Created By", new SortDescriptor(order++));
		systemGroupOrderMap.put("Created On", new SortDescriptor(order++));
		systemGroupOrderMap.put("Created Thru", new SortDescriptor(order++, true, false, false));
		systemGroupOrderMap.put("Deleted", new SortDescriptor(order++));
		systemGroupOrderMap.put("Last Modified By", new SortDescriptor(order++));
		systemGroupOrderMap.put("Last Modified On", new SortDescriptor(order++));
		systemGroupOrderMap.put("Object Number", new SortDescriptor(order++, false, true, false));
	}

	/**
	 * Name and value of the synthetic attribute; the name must match the Deleted key above so that
	 * it lands at index 4.
	 */
	private static final String ATTR_NAME_DELETED = "Deleted";
	private static final String ATTR_VALUE_DELETED = "Yes";

	/**
	 * An attribute's name maps on to an index positional value which defines its presentational group order.
	 */
	private static final Map<String, SortDescriptor> userGroupOrderMap = new HashMap<String, SortDescriptor>();
	static {
		// User indices run 0 to 5; Name (3) carries the flag that moves it from the system group
		// into this one.
		int order = 0;
		userGroupOrderMap.put("Object Heading", new SortDescriptor(order++));
		userGroupOrderMap.put("Object Text", new SortDescriptor(order++));
		userGroupOrderMap.put("Object Short Text", new SortDescriptor(order++));
		userGroupOrderMap.put("Name", new SortDescriptor(order++, false, false, true));
		userGroupOrderMap.put("Description", new SortDescriptor(order++));
		userGroupOrderMap.put("Prefix", new SortDescriptor(order++));
	}

	/**
	 * Keyed by order index, so iteration follows the tables and a second value with the same name
	 * replaces the first.
	 */
	private final SortedMap<Integer, AttributeValue> systemDefinedSystemAttributes = new TreeMap<Integer, AttributeValue>();
	private final SortedMap<Integer, AttributeValue> systemDefinedUserAttributes = new TreeMap<Integer, AttributeValue>();
	/**
	 * Keyed by collation key so iteration is in locale alphabetical order.
	 */
	private final SortedMap<CollationKey, AttributeValue> userDefinedAttributes;
	private final Collator nameCollator;
	/**
	 * When true, attributes flagged privateIfDeleted, such as Object Number, are hidden.
	 */
	private final boolean deleted;

	/**
	 * @param locale the locale used to sort user defined attributes by their name.
	 * @param deleted true if the artifact is deleted; a "Deleted" attribute is then added.
	 */
	public AttributeSorter(Locale locale, boolean deleted) {
		assert locale != null : "locale must be provided";

		nameCollator = Collator.getInstance(locale);
		this.deleted = deleted;
		// Primary strength ignores case and accents, so names such as Priority and priority, or
		// Resume and Résumé, give equal keys and the later value replaces the earlier one in
		// userDefinedAttributes.
		nameCollator.setStrength(Collator.PRIMARY);
		userDefinedAttributes = new TreeMap<CollationKey, AttributeValue>();

		// Runs last because add needs the collator and maps already set up. The synthetic value is
		// system defined and maintained, so it goes to index 4 of the system group; a real Deleted
		// attribute with the same flags added later replaces it.
		if (deleted) {
			addDeletedAttribute();
		}
	}

	/**
	 * Values are added in list order, so among duplicate names the last one is kept.
	 */
	public void addAll(List<AttributeValue> values) {
		assert values != null : "collection of values must be provided";
		for (AttributeValue value : values) {
			add(value);
		}
	}

	private void addDeletedAttribute() {
		// Builds a fixed attribute; the methods without data return null, and getType creates a
		// new ValueType on each call.
		AttributeValue deletedValue = new AttributeValue() {

			@Override
			public DrmlValue getValue() {
				return new DrmlValueImpl(ATTR_VALUE_DELETED);
			}

			@Override
			public String getDisplayName() {
				return ATTR_NAME_DELETED;
			}

			@Override
			public Guid getAttributeDefinition() {
				return null;
			}

			@Override
			public String getUri() {
				return null;
			}

			public List<String> getEnumValueUriList() {
				return null;
			};

			@Override
			public String getPredicateUri() {
				return null;
			}

			@Override
			public List<String> getEnumValuePredicateUriList() {
				return null;
			}

			@Override
			public ValueType getType() {
				return new ValueType() {

					@Override
					public boolean isSystemMaintained() {
						return true;
					}

					@Override
					public FundamentalType getFundamentalType() {
						return FundamentalType.OTHER;
					}

					@Override
					public boolean isSystemDefined() {
						return true;
					}

					@Override
					public boolean isPrivate() {
						return false;
					}

					@Override
					public ValueTypeImpl.Constraint<?>[] getConstraints() {
						return null;
					}

					// Builds the type's tag from its fundamental type and three flags separated by
					// element tokens; the constraint list is appended only when getConstraints is
					// non-null.
					@Override
					public String getEtag() {
						StringBuffer eTag = new StringBuffer();
						eTag.append(ETag.Token.START_ETAG.getToken());

						eTag.append("FT" + (getFundamentalType() == null ? 0 : getFundamentalType().toString()));
						eTag.append(ETag.Token.ELEMENT.getToken());

						eTag.append("SD" + (Boolean.valueOf(isSystemDefined()).toString()));
						eTag.append(ETag.Token.ELEMENT.getToken());

						eTag.append("SM" + (Boolean.valueOf(isSystemMaintained()).toString()));
						eTag.append(ETag.Token.ELEMENT.getToken());

						eTag.append("P" + (Boolean.valueOf(isPrivate()).toString()));

						ValueTypeImpl.Constraint<?>[] constraints = getConstraints();
						if (constraints != null) {
							eTag.append(ETag.Token.ELEMENT.getToken());
							eTag.append("CONSTRAINTS");

							eTag.append(ETag.Token.START_LIST);
							for (int i = 0; i < constraints.length; i++) {
								if (constraints[i] != null) {
									eTag.append(ETag.Token.ELEMENT.getToken() + constraints[i].getEtag());
								}
							}
							eTag.append(ETag.Token.END_LIST);
						}

						eTag.append(ETag.Token.END_ETAG.getToken());

						LogSystem.debug(getClass(), "eTag <{0}>", new Object[] {eTag.toString()});

						return eTag.toString();
					}

					public List<String> getColours() {
						return null;
					}

				};
			}

			@Override
			public AttributeValuePermissions getUserPermissions() {
				// Reports read-only permissions for the synthetic value.
				return RmVoBuilderUtils.getAttributeValuePermissions(UserPermissionsImpl.readOnlyPermissions);
			}

			// Recomputes the tag on each call from the value, name, type and permission tags, and
			// logs the result at debug level.
			public String getEtag() {
				StringBuffer eTag = new StringBuffer();
				eTag.append(ETag.Token.START_ETAG.getToken());

				eTag.append("DRML" + getValue().getEtag());
				eTag.append(ETag.Token.ELEMENT.getToken());

				eTag.append("NAME" + getDisplayName());
				eTag.append(ETag.Token.ELEMENT.getToken());

				eTag.append("VALUETYPE" + getType().getEtag());
				eTag.append(ETag.Token.ELEMENT.getToken());

				eTag.append("PERMISSIONS" + getUserPermissions().getEtag());

				eTag.append(ETag.Token.END_ETAG.getToken());

				LogSystem.debug(getClass(), "eTag <{0}>", new Object[] {eTag.toString()});

				return eTag.toString();
			}

			public String getColour() {
				return "";
			}
		};

		add(deletedValue);
	}

	/**
	 * Private values are dropped first; system defined and maintained values go to the system
	 * group; values that are only system defined go to the user group if the user table lists
	 * them; everything else is sorted by name. Example: Name, system defined and maintained, is
	 * flagged in the user table, so it is treated as not maintained and stored at user index 3.
	 */
	public void add(AttributeValue value) {

		assert value != null : "value must be provided";
		ValueType type = value.getType();
		final String attrDefName = value.getDisplayName();
		boolean isPrivate = type.isPrivate();
		boolean isSystemMaintained = type.isSystemMaintained();
		boolean isSystemDefined = type.isSystemDefined();

		if (isSystemDefined && isSystemMaintained) {
			SortDescriptor descriptor = userGroupOrderMap.get(attrDefName);
			if (descriptor != null && descriptor.setNotSystemMaintainedIfSystemDefined) {
				// treat this attribute as a user attribute
				isSystemMaintained = false;
			}
		}

		if (isPrivate) {
			LogSystem.debug(getClass(), "Suppressing display of private attribute value {0}", new Object[] {attrDefName});

			return;
		} else if (isSystemMaintained && isSystemDefined) {
			assert isSystemDefined : "Attribute is system maintained but not system defined: " + attrDefName;
			SortDescriptor descriptor = systemGroupOrderMap.get(attrDefName);
			assert descriptor != null : "Attribute missing from systemGroupOrderMap ? : " + attrDefName;
			// With assertions disabled, an unknown system attribute is logged and dropped rather
			// than shown.
			if (descriptor == null) {
				LogSystem.debug(getClass(), "Attribute missing from systemGroupOrderMap: {0}", new Object[] {attrDefName});
				return;
			}
			// Created Thru stops here on every call, and Object Number stops at the next check
			// only when the sorter was built with deleted true.
			if (descriptor.treatAsPrivate) {
				return;
			}
			if (descriptor.privateIfDeleted && deleted) {
				return;
			}
			systemDefinedSystemAttributes.put(descriptor.orderIndex, value);
			return;
		} else if (isSystemDefined) {
			// A system-defined attribute missing from the user table trips the assertion, or with
			// assertions off falls through to the alphabetical group.
			SortDescriptor descriptor = userGroupOrderMap.get(attrDefName);
			if (descriptor != null) {
				if (descriptor.privateIfDeleted && deleted) {
					return;
				}
				systemDefinedUserAttributes.put(descriptor.orderIndex, value);
				return;
			}
			assert false : "Attribute missing from userGroupOrderMap ? : " + attrDefName;
		}

		// Also reached by values that are system maintained but not system defined, since neither
		// branch above takes them. Example: display names Zeta and alpha give keys that sort alpha
		// before Zeta regardless of case.
		CollationKey key = nameCollator.getCollationKey(attrDefName);
		/*
		 * Note: if 2 or more attributes contains the same name then all but the last will be overwritten here. This scenario should
		 * not normally happen however
		 */
		userDefinedAttributes.put(key, value);
	}

	/**
	 * @return a collection of AttributeValue suitable for presenting the user attributes in context.
	 */
	public Collection<AttributeValue> getUserAttributeValues() {
		// Sized for both parts. Fixed-position values come first in index order, then the
		// alphabetical ones, for example Object Text, Name, then alpha, Zeta; each call builds a
		// new list.
		List<AttributeValue> userValues = new ArrayList<AttributeValue>(systemDefinedUserAttributes.size() + userDefinedAttributes.size());
		userValues.addAll(systemDefinedUserAttributes.values());
		userValues.addAll(userDefinedAttributes.values());
		return userValues;
	}

	/**
	 * @return a collection of AttributeValue suitable for presenting the system attributes in context.
	 */
	public Collection<AttributeValue> getSystemAttributeValues() {
		// Returns the TreeMap's values view rather than a copy, so values added later appear in it
		// too.
		return systemDefinedSystemAttributes.values();
	}

}
