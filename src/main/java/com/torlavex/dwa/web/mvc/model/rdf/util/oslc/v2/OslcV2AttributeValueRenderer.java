/*
 * Converts a stored attribute value into strings for OSLC output, choosing the conversion by the
 * value's fundamental type. Dates become ISO 8601 text or the date plus a configured time offset,
 * decimals are normalised through Double, and enumerations yield their raw comma-separated
 * indexes. All other types are rendered according to a RenderType: XHTML with markup, XHTML
 * without markup, raw DRML, or plain text. getAttributeValueAsString joins the collection with ",
 * ", and getPrefixedAbsNo builds on it. Any conversion failure is logged and rethrown as an
 * unchecked InternalException.
 */
package com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2;

import com.torlavex.dwa.web.mvc.util.DrmlToXhtmlOslcConverter;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.DateTimeUtils;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class provides a consistent transformation of DRML rich text to plain-text and XHTML.
 */
public class OslcV2AttributeValueRenderer {

   /**
    * Only consulted for types that reach the default branch of getAttributeValueAsCollection, so
    * date, decimal and enumeration values come out the same for every render type.
    */
   public enum RenderType {
      PLAIN_TEXT,
      XHTML,
      XHTML_WITHOUT_MARKUP,
      DRML_COMPARISON
   };

   /**
    * Renders absNo as plain text and prepends the XML-escaped prefix, so prefix "A&B-" with value
    * 12 gives "A&amp;B-12"; a null prefix gives just the number, and a null absNo gives the prefix
    * alone.
    */
   public static String getPrefixedAbsNo(String prefix, AttributeValue absNo) {
      // Plain-text rendering never reads the resource guid, so null is passed.
      String decodedAbsNo = getAttributeValueAsString(RenderType.PLAIN_TEXT, absNo, null);
      String encodedPrefix = "";
      try {
         if( prefix != null ) {
            encodedPrefix = StringEscapeUtils.escapeXml(prefix);
         }
      }
      catch( Exception ex ) {
         LogSystem.error(OslcV2AttributeValueRenderer.class, "Unable to encode the prefix <{0}> for abs no <{1}> because <{1}>",
                  new Object[] { prefix, decodedAbsNo, ex.getMessage() });
         // Turns an escaping failure into an unchecked exception, so callers have nothing to
         // catch.
         throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {
                  "Unable to escape the prefix [" + prefix + "]" });
      }

