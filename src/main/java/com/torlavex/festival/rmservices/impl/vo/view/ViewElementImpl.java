package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.ViewElement;

/**
 * Model specific implementation of <code>ViewElement</code>
 * 
 * @see com.torlavex.festival.rmservices.vo.view.ViewElement
 * 
 *
 */
public class ViewElementImpl implements ViewElement 
{
	private final Guid guid;
	/**
	 * Kept as an int, although getAbsoluteNumber widens it to long for the interface.
	 */
	private final int absoluteNumber;
	private final String paragraphNumber;
	private final int level;
	
	/**
	 * Creates a view element.
	 * @param guid guid of the element
	 * @param absoluteNumber absolute number of the element
	 * @param paragraphNumber paragraph number of the element
	 * @param level level in the view of the element
	 */
	public ViewElementImpl(Guid guid, int absoluteNumber, String paragraphNumber, int level)
	{
		this.guid = guid;
		this.absoluteNumber = absoluteNumber;
		this.paragraphNumber = paragraphNumber;
		this.level = level;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewElement#getObjectGuid()
	 */
	public Guid getObjectGuid() 
	{
		return guid;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewElement#getParagraphNumber()
	 */
	public String getParagraphNumber() 
	{
		return paragraphNumber;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewElement#getAbsoluteNumber()
	 */
	public long getAbsoluteNumber() 
	{
		// The int value is widened to long, so the result always lies within the int range.
		return absoluteNumber;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewElement#getLevel()
	 */
	public int getLevel()
	{
		return level;
	}
	
	/**
	 * String description.
	 */
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("{");
		stringBuffer.append("level=");
		stringBuffer.append(level);
		stringBuffer.append(",");
		stringBuffer.append("absNo=");
		stringBuffer.append(absoluteNumber);
		stringBuffer.append(",");
		stringBuffer.append("paragraphNumber=");
		stringBuffer.append(paragraphNumber);
		stringBuffer.append("}");
		return stringBuffer.toString();
	}
}
