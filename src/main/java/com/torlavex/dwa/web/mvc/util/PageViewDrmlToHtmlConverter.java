package com.torlavex.dwa.web.mvc.util;

import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlConstants.DrmlAttribute;
import com.torlavex.festival.generalservices.drml.DrmlConstants.DrmlElement;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlAttribute;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlElement;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlQueryParameter;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;
import com.torlavex.festival.rmservices.impl.util.RmEscapeUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/*
 * This is a translator from DRML to HTML. The resulting XHTML is written to the stream writer given at construction.
 */
public class PageViewDrmlToHtmlConverter extends BaseXmlTransformer {
  /**
   * Most DRML elements map one-to-one onto an XHTML tag. Resources and hyperlinks need custom
   * processors because their output depends on attributes and on the conversion context.
   */
  private ElementTranslationMap translationMap = new ElementTranslationMap( new ElementTranslation[] {
    new ElementTranslation( DrmlElement.STRONG, XhtmlElement.B ), //
    new ElementTranslation( DrmlElement.PARAGRAPH, XhtmlElement.P ), //
    new ElementTranslation( DrmlElement.LINEBREAK, XhtmlElement.BR, true ), //
    new ElementTranslation( DrmlElement.STRIKETHRU, XhtmlElement.STRIKE ), //
    new ElementTranslation( DrmlElement.UNDERLINE, XhtmlElement.U ), //
    new ElementTranslation( DrmlElement.BLOCKQUOTE, XhtmlElement.BLOCKQUOTE ), //
    new ElementTranslation( DrmlElement.UNORDEREDLIST, XhtmlElement.UL ), //
    new ElementTranslation( DrmlElement.LISTENTRY, XhtmlElement.LI ), //
    new ElementTranslation( DrmlElement.SUPERSCRIPT, XhtmlElement.SUP ), //
    new ElementTranslation( DrmlElement.SUBSCRIPT, XhtmlElement.SUB ), //
    new ElementTranslation( DrmlElement.EMPHASIS, XhtmlElement.I ), //
    new ElementTranslation( DrmlElement.TABLE, XhtmlElement.TABLE ), //
    new ElementTranslation( DrmlElement.TABLE_ROW, XhtmlElement.TABLE_ROW ), //
    new ElementTranslation( DrmlElement.TABLE_CELL, XhtmlElement.TABLE_CELL ), //
    new ElementTranslation( DrmlElement.DIV, XhtmlElement.DIV ), //

    // Special Treatment for Resources
    new ElementTranslation( DrmlElement.RESOURCE, new ResourceElementProcessor() ), //
    new ElementTranslation( DrmlElement.HYPERLINK, new HyperlinkElementProcessor() ), //

    // We take out our top level wrapper for stuff in DRML values
    new BaseXmlTransformer.ElementTranslation( DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER, (ElementTag)null ) } );

  // The writer all output goes to
  private final XMLStreamWriter out;
  private final DrmlToXhtmlContext conversionContext;

  /**
   * The writer and context are held for the converter's lifetime, so one instance serves one
   * output destination.
   */
  public PageViewDrmlToHtmlConverter( XMLStreamWriter out, DrmlToXhtmlContext conversionContext ) {
    super.setTranslationMap( this.translationMap );
    // The DIV wrapper gives the output a single root element even when the DRML holds several
    // top-level elements.
    super.setOutputWrapperTag( XhtmlElement.DIV ); // Wrap the output in a DIV
    super.setXHTMLCharacterHandling();

    this.out = out;
    this.conversionContext = conversionContext;
  }

  /*
   * Convert a DRML value to HTML by reading its XML stream.
   */
  public void transform( DrmlValue value ) throws XMLStreamException {
    XMLStreamReader reader = value.getXmlStream();
    transform( reader );
  }

  /*
   * Convert a DRML stream to HTML, writing to the output writer.
   */
  public void transform( XMLStreamReader in ) throws XMLStreamException {
    // The writer passed in at construction is used here, not one chosen per call.
    transformInternal( in, out ); // Use the writer given at construction
  }

  private class ResourceElementProcessor implements ElementProcessor {

