/*
 * Renders attribute values as plain strings: getAttributeValueAsString returns "" for a null
 * value, converts enumeration values through the DRML plain-text transformation and any other type
 * with toString, and getPrefixedAbsNo joins the renderings of two values.
 */
package com.torlavex.festival.rmservices.impl.util;

import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import javax.xml.stream.XMLStreamException;

/**
 *  Utility for getting values from AttributeValues and transforming to String
 */
public class RmAttributeValueRenderer {
	
	public static String getPrefixedAbsNo(AttributeValue prefix, AttributeValue absNo)
	{	
		// A null prefix renders as "", so the result is then just the number; a prefix "AB" with
		// number 42 gives "AB42".
		String decoded 		= RmAttributeValueRenderer.getAttributeValueAsString(prefix);
		String decodedAbsNo = RmAttributeValueRenderer.getAttributeValueAsString(absNo);
		return decoded + decodedAbsNo;		
	}
	
	/*
	 * Transforms AttributeValue value to String based on AttributeValue type
	 */
	public static String getAttributeValueAsString(AttributeValue av)
	{
		String value = "";
		
		if(av != null)
		{
			ValueType.FundamentalType type = av.getType().getFundamentalType();
			try
			{
				switch (type)
				{
					case ENUMERATION:
					 	// Enumeration values need the DRML transform, and an XMLStreamException
					 	// from it is rethrown as InternalException.
					 	value = DrmlTransformations.transformValueToPlainTextString(av.getValue());		
					break;
				
					default :
						// generic approach: use the value's toString method
						value = av.getValue().toString();					 
				}
			}
			catch (XMLStreamException ex)
			{
				LogSystem.error(RmAttributeValueRenderer.class,"Unable to transform the value for AttributeValue type <{0}> because <{1}>",new Object[] { type, ex.getMessage()});
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, 
					new Object[] { "Unable to transform the value for AttributeValue type [" + type + "]"
								});
			}
		}	
		return value;
	}
}
