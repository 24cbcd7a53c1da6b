package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Streams a parsed XML document into new XML, renaming, emptying or delegating elements through a
 * translation map, and optionally turning tabs, line breaks and repeated spaces into markup.
 * Instances hold per-call state in prevChar and are not safe for concurrent use.
 */
public abstract class BaseXmlTransformer {

	public static interface ElementTag {
		public String toString();
	}

	private ElementTag outputWrapperTag = null;
	private Map<String, ElementTranslation> translationMap;
	protected boolean suppressAllMarkup = false;
	/**
	 * Carries the last text character across text events, so a "\r" at the end of one event still
	 * suppresses the "\n" that starts the next. It is reset at the start of each transform.
	 */
	protected char prevChar;
	// by default we do not want to have tabs converted to html formatted
	// whitespace markup, i.e to &nbsp; spaces. Clients may specifically enable
	// that function as required.
	private boolean tabsToNonBreakingSpaces = false;
	/**
	 * By default we do not want to have carriage returns converted to html
	 * &lt;br/&gt; tags. Clients may specifically enable that function
	 */
	private boolean carriageReturnToBRTag = false;
	/**
	 * By default we do not want to have whitespace converted to html formatted
	 * whitespace markup, i.e to &nbsp; spaces. Clients may specifically enable
	 * that function as required.
	 */
	private boolean whitespaceToNonBreakingSpaces = false;

	/**
	 * Provides the opportunity for instances of this abstract class to transform XML elements found in the
	 * {@link BaseXmlTransformer}
	 */
	protected static interface ElementProcessor {
		public abstract void transformElement(XMLStreamReader reader, XMLStreamWriter writer) throws XMLStreamException;
	}

	protected BaseXmlTransformer() {
		// do nothing for this constructor
	}

	protected BaseXmlTransformer(ElementTranslationMap translationMap) {
		setTranslationMap(translationMap);
	}

