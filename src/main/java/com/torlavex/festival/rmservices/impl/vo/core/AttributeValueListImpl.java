/*
 * Holds the attribute values of one addressable object with deleted and baselined flags, behind a
 * read-only view of the list passed in. getAttributeValue looks values up by display name. getEtag
 * builds a tag from each value's own tag plus the two flags and caches it in the one mutable
 * field. A tag supplied to the constructor is returned as is. equals and hashCode use the list
 * contents and both flags.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of value object representing a complete list of attributes for an adressable object.
 * It can be returned as a result of requests on Addressable object.
 *
 */
@ImmutableByConvention
public class AttributeValueListImpl implements AttributeValueList, ETag
{
	public static final long serialVersionUID = 1L;

	private final List<AttributeValue> values;

	private final boolean deleted;

	// true if this values list is for a baselined document
	private final boolean isBaselinedDocument;

	// unique etag string
	private String eTag;

	public AttributeValueListImpl(List<AttributeValue> values, boolean deleted, boolean isBaselinedDocument)
	{
		// The view is read-only but still reflects later changes to the caller's list.
		// Collections.unmodifiableList throws NullPointerException for a null list, so values is
		// never null here.
		this.values = Collections.unmodifiableList(values);
		this.deleted = deleted;
		this.isBaselinedDocument = isBaselinedDocument;

		this.eTag = null;
	}

	/**
	 * A non-null eTag given here is returned by getEtag without being computed from the values;
	 * passing null gives the same lazy behaviour as the other constructor.
	 */
	public AttributeValueListImpl(List<AttributeValue> values, boolean deleted, boolean isBaselinedDocument, String eTag)
	{
		this.values = Collections.unmodifiableList(values);
		this.deleted = deleted;
		this.isBaselinedDocument = isBaselinedDocument;

		this.eTag = eTag;
	}

	/**
	 * Returns all attributes for an addressable object.  The implementation is returned as a {@link List}.
	 * The elements are instances of {@link AttributeValue}.
	 */
	public List<AttributeValue> getValues()
	{
		return values;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public boolean isBaselinedDocument()
	{
		return isBaselinedDocument;
	}

	/**
	 * AttributeValue retrieved by given displayname
	 * 
	 * @param displayName
	 * @return AttributeValue
	 */
	public AttributeValue getAttributeValue(String displayName)
	{
		AttributeValue av = null;
		Iterator<AttributeValue> iterator = values.iterator();

		while (iterator.hasNext())
		{
			AttributeValue value = iterator.next();

			if (value.getDisplayName().equals(displayName))
			{
				av = value;
				break;
			}
		}

		return av;
	}

	@Override
	public String getEtag()
	{
		StringBuffer eTagBuilder = new StringBuffer();

		// Computed on the first call only and kept in eTag. For example, an empty, non-deleted,
		// non-baselined list gives START, V, ELEMENT, Dfalse, ELEMENT, Bfalse, END joined
		// together.
		if (null == eTag)
		{
			eTagBuilder.append(ETag.Token.START_ETAG.getToken());

			if (values != null)
			{
				StringBuffer valueeTagBuilder = new StringBuffer();
				for (AttributeValue value : values)
				{
					valueeTagBuilder.append(value.getEtag());
				}

				eTagBuilder.append("V" + valueeTagBuilder.toString());
				eTagBuilder.append(ETag.Token.ELEMENT.getToken());
			}

			eTagBuilder.append("D" + (new Boolean(deleted)).toString());
			eTagBuilder.append(ETag.Token.ELEMENT.getToken());
			eTagBuilder.append("B" + (new Boolean(isBaselinedDocument)).toString());
			eTagBuilder.append(ETag.Token.END_ETAG.getToken());

			LogSystem.debug(this.getClass(), "eTagBuilder <{0}>", new Object[] { eTagBuilder.toString() });

			eTag = eTagBuilder.toString();
		}

		return eTag;
	}

	@Override
	public int hashCode()
	{
		int result = 1;

		// Example for an empty list that is neither deleted nor baselined: 1 + (31 * 1 + 1) = 33.
		// Each false flag then adds Boolean's hash of 1237, giving 2507; a true flag adds 1231
		// instead.
		result += 31 * result + (values == null ? 0 : values.hashCode());
		result += (new Boolean(deleted)).hashCode();
		result += (new Boolean(isBaselinedDocument)).hashCode();

		return result;
	}

	@Override
	public boolean equals(Object object)
	{
		if (this == object)
		{
			return true;
		}
		else if (object instanceof AttributeValueList)
		{
			AttributeValueList attributeValueList = (AttributeValueList) object;

			if (attributeValueList.isDeleted() != isDeleted())
			{
				return false;
			}

			if (attributeValueList.isBaselinedDocument() != isBaselinedDocument())
			{
				return false;
			}

			if (attributeValueList.getValues() != null && getValues() == null)
			{
				return false;
			}
			else if (attributeValueList.getValues() == null && getValues() != null)
			{
				return false;
			}
			else if (attributeValueList.getValues() != null && getValues() != null)
			{
				if (!attributeValueList.getValues().equals(getValues()))
				{
					return false;
				}
			}

			return true;
		}

		return false;
	}
}// END class AttributeValueListImpl