    /**
     * Each exit path must leave the reader at the close of the RESOURCE element, or the
     * surrounding transform would see its content or end tag.
     */
    public void transformElement( XMLStreamReader in, XMLStreamWriter out ) throws XMLStreamException {
      // Honor attachment suppression
      if ( conversionContext.isSuppressAttachments() ) {
        skipToCloseOfElement( in, DrmlElement.RESOURCE.toString() );
        return; // Done
      }

      String src = in.getAttributeValue( null, DrmlAttribute.SOURCE.toString() );
      String type = in.getAttributeValue( null, DrmlAttribute.TYPE.toString() );
      String stateVerifier = in.getAttributeValue( null, DrmlAttribute.STATEVERIFIER.toString() );

      // The image URL cannot be built without a source, so the element is skipped. With assertions
      // enabled, this is an AssertionError rather than a log entry.
      if ( src == null ) {
        LogSystem.info( getClass(), "Ignoring DRML Attachment - missing attribute: {0}, {1}, {2}", new Object[] {
            src, type, stateVerifier } );

        assert ( false ) : "Missing attribute in DRML attribute";

        skipToCloseOfElement( in, DrmlElement.RESOURCE.toString() ); // Skip the element instead of writing broken HTML
        return; // Done
      }

      // Defaults for missing or empty attributes
      type = ( ( type == null ) || ( type.length() == 0 ) ) ? "image/png" : type;
      // A missing or empty verifier falls back to a fixed literal so the query string always has a
      // value.
      stateVerifier = ( ( stateVerifier == null ) || ( stateVerifier.length() == 0 ) ) ? "123" : stateVerifier;

      // Compose the URL for the IMG tag
      StringBuilder imageUrl = new StringBuilder();
      // The URL is context path + attachment path +
      // "?variant=...&objectguid=...&source=...&stateverifier=...", with src URL-encoded as UTF-8.
      // The actual parameter names come from XhtmlQueryParameter.
      imageUrl.append( conversionContext.getAttachmentApplicationContextPath() );
      imageUrl.append( conversionContext.getAttachmentPath() );
      imageUrl.append( '?' );
      imageUrl.append( XhtmlQueryParameter.VARIANT ).append( '=' ).append( AttachmentVariant.IMAGE );
      imageUrl.append( '&' );
      imageUrl.append( XhtmlQueryParameter.OBJECTGUID ).append( '=' ).append(
          conversionContext.getCurrentObject() );
      imageUrl.append( '&' );
      imageUrl.append( XhtmlQueryParameter.SOURCE ).append( '=' ).append( RmEscapeUtils.encodeUrl( src ) );
      imageUrl.append( '&' );
      imageUrl.append( XhtmlQueryParameter.STATEVERIFIER ).append( '=' ).append( stateVerifier );

      // Generate an image tag for the resource
      out.writeStartElement( XhtmlElement.IMG.toString() );
      // The writer escapes the attribute value, so '&' in the URL is written as &amp; in the
      // markup.
      out.writeAttribute( XhtmlAttribute.SRC.toString(), imageUrl.toString() );

      // The image element is empty, so close it
      out.writeEndElement();

      // This is an empty source element, so step on it
      skipToCloseOfElement( in, DrmlElement.RESOURCE.toString() );
    }
  }

  private class HyperlinkElementProcessor implements ElementProcessor {
    private static final String TARGET_VALUE_NEW_WINDOW = "_blank";

    /**
     * Every accepted link opens in a new window because target is always set to _blank.
     */
    public void transformElement( XMLStreamReader in, XMLStreamWriter out ) throws XMLStreamException {
      String href = in.getAttributeValue( null, DrmlAttribute.HREF.toString() );

      // This is a paranoid precaution, but let's make sure we have an href
      if ( null == href ) {
        LogSystem.info( getClass(), "Ignoring DRML Hyperlink - missing href attribute", new Object[0] );

        assert ( false ) : "Missing attribute in DRML element";

        skipToCloseOfElement( in, DrmlElement.HYPERLINK.toString() ); // Skip the element instead of writing broken HTML
        return; // Done
      }

      // Links with a script-executing scheme are rendered as their enclosed content only
      if ( isScriptUrl( href ) ) {
        LogSystem.info( getClass(), "Ignoring DRML Hyperlink href: {0}", new Object[] { href } );
        // The enclosed content is still rendered without an A element, so the link text stays
        // visible.
        transformInternal( in, out );
        return; // Done
      }

      out.writeStartElement( XhtmlElement.A.toString() );

      out.writeAttribute( XhtmlAttribute.HREF.toString(), href );
      out.writeAttribute( XhtmlAttribute.TARGET.toString(), TARGET_VALUE_NEW_WINDOW );

      // Continue processing the enclosed content
      transformInternal( in, out );

      // This closes the A that was opened before the nested transformInternal call, so the nested
      // content ends up inside the link.
      out.writeEndElement(); // A
    }

    /**
     * Control characters and spaces (code points up to ' ') are removed and letters are lowercased
     * before the scheme is compared. For example, " Java\tScript:x" becomes "javascript:x" and is
     * caught.
     */
    private boolean isScriptUrl( String href ) {
      StringBuilder normalized = new StringBuilder();
      for ( int i = 0; i < href.length(); i++ ) {
        char c = href.charAt( i );
        if ( c > ' ' ) {
          normalized.append( Character.toLowerCase( c ) );
        }
      }
      String url = normalized.toString();
      return url.startsWith( "javascript:" ) || url.startsWith( "vbscript:" ) || url.startsWith( "data:" );
    }
  }
}
