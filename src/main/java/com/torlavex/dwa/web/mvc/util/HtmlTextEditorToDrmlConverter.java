/*
 * Converts HTML from a rich text editor into a DrmlValue. A fixed element translation table given
 * to BaseXmlTransformer maps HTML tags to DRML tags. IMG and A get their own processors, which
 * write output themselves. transform first swaps the XHTML whitespace token for the DRML one, then
 * runs the inherited transformation and wraps the resulting string in a DrmlValueImpl. The
 * constructor installs the table and the drml wrapper tag before any transform call.
 */
package com.torlavex.dwa.web.mvc.util;

import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

public class HtmlTextEditorToDrmlConverter extends BaseXmlTransformer {
	
    /**
     * Instance field initializers run before the constructor body, so this map is already built
     * when the constructor passes it to the superclass.
     */
    private BaseXmlTransformer.ElementTranslationMap translationMap = new ElementTranslationMap(
        new BaseXmlTransformer.ElementTranslation[] {
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.B, DrmlConstants.DrmlElement.STRONG),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.P, DrmlConstants.DrmlElement.PARAGRAPH),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.BR, DrmlConstants.DrmlElement.LINEBREAK, true),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.STRIKE, DrmlConstants.DrmlElement.STRIKETHRU),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.U, DrmlConstants.DrmlElement.UNDERLINE),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.BLOCKQUOTE, DrmlConstants.DrmlElement.BLOCKQUOTE),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.UL, DrmlConstants.DrmlElement.UNORDEREDLIST),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.LI, DrmlConstants.DrmlElement.LISTENTRY),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.SUP, DrmlConstants.DrmlElement.SUPERSCRIPT),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.SUB, DrmlConstants.DrmlElement.SUBSCRIPT),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.I, DrmlConstants.DrmlElement.EMPHASIS),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.TABLE, DrmlConstants.DrmlElement.TABLE),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.TABLE_ROW, DrmlConstants.DrmlElement.TABLE_ROW),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.TABLE_CELL, DrmlConstants.DrmlElement.TABLE_CELL),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.DIV, DrmlConstants.DrmlElement.DIV),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.IMG, new ImageToDrmlTagConverter()),
            new BaseXmlTransformer.ElementTranslation(XhtmlConstants.XhtmlElement.A, new AToHyperlinkConverter())
        }
        );
	
	/**
	 * Its single constant serves only as the output wrapper tag.
	 */
	private enum LocalDrmlTags implements BaseXmlTransformer.ElementTag {drml}

	public HtmlTextEditorToDrmlConverter() {
        // Both setters must run before transform, because transformInternal relies on the map and
        // the wrapper tag set here.
        super.setTranslationMap(this.translationMap);
        super.setOutputWrapperTag(LocalDrmlTags.drml);
	}
	
	public DrmlValue transform(String html) {
		// transform html to drml schema
        html = StringUtils.replace(html, XhtmlConstants.XhtmlElement.WHITESPACE.toString(), DrmlConstants.DrmlElement.WHITESPACE.toString());
        String drmlStr = transformInternal(html);
        DrmlValue drml = new DrmlValueImpl(drmlStr);
        return drml;
	}
	
	// IMG elements carry the original drml fragment in an attribute,
	// which is copied back to the output as is
	private static class ImageToDrmlTagConverter implements ElementProcessor {
		@Override
        public void transformElement(XMLStreamReader in, XMLStreamWriter out) throws XMLStreamException {
			// A null namespace URI makes StAX match the attribute by local name in any namespace.
			// The value holds a DRML fragment that is written into the output.
			String preservedDrml = in.getAttributeValue(null, XhtmlConstants.XhtmlAttribute.DRML_FRAGMENT_PRESERVER.toString());
			XmlUtils.copyToStream(preservedDrml, out);
			// Skips the rest of the IMG element so its content is not translated a second time.
			BaseXmlTransformer.skipToCloseOfElement(in, XhtmlConstants.XhtmlElement.IMG.toString());
		}
	}
	
	/**
	 * Not static, because it calls the enclosing transformer's transformInternal to translate the
	 * anchor's children.
	 */
	private class AToHyperlinkConverter implements ElementProcessor {
        @Override
        public void transformElement(XMLStreamReader in, XMLStreamWriter out) throws XMLStreamException {
        	String hyperlinkRef = in.getAttributeValue(null, XhtmlConstants.XhtmlAttribute.HREF.toString());
        	if (hyperlinkRef == null) {
        		// An anchor without href is no link, so only its content is kept.
        		transformInternal(in, out);
        		return;
        	}
        	out.writeStartElement(DrmlConstants.DrmlElement.HYPERLINK.toString());
        	out.writeAttribute(DrmlConstants.DrmlAttribute.HREF.toString(), hyperlinkRef);
			// Children are written between the hyperlink start and end tags, so nested formatting
			// ends up inside the link.
			transformInternal(in, out);
        	out.writeEndElement(); // end hyperlink
        }
    }
}
