package com.torlavex.dwa.web.mvc.util;

import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;
import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Converts DRML to HTML for consumption by the dwaRichTextEdit.
 * Uses BaseXmlTransformer to handle the bulk of the work.
 */
public class DrmlToHtmlTextEditorConverter extends BaseXmlTransformer {
	/**
	 * Maps each DRML element to its editor HTML tag or to a processor. The wrapper entry maps to a
	 * null tag, so only its contents are copied. This is what lets transform() add a wrapper that
	 * never shows up in the output.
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
							DrmlConstants.DrmlElement.TABLE,
							XhtmlConstants.XhtmlElement.TABLE),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.TABLE_ROW,
							XhtmlConstants.XhtmlElement.TABLE_ROW),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.TABLE_CELL,
							XhtmlConstants.XhtmlElement.TABLE_CELL),
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.DIV,
							XhtmlConstants.XhtmlElement.DIV),
					// Use a processor to handle resource (insert some placeholder HTML in its place)
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.RESOURCE,
							new ResourceElementProcessor()),
					// Use a processor to handle hyperlinks (tell the HTML to open with a new window when the link is clicked)
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.HYPERLINK,
							new HyperlinkElementProcessor()),
					// Ignore anything containing the internal DRML wrapper - just copy its contents
					new BaseXmlTransformer.ElementTranslation(
							DrmlConstants.DrmlElement.INTERNAL_DRML_WRAPPER,
							(BaseXmlTransformer.ElementTag) null) });

	private final String requestContextPath;

	/**
	 * Configures the base transformer before any transform call: translation map, a div wrapper
	 * around the output, and XHTML character handling. The context path is kept for building the
	 * placeholder image URL.
	 */
	public DrmlToHtmlTextEditorConverter(final String requestContextPath) {
		super.setTranslationMap(translationMap);
		super.setOutputWrapperTag(XhtmlConstants.XhtmlElement.DIV);
		super.setXHTMLCharacterHandling();
		this.requestContextPath = requestContextPath;
	}

	/**
	 * Wraps the fragment in the internal wrapper element so a fragment with several top-level
	 * nodes, or plain text, still parses as one XML document. The wrapper's translation drops the
	 * tag itself, so the result is the converted content inside the configured div.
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
	 * Replaces a DRML resource with a placeholder img. The resource text and the full DRML markup
	 * of the resource are kept in attributes, so the editor can show them and the resource can be
	 * restored later.
	 */
	private class ResourceElementProcessor implements
			BaseXmlTransformer.ElementProcessor {

		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {
			// Write out the placeholder for the image tag
			out.writeStartElement(XhtmlConstants.XhtmlElement.IMG.toString());

			// Write out the URL of the placeholder image

			String imageLocation = requestContextPath
					+ "/festival/resources/images/editimageplaceholder.gif";
			out.writeAttribute(XhtmlConstants.XhtmlAttribute.SRC.toString(),
					imageLocation);

			// Read ahead through the resource element and keep its text and
			// the original DRML fragment as attributes of the placeholder
			addPlaceholderImageAttributes(in, out);

			// Closes the img. The reader is already positioned on the resource's end element, so
			// the base transformer carries on after it.
			out.writeEndElement();
		}

	}

