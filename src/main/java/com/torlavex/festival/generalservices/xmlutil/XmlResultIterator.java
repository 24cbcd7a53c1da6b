package com.torlavex.festival.generalservices.xmlutil;

/**
 * Interface for element iterators. An iterator is positioned on one event of the
 * underlying XML stream at a time. An iterator can be iterated to the
 * next element on the stream by using {@link #getNext()}. Iterators can get a child iterator, which
 * wraps all of the nested elements contained in the current start element tag. 
 * Advancing the parent iterator closes an open child iterator.
 * When iterating to the next element and no more elements are available, the status of
 * the iterator will be set to {@code CLOSED}.
 */
public interface XmlResultIterator {
	
	/**
	 * @return Returns true if not in a closed state and the end of the iterated elements has not been reached
	 */
	public boolean hasElement();
	
	/**
	 * Moves to the next start element on the current nesting level of the underlying stream.
	 * Events nested more deeply are skipped.
	 */
	public void getNext();

	/**
	 * Returns a child iterator on the first nested element level of the current iterator. Should
	 * be called on the current start element event. Advancing the parent iterator closes
	 * the child iterator.
	 */
	public XmlResultIterator getChildIterator();
	
	/**
	 * Returns all of the character text nested in the current element. Must be called on a
	 * start element event.
	 */
	public String getDescendentText();
	
	/**
	 * Returns the name of the current element 
	 * @return an empty string if not on a start element event
	 */
	public String getElementName();
	
	/**
	 * Asserts that the current event is of a specific XMLStreamReader event type.
	 */
	public void assertElementType(int elementType);
	
	/**
	 * Asserts the current element matches the parameter, provided as a ResultElement.
	 * This method will do nothing in the case that the parameter element is null.
	 */
	public void assertElement(ResultElement element);
	
	/**
	 * @see {@link XMLStreamReader#getAttributeValue(String, String)} as applied to 
	 * the current start element event, no namespace.
	 * @param attr must not be null
	 */
	public String getAttribute(ResultAttribute attr);
	
	/**
	 * Convenience method for getAttribute when the attribute contains an int. Throws an 
	 * XmlException with type unexpected xml object type if the value is not a numeric int.
	 * @see #getAttribute(ResultAttribute)
	 */
	public int getAttributeInt(ResultAttribute attr);
	
	/**
	 * Convenience method for getAttribute when the attribute contains a long. Throws an 
	 * XmlException with type unexpected xml object type if the value is not a numeric long.
	 * @see #getAttribute(ResultAttribute)
	 */
	public long getAttributeLong(ResultAttribute attr);
	
	/**
	 * @return True if the current element has this attribute regardless of blank/non-blank
	 */
	public boolean hasAttribute(ResultAttribute attr);

	/**
	 * @return current number of attributes on the stream.
	 */
	public int getAttributeCount();
	
	/**
	 * @return the local name of the attribute at the given index
	 */
	public String getAttributeName(int index);

	/**
	 * @return the value of the attribute at the given index
	 */
	public String getAttributeValue(int index);
	
	/**
	 *  Uses getAttributeValue with a null namespace
	 */
	public String getAttributeValue(String localName);

	/**
	 * @see {@link #getAttribute(ResultAttribute)}
	 * @return true if attribute exists and is not empty.
	 */
	public boolean hasNonBlankAttribute(ResultAttribute attr);
	
	/**
	 * Throws an XmlException if the attribute is not found.
	 * @see {@link #getAttribute(ResultAttribute)}
	 * @return true if attribute value string equals 'true' otherwise false.
	 */
	public boolean getAttributeBool(ResultAttribute attr);
}
