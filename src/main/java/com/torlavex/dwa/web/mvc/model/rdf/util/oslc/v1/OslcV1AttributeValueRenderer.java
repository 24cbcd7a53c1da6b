/*
 * Renders an attribute value as a string chosen by its fundamental type. Date, datetime and
 * enumeration values go through the DRML plain-text transform. Other values are used as text and
 * wrapped in a div when they hold markup. getPrefixedAbsNo renders two values this way and joins
 * them.
 */
package com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v1;

import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import javax.xml.stream.XMLStreamException;

public class OslcV1AttributeValueRenderer
{
	public static String getPrefixedAbsNo( AttributeValue prefix, AttributeValue absNo )
	{
		String 	decoded = getAttributeValueAsString( prefix ),
				decodedAbsNo = getAttributeValueAsString( absNo );
		
		// A null argument renders as "", so a missing prefix yields just the number; prefix "REQ-"
		// and number 42 give "REQ-42".
		return decoded + decodedAbsNo;
	}
	
	/**
	 * Render the value of an Attribute value by type
	 * 
	 * @param av	Attribute value
	 * @return		Rendered attribute value
	 * 
	 */
	public static String getAttributeValueAsString( AttributeValue av )
	{
		String value = "";
		
		if ( av != null ) {
			ValueType.FundamentalType type = av.getType().getFundamentalType();
			
			try {
				switch( type ) {
					case DATE:
					case DATETIME:
						value = DrmlTransformations.transformValueToPlainTextString( av.getValue() );
						break;
					case ENUMERATION: {
						value = DrmlTransformations.transformValueToPlainTextString( av.getValue() );
						break;
					}
					default:
						String origTextValue = av.getValue().toString();
						
						// (?s) lets . cross newlines. "a <b>x</b>" matches and becomes "<div>a
						// <b>x</b></div>", while "a < b" has no closing > and stays unwrapped.
						boolean isXHTML = origTextValue.matches("(?s).*\\<[^>]+>.*"); 
						
						value = isXHTML ? "<div>" +  origTextValue + "</div>" : origTextValue;
						
						break;
					}
			}
			catch ( XMLStreamException ex ) {
				LogSystem.error( OslcV1AttributeValueRenderer.class, "Unable to transform the value for AttributeValue type <{0}> because <{1}>", new Object[] { type, ex.getMessage() } );
				// After logging, the failure is rethrown unchecked, so callers get no empty-string
				// fallback.
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to transform the value for AttributeValue type [" + type + "]" } );
			}

		}
		return value;
	}
}