	/**
	 * Expects the reader to be on the START_ELEMENT of the element being replaced. It reads
	 * through to that element's matching END_ELEMENT and writes alt, title and the DRML fragment
	 * preserver attribute onto the element that is open on out. It copies whatever tag name is
	 * being read, so a different or new element name is preserved as written.
	 */
	private static void addPlaceholderImageAttributes(XMLStreamReader in, XMLStreamWriter out) throws XMLStreamException {
		String transformingElementTag = in.getLocalName();

		String resourceUrn = in.getAttributeValue(null,
				DrmlConstants.DrmlAttribute.HREF.toString());
		// An empty href is treated the same as a missing one. The source attribute is used
		// instead, and the URN is never null after this block.
		if (null == resourceUrn || resourceUrn.length() == 0) {
			// Then source maybe set instead, and in that case use this value
			resourceUrn = in.getAttributeValue(null,
					DrmlConstants.DrmlAttribute.SOURCE.toString());
			if (null == resourceUrn) {
				// Make sure this is at least an empty string
				resourceUrn = "";
			}
		}

		StringBuilder plainTextCollector = new StringBuilder();
		// The content, including its elements, is also copied into a
		// separate XML stream
		XMLOutputFactory outputFactory = PlatformXmlFactories.newXmlOutputFactory();
		StringWriter xmlCollector = new StringWriter();
		XMLStreamWriter xmlWriter = outputFactory
				.createXMLStreamWriter(xmlCollector);
		// Write out the starting of this element, so its stashable, interesting
		// thing is
		// we write out the tag name of whatever we are parsing, so if it is neat_teh_future_tag
		// it writes that out, which means its future stash-able :)
		xmlWriter.writeStartElement(transformingElementTag);
		XmlUtils.copyAttributes(in, xmlWriter);

		// Depth counts only open child elements. An END_ELEMENT seen at depth 0 is the end tag of
		// the element being read, and that stops the loop.
		int depth = 0;
		boolean done = false;
		while (!done) {
			int event = in.next();
			// Guards against input that ends before the matching end tag, so the loop cannot run
			// past the document.
			if (event == XMLStreamConstants.END_DOCUMENT) {
				break;
			}
			switch (event) {
			case XMLStreamConstants.START_ELEMENT: {
				depth++;
				final String elemName = in.getLocalName();
				xmlWriter.writeStartElement(elemName);
				// Copy all the attributes of the child node as well
				XmlUtils.copyAttributes(in, xmlWriter);
				break;
			}
			case XMLStreamConstants.END_ELEMENT: {
				if (depth <= 0) {
					done = true;
				} else {
					depth--;
					xmlWriter.writeEndElement();
				}
				break;
			}
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.SPACE:
				// Text goes to both outputs: the plain text used for alt and title, and the XML
				// copy used for the preserved fragment. Comments and processing instructions fall
				// to the default case and are dropped from both.
				final String text = in.getText();
				plainTextCollector.append(text);
				xmlWriter.writeCharacters(text);
				break;
			default:
				// Do nothing - ignore other info
				break;
			}
		}

		// Separate the text and the resource URN with a colon
		if (plainTextCollector.length() > 0 && resourceUrn.length() > 0) {
			plainTextCollector.append(" ").append(":").append(" ");
		}
		plainTextCollector.append(resourceUrn);
		// End the element of this we are reading in
		xmlWriter.writeEndElement();

		String plainText = plainTextCollector.toString();
		// The writer must be flushed and closed before the StringWriter is read, or buffered
		// output could be missing from the preserved fragment.
		xmlWriter.flush();
		xmlWriter.close();
		String xmlText = xmlCollector.toString();
		
		out.writeAttribute(XhtmlConstants.XhtmlAttribute.ALT.toString(),
				plainText);
		out.writeAttribute(XhtmlConstants.XhtmlAttribute.TITLE.toString(),
				plainText);

		out.writeAttribute(
				XhtmlConstants.XhtmlAttribute.DRML_FRAGMENT_PRESERVER
						.toString(), xmlText);
	}
	
	private static final String TARGET_VALUE_NEW_WINDOW = "_blank";

	/**
	 * Reports whether the text before the first colon equals "javascript", ignoring case. Every
	 * character at or below a space is dropped before the compare, so " Java Script:x" counts as a
	 * match. An href with no colon is never a script href.
	 */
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
			// The hyperlink and all its content are dropped. The assert flags this only when
			// assertions are enabled. Otherwise the element is just logged and skipped.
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
			// For a script href no a element is written. The link's content is still transformed
			// and output as ordinary text and markup.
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

	/**
	 * Sets the base transformer's suppressAllMarkup flag directly, and can be called after
	 * construction.
	 */
	public void setSuppressAllMarkup(boolean isSuppressAllMarkup) {
		super.suppressAllMarkup = isSuppressAllMarkup;
	}
}
