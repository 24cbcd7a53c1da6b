package com.torlavex.festival.generalservices.drml.value.impl;

import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;
import com.torlavex.festival.globalisation.GlobalisationKey;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * String-based implementation of {@link DrmlValue}
 * 
 * 
 */
public class DrmlValueImpl implements DrmlValue, Serializable, ETag
{
	/**
	 * 
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Resource keys for localisable, non attribute content
	 */
	public enum StaticContent implements GlobalisationKey
	{
		/**
		 * Text displayed instead of data when it is read-locked
		 */
		READ_LOCKED_DATA,
		/**
		 * Text displayed instead of requirement heading
		 */
		READ_LOCKED_HEADING,
		/**
		 * Text displayed instead of requirement text
		 */
		READ_LOCKED_TEXT
	};

	/**
	 * A shared value for empty DRML; the empty string parses as an empty wrapper element.
	 */
	public static final DrmlValue EMPTY_DRML = new DrmlValueImpl("");

	private String drmlText;

	/**
	 * Cached result of toString, null until the first call.
	 */
	private String toStringFormat;

	/**
	 * Constructor
     *  @param drmlText
	 */
	public DrmlValueImpl(String drmlText)
	{
		this.drmlText = drmlText;

		assert (null != drmlText) : "The DRML value should not be null";
        // Only runs with assertions enabled: it parses the text once, so invalid DRML is caught at
        // construction only in that case.
        assert( assert_isXmlFriendly() ) : "The provided text is not encoded correctly for DOM creation";
		
		toStringFormat = null;
	}

	/**
	 * Each call wraps the text in the internal wrapper element and parses it from scratch, so the
	 * text may hold several top-level elements or plain text.
	 */
	private Document buildDocument() throws XMLStreamException
	{
		DocumentBuilder documentBuilder;
		try
		{
			documentBuilder = PlatformXmlFactories.newDocumentBuilderFactory().newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					e);
		}

