/*
 * Builds a ViewDefinitionImpl from an XML view element read through an XmlResultIterator.
 * createViewDefinition copies the view element's own attributes, then walks its children once and
 * hands each VIEW_INFO, COLUMNS or COMPRESSED_NODES child to a private helper that writes into the
 * same ViewDefinitionImpl. Column helpers append one ColumnImpl per COLUMN_INFO element, in
 * document order. Compressed node numbers are turned into object guids scoped by the document guid
 * and gathered into a local list, which is attached read-only once the child walk ends.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.impl.data.ColumnImpl;
import com.torlavex.festival.datamodel.impl.data.ViewDefinitionImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds no fields, so one instance can build any number of view definitions; attribute and element
 * names come from the implemented ErsConstants.
 */
public class ErsViewDefinitionBuilder implements ErsConstants {

	/**
	 * Assumes that viewRI is positioned on the view element
	 */
	public ViewDefinitionImpl createViewDefinition(
			XmlResultIterator viewRI, Guid docGuid) {
		// Each attribute below is set only when present, so any absent attribute keeps whatever
		// value ViewDefinitionImpl starts with.
		ViewDefinitionImpl viewDefinition = new ViewDefinitionImpl();
		
		// With no current element there is nothing to read, and the caller gets an
		// AdapterException with reason VIEW_NOT_AVAILABLE instead of an empty definition.
		if ( viewRI.hasElement() ) {
			// view information retrieved!
			//
			viewRI.assertElement(Element.VIEW);
			
			// extract the attributes
			//
			if ( viewRI.hasAttribute(Attribute.GUID))
				viewDefinition.setViewDefinition(ErsXmlUtils.getMandatoryAttributeGuid(viewRI, Attribute.GUID));
			
			// Only the presence of the attribute matters here; its value is never read, so even a
			// value such as false still marks the view as default.
			if ( viewRI.hasAttribute(Attribute.DEFAULT) )
				viewDefinition.setDefault(true);
			
			if ( viewRI.hasAttribute(Attribute.PARTIAL_LOAD) ){
				viewDefinition.setPartial(viewRI.getAttributeBool(Attribute.PARTIAL_LOAD));
			}
				
			if (viewRI.hasAttribute(Attribute.URL)) {
				String urlString = viewRI.getAttribute(Attribute.URL);
				viewDefinition.setUrl(urlString);
			}

			if (viewRI.hasAttribute(Attribute.URI)) {
				String uriString = viewRI.getAttribute(Attribute.URI);
				viewDefinition.setUri(uriString);
			}
			
			if (viewRI.hasAttribute(Attribute.ACL_RESOURCE_URL)) {
				String aclResourceUrl = viewRI.getAttribute(Attribute.ACL_RESOURCE_URL);
				viewDefinition.setAclResourceUrl(aclResourceUrl);
			}
			
			if (viewRI.hasAttribute(Attribute.ACL_HASH)) {
				String hashString = viewRI.getAttribute(Attribute.ACL_HASH);
				viewDefinition.setAclHash(hashString);
			}
			// set up compressed nodes
			ArrayList<Guid> compressedNodes = new ArrayList<Guid>();

			// The child iterator is advanced at the bottom of every pass, whichever case matched;
			// without that getNext call the loop would never end.
			XmlResultIterator iterator = viewRI.getChildIterator();
			while ( iterator.hasElement() ) {
				// The switch has no default, so child elements other than these three are passed
				// over silently. A second COLUMNS child appends its columns after those of the
				// first.
				switch (Element.getElement(iterator.getElementName())) {

				case VIEW_INFO:
					// initialise the view
					//
					this.initialiseView(iterator, viewDefinition);
					
					break;
					
				case COLUMNS:
					// initialise columns
					//
					this.initialiseColumns(iterator, viewDefinition);
					break;
				
				case COMPRESSED_NODES:
					this.initialiseCompressedNodes(iterator, compressedNodes,docGuid);
					break;
				}
				iterator.getNext();
			}
			
			// The list is wrapped only after the loop has filled it. If no COMPRESSED_NODES child
			// appears, the view gets an empty read-only list.
			viewDefinition.setCompressedNodes(Collections.unmodifiableList(compressedNodes));
			
		} else {
			// view information not retrieved!
			//
			throw new AdapterException(AdapterException.Reason.VIEW_NOT_AVAILABLE);
		}

		return viewDefinition;
	}

