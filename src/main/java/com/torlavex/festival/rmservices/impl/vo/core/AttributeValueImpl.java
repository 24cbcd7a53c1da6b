/*
 * Holds one attribute's value with its display name, defining attribute, value type and the
 * caller's permissions, plus optional colour and URI data. The three constructors fill the same
 * fields, and the shorter ones leave the colour and URI fields null. Every constructor rejects
 * null permissions. getEtag builds a tag string from the value, name, type, permissions and
 * predicate URI data. equals and hashCode decide identity from a partly different set of fields,
 * so a change to any one of these three should be checked against the other two.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValuePermissions;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.util.List;

/**
 * Represents a specific address and value for an addressable value. The value can be one of several types, including
 * an attribute value list. The DrmlValue is the in-memory storage format for the value.
 */
public class AttributeValueImpl implements AttributeValue, ETag
{
	public static final long serialVersionUID = 1L;

	private final DrmlValue drmlValue;
	private final Guid attributeDefinition;
	private final String displayName;
	private final ValueType valueType;
	private final AttributeValuePermissions userPermissions;
	private final String colour;

	private final String uri;
	/**
	 * Stored as the reference passed in and returned as is by its getter, so changes made through
	 * either reference show up in this object.
	 */
	private List<String> enumValueUriList;
	private final String predicateUri;
	private List<String> enumValuePredicateUriList;

	/**
	 * Constructor
	 * @param drmlValue in-memory storage format for the value
	 * @param displayName a human-readable name for the attribute
	 * @param attributeDefinition the AttributeDefinition from which the Attribute Value instance was derived
	 * @param type the type of value being stored
	 * @param userPermissions the calling user's permissions for this AttributeValue Instance
	 */
	public AttributeValueImpl(
			DrmlValue drmlValue,
			String displayName,
			Guid attributeDefinition,
			ValueType type,
			AttributeValuePermissions userPermissions, String colour, String uri, List<String> enumValueUriList, String predicateUri, List<String> enumValuePredicateUriList )
	{
		this.drmlValue = drmlValue;
		this.displayName = displayName;
		this.attributeDefinition = attributeDefinition;
		valueType = type;
		// getEtag and hashCode both dereference userPermissions and rely on this check to keep it
		// non-null.
		if(userPermissions == null) 
			throw new IllegalArgumentException("Permissions cannot be null");
		this.userPermissions = userPermissions;
		this.colour = colour;

		this.uri = uri;
		this.enumValueUriList = enumValueUriList;
		this.predicateUri = predicateUri;
		this.enumValuePredicateUriList = enumValuePredicateUriList;
	}

	/**
	 * Builds a value with a colour but no URI data; uri, predicateUri and both URI lists stay
	 * null, so getEtag writes empty predicate parts and equals treats them as absent.
	 */
	public AttributeValueImpl(
			DrmlValue drmlValue,
			String displayName,
			Guid attributeDefinition,
			ValueType type,
			AttributeValuePermissions userPermissions, String colour )
	{
		this.drmlValue = drmlValue;
		this.displayName = displayName;
		this.attributeDefinition = attributeDefinition;
		valueType = type;
		if(userPermissions == null) 
			throw new IllegalArgumentException("Permissions cannot be null");
		this.userPermissions = userPermissions;
		this.colour = colour;

		uri = null;
		enumValueUriList = null;
		predicateUri = null;
		enumValuePredicateUriList = null;
	}	
	
	/**
	 * Builds a value with neither colour nor URI data; every one of those fields is null.
	 */
	public AttributeValueImpl(
			DrmlValue drmlValue,
			String displayName,
			Guid attributeDefinition,
			ValueType type,
			AttributeValuePermissions userPermissions )
	{
		this.drmlValue = drmlValue;
		this.displayName = displayName;
		this.attributeDefinition = attributeDefinition;
		valueType = type;
		if(userPermissions == null) 
			throw new IllegalArgumentException("Permissions cannot be null");
		this.userPermissions = userPermissions;
		colour = null;

		uri = null;
		enumValueUriList = null;
		predicateUri = null;
		enumValuePredicateUriList = null;
	}	

