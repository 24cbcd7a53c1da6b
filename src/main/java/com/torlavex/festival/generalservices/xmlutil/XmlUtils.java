/*
 * Static helpers that move XML between DOM documents, strings, files and StAX streams. All parsing
 * funnels into buildDocumentFromStream, which the file and string overloads feed. DOM output
 * funnels into writeDomToStreamWriter, which the file and string writers share. Parse, I/O and
 * transform failures are rethrown as ConfigurationException, except in getFormattedXml, which
 * raises InternalException. The StAX methods copy one element subtree from a reader to a writer
 * using local names only, and the character filter and event-name lookup stand alone.
 */
package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.FestivalConstants;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Every member is static, so callers use the class without creating an instance.
 */
public abstract class XmlUtils {

    /**
     * Parsing is namespace-unaware unless a caller passes true to an overload that takes the flag;
     * validation is always off, since no method overrides it.
     */
    private static final boolean DOCUMENT_BUILDER_NAMESPACE_AWARE = false;
    private static final boolean DOCUMENT_BUILDER_VALIDATING = false;

    /**
     * The context bean is cast to Document, so a context wrapping any other bean fails here with
     * ClassCastException before anything is serialized.
     */
    public static String getJXPathContextAsXmlString(JXPathContext jXPathContext)
            throws UnsupportedEncodingException
    {
        Document document = (Document) jXPathContext.getContextBean();
        return getDomAsString(document);
    }

    /**
     * The lock is the XmlUtils class, so concurrent calls to this method write one at a time;
     * FileOutputStream replaces any existing file content.
     */
    public static synchronized void writeDomToFileLocation(Document document, String configurationFileLocation) {

        try {
            OutputStream outputStream = new FileOutputStream(new File(configurationFileLocation));
            writeDomToStream(document, outputStream);
            outputStream.close();
            LogSystem.debug(XmlUtils.class, "Wrote DOM to {0}", configurationFileLocation);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before its superclass IOException; both give
            // the same reason, with the path and the FESTIVAL_HOME state as message arguments.
            throw new ConfigurationException(ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, e, new Object[] {
                    configurationFileLocation,
                    ConfigurationDefinition.FESTIVAL_HOME == null ?
                            "FESTIVAL_HOME is not set " : "FESTIVAL_HOME=" + ConfigurationDefinition.FESTIVAL_HOME});
        } catch (IOException e) {
            throw new ConfigurationException(ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, e, new Object[] {
                    configurationFileLocation,
                    ConfigurationDefinition.FESTIVAL_HOME == null ?
                            "FESTIVAL_HOME is not set " : "FESTIVAL_HOME=" + ConfigurationDefinition.FESTIVAL_HOME});
        }
    }

    private static void writeDomToStream(Document document, OutputStream outputStream)
            throws UnsupportedEncodingException
    {
        // The DOM is serialized as UTF-8 characters onto the caller's byte stream; closing that
        // stream is left to the caller.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
        writeDomToStreamWriter(document, outputStreamWriter);
    }

