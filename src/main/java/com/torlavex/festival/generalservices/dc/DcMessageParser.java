/*
 * Turns a dc message XML string into a list of data changes. parse checks for the dcmessage root
 * and walks its children, routing each by tag to configuration, dcuser, dcset or dc handling.
 * Nested invalidations and view, link and config-context changes are folded into one mutable
 * DataChangeAttributes object per top-level child. Sequence, timestamp and working set set on an
 * outer element are inherited by inner ones unless those carry their own. When a unit of change is
 * complete, createDataChange hands the attributes to the first registered factory that accepts
 * them and collects the result.
 */
package com.torlavex.festival.generalservices.dc;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.ResultAttribute;
import com.torlavex.festival.generalservices.xmlutil.ResultElement;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIteratorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DcMessageParser {

	/**
	 * Private copy of the factories in the caller's order. createDataChange asks them in this
	 * order and the first one that accepts wins, so more specific factories must come earlier.
	 */
	private final List<DcFactory> dcFactories;

	/**
	 * Tag names are matched with case-sensitive String.equals against the iterator's current
	 * element name, so "viewchanges" would not match VIEW_CHANGES.
	 */
	public enum Element implements ResultElement {
		DCMESSAGE("dcmessage"),
		DC("dc"),
		DCUSER("dcuser"),
		INVALIDATION("invalidation"),
		DCSET("dcset"),
		
		VIEW_CHANGES("ViewChanges"),
		VIEW_CHANGE("ViewChange"),
		
		LINK_CHANGES("LinkChanges"),
		LINK_CHANGE("LinkChange"),

        CONFIG_CONTEXT_CHANGES("ConfigContexts"),
        CONFIG_CONTEXT_CHANGE("ConfigContext"),

		CONFIGURATION("configuration"),
		TYPE("type"),;

		private String xmlTag;

		Element(String xmlTag) {
			this.xmlTag = xmlTag;
		}

		public String getXmlTag() {
			return xmlTag;
		}
	}

	/**
	 * Names of attributes read from the current element. LINK_TYPE reads an attribute literally
	 * named type, which is separate from the TYPE element tag that has the same text.
	 */
	public enum Attribute implements ResultAttribute {
		URI("uri"),
		NAME("name"),
		ERSSEQUENCE("ersSequence"),
		ERS_TIMESTAMP("ersTimestamp"),
		WORKING_SET("workingSet"),
		
		VIEW_ID("viewId"),
		CHANGE_TYPE("changeType"),

		LINK_TYPE("type"),
		LINK_TARGET("target"),
		
		ID("id"),

		/*The Configuration context of the change
		 */
		CONFIG_CONTEXT("ConfigContext");

		private String xmlTag;

		Attribute(String xmlTag) {
			this.xmlTag = xmlTag;
		}

		public String getXmlTag() {
			return xmlTag;
		}
	}

	/**
	 * Copies the list, so later changes to the caller's list do not alter which factories are
	 * used. A null list throws NullPointerException from the ArrayList constructor.
	 */
	public DcMessageParser(List<DcFactory> dcFactories) {
		List<DcFactory> newDcFactories =
			new ArrayList<DcFactory>(dcFactories);
		this.dcFactories = newDcFactories;
	}

	/**
	 * Returns changes in document order. Any exception during parsing, including a failed root
	 * assertion or an error thrown by a factory, is logged with the message text and yields an
	 * empty list, so changes already collected from earlier children are discarded rather than
	 * returned in part.
	 */
	public List<BaseDataChange> parse(String message) {
		try {
			XmlResultIteratorFactory iteratorFactory =
				new XmlResultIteratorFactory();
			XmlResultIterator result = iteratorFactory.getIterator(message);

			// Check to see if this is a valid dc message
			result.assertElement(Element.DCMESSAGE);

			// dcmessage-child iterator
			XmlResultIterator dcsets = result.getChildIterator();

			List<BaseDataChange> changes = new ArrayList<BaseDataChange>();
			// Each parseDcMessage call advances dcsets by at least one element, either directly or
			// through parseDc, and this is what ends the loop.
			while (dcsets.hasElement()) {
				parseDcMessage(changes, dcsets);
			}

			return changes;

		} catch (Exception e) {
			LogSystem
				.error(DcMessageParser.class, "Error encountered parsing dc message: {0} error: {1}", message, e);
			return new ArrayList<BaseDataChange>(0);
		}
	}

	private void parseDcMessage(
		List<BaseDataChange> changes,
		XmlResultIterator dcn) {

		// A fresh attributes object for each top-level child, so values from one dcset or dcuser
		// never reach the next sibling.
		DataChangeAttributes dataChangeAttributes = new DataChangeAttributes();

		if (dcn.getElementName().equals(Element.CONFIGURATION.getXmlTag())) {
			XmlResultIterator dcsetchildren = dcn.getChildIterator();
			// parseConfiguration itself loops until the child iterator is exhausted, so this body
			// runs once for a non-empty configuration.
			while (dcsetchildren.hasElement()) {
				parseConfiguration(changes, dcsetchildren, dataChangeAttributes);
			}
			// These branches advance the top-level iterator here because their helpers only walk
			// child iterators. The final else does not, because parseDc advances on its own.
			dcn.getNext();
		}

		else if (dcn.getElementName().equals(Element.DCUSER.getXmlTag())) {
			parseUsers(changes, dcn, dataChangeAttributes);
			dcn.getNext();
		}

		else if (dcn.getElementName().equals(Element.DCSET.getXmlTag())) {
			parseDcSet(changes, dcn, dataChangeAttributes);
			dcn.getNext();
		}

		else {
			// Any other tag, such as a dc directly under dcmessage or a bare invalidation, is
			// handled as a dc or as a dc sub-type.
			parseDc(changes, dcn, dataChangeAttributes);
		}

	}

	/**
	 * Stores dcset-level defaults on the shared attributes, then hands each child to parseDc. The
	 * caller advances past the dcset itself.
	 */
	private void parseDcSet(
		List<BaseDataChange> changes,
		XmlResultIterator dcset,
		DataChangeAttributes dataChangeAttributes) {

		// Missing sequence and timestamp default to -1
		String containerUri = dcset.getAttribute(Attribute.URI);
		// The two-argument overload parses the sequence as hexadecimal, while the timestamp is
		// parsed as decimal. So sequence "1a" becomes 26 and timestamp "250" stays 250; either
		// value missing gives -1.
		long ersSequence =
			overrideAttribute(
				dcset.getAttribute(Attribute.ERSSEQUENCE),
				-1);
		long ersTimestamp =
			overrideAttribute(
				dcset.getAttribute(Attribute.ERS_TIMESTAMP),
				-1,
                10);
		// A missing workingSet gives an empty set rather than null, so dc children always inherit
		// a non-null set from here.
		Set<String> workingSet =
			commaDelimitedListToSet(dcset.getAttribute(Attribute.WORKING_SET));

		dataChangeAttributes.setContainerUri(containerUri);
		dataChangeAttributes.setErsSequence(ersSequence);
		dataChangeAttributes.setErsTimestamp(ersTimestamp);
		dataChangeAttributes.setWorkingSet(workingSet);

		// child iterator
		XmlResultIterator dcsetchildren = dcset.getChildIterator();

        // Only the first child is checked for a ConfigContexts block. One that appears later
        // reaches parseDc and is handled there by parseConfigContextChanges.
        String configContextUri = "";
        if (dcsetchildren.hasElement()) {
            String elementName = dcsetchildren.getElementName();

            //parse ConfigContextChanges
            if (Element.CONFIG_CONTEXT_CHANGES.getXmlTag().equals(elementName)) {
                //parse config context changes
                XmlResultIterator configContextChange = dcsetchildren.getChildIterator();
                while (configContextChange.hasElement()) {
                    String configContextElementName = configContextChange.getElementName();
                    if (Element.CONFIG_CONTEXT_CHANGE.getXmlTag().equals(configContextElementName)) {
                        // At this level each ConfigContext is recorded with only its uri and an
                        // empty change type. No changeType attribute is read here, unlike in
                        // parseConfigContextChanges.
                        configContextUri = configContextChange.getAttribute(Attribute.URI);
                        dataChangeAttributes.hasChanges(true);
                        ConfigContextChangeAttributes configContext =
                            new ConfigContextChangeAttributes("", configContextUri);

                        dataChangeAttributes.addConfigContextChange(configContext);
                    }
                    configContextChange.getNext();
                }
                // Consumes the ConfigContexts element so the loop below starts at the first dc
                // child.
                dcsetchildren.getNext();
            }
        }

        // parseDc advances dcsetchildren itself, once per dc element or once per run of sub-type
        // elements.
        while (dcsetchildren.hasElement()) {
			parseDc(changes, dcsetchildren, dataChangeAttributes);
		}
	}

	/**
	 * Marks the change as a GUID resource. For a dc element, its own sequence, timestamp and
	 * working set override the dcset values, and each run of child sub-types becomes one data
	 * change. Any other element is treated as a sub-type run directly under the dcset, with no dc
	 * wrapper.
	 */
	private void parseDc(
		List<BaseDataChange> changes,
		XmlResultIterator dc,
		DataChangeAttributes dataChangeAttributes) {
		dataChangeAttributes
		.setDcChangeType(DataChangeAttributes.DcChangeType.GUID_RESOURCE);

		if (dc.getElementName().equals(Element.DC.getXmlTag())) {

			// Re-use dcset values if none set
			long ersSequence =
				overrideAttribute(
					dc.getAttribute(Attribute.ERSSEQUENCE),
					dataChangeAttributes.getErsSequence());
			long ersTimestamp =
				overrideAttribute(
					dc.getAttribute(Attribute.ERS_TIMESTAMP),
					dataChangeAttributes.getErsTimestamp(),
                    10);
			// uri is not inherited from the dcset: a dc without a uri attribute sets null, though
			// an invalidation inside it can still supply one.
			String uri =
				dc.getAttribute(Attribute.URI);
			Set<String> workingSet =
				overrideAttributeCommaDelimited(
					dc.getAttribute(Attribute.WORKING_SET),
					dataChangeAttributes.getWorkingSet());

			dataChangeAttributes.setUri(uri);
			dataChangeAttributes.setErsSequence(ersSequence);
			dataChangeAttributes.setErsTimestamp(ersTimestamp);
			dataChangeAttributes.setWorkingSet(workingSet);

			XmlResultIterator dcchildren = dc.getChildIterator();
			// Each pass consumes one run of sub-type elements, because parseDcSubTypes advances
			// dcchildren, and creates at most one data change from that run.
			while (dcchildren.hasElement()) {
				dataChangeAttributes.clearNonInherited();
				parseDcSubTypes(changes, dcchildren, dataChangeAttributes);
				createDataChange(changes, dataChangeAttributes);
			}
			// Advances past the dc element itself once all its children have been consumed.
			dc.getNext();

		} else {
			dataChangeAttributes.clearNonInherited();
			parseDcSubTypes(changes, dc, dataChangeAttributes);
			createDataChange(changes, dataChangeAttributes);
		}
	}

	/**
	 * Folds consecutive recognised sibling elements into the attributes. Each pass offers the
	 * current element to all four sub-type parsers; none of them advance and at most one tag can
	 * match, and the iterator moves on only when one matched. So invalidation followed by
	 * ViewChanges and LinkChanges builds a single data change, and a later invalidation in the
	 * same run overwrites the earlier name. The run ends at the first unrecognised element, which
	 * is left for the caller unless it was the first element, in which case it is skipped.
	 */
	private void parseDcSubTypes(
		List<BaseDataChange> changes,
		XmlResultIterator iter,
		DataChangeAttributes dataChangeAttributes) {
		boolean hasAlreadyAdvanced = false;

		boolean isParsing = true;
		while (isParsing) {
			// This first assignment resets isParsing on each pass. The ternaries below can only
			// turn it on, so it ends true if any parser matched.
			isParsing = parseInvalidation(changes, iter, dataChangeAttributes);
			isParsing =
				parseViewChanges(changes, iter, dataChangeAttributes)
				? true
					: isParsing;
			isParsing =
				parseLinkChanges(changes, iter, dataChangeAttributes)
				? true
					: isParsing;
            isParsing =
                parseConfigContextChanges(changes, iter, dataChangeAttributes)
                ? true
                    : isParsing;

			if (isParsing) {
				hasAlreadyAdvanced = true;
				iter.getNext();
			}
		}

		// The sub-type parsers do not advance the iterator themselves,
		// so advance past an element that none of them recognised
		if (!hasAlreadyAdvanced) {
			// Moves past an unrecognised first element so that the caller's hasElement loop still
			// makes progress.
			iter.getNext();
		}
	}

	/**
	 * Returns false without touching any state unless the current element is invalidation.
	 * Otherwise its name becomes the change type. Its sequence (hex), timestamp (decimal), uri and
	 * working set each replace the inherited value only when present on the element.
	 */
	private boolean parseInvalidation(
		List<BaseDataChange> changes,
		XmlResultIterator invalidate,
		DataChangeAttributes dataChangeAttributes) {
		String elementName = invalidate.getElementName();

		if (!(Element.INVALIDATION.getXmlTag().equals(elementName))) {
			return false;
		}

		dataChangeAttributes.hasChanges(true);

		String name = invalidate.getAttribute(Attribute.NAME);
		long ersSequence =
			overrideAttribute(
				invalidate.getAttribute(Attribute.ERSSEQUENCE),
				dataChangeAttributes.getErsSequence());
		long ersTimestamp =
			overrideAttribute(
				invalidate.getAttribute(Attribute.ERS_TIMESTAMP),
				dataChangeAttributes.getErsTimestamp(),
                10);
		String uri =
			overrideAttribute(
				invalidate.getAttribute(Attribute.URI),
				dataChangeAttributes.getUri());
		Set<String> workingSet =
			overrideAttributeCommaDelimited(
				invalidate.getAttribute(Attribute.WORKING_SET),
				dataChangeAttributes.getWorkingSet());

		dataChangeAttributes.setChangeType(name);
		dataChangeAttributes.setErsSequence(ersSequence);
		dataChangeAttributes.setErsTimestamp(ersTimestamp);
		dataChangeAttributes.setWorkingSet(workingSet);
		dataChangeAttributes.setUri(uri);

		return true;
	}

	/**
	 * Claims any ViewChanges element and returns true, so parseDcSubTypes advances past it even
	 * when it holds no usable child. Each ViewChange needs both viewId and changeType; one missing
	 * either is skipped silently, and only valid ones mark the attributes as changed.
	 */
	private boolean parseViewChanges(
		List<BaseDataChange> changes,
		XmlResultIterator viewChangesIterator,
		DataChangeAttributes dataChangeAttributes) {

		String elementName = viewChangesIterator.getElementName();

		if (!(Element.VIEW_CHANGES.getXmlTag().equals(elementName))) {
			return false;
		}

		XmlResultIterator viewChange = viewChangesIterator.getChildIterator();
		while (viewChange.hasElement()) {
			String viewElementName = viewChange.getElementName();
			if (Element.VIEW_CHANGE.getXmlTag().equals(viewElementName)) {
				String viewId = viewChange.getAttribute(Attribute.VIEW_ID);

				String changeType =
					viewChange.getAttribute(Attribute.CHANGE_TYPE);

				if (viewId != null && changeType != null) {
					dataChangeAttributes.hasChanges(true);

					ViewChangeAttributes view =
						new ViewChangeAttributes(viewId, changeType);

					dataChangeAttributes.addViewChange(view);
				}
			}
			viewChange.getNext();
		}

		return true;
	}

	/**
	 * Follows the same pattern as parseViewChanges, but a LinkChange is kept only when viewId,
	 * changeType, type and target are all present. Other child tags are ignored.
	 */
	private boolean parseLinkChanges(
		List<BaseDataChange> changes,
		XmlResultIterator linkChangesIterator,
		DataChangeAttributes dataChangeAttributes) {

		String elementName = linkChangesIterator.getElementName();

		if (!(Element.LINK_CHANGES.getXmlTag().equals(elementName))) {
			return false;
		}

		XmlResultIterator linkChange = linkChangesIterator.getChildIterator();
		while (linkChange.hasElement()) {
			String linkElementName = linkChange.getElementName();

			if (Element.LINK_CHANGE.getXmlTag().equals(linkElementName)) {
				String viewId = linkChange.getAttribute(Attribute.VIEW_ID);

				String changeType =
					linkChange.getAttribute(Attribute.CHANGE_TYPE);

				String linkType =
					linkChange.getAttribute(Attribute.LINK_TYPE);

				String linkTarget =
					linkChange.getAttribute(Attribute.LINK_TARGET);

				if (viewId != null && changeType != null && linkType != null && linkTarget != null) {
					dataChangeAttributes.hasChanges(true);

					LinkChangeAttributes link =
						new LinkChangeAttributes(
							viewId,
							changeType,
							linkType,
							linkTarget);

					dataChangeAttributes.addLinkChange(link);
				}
			}
			linkChange.getNext();
		}

		return true;
	}

    /**
     * Follows the same pattern for a ConfigContexts block inside a dc run. Unlike the dcset-level
     * handling, each ConfigContext needs both uri and changeType, and the change type is kept.
     */
    private boolean parseConfigContextChanges(
        List<BaseDataChange> changes,
        XmlResultIterator changesIterator,
        DataChangeAttributes dataChangeAttributes) {

        String elementName = changesIterator.getElementName();

        if (!(Element.CONFIG_CONTEXT_CHANGES.getXmlTag().equals(elementName))) {
            return false;
        }

        XmlResultIterator configContextChange = changesIterator.getChildIterator();
        while (configContextChange.hasElement()) {
            String configContextElementName = configContextChange.getElementName();

            if (Element.CONFIG_CONTEXT_CHANGE.getXmlTag().equals(configContextElementName)) {
                String configContextUri = configContextChange.getAttribute(Attribute.URI);
                String changeType = configContextChange.getAttribute(Attribute.CHANGE_TYPE);

                if (configContextUri != null && changeType != null) {
                    dataChangeAttributes.hasChanges(true);

                    ConfigContextChangeAttributes configContext =
                        new ConfigContextChangeAttributes(changeType, configContextUri);

                    dataChangeAttributes.addConfigContextChange(configContext);
                }
            }
            configContextChange.getNext();
        }

        return true;
    }
    
	/**
	 * Walks every child of a configuration element and marks the attributes as configuration
	 * changes. It creates one data change per type element, using the element's id as the change
	 * type, and skips other tags. The same attributes object is reused across types, so a type
	 * without ersSequence keeps the sequence set by an earlier type in the same block.
	 */
	private void parseConfiguration(
		List<BaseDataChange> changes,
		XmlResultIterator configuration,
		DataChangeAttributes dataChangeAttributes) {

		dataChangeAttributes
		.setDcChangeType(DataChangeAttributes.DcChangeType.CONFIGURATION);
		while (configuration.hasElement()) {
			if (configuration.getElementName().equals(Element.TYPE.getXmlTag())) {
				String id = configuration.getAttribute(Attribute.ID);
				dataChangeAttributes.hasChanges(true);
				dataChangeAttributes.setChangeType(id);

				// getAttributeLong is called only when the attribute exists; otherwise the current
				// sequence is left unchanged.
				if (configuration.hasAttribute(Attribute.ERSSEQUENCE)) {
					long sequence =
						configuration.getAttributeLong(Attribute.ERSSEQUENCE);
					dataChangeAttributes.setErsSequence(sequence);
				}
				createDataChange(changes, dataChangeAttributes);
			}
			configuration.getNext();
		}
	}

	/**
	 * Treats a dcuser element as a URI resource change. Its uri, sequence and timestamp are stored
	 * on the attributes, with missing numbers set to -1 rather than inherited. Only the first
	 * child is then offered to parseInvalidation to supply the change type. hasChanges is set
	 * beforehand, so a data change is attempted even without a leading invalidation child, using
	 * whatever change type the attributes already hold. parseDcMessage ignores the boolean result.
	 */
	private boolean parseUsers(
		List<BaseDataChange> changes,
		XmlResultIterator usersIterator,
		DataChangeAttributes dataChangeAttributes) {

		String elementName = usersIterator.getElementName();

		if (!(Element.DCUSER.getXmlTag().equals(elementName))) {
			return false;
		}

		// Switch DC type to URI resource
		dataChangeAttributes
		.setDcChangeType(DataChangeAttributes.DcChangeType.URI_RESOURCE);

		dataChangeAttributes.hasChanges(true);

		String userResourceUri = usersIterator.getAttribute(Attribute.URI);

		long ersSequence =
			overrideAttribute(
				usersIterator.getAttribute(Attribute.ERSSEQUENCE),
				-1);
		long ersTimestamp =
			overrideAttribute(
				usersIterator.getAttribute(Attribute.ERS_TIMESTAMP),
				-1,
                10);

		dataChangeAttributes.setUri(userResourceUri);
		dataChangeAttributes.setErsSequence(ersSequence);
		dataChangeAttributes.setErsTimestamp(ersTimestamp);

		parseInvalidation(changes, usersIterator.getChildIterator(), dataChangeAttributes);
		createDataChange(changes, dataChangeAttributes);

		return true;
	}

	/**
	 * Skips silently when no sub-type marked the attributes as changed, and logs an error when no
	 * change type was set. Otherwise the factories are asked in list order and the first whose
	 * canCreateDataChange returns true builds the change. If none accepts, a warning is logged; a
	 * null result from the chosen factory is dropped.
	 */
	private void createDataChange(
		List<BaseDataChange> changes,
		DataChangeAttributes dataChangeAttributes) {

		// Do not generate a dc change if the nested child types
		// of dcn have not been declared
		if (!dataChangeAttributes.hasChanges()) {
			return;
		}

		if (dataChangeAttributes.getChangeType() == null) {
			LogSystem
			.error(
				DcMessageParser.class,
				"Invalid Xml found in dcmessage.  The state componenent type is null.");
			return;
		}

		DcFactory chosenFactory = null;
		Iterator<DcFactory> iterator = dcFactories.iterator();
		while (iterator.hasNext()) {
			DcFactory factory = iterator.next();
			if (factory.canCreateDataChange(dataChangeAttributes)) {
				chosenFactory = factory;
				break;
			}
		}

		if (chosenFactory == null) {
			LogSystem.warn(DcMessageParser.class,
				"Unable to find factory for given data change - ignored. Details containerUri: {0} uri: {1} name: {2}",
				dataChangeAttributes.getContainerUri(),
				dataChangeAttributes.getUri(),
				dataChangeAttributes.getChangeType());

			return;
		}

		BaseDataChange newDataChange = chosenFactory.createDataChange(
			dataChangeAttributes);

		if (newDataChange != null) {
			changes.add(newDataChange);
		}
	}

	/**
	 * String overload, used for uri: a present value wins, otherwise the inherited one is kept.
	 */
	private static String overrideAttribute(String newAttributeValue,
		String oldAttributeValue) {

		if (newAttributeValue != null) {
			return newAttributeValue;
		}
		else {
			return oldAttributeValue;
		}
	}

	private static Set<String> overrideAttribute(Set<String> newAttributeValue,
		Set<String> oldAttributeValue) {

		if (newAttributeValue != null) {
			return newAttributeValue;
		}
		else {
			return oldAttributeValue;
		}
	}

	private static Set<String> overrideAttributeCommaDelimited(
		String newAttributeValue,
		Set<String> oldAttributeValueSet) {

		// commaDelimitedListToSet never returns null, so a present attribute always replaces the
		// inherited set rather than merging with it: inherited {a, b} with "c" gives {c}.
		if (newAttributeValue != null) {
			Set<String> commaDelimitedSet =
				commaDelimitedListToSet(newAttributeValue);
			Set<String> newAttributeValueSet =
				overrideAttribute(commaDelimitedSet, oldAttributeValueSet);
			return newAttributeValueSet;
		}
		else {
			return oldAttributeValueSet;
		}
	}

    private static final int RADIX_BASE_16 = 16;
    private static final int RADIX_BASE_10 = 10;

	/**
	 * Defaults to base 16, so callers that pass no radix, the ersSequence reads, read "10" as 16.
	 */
	private static long overrideAttribute(String newAttributeValue,
		long oldAttributeValue) {
        return overrideAttribute(newAttributeValue, oldAttributeValue, RADIX_BASE_16);
	}

    /**
     * A null value keeps the inherited one. A value that fails to parse, including one that
     * overflows a long or has a "0x" prefix, is logged and returns -1 rather than the inherited
     * value: sequence "zz" in base 16 gives -1 even when the dcset had 5.
     */
    private static long overrideAttribute(String newAttributeValue,
            long oldAttributeValue, int radix) {
        if (newAttributeValue == null) {
            return oldAttributeValue;
        }

        try {
            // Parse in the given radix; unparsable values yield -1
            return Long.parseLong(newAttributeValue, radix);
        } catch (NumberFormatException n) {
            LogSystem.error(BaseDataChange.class, "Unable to convert attribute to a number: {0}",
                newAttributeValue);
            return -1;
		}
	}

	/**
	 * Convert a comma delimited list (e.g. a,b,c) into a set of values
	 */
	private static Set<String> commaDelimitedListToSet(String text) {
		// A LinkedHashSet keeps values in first-seen order and collapses duplicates, so "a, b,a"
		// gives [a, b].
		Set<String> values = new LinkedHashSet<String>();

		// An absent attribute gives an empty, modifiable set rather than null.
		if (text == null)
			return values;

		// The regex splits on a comma optionally followed by exactly one space. "a,  b" keeps " b"
		// with one leading space, and split drops trailing empty parts, so "a,b," gives [a, b].
		String TOKEN = ", |,";
		String[] fragments = text.split(TOKEN);

		Collections.addAll(values, fragments);

		return values;
	}
}
