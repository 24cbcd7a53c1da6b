package com.torlavex.dwa.web.mvc.util;

import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlConstants.DrmlElement;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/*
 * This is a translator of HTML to plain text, using BaseXmlTransformer. All known tags are removed and no markup
 * is written to the output.
 */
public class HtmlToPlainTextConverter extends BaseXmlTransformer {
    /**
     * Every element listed here has its tag dropped while its content still flows through, so text
     * inside links, lists and paragraphs survives. An element not in this map is outside what this
     * class configures and is left to the base class.
     */
    private ElementTranslationMap translationMap = new ElementTranslationMap( new ElementTranslation[] {
        new ElementTranslation( DrmlElement.STRONG, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.PARAGRAPH, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.LINEBREAK, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.STRIKETHRU, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.UNDERLINE, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.BLOCKQUOTE, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.UNORDEREDLIST, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.LISTENTRY, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.SUPERSCRIPT, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.SUBSCRIPT, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.EMPHASIS, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.RESOURCE, new RemoveTagElementProcessor() ),
        new ElementTranslation( DrmlElement.HYPERLINK, new RemoveTagElementProcessor() ),

        // We take out our top level wrapper for stuff in DRML values
        new BaseXmlTransformer.ElementTranslation( DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER, (ElementTag)null )
    } );

    /*
     * The constructor just configures the base class with our data structures
     */
    public HtmlToPlainTextConverter() {
        // The map must be installed before transformInternal runs; the field initializer has
        // already built it by the time the constructor body executes.
        super.setTranslationMap( this.translationMap );
        // With markup suppressed, even the wrapper div added in transform produces no tag in the
        // output.
        super.suppressAllMarkup = true; // Do not manufacture any tags in the output
    }

    /*
     * Perform the conversion as specified by the configuration. The fragment is wrapped in a <div> so it forms a
     * single XML element. See base class.
     */
    public String transform( String htmlFragment ) {
        // An XML reader needs exactly one root element, so a fragment such as "a<p>b</p>c" becomes
        // "<div>a<p>b</p>c</div>". The fragment must still be well-formed XML inside that wrapper,
        // or the transform fails.
        String html = "<div>" + htmlFragment + "</div>";
        String plainText = transformInternal( html );
        return plainText;
    }

    /*
     * This class is the processor that drops an element's tag
     */
    private class RemoveTagElementProcessor implements ElementProcessor {

        /**
         * Writing nothing here removes only the tag; the enclosed content is still handled by the
         * base transformer.
         */
        public void transformElement( XMLStreamReader in, XMLStreamWriter out ) throws XMLStreamException {
            // Nothing is written for the tag itself
        }

    }
}