	/**
	 * Initialise the view information
	 */
	private void initialiseView(XmlResultIterator viewInfoRI,
			ViewDefinitionImpl viewDefinition) {

		// Name and description are XML-unescaped, so a stored value like A &amp; B becomes A & B.
		// The other string attributes in this method are stored as read.
		if ( viewInfoRI.hasAttribute(Attribute.NAME) ) {
			// view name
			//
			viewDefinition.setViewName(StringEscapeUtils.unescapeXml(viewInfoRI
					.getAttribute(Attribute.NAME)));
		}

		if ( viewInfoRI.hasAttribute(Attribute.DESCRIPTION) ) {
			// view description
			//
			viewDefinition.setViewDescription(StringEscapeUtils.unescapeXml(viewInfoRI
					.getAttribute(Attribute.DESCRIPTION)));
		}

		if ( viewInfoRI.hasAttribute(Attribute.SHOW_SORTED) ) {
			// show sorted
			//
			viewDefinition.setShowSorted(viewInfoRI
					.getAttributeBool(Attribute.SHOW_SORTED));
		}

		if ( viewInfoRI.hasAttribute(Attribute.VISIBILITY) ) {
			// visibility
			//
			viewDefinition.setVisibility(viewInfoRI
					.getAttribute(Attribute.VISIBILITY));
		}

		if ( viewInfoRI.hasAttribute(Attribute.SHOW_FILTERED) ) {
			// show filtered
			//
			viewDefinition
					.setShowFiltered(viewInfoRI
							.getAttributeBool(Attribute.SHOW_FILTERED));
		}

		if ( viewInfoRI.hasAttribute(Attribute.SHOW_GRAPHICS_LINKS )) {
			// show graphics links
			//
			viewDefinition
					.setShowGraphicsLinks(viewInfoRI
							.getAttributeBool(Attribute.SHOW_GRAPHICS_LINKS));
		}

		if ( viewInfoRI.hasAttribute(Attribute.SHOW_SORTED_SETTING) ) {
			// show sorted setting
			//
			viewDefinition.setShowSorted_Setting(viewInfoRI
					.getAttributeBool(Attribute.SHOW_SORTED_SETTING));
		}

		if ( viewInfoRI.hasAttribute(Attribute.SHOW_DOC_EXPLORER_LINKS)) {
			// show doc explorer links
			//
			viewDefinition.setShowDocExplorerLinks(viewInfoRI
					.getAttributeBool(Attribute.SHOW_DOC_EXPLORER_LINKS));
		}

		if ( viewInfoRI.hasAttribute(Attribute.SHOW_FILTERED_SETTING) ) {
			viewDefinition.setShowFiltered_Setting(viewInfoRI
					.getAttributeBool(Attribute.SHOW_FILTERED_SETTING));
		}

		if ( viewInfoRI.hasAttribute(Attribute.SHOW_DOC_EXPLORER_LINKS_SETTING)) {
			viewDefinition.setShowDocExplorer_Setting(viewInfoRI
					.getAttributeBool(Attribute.SHOW_DOC_EXPLORER_LINKS_SETTING));
		}
		
		if ( viewInfoRI.hasAttribute(Attribute.SHOW_PICTURES)) {
			// show pictures
			//
			viewDefinition.setShowPictures(
					viewInfoRI.getAttributeBool(Attribute.SHOW_PICTURES));
		}

		if ( viewInfoRI.hasAttribute(Attribute.SHOW_CHANGE_BARS)) {
			// show change bars
			//
			viewDefinition.setShowChangeBars(
					viewInfoRI.getAttributeBool(Attribute.SHOW_CHANGE_BARS));
		}
		
		if ( viewInfoRI.hasAttribute(Attribute.SHOW_DELETED)) {
			// show deleted
			//
			viewDefinition.setShowDeleted(
					viewInfoRI.getAttributeBool(Attribute.SHOW_DELETED));
		}
		
		// This is the only integer setting among the view info attributes; all the others read
		// here are booleans or plain strings.
		if (viewInfoRI.hasAttribute(Attribute.SHOW_LEVEL)) {
			// show level
			//
			viewDefinition.setShowLevel(
					viewInfoRI.getAttributeInt(Attribute.SHOW_LEVEL));
		}

		if (viewInfoRI.hasAttribute(Attribute.SHOW_OUTLINING)) {
			// show outlining
			//
			viewDefinition.setShowOutlining(
					viewInfoRI.getAttributeBool(Attribute.SHOW_OUTLINING));
		}

		if (viewInfoRI.hasAttribute(Attribute.SHOW_GRAPHICS)) {
			// show graphics
			//
			viewDefinition.setShowGraphicsMode(
					viewInfoRI.getAttributeBool(Attribute.SHOW_GRAPHICS));
		}

		if (viewInfoRI.hasAttribute(Attribute.INDENT_MAIN_COLUMN)) {
			// indent main column
			//
			viewDefinition.setIndentMainColumn(
					viewInfoRI.getAttributeBool(Attribute.INDENT_MAIN_COLUMN));
		}

	}

