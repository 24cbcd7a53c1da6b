/*
 * Reads attribute type definitions from an XML server result into type-system objects, and writes
 * an enumeration type back out as an XML stream. updateObjects walks sibling result elements and
 * gets or creates each attribute type by its GUID. updateObject then resets that type, copies its
 * scalar attributes and descends into a constructor child. From there, enumeration entries are
 * collected into lists addressed by index and a map keyed by sort order. writeChanges goes the
 * other way, opening and closing nested elements in strict pairs.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Implementing ErsConstants lets the nested Element and Attribute types be named without
 * qualification throughout the class.
 */
public class ErsAttributeTypeBuilder implements ErsConstants {

    /**
     * Consumes the iterator to its end; each pass reads the current element's mandatory GUID, gets
     * or creates the matching attribute type, fills it, then advances.
     */
    public void updateObjects(XmlResultIterator resultIterator, TypeSystemAccesser typeSystemManager) {
        while (resultIterator.hasElement()) {
            ErsGuid ersGuid = ErsXmlUtils.getMandatoryAttributeGuid(resultIterator);
            AttributeType at = typeSystemManager.aquireAttributeType(ersGuid);
            updateObject(resultIterator, at, typeSystemManager);
            resultIterator.getNext();
        }
    }

    public void updateObject(XmlResultIterator resultIterator, TypeObject typeObject, TypeSystemAccesser typeSystemManager) {
        // Throws ClassCastException when the object is not an AttributeType; the GUID is read
        // again from the same element and stored on the object.
        AttributeType attributeType = (AttributeType) typeObject;
        Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(resultIterator);
        attributeType.setGuid(guid);
        // Local data is cleared before any field is set, so values from an earlier update cannot
        // survive into this one.
        attributeType.resetLocalData();

        attributeType.setDisplayName(resultIterator.getAttribute(Attribute.DISPLAY_NAME));
        attributeType.setAlmType(resultIterator.getAttribute(Attribute.ALM_TYPE));
        // An unrecognised fundamental type string makes getFundamentalType throw AdapterException,
        // leaving the object reset but only partly filled.
        attributeType.setFundamentalType(getFundamentalType(resultIterator.getAttribute(Attribute.FUNDAMENTAL_TYPE)));
        attributeType.addAdditionalInformation(Attribute.MAXIMUM.getXmlTag(), resultIterator.getAttribute(Attribute.MAXIMUM));
        attributeType.addAdditionalInformation(Attribute.MINIMUM.getXmlTag(), resultIterator.getAttribute(Attribute.MINIMUM));

        XmlResultIterator children = resultIterator.getChildIterator();
        while (children.hasElement()) {
            // We can choose to be lazy here as we know we only have one type of child element.
            if (Element.getElement(children.getElementName()) == Element.ATTRIBUTE_TYPE_CONSTRUCTOR) {
                updateEnumeration(children, attributeType);
            }
            children.getNext();
        }

        // Listeners are told of the update only after every field and enumeration value has been
        // set.
        attributeType.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
    }

    private void updateEnumeration(XmlResultIterator resultIterator, AttributeType attributeType) {
        attributeType.setDescription(resultIterator.getAttribute(Attribute.DESCRIPTION));

        // Only the first child of the constructor is examined, and the attribute type is cast to
        // Enumeration only when that child is an enumeration element; otherwise just the
        // description is stored.
        resultIterator = resultIterator.getChildIterator();
        if (Element.getElement(resultIterator.getElementName()) == Element.ENUMERATION) {
            Enumeration enumeration = (Enumeration) attributeType;
            enumeration.setBaseType(resultIterator.getAttribute(Attribute.BASE_TYPE));

            // Stays -1 when the element has no next-index attribute, and then no padding is done
            // below.
            int nextIndex = -1;
            if (resultIterator.hasAttribute(Attribute.NEXT_INDEX)) {
                nextIndex = resultIterator.getAttributeInt(Attribute.NEXT_INDEX);
            }

            int index;
            int sortOrder;
            String value;
            String colourGuidString;
            String enumValuePredicateUri;

            XmlResultIterator enumItems = resultIterator.getChildIterator();
            ArrayList<String> valueList = new ArrayList<String>();
            ArrayList<String> colourList = new ArrayList<String>();
            ArrayList<String> enumValuePredicateUriList = new ArrayList<String>();
            // Keyed by sort order, so its values come out as item indices in ascending sort order;
            // a repeated sort order replaces the earlier item's index.
            TreeMap<Integer, Integer> sortMap = new TreeMap<Integer, Integer>();

            while (enumItems.hasElement()) {
                value = enumItems.getAttribute(Attribute.VALUE);
                index = enumItems.getAttributeInt(Attribute.INDEX);
                colourGuidString = enumItems.getAttribute(Attribute.COLOUR);
                enumValuePredicateUri = enumItems.getAttribute(Attribute.PREDICATE_URI);
                sortOrder = enumItems.getAttributeInt(Attribute.SORT_ORDER);

                // Each list is addressed by the item's index rather than arrival order, so gaps
                // become null; items with index 0 and 3 give a four-slot value list with nulls at
                // 1 and 2.
                addSortOrder(sortMap, sortOrder, index);
                addValue(valueList, index, value);
                addValue(colourList, index, colourGuidString);
                // Predicate URIs are stored only when non-empty, so this list can be shorter than
                // the value list or hold nulls where other items had no URI.
                if(enumValuePredicateUri != null && enumValuePredicateUri.length() > 0){
                    addValue(enumValuePredicateUriList, index, enumValuePredicateUri);
                }

                enumItems.getNext();
            }

            // Example: item index 0 with sort order 2 and item index 3 with sort order 1 give a
            // sort list of [3, 0].
            List<Integer> sortList = new ArrayList<Integer>(sortMap.values());

            // Pads the value list to nextIndex entries; with nextIndex 6 and highest item index 3
            // the list grows from four to six slots, the last two null.
            if (nextIndex > 0) {
                ensurePosition(valueList, nextIndex - 1);
            }

            enumeration.setEnumerationValues(valueList, sortList, colourList, enumValuePredicateUriList);
        }
    }