    public static String getDomAsString(Document document) throws UnsupportedEncodingException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
        writeDomToStreamWriter(document, outputStreamWriter);
        // Decoding with the same UTF-8 charset that encoded the bytes keeps non-ASCII characters
        // intact in the returned string.
        return outputStream.toString("UTF-8");
    }

    private static void writeDomToStreamWriter(Document document,
                                              OutputStreamWriter outputStreamWriter)
    {
        try {
            // Output settings come from the shared transformer factory, and any transform error
            // surfaces as CONFIGURATION_FORMAT_ERROR with no message arguments.
            Transformer transformer = PlatformXmlFactories.newStandardStringOuputTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(outputStreamWriter));
        } catch (TransformerException e) {
            throw new ConfigurationException(ConfigurationException.Reason.CONFIGURATION_FORMAT_ERROR, e, new Object[0]);
        }
    }

    public static Document buildDocumentFromStream(InputStream inputStream) {
        return buildDocumentFromStream(inputStream, DOCUMENT_BUILDER_NAMESPACE_AWARE);
    }

    public static Document buildDocumentFromStream(InputStream inputStream, boolean isNamespaceAware) {
        // A new factory is built on each call, so the namespace flag set here never leaks to other
        // callers.
        DocumentBuilderFactory documentBuilderFactory = PlatformXmlFactories.newDocumentBuilderFactory();
        documentBuilderFactory.setNamespaceAware(isNamespaceAware);
        documentBuilderFactory.setValidating(DOCUMENT_BUILDER_VALIDATING);
        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(inputStream);
            return document;
        } catch (ParserConfigurationException e) {
            // Parser setup and SAX errors both report the configured configuration file location,
            // whatever the stream actually came from.
            throw new ConfigurationException(ConfigurationException.Reason.CONFIGURATION_FORMAT_ERROR, e, new Object[] {
                    ConfigurationDefinition.FESTIVAL_CONFIGURATION_FILE_LOCATION});
        } catch (SAXException e) {
            throw new ConfigurationException(ConfigurationException.Reason.CONFIGURATION_FORMAT_ERROR, e, new Object[] {
                    ConfigurationDefinition.FESTIVAL_CONFIGURATION_FILE_LOCATION});
        } catch (IOException e) {
            // Read errors during parsing pass only the FESTIVAL_HOME state, unlike the file
            // methods, which also pass the path.
            throw new ConfigurationException(ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, e, new Object[] {
                    ConfigurationDefinition.FESTIVAL_HOME == null ?
                            "FESTIVAL_HOME is not set " : "FESTIVAL_HOME=" + ConfigurationDefinition.FESTIVAL_HOME});        }
    }

    /**
     * A ConfigurationException from parsing is unchecked, so it passes through the catches below
     * unchanged; only opening and closing the file are mapped here.
     */
    public static Document buildDocumentFromFileLocation(String fileLocation) {

        Document configurationDocument;

        try {
            InputStream inputStream = new FileInputStream(new File(fileLocation));
            configurationDocument = buildDocumentFromStream(inputStream);
            inputStream.close();
            LogSystem.debug(XmlUtils.class, "Read DOM from {0}", fileLocation);
        } catch (FileNotFoundException e) {
            throw new ConfigurationException(ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, e, new Object[] {
                    fileLocation,
                    ConfigurationDefinition.FESTIVAL_HOME == null ?
                            "FESTIVAL_HOME is not set " : "FESTIVAL_HOME=" + ConfigurationDefinition.FESTIVAL_HOME});
        } catch (IOException e) {
            throw new ConfigurationException(ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, e, new Object[] {
                    fileLocation,
                    ConfigurationDefinition.FESTIVAL_HOME == null ?
                            "FESTIVAL_HOME is not set " : "FESTIVAL_HOME=" + ConfigurationDefinition.FESTIVAL_HOME});
        }

        return configurationDocument;
    }

    public static Document buildDocumentFromString(String configurationXml) {
        // The string is handed to the parser as UTF-8 bytes with the default namespace setting.
        return buildDocumentFromStream(new ByteArrayInputStream(configurationXml.getBytes(StandardCharsets.UTF_8)));
    }

    public static Document buildDocumentFromString(String configurationXml, boolean isNamespaceAware) {
    	return buildDocumentFromStream(new ByteArrayInputStream(configurationXml.getBytes(StandardCharsets.UTF_8)), isNamespaceAware);
    }

    public static String removeInvalidXmlCharacters(String source) {

        final StringCharacterIterator stringIterator = new StringCharacterIterator(source);
        final StringBuilder stringBuilder = new StringBuilder();


        for (char c = stringIterator.current(); c != CharacterIterator.DONE; c = stringIterator.next()) {
            boolean found = false;
            int codePoint = c;
            // The scan continues after a match; this does not change the outcome, since found is
            // only ever set to true.
            for (final Pair<Integer,Integer> range : FestivalConstants.CDATA_CHARACTERS_RANGES) {
                if (range.getFirst() <= codePoint && codePoint <= range.getSecond()) {
                    found = true;
                }
            }
            if (found)
                stringBuilder.append(c);
        }

        return stringBuilder.toString();

    }
 
    /**
     * Maps a StAX event code to its constant's name; codes not listed, such as ATTRIBUTE or
     * NAMESPACE, yield "".
     */
    public static String convertEventTypeCode(int eventTypeCode) {

        String eventType = "";

        switch(eventTypeCode) {

            case(XMLStreamConstants.START_ELEMENT):
                eventType = "START_ELEMENT";
                break;

            case(XMLStreamConstants.END_ELEMENT):
                eventType = "END_ELEMENT";
                break;

            case(XMLStreamConstants.PROCESSING_INSTRUCTION):
                eventType = "PROCESSING_INSTRUCTION";
                break;

            case(XMLStreamConstants.CHARACTERS):
                eventType = "CHARACTERS";
                break;

            case(XMLStreamConstants.COMMENT):
                eventType = "COMMENT";
                break;

            case(XMLStreamConstants.SPACE):
                eventType = "SPACE";
                break;

            case(XMLStreamConstants.START_DOCUMENT):
                eventType = "START_DOCUMENT";
                break;

            case(XMLStreamConstants.END_DOCUMENT):
                eventType = "END_DOCUMENT";
                break;

            case(XMLStreamConstants.ENTITY_REFERENCE):
                eventType = "ENTITY_REFERENCE";
                break;

            case(XMLStreamConstants.DTD):
                eventType = "DTD";
                break;

            case(XMLStreamConstants.CDATA):
                eventType= "CDATA";
                break;

        }

        return eventType;

    }

    public static void copyToStream(String xmlElementString, XMLStreamWriter out) throws XMLStreamException {

        // Null or empty input writes nothing to the writer.
        if ((null == xmlElementString) || (xmlElementString.length() == 0)) {

            // TODO: Assertion to deal with situation
            return;

        }

        
        XMLInputFactory xif = PlatformXmlFactories.newXmlInputFactory();
        Reader reader = new StringReader(xmlElementString);
        XMLStreamReader in = xif.createXMLStreamReader(reader);
        // nextTag skips the document start, whitespace, comments and processing instructions to
        // reach the first START_ELEMENT, and throws if it meets other text first.
        in.nextTag();
            
        XmlUtils.deepCopyElement(in, out);
        
    }

    /**
     * Precondition: the reader is on a START_ELEMENT. That element and its subtree are written by
     * local name, so prefixes and namespace declarations are not carried over.
     */
    public static void deepCopyElement(XMLStreamReader in, XMLStreamWriter out) throws javax.xml.stream.XMLStreamException {


        String copyStartElementTag = in.getLocalName();
        out.writeStartElement(copyStartElementTag);
        copyAttributes(in, out);
        
        int event;
     	// depth counts elements opened after the first one, and it falls to -1 only at the copied
     	// element's own end tag. For <a><b/>x</a>, <b> makes it 1, </b> makes it 0, x is copied,
     	// and </a> makes it -1, which ends the copy.
     	int depth = 0;

        while ((event = in.next()) != XMLStreamConstants.END_DOCUMENT) {


            switch (event) {

            	case (XMLStreamConstants.START_ELEMENT) :
                    depth += 1;
                    String elemName = in.getLocalName();
                    out.writeStartElement(elemName);             
                    copyAttributes(in, out);
                    break;


               case (XMLStreamConstants.END_ELEMENT) :                

                   depth -= 1;
                   out.writeEndElement();
                   // Returning right after the matching end tag leaves the reader on that
                   // END_ELEMENT, so any following siblings are not copied.
                   if (depth < 0)
                       return;
                   break;


               // Only element, text, CDATA and whitespace events are copied. Comments, processing
               // instructions and entity reference events are skipped without a trace.
               case(  XMLStreamConstants.CHARACTERS) :
               case(  XMLStreamConstants.CDATA) :
               case(  XMLStreamConstants.SPACE):
               
            	    // CDATA content is written as ordinary escaped characters, not as a CDATA
            	    // section.
            	    String text = in.getText();       

            	    out.writeCharacters(text);
                    break;


            }

        }
        
     
    }


    /**
     * Must be called while the reader is on a START_ELEMENT; attributes are written by local name
     * only, dropping any prefix.
     */
    public static void copyAttributes(XMLStreamReader in, XMLStreamWriter out) throws XMLStreamException {
        // get the number of attributes
        int numAttrs = in.getAttributeCount();
        // loop through each attribute
        for (int index = 0; index < numAttrs; index++) {
            // get the name of the attribute
            String name = in.getAttributeName(index).getLocalPart();
            // get the value of the attribute
            String value = in.getAttributeValue(index);
            // write the attribute to the output
            out.writeAttribute(name,value);
        }
    }


    
    /**
     *
     * @param xml The xml as a string.
     * @return The formatted xml or empty string if the original string was null or empty.
     * @throws InternalException If there is an internal error formatting
     */
    public static String getFormattedXml(String xml) {
        // Null or empty input returns "" without parsing.
        if (xml == null || xml.length() == 0) {
            return "";
        }

        // The encoding is taken from the declaration, or UTF-8 if none is found.
        String encoding = getXmlEncoding(xml);
        String encodedXml = null;
        try {
            // The UTF-8 bytes of the string are decoded again under the declared encoding. With
            // UTF-8 this returns the same text, and pure ASCII text is unchanged under any
            // ASCII-compatible encoding. An unknown encoding name ends up as InternalException.
            encodedXml = new String(xml.getBytes(StandardCharsets.UTF_8), encoding);
        } catch (Exception ex) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, ex, new Object[0]);
        }
        // Parsing uses the default, namespace-unaware setting, and its failures surface as
        // ConfigurationException rather than InternalException.
        Document document = XmlUtils.buildDocumentFromString(encodedXml);
        TransformerFactory transformerFactory = PlatformXmlFactories.newTransformerFactory();
        Transformer transformer = PlatformXmlFactories.newTransformer(transformerFactory);
        CharArrayWriter stringWriter = new CharArrayWriter();
        // The output omits the XML declaration and indents nested elements; the indent-amount key
        // sets two spaces per level for transformers that recognize it.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        try {
            transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
        } catch (Exception ex) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, ex, new Object[0]);
        }

        // A CharArrayWriter holds everything in memory, so it needs no flush before toString.
        return stringWriter.toString();
    }

    /**
     * This method will parse out the XML encoding attribute value from the beginning
     * of an XML document. If a specified type of encoding attribute is not included in
     * the XML declaration in the first line of the XML document, this method
     * returns the default encoding "UTF-8"
     *
     * @param xml XML document to be parsed
     * @return The encoding
     */
    private static String getXmlEncoding(String xml) {

        // Looks for the first "<?xml" anywhere in the text, then for the first encoding=" after
        // it, even past the end of the declaration. Only double quotes are recognized, so
        // encoding='…' falls back to UTF-8. For <?xml version="1.0" encoding="ISO-8859-1"?>, the
        // value starts ten chars after the fragment and runs to the next quote, which gives
        // ISO-8859-1.
        String encoding = "UTF-8";
        final String XML_START = "<?xml";
        final String ENCODING_FRAGMENT = "encoding=\"";
        int startXmlIndex = xml.indexOf(XML_START);
        if (startXmlIndex > -1) {
            int startEncodingIndex = xml.indexOf(ENCODING_FRAGMENT, startXmlIndex);
            if (startEncodingIndex > -1) {
                // With no closing quote, indexOf returns -1, and the substring call then throws
                // StringIndexOutOfBoundsException.
                int endEncodingIndex = xml.indexOf("\"", startEncodingIndex + ENCODING_FRAGMENT.length());
                encoding = xml.substring(startEncodingIndex + ENCODING_FRAGMENT.length(), endEncodingIndex);
            }

        }
        return encoding;
    }
}