	/**
	 * Adds one guid to the caller's list for each COMPRESSED_NODE child that carries
	 * ABSOLUTE_NUMBER. Other children, and nodes without the number, are skipped without any
	 * message.
	 */
	private void initialiseCompressedNodes(
			XmlResultIterator compressedNodesRI, ArrayList<Guid> compressedNodes, Guid docGuid) {

		XmlResultIterator iterator = compressedNodesRI.getChildIterator();
		
		while ( iterator.hasElement() ) {
			
			if ( Element.getElement(iterator.getElementName()) == Element.COMPRESSED_NODE ) {
				// we have found a compressed node
				//
				if ( iterator.hasAttribute(Attribute.ABSOLUTE_NUMBER))
				{
					// the node has an absolute number
					//
					int absoluteNumber = iterator.getAttributeInt(Attribute.ABSOLUTE_NUMBER);
					// The guid comes from the document guid together with the node's absolute
					// number, so number 42 in document D becomes makeObjectGuid(D, 42). Duplicate
					// numbers give duplicate list entries, since nothing is checked before adding.
					Guid guid = ErsGuidFactory.makeObjectGuid(docGuid, 
							Integer.valueOf(absoluteNumber));
					compressedNodes.add(guid);
										
				}
			}
			iterator.getNext();
		}
	}
	
	/**
	 * Fails through assertElement unless the iterator is on COLUMNS. Only COLUMN_INFO children
	 * become columns, and they keep the order they have in the document.
	 */
	private void initialiseColumns ( XmlResultIterator children, ViewDefinitionImpl viewDefinition ) {
		
		children.assertElement(Element.COLUMNS);
		
		XmlResultIterator iterator = children.getChildIterator();
		
		while ( iterator.hasElement() ) {
			
			if ( Element.getElement(iterator.getElementName()) == Element.COLUMN_INFO )
			{
				initialiseColumn(iterator,viewDefinition);
			}
			iterator.getNext();
		}
	}

	/**
	 * Initialise the column information for an individual column
	 */
	private void initialiseColumn(
			XmlResultIterator columnRI, ViewDefinitionImpl viewDefinition) {
		
		// A fresh ColumnImpl is filled attribute by attribute and appended to the view only at the
		// end, so every COLUMN_INFO child adds exactly one column, even when it has no attributes.
		ColumnImpl column = new ColumnImpl();
		
		// hasAttribute is checked first, so the XmlException that getMandatoryAttributeGuid raises
		// for a missing value is not reached here for an absent GUID.
		if ( columnRI.hasAttribute(Attribute.GUID)) {
			// colunm guid
			//
			column.setGuid(ErsXmlUtils.getMandatoryAttributeGuid(columnRI, Attribute.GUID));
		}

		if ( columnRI.hasAttribute(Attribute.IS_IDENTIFIER) ) {
			// is identifier
			//
			column.setIsIdentifier(columnRI.getAttributeBool(Attribute.IS_IDENTIFIER));
		}

		if ( columnRI.hasAttribute(Attribute.IS_LINK) ) {
			// is link
			//
			column.setIsLink(columnRI.getAttributeBool(Attribute.IS_LINK));
		}

		if ( columnRI.hasAttribute(Attribute.MAIN_COLUMN) ) {
			// main column
			//
			column.setMainColumn(columnRI.getAttributeBool(Attribute.MAIN_COLUMN));
		}

		if ( columnRI.hasAttribute(Attribute.TITLE) ) {
			// title
			//
			column.setTitle(columnRI.getAttribute(Attribute.TITLE));
		}

		if ( columnRI.hasAttribute(Attribute.IS_DXL) ) {
			// is dxl
			//
			column.setIsDXL(columnRI.getAttributeBool(Attribute.IS_DXL));
		}

		if ( columnRI.hasAttribute(Attribute.WIDTH) ) {
			// width
			//
			column.setWidth(columnRI.getAttributeInt(Attribute.WIDTH));
		}

		if ( columnRI.hasAttribute(Attribute.ATTR_NAME) ) {
			// attr name
			//
			column.setAttrName(columnRI.getAttribute(Attribute.ATTR_NAME));
		}

		if ( columnRI.hasAttribute(Attribute.OBJECT_NUMBER) ) {
			// object number
			//
			column.setObjectNumber(columnRI.getAttributeBool(Attribute.OBJECT_NUMBER));
		}

		if ( columnRI.hasAttribute(Attribute.OBJECT_LEVEL) ) {
			// object level
			//
			column.setObjectLevel(columnRI.getAttributeBool(Attribute.OBJECT_LEVEL));
		}

		// Alignment is the only column attribute with a fallback. A column without it gets the
		// string Left, so its alignment is never left unset by this method.
		if ( columnRI.hasAttribute(Attribute.ALIGNMENT) ) {
			// alignment
			//
			column.setAlignment(columnRI.getAttribute(Attribute.ALIGNMENT));
		} else {
			// no alignment so we'll default to left
			//
			column.setAlignment("Left");
		}

		if ( columnRI.hasAttribute(Attribute.COLOUR) ) {
			// col colour
			//
			column.setColourGuid(new ErsGuid(columnRI.getAttribute(Attribute.COLOUR)));
		}

		// Like DEFAULT on the view, this flag is set by presence alone; the attribute value is
		// ignored.
		if ( columnRI.hasAttribute(Attribute.ENHANCED_OSLC_COLUMN)) {
			column.setEnhanced();
		}
		
		viewDefinition.add(column);
	}

}
