/*
 * Walks a StAX reader forward one start element at a time on a single nesting level, counting
 * depth relative to that level so that deeper events are skipped and the enclosing element's end
 * tag ends iteration. A child iterator is built on the same reader from the parent's current start
 * tag. Because both consume one stream, the parent closes an open child before it moves and then
 * lowers its own depth for the end tag the child consumed. Closing drains the reader to just past
 * the enclosing end tag, which leaves it where the parent level expects it.
 */
package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implementation of interface provided by {@link XmlResultIterator}, which is an encapsulated 
 * wrapper for a Stax reader on xml iteration through an xml String.
 * 
 * Note: iterators can only move forward. Any needed elements must be kept by referenced by the implementing class.
 * When used as planned, only one nested level has to be monitored: the current level. The parents are on hold until
 * the current child branch is closed.
 */ 
public class XmlResultIteratorXlxp implements XmlResultIterator {

	/**
	 * CHILD_READER_OPEN marks that a child owns the reader inside the current element, so the next
	 * getNext or close must account for the end tag the child consumed; getNext then moves to
	 * CHILD_READER_CLOSED.
	 */
	public enum IteratorStatus {
		OPEN, CLOSED, CHILD_READER_OPEN, CHILD_READER_CLOSED
	}
	/**
	 * Depth is start tags minus end tags seen since this iterator began: 1 means the reader is on
	 * an element at this iterator's level, 0 means between those elements, and -1 means the
	 * enclosing element's end tag has been read.
	 */
	private static final int CHILD_ELEMENT_NESTED_DEPTH = 1;
	private static final int CURRENT_ELEMENT_NESTED_DEPTH = 0;
	private static final int EXIT_ELEMENT_NESTED_DEPTH = -1;
	
	private XMLStreamReader xmlReader;
	private XmlResultIteratorXlxp childIterator;
	private IteratorStatus status = IteratorStatus.OPEN;
	private int elementNestedDepth = CURRENT_ELEMENT_NESTED_DEPTH;
	private String currentNodeName = "";

	/**
	 * Instantiated by iterator factory, or by an iterator.
	 * @param xmlReader
	 */
	public XmlResultIteratorXlxp(XMLStreamReader xmlReader) {
		this.xmlReader = xmlReader;
		status = IteratorStatus.OPEN;
		// Advances at once, so a new iterator is already on its first element; a document reader
		// moves to the root, and a child moves from the parent's start tag to the first nested
		// element, or closes if there is none.
		getNext();
		cacheName();
	}
	
	/**
	 * Shares the given iterator's reader and advances it as any new iterator would; no status or
	 * depth is copied.
	 */
	public XmlResultIteratorXlxp(XmlResultIteratorXlxp iterator) {
		this(iterator.xmlReader);
	}
	
	@Override
	public boolean hasElement() {
		if (status == IteratorStatus.CLOSED) {
			return false;
		}
		boolean hasElement = true;
		int eventTypeCode = xmlReader.getEventType();
		switch (eventTypeCode) {
		case XMLStreamReader.END_DOCUMENT:
			hasElement = false;
			break;
		case XMLStreamReader.END_ELEMENT:
			if (elementNestedDepth <= EXIT_ELEMENT_NESTED_DEPTH) {
				hasElement = false;
			}
		}
		return hasElement;
	}
	
	@Override
	public void getNext() throws XmlException {
		if (status == IteratorStatus.CLOSED) {
			return;
		}
		// The child shares the reader, so it is drained past this level's current element before
		// the parent steps on.
		if (childIterator != null && childIterator.getStatus() != IteratorStatus.CLOSED) {
			childIterator.close();
		}		
		// The child consumed the current element's end tag, which this iterator counted at depth
		// 1, so depth drops to 0 here to match.
		if (status == IteratorStatus.CHILD_READER_OPEN) {
			elementNestedDepth--;
			status = IteratorStatus.CHILD_READER_CLOSED;
		}
		
		try {
			int eventTypeCode = xmlReader.next();
			updateNestedDepth();
			
			// Skips everything inside deeper elements; on a at depth 1 in <a><b/></a>, b's start
			// raises depth to 2, and its end brings it back to 1.
			while (eventTypeCode != XMLStreamReader.END_DOCUMENT 
					&& elementNestedDepth > CHILD_ELEMENT_NESTED_DEPTH) {
				eventTypeCode = xmlReader.next();
				if (eventTypeCode == XMLStreamReader.END_DOCUMENT) {
					break;
				}
				updateNestedDepth();
			}
			switch (eventTypeCode) {
			case XMLStreamReader.END_DOCUMENT:
				close();
				break;
			// An end tag at depth 0 or above closes a sibling, and recursion moves on; at -1 it is
			// the enclosing element's end tag, and iteration is over.
			case XMLStreamReader.END_ELEMENT:
				if (elementNestedDepth <= EXIT_ELEMENT_NESTED_DEPTH) {
					close();
				} else {
					getNext();
				}
				break;
			case XMLStreamReader.START_ELEMENT:
				break;
			// Text, comments and other events between siblings are passed over by recursing, one
			// call per event.
			default:
				getNext();
				break;
			}
			cacheName();
		} catch (XMLStreamException ex) {
			LogSystem.error(getClass(), "Unable to iterate over the xml result stream: " + ex.getMessage());
			throw new XmlException(XmlException.Reason.XML_READER_CLOSED);
		}
	}