    public void addSortOrder(TreeMap<Integer, Integer> sortMap, int order, int xtIndex) {
        sortMap.put(order, xtIndex);
    }

    private void ensurePosition(ArrayList<String> valueList, int xtIndex) {
        // Grows the list with nulls until xtIndex is a valid position; for size 2 and xtIndex 4,
        // nulls are added at 2, 3 and 4, giving size 5, while a list already long enough is
        // untouched.
        if (xtIndex >= valueList.size()) {
            for (int i = valueList.size(); i <= xtIndex; i++) {
                valueList.add(i, null);
            }
        }
    }

    public void addValue(ArrayList<String> valueList, int xtIndex, String value) {
        // A later value for the same index replaces the earlier one.
        ensurePosition(valueList, xtIndex);
        valueList.set(xtIndex, value);
    }


    /**
     * This method takes a string representation of the attribute type as used by ERS and returns the
     * corresponding enumeration.
     *
     * @param fundamentalTypeStr the fundamental type as a string.
     * @return a fundamental type enumeration for the string; never null.
     * @throws AdapterException with a reason of UNKNOWN_ATTRIBUTE_TYPE_RECEIVED if the ERS attribute type
     *                          is unknown.
     */
    public AttributeDefinition.Type getFundamentalType(String fundamentalTypeStr) {

        // Matching is exact and case-sensitive against the server's spellings, with DATE-TIME and
        // YESNO mapped to their underscored constants.
        if (fundamentalTypeStr.equals("ENUMERATION")) {
            return AttributeDefinition.Type.ENUMERATION;
        } else if (fundamentalTypeStr.equals("MONETARY")) {
            return AttributeDefinition.Type.MONETARY;
        } else if (fundamentalTypeStr.equals("NUMBER")) {
            return AttributeDefinition.Type.NUMBER;
        } else if (fundamentalTypeStr.equals("DATE-TIME")) {
            return AttributeDefinition.Type.DATE_TIME;
        } else if (fundamentalTypeStr.equals("TEXT")) {
            return AttributeDefinition.Type.TEXT;
        } else if (fundamentalTypeStr.equals("BOOLEAN")) {
            return AttributeDefinition.Type.BOOLEAN;
        } else if (fundamentalTypeStr.equals("DECIMAL")) {
            return AttributeDefinition.Type.DECIMAL;
        } else if (fundamentalTypeStr.equals("YESNO")) {
            return AttributeDefinition.Type.YES_NO;
        } else if (fundamentalTypeStr.equals("STRING")) {
            return AttributeDefinition.Type.STRING;
        } else if (fundamentalTypeStr.equals("USERNAME")) {
            return AttributeDefinition.Type.USERNAME;
        } else {
            throw new AdapterException(AdapterException.Reason.UNKNOWN_ATTRIBUTE_TYPE_RECEIVED, new Object[]{fundamentalTypeStr});
        }
    }

    public ErsStream writeChanges(TypeObject typeObject) {
        Enumeration enumeration = (Enumeration) typeObject;

        ErsStream stream = new ErsStream();
        stream.openElement(Element.ATTRIBUTE_TYPE_SET);
        stream.openElement(Element.ATTRIBUTE_TYPE);
        // The GUID is omitted for a new enumeration, so only enumerations that are not new are
        // identified by it.
        if (!enumeration.isNew()) {
            stream.writeAttribute(enumeration.getGuid());
        }
        // Display name, description and base type are fixed literals rather than values taken from
        // the enumeration.
        stream.writeAttribute(Attribute.DISPLAY_NAME, "_Enumeration");
        stream.openElement(Element.ATTRIBUTE_TYPE_CONSTRUCTOR);
        stream.writeAttribute(Attribute.DESCRIPTION, "New Enumeration");
        stream.openElement(Element.ENUMERATION);
        stream.writeAttribute(Attribute.BASE_TYPE, "Text");
        stream.writeAttribute(Attribute.MULTI_VALUE, enumeration.isMultiValue());
        stream.writeAttribute(Attribute.NEXT_INDEX, enumeration.getNextIndex());

        List<Integer> sortList = enumeration.getSortList();
        // Entries are written in sort-list order, and each gets its list position as its sort
        // order, so sort orders are renumbered 0, 1, 2 and onward; only index and value are
        // written per entry.
        for (int i = 0; i < sortList.size(); i++) {
            Integer index = sortList.get(i);

            String value = enumeration.getValue(index);
            stream.openElement(Element.ENUM_ENTRY);
            stream.writeAttribute(Attribute.INDEX, index.toString());
            stream.writeAttribute(Attribute.VALUE, value);
            stream.writeAttribute(Attribute.SORT_ORDER, i);
            stream.closeElement();
        }

        stream.closeElement(); // ENUM
        stream.closeElement(); // TYPE_CONSTRUCTOR
        stream.closeElement(); // ATTRIBUTE_TYPE
        stream.closeElement(); // ATTRIBUTE_TYPE_SET

        return stream;
    }

}