	/**
	 * handler for DRML document to flat String Transformation
	 */
	protected String transformInternal(String inString) {
		try {
			// Create the document
			DocumentBuilder documentBuilder = PlatformXmlFactories.newDocumentBuilderFactory().newDocumentBuilder();
			// The string is encoded as UTF-8 bytes so that the parser reads the same characters
			// back. An XML declaration naming a different encoding would conflict with this.
			byte[] htmlUtf8Bytes = inString.getBytes("UTF-8");
			InputStream inStream = new ByteArrayInputStream(htmlUtf8Bytes);
			Document document = documentBuilder.parse(inStream);
			return transformInternal(document);
		} catch (ParserConfigurationException e) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, e);
		} catch (SAXException e) {
			throw new InternalException(e);
		} catch (IOException e) {
			throw new InternalException(e);
		} catch (XMLStreamException e) {
			throw new InternalException(e);
		}
	}

	protected String transformInternal(Document document) throws XMLStreamException, IOException {

		XMLInputFactory xmlInputFactory = PlatformXmlFactories.newXmlInputFactory();
		XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new DOMSource(document));

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		XMLOutputFactory outputFactory = PlatformXmlFactories.newXmlOutputFactory();
		XMLStreamWriter outputWriter = outputFactory.createXMLStreamWriter(outStream);
		// The wrapper element encloses all translated output, giving a single root even when the
		// input yields several top-level elements or text.
		if (null != outputWrapperTag) {
			outputWriter.writeStartElement(outputWrapperTag.toString());
		}
		transformInternal(xmlStreamReader, outputWriter);

		if (null != outputWrapperTag) {
			outputWriter.writeEndElement();
		}
		outputWriter.flush();
		outputWriter.close();
		outStream.flush();
		// The writer is flushed before reading the bytes, and the bytes are decoded as UTF-8,
		// which assumes the writer's default output encoding is UTF-8.
		String outString = outStream.toString("UTF-8");
		outStream.close();
		return outString;
	}

	/**
	 * Static utility method for skipping elements of an {@link XMLStreamReader}.
	 * 
	 * @param in
	 *            the reader
	 * @param elementName
	 *            the element to skip to
	 */
	protected static void skipToCloseOfElement(XMLStreamReader in, String elementName) throws XMLStreamException {
		// read until an end document, or an end element for the name
		for (int event; (event = in.next()) != XMLStreamConstants.END_DOCUMENT
				&& (event != XMLStreamConstants.END_ELEMENT || !elementName.equals(in.getLocalName()));) {
			// empty loop body
		}
	}

	/**
	 * method that does the actual work of StreamReader to StreamWriter
	 * transformation
	 */
	protected void transformInternal(XMLStreamReader in, XMLStreamWriter out) throws XMLStreamException {

		boolean isExitDepthReached = false;
		int elementNestingDepth = 0;
		ElementTag noOutputUntilEndTag = null;
		prevChar = 0;

		// walk the input stream
		for (int event; !isExitDepthReached && (event = in.next()) != XMLStreamConstants.END_DOCUMENT;) {
			switch (event) {
				case XMLStreamConstants.CHARACTERS :
				case XMLStreamConstants.SPACE :
					if (noOutputUntilEndTag == null) {
						writeText(in, out);
					}
					break;
				case XMLStreamConstants.START_ELEMENT :
					++elementNestingDepth;
					// With suppressAllMarkup set, the depth is still counted but no elements are
					// written. Only text passes through.
					if (suppressAllMarkup) {
						break;
					}
					String inElemTag = in.getLocalName();
					// The lookup uses the local name only, so namespace prefixes are ignored.
					// setTranslationMap must have been called first, or this throws
					// NullPointerException.
					ElementTranslation translation = translationMap.get(inElemTag);

					if (null == translation) {
						/*
						 * Unknown tags are simply ignored - an INFO level entry in the log file is all that's needed
						 * to bring this to the user's attention.
						 */
						LogSystem.info(getClass(), "Unrecognised tag in XML {0}", inElemTag);
						break;
					}
					// Inside a suppressed element, nested tags are neither written nor tracked,
					// but text is also skipped through the check above.
					if (null != noOutputUntilEndTag) {
						// we're suppressing all output until we see a specific
						// end tag
						break;
					}
					if (null != translation.toTag) {
						if (translation.writeEmptyElement) {
							// The empty element's attributes are written next, which the writer
							// allows immediately after writeEmptyElement.
							out.writeEmptyElement(translation.toTag.toString());
							// suppress the element content until its end tag
							noOutputUntilEndTag = translation.fromTag;
						} else {
							out.writeStartElement(translation.toTag.toString());
						}
						int attrCount = in.getAttributeCount();
						for (int i = 0; i < attrCount; i++) {
							out.writeAttribute(in.getAttributeLocalName(i), in.getAttributeValue(i));
						}
						break;
					}
					if (null != translation.elementProcessor) {
						// The processor consumes events from the shared reader. The depth is
						// decremented on the assumption that the processor consumes the element's
						// end tag itself.
						translation.elementProcessor.transformElement(in, out);
						// reset the depth - you shouldn't start a processed
						// element
						--elementNestingDepth;
						break;
					}
					break;
				case XMLStreamConstants.END_ELEMENT :
					// Decrementing before any other check means unknown or suppressed end tags
					// still balance the depth count.
					if (--elementNestingDepth == -1) {
						isExitDepthReached = true;
						break;
					}
					if (suppressAllMarkup) {
						break;
					}
					String inElementLocalName = in.getLocalName();
					translation = translationMap.get(inElementLocalName);
					if (null == translation) {
						// we've already reported the start tag
						// just continue
						break;
					}
					if (noOutputUntilEndTag != null) {
						if (noOutputUntilEndTag.equals(translation.fromTag)) {
							noOutputUntilEndTag = null;
						}
						/*
						 * else continue to throw away characters until a match is made
						 */
						break;
					}
					if (null != translation.toTag) {
						out.writeEndElement();
						break;
					}
					if (null != translation.elementProcessor) {
						// A processor-translated element whose end tag reaches this loop gets an
						// end element here, so its processor must have opened exactly one element.
						out.writeEndElement();
						break;
					}
					break;
				case XMLStreamConstants.COMMENT :
				case XMLStreamConstants.CDATA :
				case XMLStreamConstants.ATTRIBUTE :
				case XMLStreamConstants.NAMESPACE :
				case XMLStreamConstants.START_DOCUMENT :
				case XMLStreamConstants.DTD :
				case XMLStreamConstants.NOTATION_DECLARATION :
				case XMLStreamConstants.ENTITY_DECLARATION :
				case XMLStreamConstants.ENTITY_REFERENCE :
				case XMLStreamConstants.PROCESSING_INSTRUCTION :
					// Ignore unsupported constructs
					break;
				default :
					LogSystem.error(getClass(), "Unknown Event Type: {0}", event);
					assert false : event;
					break;
			}
		}

		if (!isExitDepthReached) {
			// A normal end must have closed every element, and an early exit must have happened at
			// exactly -1.
			assert elementNestingDepth == 0 : "unbalanced DRML:" + elementNestingDepth;
		} else {
			assert elementNestingDepth == -1 : "unbalanced DRML:" + elementNestingDepth;
		}
	}

	/**
	 * Convenience method for setting properties of character handling to the defaults used when handling XHTML.
	 * 
	 */
	protected void setXHTMLCharacterHandling(boolean whiteSpaceToNBSP) {
		// Line breaks always become <br/>. The flag controls only the conversion of spaces and
		// tabs.
		setCarriageReturnToBRTag(true);
		setWhitespaceToNonBreakingSpaces(whiteSpaceToNBSP);
		setTabsToNonBreakingSpaces(whiteSpaceToNBSP);
	}

	/**
	 * Convenience method for setting properties of character handling to the defaults used when handling XHTML.
	 * 
	 */
	protected void setXHTMLCharacterHandling() {
		setXHTMLCharacterHandling(true);
	}

	/**
	 * Writes the current text event to the writer, converting tabs, line breaks and repeated spaces to markup
	 * according to the character handling settings.
	 */
	private void writeText(final XMLStreamReader reader, final XMLStreamWriter writer) throws XMLStreamException {
		// error check that we have an expected event type
		assert reader.getEventType() == XMLStreamConstants.CHARACTERS || reader.getEventType() == XMLStreamConstants.SPACE : "Invalid event for reading text";
		// The index has already moved past the current character, so subtracting 1 writes the text
		// before it and leaves it out.
		final int REWIND_TO_CURRENT_POS = 1;
		// The reader's shared character array holds this event's text from textStart for
		// getTextLength characters. It may contain other data outside that range.
		char[] buffer = reader.getTextCharacters();
		int textStart = reader.getTextStart();
		int textEnd = textStart + reader.getTextLength();
		int blockStart = textStart, curIndex = textStart, totalIndexes = textStart;
		char curChar;
		// go through the characters one by one. Using the currentIndex will
		// allow us to create a block from the blockStartIndex to our current
		// position, transform the control characters when encountered and
		// reset the
		// blockStartIndex when we're done transforming.
		while ((curIndex < buffer.length) && (totalIndexes < textEnd)) {
			curChar = buffer[curIndex];
			++totalIndexes;
			++curIndex;
			switch (curChar) {
				case '\t' :
					if (tabsToNonBreakingSpaces) {
						// For each tab character, write out a series of four
						// "&nbsp;" entity references
						writeBlock(writer, buffer, blockStart, curIndex - REWIND_TO_CURRENT_POS);
						writer.writeEntityRef("nbsp");
						writer.writeEntityRef("nbsp");
						writer.writeEntityRef("nbsp");
						writer.writeEntityRef("nbsp");
						// After markup is written, the rest of the array becomes the new buffer
						// starting at index 0, so later blocks begin at 0.
						buffer = getCharsWithUnicodeProtection(buffer, curIndex, buffer.length);
						blockStart = 0;
						curIndex = 0;
					}
					break;
				case '\n' :

					// A "\n" directly after "\r" is dropped as the second half of a CRLF pair,
					// whatever the settings. A lone "\n" stays as text when no <br/> is written.
					if (prevChar != '\r') {
						if (!suppressAllMarkup) {
							if (carriageReturnToBRTag) {
								writeBlock(writer, buffer, blockStart, curIndex - REWIND_TO_CURRENT_POS);
								writer.writeEmptyElement(XhtmlConstants.XhtmlElement.BR.toString());

								buffer = getCharsWithUnicodeProtection(buffer, curIndex, buffer.length);
								blockStart = 0;
								curIndex = 0;
							}
						}
					}
					break;
				case '\r' :
					if (!suppressAllMarkup) {
						if (carriageReturnToBRTag) {
							writeBlock(writer, buffer, blockStart, curIndex - REWIND_TO_CURRENT_POS);
							writer.writeEmptyElement(XhtmlConstants.XhtmlElement.BR.toString());
							buffer = getCharsWithUnicodeProtection(buffer, curIndex, buffer.length);
							blockStart = 0;
							curIndex = 0;
						}
					}
					break;
				case ' ' :
					// Only a space that follows whitespace becomes &nbsp;, so single spaces
					// between words stay breakable. A tab before the space also counts as
					// whitespace.
					if (Character.isWhitespace(prevChar) && whitespaceToNonBreakingSpaces) {
						// A space following whitespace is written as an
						// "&nbsp;" entity reference
						writeBlock(writer, buffer, blockStart, curIndex - REWIND_TO_CURRENT_POS);
						writer.writeEntityRef("nbsp");
						buffer = getCharsWithUnicodeProtection(buffer, curIndex, buffer.length);
						blockStart = 0;
						curIndex = 0;
					}
					break;
			}
			prevChar = curChar;
		}
		// The final block starts at blockStart, which is 0 after a rebase and textStart
		// otherwise.
		writeBlock(writer, buffer, blockStart, buffer.length > curIndex ? curIndex : buffer.length);

	}

	/**
	 * Copies the characters from startIndex to the end of the array into a new array. endIndex is
	 * used only to size the result.
	 */
	private char[] getCharsWithUnicodeProtection(char[] charsToModify, int startIndex, int endIndex) {
		char[] modifiedChars = new char[endIndex - startIndex];
		String tmpString = new String(charsToModify);
		tmpString.getChars(startIndex, tmpString.length(), modifiedChars, 0);
		return modifiedChars;
	}

	/**
	 * Helper method to write out a block of text to the output stream if the block size is non-zero. Otherwise, ignore
	 * it.
	 * 
	 * @param writer
	 *            the output stream
	 * @param buffer
	 *            text to be written to the output stream
	 * @param start
	 *            starting point
	 * @param end
	 *            end point (exclusive)
	 * @throws XMLStreamException
	 */
	protected void writeBlock(final XMLStreamWriter writer, final char[] buffer, int start, int end) throws XMLStreamException {
		// A zero-length block is skipped. An end before start triggers only an assertion.
		if (start == end) {
			return;
		}
		assert end > start : "illegal start and end for text block";
		writer.writeCharacters(buffer, start, end - start);
	}

	/**
	 * Method for setting the element translation map.
	 * 
	 * @param translationMap
	 *            set of element translations to apply to input elements
	 */
	protected final void setTranslationMap(ElementTranslationMap translationMap) {
		this.translationMap = translationMap.getMap();
	}

	/**
	 * Method for intercepting transformation input and inserting a top-level element for the output stream.
	 * 
	 * @param outputWrapperTag
	 *            top-level element tag to be inserted in the output just inside the implied input element
	 */
	protected void setOutputWrapperTag(ElementTag outputWrapperTag) {
		this.outputWrapperTag = outputWrapperTag;
	}

	/**
	 * The default is to suppress all this formatting so transforms take place faithfully. However for some transforms
	 * you might want to convert tabs to a series of four nbsp; entities.
	 * 
	 * @param tabsToNonBreakingSpaces
	 */
	public void setTabsToNonBreakingSpaces(boolean tabsToNonBreakingSpaces) {
		this.tabsToNonBreakingSpaces = tabsToNonBreakingSpaces;
	}

	/**
	 * Enables converting incoming carriage return chars to the html/xhtml &lt;br/&gt;
	 * 
	 * @param carriageReturnToBRTag
	 */
	public void setCarriageReturnToBRTag(boolean carriageReturnToBRTag) {
		this.carriageReturnToBRTag = carriageReturnToBRTag;
	}

	/**
	 * Enables converting a space that follows whitespace to an &amp;nbsp; entity reference
	 * 
	 * @param whitespaceToNonBreakingSpaces
	 */
	public void setWhitespaceToNonBreakingSpaces(boolean whitespaceToNonBreakingSpaces) {
		this.whitespaceToNonBreakingSpaces = whitespaceToNonBreakingSpaces;
	}

	/**
	 * Simple structure that describes the from/to {@link ElementTag}s for an element translation.
	 * 
	 */
	protected static final class ElementTranslation {

		final ElementTag fromTag;
		final ElementTag toTag;
		final ElementProcessor elementProcessor;
		final boolean writeEmptyElement;

		public ElementTranslation(ElementTag fromTag, ElementTag toTag) {
			this.fromTag = fromTag;
			this.toTag = toTag;
			this.elementProcessor = null;
			this.writeEmptyElement = false;
		}

		public ElementTranslation(ElementTag fromTag, ElementProcessor elementProcessor) {
			this.fromTag = fromTag;
			this.toTag = null;
			this.elementProcessor = elementProcessor;
			this.writeEmptyElement = false;
		}

		/**
		 * @param fromTag
		 * @param toTag
		 * @param writeEmptyElement
		 *            if true then any element found by method
		 *            {@link BaseXmlTransformer#transformInternal(javax.xml.stream.XMLStreamReader, javax.xml.stream.XMLStreamWriter)}
		 *            is written as an empty element and its content is skipped until the endTag of the element
		 */
		public ElementTranslation(ElementTag fromTag, ElementTag toTag, boolean writeEmptyElement) {
			this.fromTag = fromTag;
			this.toTag = toTag;
			this.elementProcessor = null;
			this.writeEmptyElement = writeEmptyElement;
		}
	}

	/**
	 * Wrapper object containing element translation mappings keyed by source tag name
	 */
	protected static final class ElementTranslationMap {
		private final Map<String, ElementTranslation> map;

		public ElementTranslationMap(ElementTranslation[] translations) {
			// Translations are keyed by the fromTag's toString. With duplicate keys, the last one
			// wins, and the map is read-only after construction.
			Map<String, ElementTranslation> map = new HashMap<String, ElementTranslation>(translations.length);
			for (ElementTranslation translation : translations) {
				map.put(translation.fromTag.toString(), translation);
			}
			this.map = Collections.unmodifiableMap(map);
		}

		private final Map<String, ElementTranslation> getMap() {
			return map;
		}
	}
}