	/**
	 * If a child is open, its close runs first, and depth is lowered for the end tag it consumed;
	 * then events are read until depth reaches -1 or the document ends.
	 */
	public void close() {
		if (childIterator != null) {
			childIterator.close();
			if (status == IteratorStatus.CHILD_READER_OPEN) {
				elementNestedDepth--;
			}
		}
		int eventTypeCode = xmlReader.getEventType();
		try {
			while (eventTypeCode != XMLStreamReader.END_DOCUMENT 
					&& elementNestedDepth != (EXIT_ELEMENT_NESTED_DEPTH)) {
				eventTypeCode = xmlReader.next();
				if (eventTypeCode == XMLStreamReader.END_DOCUMENT) {
					break;
				}
				updateNestedDepth();
			}
		} catch (XMLStreamException ex) {
			throw new XmlException(XmlException.Reason.XML_READER_CLOSED);
		}
		status = IteratorStatus.CLOSED;
		currentNodeName = "";
	}
	
	/**
	 * The constructor advances the shared reader at once, so the parent should be on a start
	 * element for the child to see that element's contents.
	 */
	public XmlResultIterator getChildIterator() {
		if (status == IteratorStatus.CLOSED) {
			throw new XmlException(XmlException.Reason.XML_READER_CLOSED);
		}
		if (childIterator != null && childIterator.getStatus() != IteratorStatus.CLOSED) {
			childIterator.close();
		}
		childIterator = new XmlResultIteratorXlxp(xmlReader);
		status = IteratorStatus.CHILD_READER_OPEN;
		return childIterator;
	}
	
	/**
	 * Reads to the current element's end tag, joining only CHARACTERS and SPACE text at any depth;
	 * for <a>x<b>y</b>z</a> on a, local depth goes 1, 0, -1, and the result is "xyz".
	 */
	@Override
	public String getDescendentText() {
		
		String text;
		StringBuilder buf = new StringBuilder();
		int elementNestingDepth = 0;
		boolean exitDepthReached = false;
		int eventTypeCode;
		
		if (status == IteratorStatus.CLOSED) {
			throw new XmlException(XmlException.Reason.XML_READER_CLOSED);
		}
	
		eventTypeCode = xmlReader.getEventType();
		if (eventTypeCode != XMLStreamReader.START_ELEMENT) {
			throw new XmlException(XmlException.Reason.UNEXPECTED_XML_ELEMENT_TYPE, 
					XmlUtils.convertEventTypeCode(XMLStreamReader.START_ELEMENT), 
					XmlUtils.convertEventTypeCode(eventTypeCode));
		}
	
		try {
			while (exitDepthReached == false) {
				eventTypeCode = xmlReader.next();
				switch (eventTypeCode) {
				case XMLStreamReader.END_DOCUMENT:
					exitDepthReached = true;
					break;
				case XMLStreamReader.END_ELEMENT:
					elementNestingDepth--;
					if (elementNestingDepth <= EXIT_ELEMENT_NESTED_DEPTH) {
						exitDepthReached = true;
					}
					continue;
				case XMLStreamReader.START_ELEMENT:
					elementNestingDepth++;
					break;
				case XMLStreamReader.CHARACTERS:
				case XMLStreamReader.SPACE:
					buf.append(xmlReader.getText());
					break;
				}
			}
		} catch (XMLStreamException ex) {
			throw new InternalException(ex);
		}
		// The reader now sits on the element's end tag, so this lowers the iterator's depth from 1
		// to 0, as stepping past it in getNext would.
		updateNestedDepth();
		
		text = buf.toString();
		return text;
	}
	