	public Guid getAttributeDefinition()
	{
		return attributeDefinition;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public DrmlValue getValue()
	{
		return drmlValue;
	}

	public ValueType getType()
	{
		return valueType;
	}

	public AttributeValuePermissions getUserPermissions()
	{
		return userPermissions;
	}

	/**
	 * Calls getFundamentalType on valueType, so a null type throws here. A null predicate URI
	 * prints as empty brackets, while other nulls print as the word null through string
	 * concatenation.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("Name=[" + displayName + "], ");
		buf.append("Value=[" + drmlValue + "], ");
		buf.append("Type=[" + valueType.getFundamentalType() + "], ");
		buf.append("Address Definition=[" + attributeDefinition + "], ");
		buf.append("User Permissions=[" + userPermissions + "], ");
		buf.append("Predicate Uri=[" + (predicateUri != null ? predicateUri: "") + "], ");

		return buf.toString();
	}

	/**
	 * Builds the tag as the START token, then DRML, NAME, VALUETYPE and PERMISSIONS parts
	 * separated by the ELEMENT token, then the predicate URI hash and the predicate list hash,
	 * then END. drmlValue and valueType must be non-null because their own getEtag is called.
	 * Colour, uri, enumValueUriList and attributeDefinition do not enter the tag, so values that
	 * differ only in those share a tag.
	 */
	@Override
	public String getEtag() 
	{
		StringBuffer eTag = new StringBuffer();
		eTag.append(ETag.Token.START_ETAG.getToken());

		eTag.append("DRML" + drmlValue.getEtag());
		eTag.append(ETag.Token.ELEMENT.getToken());
		eTag.append("NAME" + displayName);
		eTag.append(ETag.Token.ELEMENT.getToken());
		eTag.append("VALUETYPE" + valueType.getEtag());
		eTag.append(ETag.Token.ELEMENT.getToken());
		eTag.append("PERMISSIONS" + userPermissions.getEtag());
		
		eTag.append(ETag.Token.ELEMENT.getToken());
		eTag.append("PREDICATEURIS");
		// Appends the String hash code of the predicate URI as decimal text, or nothing when it is
		// null.
		eTag.append(getPredicateUri() == null ? "" : getPredicateUri().hashCode());
		eTag.append(ETag.Token.ELEMENT.getToken());
		// The hash comes from List.hashCode, which depends on element order, so the same URIs in a
		// different order give a different tag.
		eTag.append(enumValuePredicateUriList == null ? "" : getEnumValuePredicateUriList().hashCode());

		eTag.append(ETag.Token.END_ETAG.getToken());

		// Logs the finished tag at debug level on each call; nothing is cached, so every call
		// rebuilds the string.
		LogSystem.debug(this.getClass(), "eTag <{0}>", new Object[]{eTag.toString()});

		return eTag.toString();
	}

	@Override
	public int hashCode()
	{
		// The fields are summed, so the order of the terms does not change the result; a null
		// drmlValue, displayName or valueType contributes zero.
		int result = 1;

		result += (drmlValue == null ? 0 : drmlValue.hashCode());
		result += (displayName == null ? 0 : displayName.hashCode());
		result += (valueType == null ? 0 : valueType.hashCode());
		// Uses the hash of the permissions' toString text rather than their hashCode;
		// userPermissions is non-null after construction, so this line does not throw on it.
		result += userPermissions.toString().hashCode();

		return result;
	}

	/**
	 * Accepts any AttributeValue, not just this class, and reads the other object only through its
	 * getters. A field pair counts as equal when both sides are null, or both are non-null and
	 * equal. Display name, type, value, predicate URI list and predicate URI are checked this way.
	 * Permissions are compared only on isModifiable and isReadable. Colour, uri, enumValueUriList
	 * and attributeDefinition are not compared.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (this == object)
		{
			return true;
		}
		else if (object instanceof AttributeValue)
		{
			AttributeValue attributeValue = (AttributeValue) object;

			if(attributeValue.getDisplayName() != null && getDisplayName() == null)
			{
				return false;
			}
			else if(attributeValue.getDisplayName() == null && getDisplayName() != null)
			{
				return false;
			}
			else if(attributeValue.getDisplayName() != null && getDisplayName() != null)
			{
				if(!attributeValue.getDisplayName().equals(getDisplayName()))
				{
					return false;
				}
			}

			if(attributeValue.getType() != null && getType() == null)
			{
				return false;
			}
			else if(attributeValue.getType() == null && getType() != null)
			{
				return false;
			}
			else if(attributeValue.getType() != null && getType() != null)
			{
				if(!attributeValue.getType().equals(getType()))
				{
					return false;
				}
			}

			if(attributeValue.getValue() != null && getValue() == null)
			{
				return false;
			}
			else if(attributeValue.getValue() == null && getValue() != null)
			{
				return false;
			}
			else if(attributeValue.getValue() != null && getValue() != null)
			{
				if(!attributeValue.getValue().equals(getValue()))
				{
					return false;
				}
			}

			if (attributeValue.getUserPermissions() != null && getUserPermissions() == null)
			{
				return false;
			}
			else if (attributeValue.getUserPermissions() == null && getUserPermissions() != null)
			{
				return false;
			}
			else if (attributeValue.getUserPermissions() != null && getUserPermissions() != null)
			{
				// Only these two flags are compared, so permission objects that differ in other
				// ways still count as equal here.
				if (attributeValue.getUserPermissions().isModifiable() != getUserPermissions().isModifiable())
				{
					return false;
				}

				if (attributeValue.getUserPermissions().isReadable() != getUserPermissions().isReadable())
				{
					return false;
				}
			}
			
			if (attributeValue.getEnumValuePredicateUriList() != null && getEnumValuePredicateUriList() == null)
			{
				return false;
			}
			else if (attributeValue.getEnumValuePredicateUriList() == null && getEnumValuePredicateUriList() != null)
			{
				return false;
			}
			else if (attributeValue.getEnumValuePredicateUriList() != null && getEnumValuePredicateUriList() != null)
			{
				// List.equals needs the same elements in the same order.
				if(!attributeValue.getEnumValuePredicateUriList().equals(getEnumValuePredicateUriList()))
				{
					return false;
				}
			}
			if (attributeValue.getPredicateUri() != null && getPredicateUri() == null)
			{
				return false;
			}
			else if (attributeValue.getPredicateUri() == null && getPredicateUri() != null)
			{
				return false;
			}
			else if (attributeValue.getPredicateUri() != null && getPredicateUri() != null)
			{
				if(!attributeValue.getPredicateUri().equals(getPredicateUri()))
				{
					return false;
				}
			}
			
			return true;
		}

		return false;
	}

	@Override
	public String getColour() {
		return colour;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public List<String> getEnumValueUriList() {
		return enumValueUriList;
	}

	@Override
	public String getPredicateUri() {
		return predicateUri;
	}

	@Override
	public List<String> getEnumValuePredicateUriList() {
		return enumValuePredicateUriList;
	}

}// END class AttributeValueImpl
