/*
 * Converts XHTML, given as a string or a DOM document, into DRML by streaming it through the base
 * transformer with a table that maps each XHTML element either to a fixed DRML element or to one
 * of the inner processor classes. A processor reads the current start tag's attributes, writes its
 * own DRML tags, and calls transformInternal to convert the element's children, so output nesting
 * follows input nesting. The list converters share the list stack and the two depth counters with
 * the list-item converter. This state lives on the instance and carries across calls on it.
 */
package com.torlavex.dwa.web.mvc.util;

import com.torlavex.festival.generalservices.drml.DrmlConstants;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.xmlutil.BaseXmlTransformer;
import com.torlavex.festival.rest.command.context.BasicCommandContext;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;

import java.io.IOException;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

/**
 * Class for converting from XHTML to DRML
 */
public class XhtmlOslcToDrmlConverter extends
		BaseXmlTransformer {

	/**
	 * Nesting depths of open unordered and ordered lists. Each list converter increments its
	 * counter before converting children and decrements it after, so a value above zero on entry
	 * means this list sits inside another list of the same kind.
	 */
	private int unorderedCount = 0;
	private int orderedCount = 0;
	/**
	 * Kinds of the enclosing lists, innermost on top. Ordered lists push the XHTML OL name and
	 * unordered lists push the DRML UNORDEREDLIST name; ListItemToTextConverter compares only
	 * against the latter.
	 */
	private Stack<String> listStack = new Stack<String>();

	/**
	 * Element the base transformer wraps around the converted output.
	 */
	private enum LocalDrmlTags implements ElementTag {
		drml;
	}

	public XhtmlOslcToDrmlConverter() {
		// The translationMap field initializer runs before this constructor body, so the map
		// passed here is already built.
		super.setTranslationMap(translationMap);
		super.setOutputWrapperTag(LocalDrmlTags.drml);
		this.unorderedCount = 0;
		this.orderedCount = 0;

	}

	/**
	 * Read only through getContext, which AToHyperlinkConverter uses to fill the text of the
	 * second link.
	 */
	private CommandContextMap<CommandContextMap.CommandKey, CommandContext> transformContext;

	/**
	 * Entries with a DrmlElement rename the tag and keep its content; entries with a processor
	 * hand the element to that inner class. H1 to H6 each get their own HeadingConverter, which
	 * has no fields, so the separate instances act the same.
	 */
	private ElementTranslationMap translationMap = new ElementTranslationMap(
			new ElementTranslation[] {

			new ElementTranslation(XhtmlConstants.XhtmlElement.B, DrmlConstants.DrmlElement.STRONG),
					new ElementTranslation(XhtmlConstants.XhtmlElement.H1, new HeadingConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.H2, new HeadingConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.H3, new HeadingConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.H4, new HeadingConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.H5, new HeadingConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.H6, new HeadingConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.P, new ParagraphConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.BR, DrmlConstants.DrmlElement.LINEBREAK, true),
					new ElementTranslation(XhtmlConstants.XhtmlElement.STRIKE, DrmlConstants.DrmlElement.STRIKETHRU),
					new ElementTranslation(XhtmlConstants.XhtmlElement.DEL, DrmlConstants.DrmlElement.STRIKETHRU),
					new ElementTranslation(XhtmlConstants.XhtmlElement.U, DrmlConstants.DrmlElement.UNDERLINE),
					new ElementTranslation(XhtmlConstants.XhtmlElement.BLOCKQUOTE, DrmlConstants.DrmlElement.BLOCKQUOTE),
					new ElementTranslation(XhtmlConstants.XhtmlElement.UL, new UnorderedListToTextConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.OL, new OrderedListToTextConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.LI, new ListItemToTextConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.SUP, DrmlConstants.DrmlElement.SUPERSCRIPT),
					new ElementTranslation(XhtmlConstants.XhtmlElement.SUB, DrmlConstants.DrmlElement.SUBSCRIPT),
					new ElementTranslation(XhtmlConstants.XhtmlElement.I, DrmlConstants.DrmlElement.EMPHASIS),
					new ElementTranslation(XhtmlConstants.XhtmlElement.IMG, new ImageToAttachmentConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.A, new AToHyperlinkConverter()),
					new ElementTranslation(XhtmlConstants.XhtmlElement.DIV, DrmlConstants.DrmlElement.DIV),
					new ElementTranslation(XhtmlConstants.XhtmlElement.TABLE, DrmlConstants.DrmlElement.TABLE),
					new ElementTranslation(XhtmlConstants.XhtmlElement.TABLE_CELL, DrmlConstants.DrmlElement.TABLE_CELL),
					new ElementTranslation(XhtmlConstants.XhtmlElement.TABLE_ROW, DrmlConstants.DrmlElement.TABLE_ROW),
					new ElementTranslation(XhtmlConstants.XhtmlElement.SPAN, (ElementTag) null) });

	private CommandContextMap<CommandContextMap.CommandKey, CommandContext> getContext() {
		return transformContext;
	}

	/**
	 * Every XHTML whitespace marker in the input is replaced by the DRML one before parsing, and
	 * the result is wrapped as a DrmlValue. The Document overload does neither.
	 */
	public DrmlValue transform(String html) {
		html = StringUtils.replace(html, XhtmlConstants.XhtmlElement.WHITESPACE.toString(),
				DrmlConstants.DrmlElement.WHITESPACE.toString());
		String drmlStr = this.transformInternal(html);
		DrmlValue drml = new DrmlValueImpl(drmlStr);
		return drml;
	}

	/**
	 * Wraps the checked XMLStreamException and IOException in InternalException and returns the
	 * DRML as a plain string.
	 */
	public String transform(Document domDocument) {
		try {
			String drmlStr = this.transformInternal(domDocument);
			return drmlStr;
		} catch (XMLStreamException xmlse) {
			throw new InternalException(xmlse);
		} catch (IOException ioe) {
			throw new InternalException(ioe);
		}
	}

	/**
	 * %1s sets a minimum width of one, so "abc" gives "(abc)", an empty string gives "( )", and
	 * null gives "(null)".
	 */
	private static final String MOST_RECENT_LINK_FORMAT = "(%1s)";

	/**
	 * Every heading level gives the same output: its content in STRONG followed by a line break,
	 * so the level itself is not kept.
	 */
	private class HeadingConverter implements ElementProcessor {
		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {
			out.writeStartElement(DrmlConstants.DrmlElement.STRONG.toString());
			transformInternal(in, out);
			out.writeEndElement();
			out.writeEmptyElement(DrmlConstants.DrmlElement.LINEBREAK.toString());
		}
	}

	private class AToHyperlinkConverter implements ElementProcessor {

		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {
			String isTitleString = in.getAttributeValue(null, XhtmlConstants.XhtmlAttribute.TITLE.toString());
			boolean isTitle = false;
			if (isTitleString != null && isTitleString.equals("true"))
				isTitle = true;
			String hyperlinkRef = in.getAttributeValue(null, XhtmlConstants.XhtmlAttribute.HREF.toString());
			if (hyperlinkRef == null) {
				// An anchor without href is no link, so only its content is kept.
				transformInternal(in, out);
				return;
			}
			out.writeStartElement(DrmlConstants.DrmlElement.HYPERLINK.toString());
			out.writeAttribute(DrmlConstants.DrmlAttribute.HREF.toString(), hyperlinkRef);

			transformInternal(in, out);
			out.writeEndElement();
			// A link carrying title="true" (an exact, case-sensitive match) is followed by a
			// second link to the same address with any query string cut off. Its text comes from
			// the DOCUMENT_BASIC context entry, formatted by MOST_RECENT_LINK_FORMAT.
			// Without a context (nothing in this class assigns transformContext) only the link
			// itself is written.
			if (isTitle && getContext() != null) {
				// This depends on transformContext holding a BasicCommandContext under
				// DOCUMENT_BASIC.
				BasicCommandContext result = (BasicCommandContext) getContext()
						.get(CommandContextMap.CommandKey.DOCUMENT_BASIC);
				String recentUrl = hyperlinkRef;
				// Only a question mark after the first character cuts the address. For "a/b?x=1",
				// index 3 gives "a/b"; a leading question mark leaves the whole address unchanged.
				int queryLocation = hyperlinkRef.indexOf("?");
				if (queryLocation > 0) {
					recentUrl = hyperlinkRef.substring(0, queryLocation);
				}
				// A plain-text dash separates the two links, and a line break follows the second
				// link.
				out.writeCharacters("-");
				out.writeStartElement(DrmlConstants.DrmlElement.HYPERLINK.toString());
				out.writeAttribute(DrmlConstants.DrmlAttribute.HREF.toString(), recentUrl);
				out.writeCharacters(String.format(MOST_RECENT_LINK_FORMAT,
						result.getRecentLinkString()));
				out.writeEndElement();
				out.writeEmptyElement(DrmlConstants.DrmlElement.LINEBREAK.toString());
			}
		}
	}

	private class ImageToAttachmentConverter implements ElementProcessor {
		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {

			// With no src attribute nothing is written, and the element is consumed up to its end
			// tag so none of its content reaches the output.
			String attachmentRef = in.getAttributeValue(null, XhtmlConstants.XhtmlAttribute.SRC.toString());
			if (attachmentRef == null) {
				if (LogSystem.isDebugEnabled(this.getClass()))
					LogSystem
							.debug(this.getClass(),
									"Ignoring DRML Attachment - missing src attribute.");
				skipToCloseOfElement(in, XhtmlConstants.XhtmlElement.IMG.toString());
				return;
			}
			out.writeStartElement(DrmlConstants.DrmlElement.RESOURCE.toString());
			// SOURCE and STATEVERIFIER come from query parameters of the src URL named like the
			// SRC and SV attributes. TYPE, HEIGHT and WIDTH are copied from the img attributes.
			// Each value is written only when it is non-null.
			String sourceUrn = UriUtils.extractParamFromUrl(attachmentRef,
					XhtmlConstants.XhtmlAttribute.SRC.toString());
			if (sourceUrn != null)
				out.writeAttribute(DrmlConstants.DrmlAttribute.SOURCE.toString(), sourceUrn);
			String type = in.getAttributeValue(null, XhtmlConstants.XhtmlAttribute.TYPE.toString());
			if (type != null) {
				out.writeAttribute(DrmlConstants.DrmlAttribute.TYPE.toString(), type);
			}
			String sv = UriUtils.extractParamFromUrl(attachmentRef,
					XhtmlConstants.XhtmlAttribute.SV.toString());
			if (sv != null)
				out.writeAttribute(DrmlConstants.DrmlAttribute.STATEVERIFIER.toString(), sv);

			String height = in.getAttributeValue(null, XhtmlConstants.XhtmlAttribute.HEIGHT.toString());
			if (height != null) {
				out.writeAttribute(DrmlConstants.DrmlAttribute.HEIGHT.toString(), height);
			}

			String width = in.getAttributeValue(null, XhtmlConstants.XhtmlAttribute.WIDTH.toString());
			if (width != null) {
				out.writeAttribute(DrmlConstants.DrmlAttribute.WIDTH.toString(), width);
			}
			out.writeEndElement();
			// RESOURCE is already closed, so anything inside the img element is skipped instead of
			// converted.
			skipToCloseOfElement(in, XhtmlConstants.XhtmlElement.IMG.toString());
		}
	}

	private class ParagraphConverter implements ElementProcessor {

		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {

			String embeddedParagraphSrc = null;
			// The first attribute whose local name matches src wins, and its namespace is not
			// checked.
			for (int i = 0; i < in.getAttributeCount(); i++) {
				if (in.getAttributeLocalName(i).equals(XhtmlConstants.XhtmlAttribute.SRC.toString())) {
					embeddedParagraphSrc = in.getAttributeValue(i);
					break;
				}
			}

			// A paragraph with src becomes a HYPERLINK to that address, with the paragraph's
			// content as the link text.
			if (null != embeddedParagraphSrc) {
				out.writeStartElement(DrmlConstants.DrmlElement.HYPERLINK.toString());
				out.writeAttribute(DrmlConstants.DrmlAttribute.HREF.toString(),
						embeddedParagraphSrc);
			} else
				out.writeStartElement(DrmlConstants.DrmlElement.PARAGRAPH.toString());

			transformInternal(in, out);
			out.writeEndElement();
		}
	}

	private class OrderedListToTextConverter implements ElementProcessor {
		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {

			// No DRML list element is written for an ordered list. Only nested ordered lists are
			// indented with BLOCKQUOTE: an outer list sees 0 and is not wrapped, while an inner
			// list sees 1, opens the quote, counts to 2 and back to 1, then closes it.
			listStack.push(XhtmlConstants.XhtmlElement.OL.toString());
			if (orderedCount > 0) {
				out.writeStartElement(DrmlConstants.DrmlElement.BLOCKQUOTE.toString());
			}
			orderedCount++;
			XhtmlOslcToDrmlConverter.this.transformInternal(in, out);
			orderedCount--;
			// After the decrement the counter is back to its value on entry, so this test matches
			// the one that opened the quote and the tags stay balanced.
			if (orderedCount > 0) {
				out.writeEndElement();
			}
			listStack.pop();
		}
	}

	/**
	 * Mirrors the ordered converter with its own counter, so an unordered list inside an ordered
	 * one is not wrapped.
	 */
	private class UnorderedListToTextConverter implements ElementProcessor {
		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {
			listStack.push(DrmlConstants.DrmlElement.UNORDEREDLIST.toString());
			if (unorderedCount > 0) {
				out.writeStartElement(DrmlConstants.DrmlElement.BLOCKQUOTE.toString());
			}
			unorderedCount++;
			XhtmlOslcToDrmlConverter.this.transformInternal(in, out);
			unorderedCount--;
			if (unorderedCount > 0) {
				out.writeEndElement();
			}
			listStack.pop();
		}
	}

	private class ListItemToTextConverter implements ElementProcessor {

		public void transformElement(XMLStreamReader in, XMLStreamWriter out)
				throws XMLStreamException {
			// Under an unordered list, each item gets its own UNORDEREDLIST and LISTENTRY pair.
			// Under an ordered list, or outside any list, only the content passes through, with no
			// numbering.
			if (listStack.size() > 0
					&& listStack.peek().equals(DrmlConstants.DrmlElement.UNORDEREDLIST.toString())) {
				out.writeStartElement(DrmlConstants.DrmlElement.UNORDEREDLIST.toString());
				out.writeStartElement(DrmlConstants.DrmlElement.LISTENTRY.toString());
			}
			XhtmlOslcToDrmlConverter.this.transformInternal(in, out);
			// Lists nested in the item push and pop their own entries, so the top of the stack
			// matches its value on entry and these two end tags close the two opened above.
			if (listStack.size() > 0
					&& listStack.peek().equals(DrmlConstants.DrmlElement.UNORDEREDLIST.toString())) {
				out.writeEndElement();
				out.writeEndElement();
			}
		}
	}
}
