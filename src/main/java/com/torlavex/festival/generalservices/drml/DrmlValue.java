package com.torlavex.festival.generalservices.drml;

import javax.xml.stream.XMLStreamReader;

/**
 * Specifies drml attribute value handling methods
 */
public interface DrmlValue {
	
	/**
	 * returns the value of the drml as a stream
	 */
	public XMLStreamReader getXmlStream();

	/**
	 * return a deep copy of the drmlvalue
	 */
	public DrmlValue deepCopy();
	
	/**
	 * Determines if the drml value is effectively blank
	 */
	public boolean isConcreteValueBlank();
	
    /**
     * etag for the drmlvalue
     */
    public String getEtag();
    
    /**
     * XML-safe representation - removes all tags not intended to be output in the xml format
     */
    public String getXMLSafeVal();
    
    /**
     * DRML value as a string (tags removed)
     */
	public String getDrmlValueAsString();
}