      return encodedPrefix + decodedAbsNo;
   }

   /**
    * Renders the attribute value as a single comma separated string.
    * 
    * @param renderType
    * @param av
    * @param resourceGuid
    * @return the rendered values joined by ", "
    */
   public static String getAttributeValueAsString(RenderType renderType, AttributeValue av, Guid resourceGuid) {
      final String TOKEN = ", ";
      StringBuilder buf = new StringBuilder();
      Collection<String> values = getAttributeValueAsCollection(renderType, av, resourceGuid);

      // The separator goes only before the second and later values, so ["1","3"] becomes "1, 3",
      // and an empty collection (for example from a null value) becomes "".
      for (Iterator<String> iter = values.iterator(); iter.hasNext();) {
         if (0 < buf.length()) {
            buf.append(TOKEN);
         }
         buf.append(iter.next());
      }
      return buf.toString();
   }

   /**
    * Returns an empty collection for a null value, and otherwise at most one entry per value,
    * except for enumerations, which can yield several.
    */
   public static Collection<String> getAttributeValueAsCollection(RenderType renderType, AttributeValue av, Guid resourceGuid) {
      final String DEFAULT_OSLC_TIME_ZONE = "UTC";
      Collection<String> values = new ArrayList<String>();
      if (av == null) {
         return values;
      }
      // Read outside the try block so both catch blocks can name the type in their log and
      // exception text.
      ValueType.FundamentalType type = av.getType().getFundamentalType();
      try {
         switch (type) {
            case DATE:
            case DATETIME:
               String dateStr = DrmlTransformations.transformValueToPlainTextString(av.getValue());
               Configuration configurationSystem = ConfigurationImpl.getInstance();
               String timeStr = configurationSystem.getStringProperty(ConfigurationDefinition.StringProperty.DATE_TIME_OFFSET);
               String convertedDateString = null;
               // With a configured offset and a date string that has no 'T' time part, the offset
               // is appended literally after a 'T'; otherwise the string is converted to ISO 8601
               // in UTC, and a null result adds nothing.
               if (!timeStr.isEmpty() && !dateStr.contains("T"))
                   convertedDateString = dateStr + "T" + timeStr;
               else
                   convertedDateString = DateTimeUtils.convertDateFromRmToIso8601(dateStr, DEFAULT_OSLC_TIME_ZONE);
               if (convertedDateString != null)
                   values.add(convertedDateString);
               break;
            case DECIMAL:
                String stringValue = DrmlTransformations.transformValueToPlainTextString(av.getValue());
                try {
                    // A round trip through Double normalises the text, so "5" becomes "5.0" and
                    // "1e3" becomes "1000.0"; text that does not parse is dropped and yields an
                    // empty collection.
                    Double doubleValue  = new Double(stringValue);
                    values.add(doubleValue.toString());
                } catch (NumberFormatException e) {}
               break;
            case ENUMERATION:
                // Adds the raw index strings, not the display labels; getEnumPresentationValues
                // maps indexes to labels.
                values.addAll(getEnumValueIndexes(av));
               break;

            default:
               String value = getRenderedValue(renderType, av, resourceGuid);

               if (value != null) {
                  values.add(value);
               }
               break;
         }
      }
      catch (XMLStreamException ex) {
         // Both failure paths log the type and surface the same unchecked InternalException.
         LogSystem.error(OslcV2AttributeValueRenderer.class, "Unable to transform the value for AttributeValue type <{0}> because <{1}>",
                  new Object[] { type, ex.getMessage() });
         throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {
               "Unable to transform the value for AttributeValue type [" + type + "]" });
      }
      catch( Exception ex ) {
         LogSystem.error(OslcV2AttributeValueRenderer.class, "Unable to transform the value for AttributeValue type <{0}> because <{1}>",
                  new Object[] { type, ex.getMessage() });
         throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {
                  "Unable to transform the value for AttributeValue type [" + type + "]" });
      }
      return values;
   }

   /**
    * Renders the attribute value according to the render type.
    * 
    * @param renderType
    * @param av
    * @param resourceGuid
    * @return the rendered value
    * @throws XMLStreamException
    */
   private static String getRenderedValue(RenderType renderType, AttributeValue av, Guid resourceGuid) throws XMLStreamException {
      String value = null;

      // Full-markup conversion that uses the database's DWA URI as base and "/doorsattachment" for
      // image attachments, with the current object set to resourceGuid before transforming.
      if(RenderType.XHTML == renderType) {

         DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
         String baseUri = databaseConfiguration.getDwaUri();

         DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(
               DrmlToXhtmlContext.ElementControl.OUTPUT_ALL_ELEMENTS,
               baseUri,
               "/doorsattachment",
               AttachmentVariant.IMAGE,
               null);
         conversionContext.setCurrentObject(resourceGuid);
         DrmlToXhtmlOslcConverter converter = new DrmlToXhtmlOslcConverter(conversionContext);
         value = converter.transform (av.getValue());

         // Removes leading and trailing div tags
         value = converter.stripDivTags(value);
      }
      else if(RenderType.XHTML_WITHOUT_MARKUP == renderType) {
         DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
         String baseUri = databaseConfiguration.getDwaUri();

         // Same setup as the XHTML branch, but SUPPRESS_ALL_ELEMENTS keeps markup elements out of
         // the output.
         DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(
               DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS,
               baseUri,
               "/doorsattachment",
               AttachmentVariant.IMAGE,
               null);
         conversionContext.setCurrentObject(resourceGuid);
         DrmlToXhtmlOslcConverter converter = new DrmlToXhtmlOslcConverter(conversionContext);
         value = converter.transform (av.getValue());

        // Removes leading and trailing div tags
         value = converter.stripDivTags(value);
      }
      else if(RenderType.DRML_COMPARISON == renderType) {
         // Returns the unconverted DRML string, so comparisons see the exact stored markup.
         value = av.getValue().getDrmlValueAsString();
      }
      else {
            // PLAIN_TEXT ends up here.
            value = DrmlTransformations.transformValueToPlainTextString(av.getValue());
      }
      return value;
   }

   /**
    * Finds the position of the URI in the list of enum value predicate URIs.
    * 
    * @param uri
    * @param enumValuePredicateUriList
    * @return enum value index or -1 if the URI is not in the list
    */
   public static int getEnumValueUriIndex(String uri, List<String> enumValuePredicateUriList) {
      // Zero-based position, or -1 when the URI is absent.
      int enumIndex = enumValuePredicateUriList.indexOf(uri);
      return enumIndex;
   }

   /**
    * Get attribute value for an attribute of EnumValue type as a collection of indexes.
    * 
    * @param av
    * @return the enum value indexes
    */
   private static Collection<String> getEnumValueIndexes(AttributeValue av) {
      Collection<String> indexes = new ArrayList<String>();
      if (av == null || av.getValue() == null) {
         return indexes;
      }
      DrmlValue drmlValue = av.getValue();
      // Splitting does no trimming, so "1, 2" yields "1" and " 2".
      String[] attributeValues = drmlValue.getDrmlValueAsString().split(",");

      if (attributeValues.length > 0) {
         for (String singleValue : attributeValues) {
            indexes.add(singleValue);
         }

      }
      return indexes;
   }

   /**
    * Takes the index-to-label map from the first enumeration constraint on the value's type, or
    * returns null if there is none.
    */
   private static SortedMap<Integer, String> getEnumIndexToValueMapping(AttributeValue av) {
      SortedMap<Integer, String> enumValues = null;
      ValueTypeImpl.Constraint<?>[] constraints = av.getType().getConstraints();
      for (ValueTypeImpl.Constraint<?> constraint : constraints) {
         if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
            enumValues = ((ValueTypeImpl.EnumerationConstraint) constraint).getEnumerationValues();
            break;
         }
      }
      return enumValues;
   }

   /**
    * Gets the enum presentation values for the attribute's own value.
    * 
    * @param av
    * @return the enum presentation values
    */
   public static Collection<String> getEnumPresentationValues(AttributeValue av) {
	  // Requires a non-null attribute value and DRML value; it delegates with the value's toString
	  // form.
	  DrmlValue drmlValue = av.getValue();
	  return getEnumPresentationValues(av, drmlValue.toString());
   	}

   /**
    * this method is to get the enum value from index and property value.
    * @param av
    * @param value
    * @return the enum presentation values
    */
   public static Collection<String> getEnumPresentationValues(AttributeValue av, String value) {
      Collection<String> enumPresentationValues = new ArrayList<String>();
      // An empty result comes from null or empty text, a null attribute value, or a type without
      // enumeration labels.
      if (value == null || value.length() == 0) {
         return enumPresentationValues;
      }
      if (av == null) {
         return enumPresentationValues;
      }
      SortedMap<Integer, String> enumIndexToValueMapping = getEnumIndexToValueMapping(av);
      if (enumIndexToValueMapping == null || enumIndexToValueMapping.size() == 0) {
         return enumPresentationValues;
      }
      // Each entry must parse as an integer present in the map, so "2,x,7" with {2:"High",3:"Low"}
      // gives ["High"]; "x" is skipped as non-numeric, 7 has no label, and " 3" would fail to
      // parse.
      String[] attributeValues = value.split(",");
      for (String singleValue : attributeValues) {
         try {
            Integer enumIndex = Integer.valueOf(singleValue);
            if (enumIndexToValueMapping.containsKey(enumIndex)) {
               String enumValue = enumIndexToValueMapping.get(enumIndex);
               enumPresentationValues.add(enumValue);
            }
         }
         catch (NumberFormatException e) {
            // non-numeric entries are skipped
         }
      }
      return enumPresentationValues;
   }
}
