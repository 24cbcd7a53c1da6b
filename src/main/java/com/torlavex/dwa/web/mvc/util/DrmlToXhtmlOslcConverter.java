/*
 * Converts a DRML value into an XHTML string for OSLC output, using the base transformer with a
 * table that maps DRML element names to XHTML ones. Resources and hyperlinks go to inner
 * processors instead of a plain rename. The context given to the constructor supplies the
 * suppression flags, the attachment URL parts and the current object. The processors read that
 * context only while a transform runs. stripDivTags can then remove the outer div that the
 * constructor asks the base transformer to wrap around the output.
 */
package com.torlavex.dwa.web.mvc.util;

import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An OSLC rich-text to XHTML converter that replicates the DRML to HTML conversion.
 */
public class DrmlToXhtmlOslcConverter extends BaseXmlTransformer {
	/**
	 * Field initializers run before the constructor body, so this map is complete when the
	 * constructor hands it to setTranslationMap. The processors are inner classes, so they can
	 * reach conversionContext later. A null tag for the internal wrapper drops that element and
	 * copies only its contents.
	 */
	private BaseXmlTransformer.ElementTranslationMap translationMap = new BaseXmlTransformer.ElementTranslationMap(
			new BaseXmlTransformer.ElementTranslation[] {
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.STRONG,
							XhtmlConstants.XhtmlElement.B),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.PARAGRAPH,
							XhtmlConstants.XhtmlElement.P),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.LINEBREAK,
							XhtmlConstants.XhtmlElement.BR, true),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.STRIKETHRU,
							XhtmlConstants.XhtmlElement.STRIKE),
							
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.UNDERLINE,
							XhtmlConstants.XhtmlElement.U),
							
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.BLOCKQUOTE,
							XhtmlConstants.XhtmlElement.BLOCKQUOTE),
							
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.UNORDEREDLIST,
							XhtmlConstants.XhtmlElement.UL),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.LISTENTRY,
							XhtmlConstants.XhtmlElement.LI),
							
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.SUPERSCRIPT,
							XhtmlConstants.XhtmlElement.SUP),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.SUBSCRIPT,
							XhtmlConstants.XhtmlElement.SUB),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.EMPHASIS,
							XhtmlConstants.XhtmlElement.I),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.DIV,
							XhtmlConstants.XhtmlElement.DIV),
							
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.TABLE,
							XhtmlConstants.XhtmlElement.TABLE),
							
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.TABLE_CELL,
							XhtmlConstants.XhtmlElement.TABLE_CELL),
							
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.TABLE_ROW,
							XhtmlConstants.XhtmlElement.TABLE_ROW),
							
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.RESOURCE,
							new ResourceElementProcessor()),
							
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.HYPERLINK,
							new HyperlinkElementProcessor()),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER,
							(BaseXmlTransformer.ElementTag) null) });

	/**
	 * Read by ResourceElementProcessor on every resource element, so it must stay set for the life
	 * of the converter.
	 */
	private final DrmlToXhtmlContext conversionContext;

	/**
	 * The context must not be null: the markup suppression flag is read from it here, once, so
	 * later changes to the context's flag do not affect this converter.
	 */
	public DrmlToXhtmlOslcConverter(final DrmlToXhtmlContext conversionContext) {
		super.setTranslationMap(translationMap);
		super.setOutputWrapperTag(XhtmlConstants.XhtmlElement.DIV);
		super.setXHTMLCharacterHandling(false);
		this.conversionContext = conversionContext;
		super.suppressAllMarkup= conversionContext.isSuppressAllMarkup();
	}

	/**
	 * Wrapping gives the parser a single root even when the fragment is bare text or several
	 * siblings, for example "<p>a</p><p>b</p>"; the wrapper itself is dropped by the map.
	 */
	public String transform(DrmlValue drml) {
		// The drml fragment is wrapped in an internal tag which will be removed by the transformer
		String drmlStr = '<'
				+ DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString()
				+ '>' + drml.toString() + "</"
				+ DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER.toString()
				+ '>';
		String htmlStr = transformInternal(drmlStr);

		return htmlStr;
	}
	/**
	 * Removes the root div tag if it wraps the whole value.
	 * 
	 * @param valueToStrip the value to strip
	 * @return the value without the root div tag
	 */
	public String stripDivTags(String valueToStrip) {
		String strippedValue = valueToStrip;
		
		// The value is stripped only when it starts with a bare "<div>" (no attributes) and its
		// last "</div>" is its final six characters.
		final int firstIndex = valueToStrip.indexOf("<div>");
		final int lastIndex = valueToStrip.lastIndexOf("</div>");
		// "</div".length() - 1 plus the length gives length - 6, the start of a trailing "</div>":
		// for "<div>x</div>" (length 12) both values are 6, so the result is "x".
		final int endOfString = valueToStrip.length() - "</div".length() - 1;
		if(firstIndex == 0 && lastIndex == endOfString) {
			strippedValue = valueToStrip.substring("<div>".length(), lastIndex);
		}
		return strippedValue;
	}

	private class ResourceElementProcessor implements
			BaseXmlTransformer.ElementProcessor {

		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {
			// With attachments suppressed, the whole resource element and its content are consumed
			// and nothing is written for it.
			if (DrmlToXhtmlOslcConverter.this.conversionContext
					.isSuppressAttachments()) {
				skipToCloseOfElement(in,
						DrmlConstants.DrmlElement.RESOURCE.toString());
				return;
			}
			
			String src = in.getAttributeValue(null,
					DrmlConstants.DrmlAttribute.SOURCE.toString());
			String type = in.getAttributeValue(null,
					DrmlConstants.DrmlAttribute.TYPE.toString());
			String stateVerifier = in.getAttributeValue(null,
					DrmlConstants.DrmlAttribute.STATEVERIFIER.toString());
			final String height = in.getAttributeValue(null,
					DrmlConstants.DrmlAttribute.HEIGHT.toString());
			final String width = in.getAttributeValue(null,
					DrmlConstants.DrmlAttribute.WIDTH.toString());
			// Only the source attribute is required; a missing type, state verifier, height or
			// width does not drop the element.
			if (src == null) {
				// treat missing state or attributes as if the element wasn't
				// there at all
				LogSystem
						.info(this.getClass(),
								"Ignoring DRML Attachment - missing attribute: {0}, {1}, {2}",
								src, type, stateVerifier);
				assert false : "Missing attribute in DRML attribute";
				skipToCloseOfElement(in,
						DrmlConstants.DrmlElement.RESOURCE.toString());
				return;
			}
			// Use defaults for a missing 'type' and 'stateverifier'
			type = (type != null && type.length() != 0) ? type : "image/png";
			stateVerifier = (stateVerifier != null && stateVerifier.length() != 0) ? stateVerifier : "123";

			// Build the attachment image URL
			final StringBuilder encodedUrl = new StringBuilder();
			// The URL is the context path, then the attachment path, then a query with the
			// variant, object GUID, source and state verifier in that order; none of the values
			// pass through any encoding step here.
			encodedUrl
								.append(conversionContext.getAttachmentApplicationContextPath())
								.append(conversionContext.getAttachmentPath())
								.append('?')
								.append(XhtmlConstants.XhtmlQueryParameter.VARIANT).append('=')
											.append(AttachmentVariant.IMAGE)
								.append('&')
								.append(XhtmlConstants.XhtmlQueryParameter.OBJECTGUID).append('=')
											.append(conversionContext.getCurrentObject())
								.append('&')
								.append(XhtmlConstants.XhtmlQueryParameter.SOURCE).append('=')
											.append(src) // this should -NOT- be url-encoded
								.append('&')
								.append(XhtmlConstants.XhtmlQueryParameter.STATEVERIFIER).append('=')
											.append(stateVerifier);
							

			// Write out the img tag with src attribute
			out.writeStartElement(XhtmlConstants.XhtmlElement.IMG.toString());
			// The type is written beside src, so it is always present thanks to the default above.
			out.writeAttribute(XhtmlConstants.XhtmlAttribute.SRC.toString(),
					  encodedUrl.toString());
			out.writeAttribute(XhtmlConstants.XhtmlAttribute.TYPE.toString(),
					type);

			// height and width are copied as is, and each is written only when the DRML resource
			// carries that attribute.
			if (height != null) {
				out.writeAttribute(XhtmlConstants.XhtmlAttribute.HEIGHT.toString(),
						height);
			}
			if (width != null) {
				out.writeAttribute(XhtmlConstants.XhtmlAttribute.WIDTH.toString(),
						width);
			}

			// Alt and title both carry the raw source value, since this converter keeps no text
			// from the resource body.
			out
					.writeAttribute(XhtmlConstants.XhtmlAttribute.ALT
							.toString(), src);
			out
					.writeAttribute(XhtmlConstants.XhtmlAttribute.TITLE
							.toString(), src);
			out.writeEndElement();

			// Consuming the rest of the element here means its children never reach the output,
			// and the base transformer resumes after the resource's end tag.
			skipToCloseOfElement(in,
					DrmlConstants.DrmlElement.RESOURCE.toString());
		}

	}

	private static final String TARGET_VALUE_NEW_WINDOW = "_blank";

	private static boolean isScriptHref(final String href) {
		final int colon = href.indexOf(':');
		if (colon < 0) {
			return false;
		}
		final StringBuilder scheme = new StringBuilder();
		for (int i = 0; i < colon; i++) {
			final char c = href.charAt(i);
			if (c > ' ') {
				scheme.append(c);
			}
		}
		return "javascript".equalsIgnoreCase(scheme.toString());
	}

	private class HyperlinkElementProcessor implements
			BaseXmlTransformer.ElementProcessor {

		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {

			String href = in.getAttributeValue(null,
					DrmlConstants.DrmlAttribute.HREF.toString());
			// A missing href drops the element together with its content; the assert fires only
			// when assertions are enabled, and then only after logging.
			if (null == href) {
				// treat a missing HREF attribute as if the element wasn't there
				// at all
				LogSystem.info(this.getClass(),
						"Ignoring DRML Hyperlink - missing href attribute");
				assert false : "Missing attribute in DRML element";
				skipToCloseOfElement(in,
						DrmlConstants.DrmlElement.HYPERLINK.toString());
				return;
			}
			// For a script href no a element is written, but the link's content is still
			// transformed in place.
			if (isScriptHref(href)) {
				// keep the content of the hyperlink but do not link to a script
				LogSystem.info(this.getClass(),
						"Ignoring DRML Hyperlink - unsupported href scheme");
				transformInternal(in, out);
				return;
			}

			// Write out the hyperlink tag with the href attribute
			out.writeStartElement(XhtmlConstants.XhtmlElement.A.toString());
			out.writeAttribute(XhtmlConstants.XhtmlAttribute.HREF.toString(),
					href);
			// Last but not least we write out the target so the hyperlink opens
			// up in a new window
			out.writeAttribute(
					XhtmlConstants.XhtmlAttribute.TARGET.toString(),
					TARGET_VALUE_NEW_WINDOW);

			// Transform the content of the hyperlink
			transformInternal(in, out);

			out.writeEndElement();
		}
	}
}
