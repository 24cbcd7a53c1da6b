/*
 * Static helpers that read values at an XmlResultIterator's current position and convert them into
 * ERS types: the full attribute list, a guid that may be required or optional, a guid list from
 * child elements, and a lock type. Missing required guids raise XmlException; optional ones yield
 * null.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helper class for accessing XML files for ERS
 */
abstract class ErsXmlUtils {

	/**
	 * Get a collection of attributes
	 */
	public static Collection<ErsAttribute> getAttributes( XmlResultIterator iterator ) {
		
		// Attributes are read by index, so the list follows the iterator's attribute order. An
		// attribute whose name is null is logged and left out, so the list can be shorter than
		// getAttributeCount.
		List<ErsAttribute> list = new ArrayList<ErsAttribute>();
		for ( int i = 0; i < iterator.getAttributeCount(); ++i ) {
			
			String attrName = iterator.getAttributeName(i);
			if (attrName == null) {
				LogSystem.warn(ErsXmlUtils.class, "Encountered attribute with null local name");
				continue;
			}
			ErsConstants.Attribute attr = ErsConstants.Attribute.getAttribute(attrName);
			String value = iterator.getAttributeValue(i);
			list.add(new ErsAttribute(attr,value));
		}
		return list;
	}
	
	public static ErsGuid getMandatoryAttributeGuid ( XmlResultIterator iterator ) {
		return getMandatoryAttributeGuid(iterator,ErsConstants.Attribute.GUID);
	}
	
	/**
	 * A missing attribute raises XmlException carrying the attribute's XML tag, so callers who can
	 * accept a missing guid should use getOptionalAttributeGuid.
	 */
	public static ErsGuid getMandatoryAttributeGuid ( XmlResultIterator iterator, ErsConstants.Attribute attr ) {
		String guidStr = iterator.getAttribute(attr);
		if ( guidStr == null ) {
			throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND,attr.getXmlTag());
		} else {
			return new ErsGuid(guidStr);
		}
	}
	
	public static ErsGuid getOptionalAttributeGuid( XmlResultIterator iterator ) {
		return getOptionalAttributeGuid(iterator, ErsConstants.Attribute.GUID);
	}
	
	public static ErsGuid getOptionalAttributeGuid ( XmlResultIterator iterator, ErsConstants.Attribute attr ) {
		
		String guidStr = iterator.getAttribute(attr);
		// if the guid attribute is missing, return null
		if (null == guidStr) return null;
		
		return new ErsGuid(guidStr);
	}

	/**
	 * Collects the GUID attribute of every child element. A child whose guid cannot be read is
	 * logged and skipped, so the list may hold fewer entries than there are children.
	 */
	public static GuidList getGuidList(XmlResultIterator iterator) {
		
		XmlResultIterator ri = iterator.getChildIterator();
		GuidList list = new GuidList();
		
		while ( ri.hasElement() ) {
			
			try {
				list.add(getMandatoryAttributeGuid(ri));
			} catch (Exception e) {
				LogSystem.error(ErsXmlUtils.class, "Failure adding Guid {0}", 
								e);
			}
		
			// getNext sits outside the try so the walk moves on even after a failed child; inside
			// it, one bad child would repeat forever.
			ri.getNext();
		}
		return list;
	}
	
	public static LockInfo.LockType getAttributeLockType ( XmlResultIterator iterator, String attrName ) {
		
		String type = iterator.getAttributeValue(attrName);
		
		// The match is exact and case-sensitive: only Node maps to NODE. Any other text, or a
		// missing attribute where the value is null, gives NONE.
		if ( "Node".equals(type)) {
			return LockInfo.LockType.NODE;
		} else {
			return LockInfo.LockType.NONE;
		}
	}
	
}
