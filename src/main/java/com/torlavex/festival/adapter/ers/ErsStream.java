package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * An XML string builder designed to use minimal parse and string manipulation effort to
 * create ERS messages.  It is assumed that the caller knows enough about the XML to use
 * this class properly.
 */
class ErsStream
  implements ErsConstants {
  private boolean elemEmpty;
  
  private boolean elemTagClosed = true;
  
  private final Stack<String> stack = new Stack<>();
  
  private final StringWriter writer = new StringWriter();
  
  public ErsStream() {
    super();
  }
  
  public ErsStream( Element root ) {
    super();
    openElement(root);
  }
  
  /**
   * Convenience method for writing open parentElem, open elem for each guid, each guid,
   * and then close the parentElem.
   *
   * @param parentElem Element parent for this list of elements
   * @param elem Element elem name for each Guid
   * @param guids Collection<Guid> list of guids to write out as an elem
   */
  public void writeGuidList( Element parentElem, Element elem, Collection<Guid> guids ) {
    openElement(parentElem);
    writeGuidList(elem, guids);
    closeElement();
  }
  
  /**
   * Convenience method for writing the given Guids.
   *
   * @param elem Element element for the Guids.
   * @param guids Collection<Guid> list of Guids
   */
  public void writeGuidList( Element elem, Collection<Guid> guids ) {
    for (Guid guid : guids) {
      openElement(elem);
      writeAttribute(guid);
      closeElement();
    }
  }
  
  /**
   * Convenience method for writing collection of strings representing URI's into separate
   * XML elements off of one parent.
   *
   * @param parentElem Element element representing the parent for all the string elements.
   * @param elem Element element representing each individual string element.
   * @param strings Collection<String> of strings representing URI's to be written out for each
   * element.
   */
  public void writeStringList( Element parentElem, Element elem, Collection<String> strings ) {
    openElement(parentElem);
    writeStringList(elem, strings);
    closeElement();
  }
  
  /**
   * Convenience method for writing each string as a sibling element to the next.
   *
   * @param elem Element element representing each individual string element.
   * @param strings Collection<String> of strings representing URI's to be written out for each
   * element.
   */
  public void writeStringList( Element elem, Collection<String> strings ) {
    for (String uriString : strings) {
      openElement(elem);
      writeAttribute(Attribute.URI, uriString);
      closeElement();
    }
  }
  
  /**
   * Close the current XML element.  Throws if no element is open.
   * At the end of processing, each open XML element should be closed.
   *
   */
  public void closeElement() {
    try {
      String name = stack.pop();
      // An element with no attributes-only content closes as "<x/>"; once text or a child was
      // written, the explicit end tag is used.
      if (elemEmpty) {
        writer.write("/>"); // empty closed element
      }
      else {
        writer.write("</");
        writer.write(name); // close with the member of the stack
        writer.write('>');
      }
      elemEmpty = false;
      elemTagClosed = true; // re-used in openElement
    }
    catch (EmptyStackException ese) {
      throw new XmlException(XmlException.Reason.CLOSE_UNOPENED_ELEMENT);
    }
  }
  
  /**
   * A start tag stays open after openElement so attributes can be appended; the first child, text
   * or added stream must emit the pending '>' first.
   */
  private void closeParentElementTag() {
    if (!elemTagClosed) {
      writer.write('>');
      elemTagClosed = true;
    }
  }
  
  /**
   * Closes all open elements, innermost first, logging each one left open.
   */
  public void flush() {
    while (!stack.empty()) {
      LogSystem.debug(getClass(), "Closing element left open: {0}", stack.peek());
      closeElement();
    }
    writer.flush();
  }
  
  /**
   * Open an XML element and push it onto the stack.
   *
   * @param name String the element name.
   */
  public void openElement( String name ) {
    if ((name == null) || (name.length() == 0)) {
      throw new XmlException(XmlException.Reason.NULL_ELEMENT);
    }
    // Without this a child would be written inside the parent's unfinished start tag.
    closeParentElementTag(); // make sure parent is open
    writer.write("<");
    writer.write(name);
    stack.add(name);
    elemTagClosed = false;
    elemEmpty = true;
  }
  
  public void openElement( Element element ) {
    if (element == null) {
      throw new XmlException(XmlException.Reason.NULL_ELEMENT);
    }
    closeParentElementTag(); // make sure parent is open
    writer.write("<");
    writer.write(element.toString());
    stack.add(element.toString());
    elemTagClosed = false;
    elemEmpty = true;
  }
  
  /**
   * Add another stream at the current position.
   *
   * @param stream ErsStream other stream to add.
   */
  public void addStream( ErsStream stream ) {
    // Make sure the other stream is flushed AND we can use it as a foundation.
    stream.flush();
    closeParentElementTag(); // make sure the parent is open.
    // The parent now has content, so it must later close with an end tag rather than "/>".
    elemEmpty = false;
    writer.flush();
    writer.getBuffer().append(stream.writer.getBuffer());
  }
  
  /**
   * Get the string buffer itself from the writer.  Caution should be exercised
   * in handling the trailing stack elements (i.e. open parents).
   *
   * @return String the string buffer as a string w/o a final flush.  Final XML should use
   * closeElement() to correctly close all open elements.  Alternatively it
   * may be handy to use the flush() method first.
   */
  @Override
  public String toString() {
    return writer.toString();
  }
  
  /**
   * Write the default attribute "guid" to the current element.
   *
   * @param guid Guid the guid to write.
   */
  public void writeAttribute( Guid guid ) {
    writeAttribute(Attribute.GUID, guid.toString());
  }
  
  /**
   * Write out a Boolean attribute.
   *
   * @param attr Attribute the name of the attribute.
   * @param value boolean the value of the attribute.
   */
  public void writeAttribute( Attribute attr, boolean value ) {
    writeAttribute(attr, (value ? "true" : "false"));
  }
  
  /**
   * Write out a Guid attribute.
   *
   * @param attr Attribute the name of the attribute.
   * @param guid Guid the Guid value of the attribute to be written out.
   */
  public void writeAttribute( Attribute attr, Guid guid ) {
    writeAttribute(attr, guid.toString());
  }
  
  /**
   * Write out an integer attribute.
   *
   * @param name Attribute the name of the attribute.
   * @param value int the value of the attribute.
   */
  public void writeAttribute( Attribute name, int value ) {
    writeAttribute(name, Integer.toString(value));
  }
  
  /**
   * Write out a long integer attribute.
   *
   * @param name Attribute the name of the attribute.
   * @param value long the value of the attribute.
   */
  public void writeAttribute( Attribute name, long value ) {
    writeAttribute(name, Long.toString(value));
  }
  
  /**
   * Add an attribute to the current element.
   *
   * @param name the name of the attribute.
   * @param value the value of the attribute.  If null the attribute will be set to the empty
   * string.
   */
  public void writeAttribute( Attribute name, String value ) {
    // Attributes are only legal while the current start tag is still open; after any child or text
    // it is closed.
    if (elemTagClosed) {
      throw new XmlException(XmlException.Reason.CLOSED_ELEMENT);
    }
    
    if (name == null) {
      throw new XmlException(XmlException.Reason.NULL_ATTRIBUTE);
    }
    
    try {
      writer.write(' ');
      writer.write(name.getXmlTag());
      writer.write("=\"");
      // A null value writes nothing, giving an empty attribute value.
      writeEscaped(value);
      writer.write('\"');
    }
    catch (IOException ioe) {
      throw new XmlException(ioe);
    }
  }
  
  /**
   * Add an XML fragment to the underlying writer.  No checking is performed.
   *
   * @param src String the assembled XML string to add.
   */
  protected void addXml( String src ) throws IOException {
    closeParentElementTag(); // make sure the parent is open.
    elemEmpty = false;
    writer.flush();
    // Starting the scan at the string length means no character is tested, so the fragment is
    // copied verbatim, unescaped.
    writeEscaped(src, src.length(), writer);
  }
  
  /**
   * Write a string, while escaping the appropriate XML symbols.
   *
   * @param src String to write.
   */
  protected void writeEscaped( String src )
    throws IOException {
    writeEscaped(src, 0, writer);
  }
  
  /**
   * Add text into the body of an XML Element while escaping appropriate characters.
   * Current element must be open.
   * @param text java.lang.String to add to the body of the current element.
   */
  public void writeText( String text ) {
    try {
      closeParentElementTag(); // make sure parent is open
      writeEscaped(text);
      elemEmpty = false;
    }
    catch (IOException ioe) {
      throw new XmlException(ioe);
    }
    
  }
  
  /**
   * If the given string contains a character in &<>"' - replace those characters
   * (and any line feeds) with XML escape sequences and return a new string.
   * Otherwise, return the source string.
   *
   * @param src String the source string to evaluate.
   *
   * @return String an escaped equivalent string if necessary.
   */
  public static String escape( String src ) {
    if (src == null) {
      return null;
    }
    
    final int len = src.length();
    int pos = 0;
    
    // Finds the first character needing escaping; e.g. "a<b" stops at pos 1.
    while (pos < len) {
      switch (src.charAt(pos)) {
        case '<':
        case '>':
        case '\"':
        case '\'':
        case '&':
          break;
        default:
          pos++;
          continue;
      } /** end switch **/
      // if we are here, there is some escaping to do.
      break;
    }
    // Line feeds are not tested here, so a string whose only special character is '\n' is returned
    // unchanged.
    if (pos == len) {
      // If we didn't scan beyond the length, no large-scale changes are
      // necessary so we can use the original string.
      return src;
    }
    
    try {
      StringWriter outWriter = new StringWriter();
      writeEscaped(src, pos, outWriter);
      outWriter.flush();
      return outWriter.toString();
    }
    catch (IOException ioe) {
      throw new XmlException(ioe);
    }
  }
  
  /**
   * Write the given source string to the given writer, replacing any XML
   * escaped characters with their entity representations.
   * @param src String to write.
   * @param escapeStartPosition First possible character needing escaping.
   * @param outWriter Writer to receive escaped version of the source string.
   * @throws IOException
   * @see #escape
   */
  protected static void writeEscaped( String src, int escapeStartPosition, Writer outWriter )
    throws IOException {
    // Characters before escapeStartPosition are assumed plain and are copied with the first run.
    if (src == null) {
      return;
    }
    
    // Characters are scanned and tested vs. the "escapable" ones.
    // Plain runs are copied as-is and escapable characters are written
    // as their entity representations.
    final int len = src.length();
    int nonEscapeStart = 0;
    int pos = escapeStartPosition;
    
    while (pos < len) {
      switch (src.charAt(pos)) {
        case '<':
          if (pos > nonEscapeStart) {
            outWriter.write(src, nonEscapeStart, pos - nonEscapeStart);
          }
          outWriter.write("&lt;");
          // The plain run restarts after the escaped character; e.g. "a&b" writes "a", "&amp;",
          // then "b".
          nonEscapeStart = ++pos;
          break;
        case '>':
          if (pos > nonEscapeStart) {
            outWriter.write(src, nonEscapeStart, pos - nonEscapeStart);
          }
          outWriter.write("&gt;");
          nonEscapeStart = ++pos;
          break;
        case '\"':
          if (pos > nonEscapeStart) {
            outWriter.write(src, nonEscapeStart, pos - nonEscapeStart);
          }
          outWriter.write("&quot;");
          nonEscapeStart = ++pos;
          break;
        case '\'':
          if (pos > nonEscapeStart) {
            outWriter.write(src, nonEscapeStart, pos - nonEscapeStart);
          }
          outWriter.write("&apos;");
          nonEscapeStart = ++pos;
          break;
        case '&':
          if (pos > nonEscapeStart) {
            outWriter.write(src, nonEscapeStart, pos - nonEscapeStart);
          }
          outWriter.write("&amp;");
          nonEscapeStart = ++pos;
          break;
        case '\n':
          if (pos > nonEscapeStart) {
            outWriter.write(src, nonEscapeStart, pos - nonEscapeStart);
          }
          // Line feeds become character references so they survive attribute-value normalisation.
          outWriter.write("&#xA;");
          nonEscapeStart = ++pos;
          break;
        default:
          pos++;
          break;
      } // end switch
    }  // end while
    
    // Writes the trailing plain run left after the last escaped character.
    if (pos > nonEscapeStart) {
      outWriter.write(src, nonEscapeStart, pos - nonEscapeStart);
    }
  }
}