	@Override
	public String getElementName() {
		return currentNodeName;
	}
	
	@Override
	public void assertElement(ResultElement element) {
		if (status == IteratorStatus.CLOSED) {
			throw new XmlException(XmlException.Reason.XML_READER_CLOSED);
		}
		if (element == null) {
			return;
		}
		// Compares the cached local name, so any namespace prefix plays no part.
		if (!currentNodeName.equals(element.getXmlTag())) {
			throw new XmlException(XmlException.Reason.UNEXPECTED_XML_ELEMENT, element, getElementName());
		}
	}
	
	@Override
	public void assertElementType(int event) {
		if (status == IteratorStatus.CLOSED) {
			throw new XmlException(XmlException.Reason.XML_READER_CLOSED);
		}
		int eventTypeCode = xmlReader.getEventType();
		if (eventTypeCode != event) {
			throw new XmlException(XmlException.Reason.UNEXPECTED_XML_ELEMENT_TYPE, 
					XmlUtils.convertEventTypeCode(event), XmlUtils.convertEventTypeCode(eventTypeCode));
		}
	}
	
	@Override
	public String getAttribute(ResultAttribute attr) {
		// Looks up by local name with no namespace; the null returned for an absent attribute is
		// what hasAttribute tests.
		return xmlReader.getAttributeValue(null, attr.getXmlTag());
	}
	
	@Override
	public int getAttributeInt(ResultAttribute attr) {
		String attrValue = getAttribute(attr);
		Integer intValue;
		try {
			// A missing attribute passes null, which parseInt rejects, so it is reported as the
			// wrong type rather than as not found.
			intValue = Integer.parseInt(attrValue);
		} catch (NumberFormatException ex) {
			throw new XmlException(XmlException.Reason.UNEXPECTED_XML_OBJECT_TYPE, ex);
		}
		return intValue;
	}
	
	@Override
	public long getAttributeLong(ResultAttribute attr) {
		String attrValue = getAttribute(attr);
		Long longValue;
		try {
			longValue = Long.parseLong(attrValue);
		} catch (NumberFormatException ex) {
			throw new XmlException(XmlException.Reason.UNEXPECTED_XML_OBJECT_TYPE, ex);
		}
		return longValue;
	}
	
	@Override
	public boolean hasAttribute(ResultAttribute attr) {
		return getAttribute(attr) != null;
	}
	
	@Override
	public int getAttributeCount() {
		return xmlReader.getAttributeCount();
	}
	
	@Override
	public String getAttributeName(int position) {
		return xmlReader.getAttributeLocalName(position);
	}
	
	@Override
	public String getAttributeValue(int position) {
		return xmlReader.getAttributeValue(position);
	}
	
	@Override
	public String getAttributeValue(String attr) {
		return xmlReader.getAttributeValue(null,attr);
	}

	@Override
	public boolean hasNonBlankAttribute(ResultAttribute attr) {
		// A value of one space counts as non-blank; only null and the empty string are excluded.
		String attribute = getAttribute(attr);
		return (attribute != null && attribute.length() > 0);
	}
	
	@Override
	public boolean getAttributeBool(ResultAttribute attr) {
		String boolStr = getAttribute(attr);
		if (boolStr == null) {
			throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND, attr);
		}
		// Only the exact lowercase string true gives true; "TRUE" or "1" give false.
		return (boolStr.equals("true"));
	}

	protected IteratorStatus getStatus() {
		return status;
	}
	
	/**
	 * Only START_ELEMENT events have a name; every other position caches the empty string that
	 * getElementName returns.
	 */
	private void cacheName() {
		try {
			int eventTypeCode = xmlReader.getEventType();
			if (eventTypeCode == XMLStreamReader.START_ELEMENT) {
				currentNodeName = xmlReader.getLocalName();
			} else {
				currentNodeName = "";
			}
		} catch (IllegalStateException ex) {
			// The reader may not allow reading the event state here; treat it as having no name.
			currentNodeName = "";
		}
	}
	
	/**
	 * Called after reader moves in getNext, close and getDescendentText so depth follows the
	 * events; other event types leave it unchanged.
	 */
	private void updateNestedDepth() {
		int eventTypeCode = xmlReader.getEventType();
		switch (eventTypeCode) {
		case XMLStreamReader.START_ELEMENT:
			elementNestedDepth++;
			break;
		case XMLStreamReader.END_ELEMENT:
			elementNestedDepth--;
			break;
		}
	}
}