		// Build the XML for document creation using the drml value as an
		// enclosed string
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString()).append(">");
		builder.append(drmlText);
		builder.append("</").append(DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString()).append(">");
		String xml = builder.toString();
		
		try
		{
		  // The text is encoded as UTF-8 bytes before parsing, and the parser reads those bytes.
		  Document document = documentBuilder.parse(new ByteArrayInputStream((xml).getBytes("UTF-8")));
	    return document;
		} catch (SAXParseException e) {
		  // Retry once with characters that are not allowed in XML (e.g. 0x01) removed
      xml = XmlUtils.removeInvalidXmlCharacters(xml); 
      try
      {
        Document document = documentBuilder.parse(new ByteArrayInputStream((xml).getBytes("UTF-8")));
        return document;
      } catch (Exception ee)
      {
        throw new InternalException(ee);
      }
    } catch (SAXException e)
		{
			throw new InternalException(e);
		} catch (IOException e)
		{
			throw new InternalException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.drml.DrmlValue#getXmlStream()
	 */
	@Override
	public XMLStreamReader getXmlStream()
	{
    final XMLInputFactory xmlInputFactory = PlatformXmlFactories.newXmlInputFactory();

		try
		{
			// delayed parsing of the incoming DRML until it is read
			Document drmlDom = buildDocument();
			// The reader is built on the wrapper element, so callers also see the wrapper's start
			// and end events.
			XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new DOMSource(drmlDom.getDocumentElement()));
			
			return xmlStreamReader;
		}
		catch (XMLStreamException e)
		{
			throw new InternalException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.drml.DrmlValue#deepCopy()
	 */
	@Override
	public DrmlValue deepCopy()
	{
		// A new instance built from the same text; its cached string is computed again.
		return new DrmlValueImpl(drmlText);
	}


	/**
	 * Returns true if this {@link DrmlValue} is whitespace or is the empty string.
	 * This is useful when checking if an optional element of DRML content has
	 * been set.
	 * 
	 * @return true if there is no value
	 */
	@Override
	public boolean isConcreteValueBlank()
	{
		// Whitespace-only text, such as "  \n", counts as blank.
		return "".equals(drmlText.trim());
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.drml.DrmlValue#toString()
	 */
	@Override
	public String toString()
	{
		// The text is fixed, so the serialised form is computed once and then reused.
		if (null == toStringFormat)
		{
			try
			{
				// delayed parsing of the incoming DRML until it is read
				Document drmlDom = buildDocument();
	
				// Serialise the DOM and strip the internal wrapper element, so that this drml
				// can be trivially concatenated with other pieces, including text elements.
				Node node = drmlDom.getDocumentElement();
				Node n = node;
				int children = n.getChildNodes().getLength();
				toStringFormat = "";
				TransformerFactory transformerFactory = PlatformXmlFactories.newTransformerFactory();
				Transformer transformer = PlatformXmlFactories.newTransformer(transformerFactory);
				// Add the individual nodes transformed to XML  to the output if there are any.
				if (children >0) {
          CharArrayWriter stringWriter = new CharArrayWriter();
          transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
          transformer.setOutputProperty(OutputKeys.INDENT, "no");
  
          // Write the wrapper element with its content to XML
          transformer.transform(new DOMSource(drmlDom.getDocumentElement()), new StreamResult(stringWriter));
          String str = stringWriter.toString();
          // Removes the wrapper's start and end tags, so "<w><b>x</b></w>" becomes "<b>x</b>".
          toStringFormat = str.replaceAll("</*"+DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString()+">", ""); // we are only interested in the enclosed value
          // At this point if there was no input, we'd be left with <drml/> which we can safely remove.
          int emptyIndex = toStringFormat.indexOf("<drml/>");
          // The self-closed "<drml/>" is removed only when it is at the very start of the output.
          if (emptyIndex==0) {
            toStringFormat =  toStringFormat.replace("<drml/>", "");
          } 
				}
				return toStringFormat;
			}
		catch (Exception pe) // we catch a broad range of exceptions including parsing, transformation, IO etc.
    {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
          pe);
    }
		}
		return toStringFormat;
	}
	
	private boolean assert_isXmlFriendly(){
	  try{
	    buildDocument();
	  }catch (Exception e){
	    return false;
	  }
	  return true;
	}

  @Override
  public String getEtag() {
    StringBuffer eTag = new StringBuffer();
    eTag.append(ETag.Token.START_ETAG.getToken());
    // The etag is built from the raw text, not from its serialised form.
    eTag.append("TEXT"+drmlText.toString());
    eTag.append(ETag.Token.END_ETAG.getToken());
    LogSystem.debug(getClass(), "eTag <{0}>", eTag.toString());
    return eTag.toString();
  }

  @Override
  public int hashCode()
  {
    // The hash comes from the serialised form, matching equals, which compares toString.
    int result;
    result = toString().hashCode();
    return result;
  }

  @Override
  public boolean equals(Object object)
  {
    if (this == object)return true;
    if(!(object instanceof DrmlValue)){
      return false;
    }
    DrmlValue drmlValue = (DrmlValue)object;
    // Compares the serialised forms, so any DrmlValue implementation can be equal to this one.
    if (drmlValue.toString() != null && this.toString() == null) return false;
    if (drmlValue.toString() == null && this.toString() != null) return false;
    if (drmlValue.toString() != null && this.toString() != null && !drmlValue.toString().equals(this.toString())) return false;
    return true;
  }

  /**
   * Returns the raw DRML text of this value.
   */ 
  @Override
  public String getXMLSafeVal(){
    // Returns the unparsed text exactly as given to the constructor.
    return this.drmlText;
  }

  /**
   * Returns the same as {@link #toString()}.
   */ 
  @Override
  public String getDrmlValueAsString()
  {
    return this.toString();
  }
}
