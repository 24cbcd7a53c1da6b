/*
 * Converts configuration XML between DOM documents and text. Parsing goes from a file path or a
 * string into buildDocumentFromStream, which uses a non-validating, non-namespace-aware builder;
 * serialising goes from getDomAsString or writeDomToFileLocation through a UTF-8
 * OutputStreamWriter into one transformer step built by PlatformXmlFactories. Checked parser,
 * transformer and I/O failures come out as ConfigurationException, with CONFIGURATION_FORMAT_ERROR
 * for content problems and ERROR_ACCESSING_CONFIGURATION for I/O problems.
 */
package com.torlavex.festival.generalservices.configuration;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Contains common functional XML manipulation methods for the configuration.
 */
public abstract class ConfigurationXmlUtils {

    /**
     * Both flags are applied to the factory in buildDocumentFromStream, so no namespace processing
     * and no DTD or schema validation take place while parsing.
     */
    private static final boolean DOCUMENT_BUILDER_NAMESPACE_AWARE = false;
    private static final boolean DOCUMENT_BUILDER_VALIDATING = false;

    /**
     * The context bean must be a DOM Document; a JXPathContext built over any other bean makes
     * this cast throw ClassCastException.
     */
    public static String getConfigurationAsXmlString( JXPathContext configJxPathContext ) throws UnsupportedEncodingException {
        Document domDocument = (Document) configJxPathContext.getContextBean();
        return getDomAsString( domDocument );

    }

    /**
     * Synchronized on the class, so two callers of this method never write at the same time;
     * FileOutputStream creates the file or truncates an existing one.
     */
    public static synchronized void writeDomToFileLocation( Document document, String location ) {
        try {
            OutputStream fileOutputStream = new FileOutputStream( new File( location ) );
            writeDomToStream( document, fileOutputStream );
            fileOutputStream.close();
            LogSystem.debug( ConfigurationXmlUtils.class, "Wrote DOM to {0}", location );
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException must be caught before IOException, its superclass, or this
            // handler would be unreachable and not compile; the context is the location and a
            // description of FESTIVAL_HOME.
            throw new ConfigurationException( ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, fnfe,
                    new Object[] { location,
                            ( ConfigurationDefinition.FESTIVAL_HOME == null ? "FESTIVAL_HOME is not set " : "FESTIVAL_HOME="
                                    + ConfigurationDefinition.FESTIVAL_HOME ) } );
        } catch (IOException ioex) {
            throw new ConfigurationException( ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, ioex,
                    new Object[] { location,
                            ( ConfigurationDefinition.FESTIVAL_HOME == null ? "FESTIVAL_HOME is not set " : "FESTIVAL_HOME="
                                    + ConfigurationDefinition.FESTIVAL_HOME ) } );
        }
    }

    /**
     * UnsupportedEncodingException is declared because the writer is built from a charset name;
     * every Java platform must support UTF-8.
     */
    private static void writeDomToStream( Document document, OutputStream writeTo )
            throws UnsupportedEncodingException {

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter( writeTo, "UTF-8" );

        ConfigurationXmlUtils.writeDomToStreamWriter( document, outputStreamWriter );

    }

    /**
     * The DOM is encoded to UTF-8 bytes in memory, then decoded with the same charset to give the
     * returned string.
     */
    public static String getDomAsString( Document document ) throws UnsupportedEncodingException {
        ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter( bytesOutputStream, "UTF-8" );

        ConfigurationXmlUtils.writeDomToStreamWriter( document, outputStreamWriter );

        return bytesOutputStream.toString( "UTF-8" );
    }

    private static void writeDomToStreamWriter( Document document, OutputStreamWriter osWriter ) {
        try {
            Transformer transformer = PlatformXmlFactories.newStandardStringOuputTransformer();
            transformer.transform( new DOMSource( document ), new StreamResult( osWriter ) );

        } catch (TransformerException e) {
            // Transformer failures carry no context values, unlike the parse and I/O failures in
            // this class.
            throw new ConfigurationException( ConfigurationException.Reason.CONFIGURATION_FORMAT_ERROR, e );
        }

    }

    /**
     * A new factory is made on each call and both flags are set before newDocumentBuilder, since a
     * builder takes the factory's settings when it is created. The stream is not closed here; the
     * caller owns it.
     */
    public static Document buildDocumentFromStream( InputStream inputStream ) {

        DocumentBuilderFactory dbFactory = PlatformXmlFactories.newDocumentBuilderFactory();
        dbFactory.setNamespaceAware( DOCUMENT_BUILDER_NAMESPACE_AWARE );
        dbFactory.setValidating( DOCUMENT_BUILDER_VALIDATING );
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.parse( inputStream );
            return doc;
        } catch (ParserConfigurationException e) {
            // Both parser setup and malformed XML report the configured file location as context,
            // even when the input came from a string or another stream.
            throw new ConfigurationException( ConfigurationException.Reason.CONFIGURATION_FORMAT_ERROR, e,
                    new Object[] { ( ConfigurationDefinition.FESTIVAL_CONFIGURATION_FILE_LOCATION ) } );
        } catch (SAXException e) {
            throw new ConfigurationException( ConfigurationException.Reason.CONFIGURATION_FORMAT_ERROR, e,
                    new Object[] { ConfigurationDefinition.FESTIVAL_CONFIGURATION_FILE_LOCATION } );
        } catch (IOException ioe) {
            // For read failures the only context value is the FESTIVAL_HOME description, not the
            // location.
            throw new ConfigurationException( ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, ioe,
                    new Object[] { ( ConfigurationDefinition.FESTIVAL_HOME == null ? "FESTIVAL_HOME is not set " : "FESTIVAL_HOME="
                            + ConfigurationDefinition.FESTIVAL_HOME ) } );
        }

    }

    public static Document buildDocumentFromFileLocation( String configFileLocation ) {
        try {
            InputStream inputStream = new FileInputStream( new File( configFileLocation ) );
            Document configDocument = buildDocumentFromStream( inputStream );
            inputStream.close();
            LogSystem.debug( ConfigurationXmlUtils.class, "Read DOM from {0}", configFileLocation );
            return configDocument;
        } catch (FileNotFoundException fnfe) {
            // A missing or unopenable file surfaces here as ERROR_ACCESSING_CONFIGURATION with the
            // path and the FESTIVAL_HOME description as context.
            throw new ConfigurationException( ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, fnfe,
                    new Object[] { configFileLocation,
                            ( ConfigurationDefinition.FESTIVAL_HOME == null ? "FESTIVAL_HOME is not set " : "FESTIVAL_HOME="
                                    + ConfigurationDefinition.FESTIVAL_HOME ) } );
        } catch (IOException ioex) {
            throw new ConfigurationException( ConfigurationException.Reason.ERROR_ACCESSING_CONFIGURATION, ioex,
                    new Object[] { configFileLocation,
                            ( ConfigurationDefinition.FESTIVAL_HOME == null ? "FESTIVAL_HOME is not set " : "FESTIVAL_HOME="
                                    + ConfigurationDefinition.FESTIVAL_HOME ) } );
        }

    }

    public static Document buildDocumentFromString( String xmlDocumentStr ) {

        // The string is encoded as UTF-8 bytes before parsing; a null argument throws
        // NullPointerException from getBytes.
        return buildDocumentFromStream( new ByteArrayInputStream( xmlDocumentStr.getBytes( StandardCharsets.UTF_8 ) ) );
    }
}
