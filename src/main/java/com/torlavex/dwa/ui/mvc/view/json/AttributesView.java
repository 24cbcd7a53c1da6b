/*
 * Turns a node's attribute model into a JSON object holding the object id and an attributes
 * object, which contains a user group, a system group and, when baseline metadata is supplied, a
 * baseline group, each keyed by a localised label. renderMergedOutputModel reads the model map,
 * builds a conversion context with the session locale and hands off to writeAttributesByGroup.
 * That method uses an AttributeSorter to split the values into user and system lists. Each value
 * passes through writeJsonAttributes, then writeEditorOptionType and writeUapTypedValue, which
 * choose the type token and value shape from the attribute's fundamental type. All methods write
 * into one shared JSONWriter, adding keys to whatever object the caller left open, so call order
 * fixes the output layout.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.ui.mvc.view.editors.EditorMenuOptionType;
import com.torlavex.dwa.ui.mvc.view.editors.EditorTypes;
import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.FestivalConstants;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.widget.AttributeSorter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.springframework.context.MessageSource;

/**
 * Renders the attributes of a node as JSON, grouped into user attributes, system attributes
 * and, where present, baseline information.
 */
public class AttributesView extends DWAJSONView implements WebConstants.AttributesViewDefinition
{

	/**
	 * Constructor.
	 * 
	 * @param messageSource the MessageSource for i18n
	 * @param viewMode the Mode of the JSONWriter we will be using
	 */
	public AttributesView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter sJsonWriter, Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		// Must be present, since it is dereferenced unconditionally; its original form becomes the
		// object id, while its guid is used later for the database-root check.
		WebArgumentHandler.UndecoratedGuid undecoratedGuid = (WebArgumentHandler.UndecoratedGuid) modelMap.get("DECORATED_NODE_GUID");
		// Unboxed when it reaches the boolean parameter of writeJsonAttributes, so it must be
		// present whenever an attribute value list is supplied.
		Boolean overallEditFlag = (Boolean) modelMap.get("OVERALL_EDIT_FLAG");
		BaselineMetadata baselineMetaData = (BaselineMetadata) modelMap.get("BASELINE_METADATA");
		AttributeValueList attributeValueList = (AttributeValueList) modelMap
				.get("ATTRIBUTE_VALUE_LIST");
		// Only the locale of this context is read in this class, by the sorter and by the date
		// part extraction.
		DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS,
				UserSession.getUserSessionContext().getLocale());
		String nodeUrl = (String) modelMap.get("NODE_URL");
		String viewName = (String) modelMap.get("MODULE_VIEW_NAME");
		String viewDescription = (String) modelMap.get("MODULE_VIEW_DESCRIPTION");

		sJsonWriter.object();
		{
			sJsonWriter.key(DwaProtocolVocabulary.OBJECT_ID);
			sJsonWriter.value(undecoratedGuid.original);

			// Without a value list the attributes key still appears, as an empty object, so
			// clients always find it.
			if (attributeValueList != null)
			{
				writeAttributesByGroup(attributeValueList, sJsonWriter, conversionContext, baselineMetaData, overallEditFlag, undecoratedGuid.guid,
						nodeUrl, viewName, viewDescription);
			}
			else
			{
				// No attribute values: write an empty attributes object
				sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTES);
				sJsonWriter.object();
				sJsonWriter.endObject();
			}
		}
		sJsonWriter.endObject();
	}

	/**
	 * Writes object attributes grouped by their attribute group 
	 * @param attributeValues
	 * @param sJsonWriter
	 * @param conversionContext
	 * @param baselineMetaData 
	 * @param overAllEditFlag 
	 * @param nodeGuid 
	 * @param nodeUrl 
	 * @param viewName 
	 * @param viewDescription 
	 * @throws Exception
	 */
	private void writeAttributesByGroup(AttributeValueList attributeValues, JSONWriter sJsonWriter, DrmlToXhtmlContext conversionContext,
			BaselineMetadata baselineMetaData, Boolean overAllEditFlag, Guid nodeGuid, String nodeUrl, String viewName, String viewDescription)
			throws Exception
	{
		/*
		 * The sorter is told whether the attribute values belong to a deleted object.
		 */
		final AttributeSorter sorter = new AttributeSorter(conversionContext.getLocale(), attributeValues.isDeleted());

		// The sorter holds the values and hands them back split into the user and system lists
		// read below, in its own order.
		sorter.addAll(attributeValues.getValues());
		// Write out the attribute keys using the JSON Writer.

		/*
		 * User Attributes
		 */
		sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTES);
		sJsonWriter.object();
		{
			// The group key is a localised message, so the JSON key text depends on the message
			// source's locale.
			sJsonWriter.key(getMessageSource().getMessage(DWAGlobalisationKey.USER_ATTRIBUTES_GROUP_LABEL));
			sJsonWriter.object();
			{
				sJsonWriter.key(DwaProtocolVocabulary.VALUES);
				sJsonWriter.array();
				{
					// User attributes may be editable, subject to the overall flag and each
					// attribute's own permission.
					writeJsonAttributes(sorter.getUserAttributeValues(), sJsonWriter, conversionContext, overAllEditFlag);
				}
				sJsonWriter.endArray();
			}
			sJsonWriter.endObject(); // user attributes

			/*
			 * System attributes
			 */
			sJsonWriter.key(getMessageSource().getMessage(DWAGlobalisationKey.SYSTEM_ATTRIBUTES_GROUP_LABEL));
			sJsonWriter.object();
			{
				sJsonWriter.key(DwaProtocolVocabulary.VALUES);
				sJsonWriter.array();
				{
					// System attributes are passed false, so none is marked editable and no editor
					// type or attribute guid is written for them.
					writeJsonAttributes(sorter.getSystemAttributeValues(), sJsonWriter, conversionContext, false);

					// Appends a URL pseudo-attribute after the real system attributes unless the
					// node is a database root or the URL is exactly the empty string; a null URL
					// is not excluded by this test.
					if (!GuidFactory.getGuidTypeHelper(nodeGuid).isGuidADatabaseRoot(nodeGuid) && !"".equals(nodeUrl))
					{
						sJsonWriter.object();
						{
							sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE_ID);
							sJsonWriter.value(DwaProtocolVocabulary.URL.getToken());
							sJsonWriter.key(DwaProtocolVocabulary.TYPE);
							sJsonWriter.value(DwaProtocolVocabulary.H.getToken());
							sJsonWriter.key(DwaProtocolVocabulary.VALUE);
							sJsonWriter.value(nodeUrl);
						}
						sJsonWriter.endObject();
					}
					// The view name and description are added only when the model supplies them,
					// both typed with the S token.
					if (viewName != null)
					{
						sJsonWriter.object();
						{
							sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE_ID);
							sJsonWriter.value(DwaProtocolVocabulary.VIEW_NAME.getToken());
							sJsonWriter.key(DwaProtocolVocabulary.TYPE);
							sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
							sJsonWriter.key(DwaProtocolVocabulary.VALUE);
							sJsonWriter.value(viewName);
						}
						sJsonWriter.endObject();
					}
					if (viewDescription != null)
					{
						sJsonWriter.object();
						{
							sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE_ID);
							sJsonWriter.value(DwaProtocolVocabulary.VIEW_DESCRIPTION.getToken());
							sJsonWriter.key(DwaProtocolVocabulary.TYPE);
							sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
							sJsonWriter.key(DwaProtocolVocabulary.VALUE);
							sJsonWriter.value(viewDescription);
						}
						sJsonWriter.endObject();
					}
				}
				sJsonWriter.endArray();
			}
			sJsonWriter.endObject(); // system attributes

			// If null then we are not displaying the baseline info type element
			if (null != baselineMetaData)
			{
				writeBaselineInformation(baselineMetaData, sJsonWriter, conversionContext);
			}
		}
		sJsonWriter.endObject(); // attributes
	}

	/**
	 * Write out the baseline as a group.
	 * @param baselineMetaData
	 * @param sJsonWriter
	 * @param conversionContext 
	 * @throws Exception
	 */
	private void writeBaselineInformation(BaselineMetadata baselineMetaData, JSONWriter sJsonWriter, DrmlToXhtmlContext conversionContext)
			throws Exception
	{
		/*
		 * Baseline Information
		 */
		sJsonWriter.key(getMessageSource().getMessage(DWAGlobalisationKey.BASELINE_INFO_ATTRIBUTES_GROUP_LABEL));
		// Unlike the user and system groups, this group carries an EDITABLE flag of its own,
		// always false.
		sJsonWriter.object();
		{
			sJsonWriter.key(DwaProtocolVocabulary.EDITABLE);
			sJsonWriter.value(false);
			sJsonWriter.key(DwaProtocolVocabulary.VALUES);
			sJsonWriter.array();
			{
				sJsonWriter.object();
				{
					sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE_ID);
					// These attribute ids are fixed English strings, not localised labels.
					sJsonWriter.value("Name");
					sJsonWriter.key(DwaProtocolVocabulary.TYPE);
					sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
					sJsonWriter.key(DwaProtocolVocabulary.VALUE);
					sJsonWriter.value(baselineMetaData.getName());
				}
				sJsonWriter.endObject();
				sJsonWriter.object();
				{
					sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE_ID);
					sJsonWriter.value("Description");
					sJsonWriter.key(DwaProtocolVocabulary.TYPE);
					sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
					sJsonWriter.key(DwaProtocolVocabulary.VALUE);
					// The description is written as plain text
					sJsonWriter.value(DrmlTransformations.transformValueToPlainTextString(baselineMetaData.getDescription()));
				}
				sJsonWriter.endObject();
				sJsonWriter.object();
				{
					sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE_ID);
					sJsonWriter.value(("Created By"));
					sJsonWriter.key(DwaProtocolVocabulary.TYPE);
					sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
					sJsonWriter.key(DwaProtocolVocabulary.VALUE);
					sJsonWriter.value(baselineMetaData.getCreatedBy());
				}
				sJsonWriter.endObject();
				sJsonWriter.object();
				{
					sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE_ID);
					sJsonWriter.value("Created On");
					sJsonWriter.key(DwaProtocolVocabulary.TYPE);
					sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
					// Created On gets no VALUE key; writeDateInformation adds date parts instead,
					// and adds nothing when the date is null or empty, leaving only the id and
					// type.
					String plainValue = baselineMetaData.getCreatedOn();
					writeDateInformation(plainValue, sJsonWriter, conversionContext);
				}
				sJsonWriter.endObject();
			}
			sJsonWriter.endArray();
		}
		sJsonWriter.endObject(); // Baseline Information
	}

	/**
	 * Write the date time information for a date time attribute value
	 * or a baseline created modified date time.
	 * @param dateDetails 
	 * @param sJsonWriter 
	 * @param conversionContext 
	 * @throws Exception 
	 */
	private void writeDateInformation(final String dateDetails, JSONWriter sJsonWriter, DrmlToXhtmlContext conversionContext)
			throws Exception
	{
		// Null or empty input writes no keys at all, so the caller's object is left with whatever
		// it already holds.
		if (dateDetails != null && dateDetails.length() > 0)
		{
			// The length alone picks the case: a string of exactly SERVER_DATE_LENGTH characters
			// is treated as a date only, and any other length as a date with time. The flags are
			// written as the string "true", not as a boolean.
			if (dateDetails.length() == FestivalConstants.SERVER_DATE_LENGTH)
			{
				sJsonWriter.key(DwaProtocolVocabulary.IS_GMT_DATE_ONLY);
				sJsonWriter.value("true");
			}
			else
			{
				sJsonWriter.key(DwaProtocolVocabulary.IS_GMT_DATETIME);
				sJsonWriter.value("true");
			}

			sJsonWriter.key(DwaProtocolVocabulary.DAY);
			// Each part is extracted from the same string by DWAUtils, using the request locale.
			sJsonWriter.value(DWAUtils.getDay(dateDetails, conversionContext.getLocale()));
			sJsonWriter.key(DwaProtocolVocabulary.MONTH);
			sJsonWriter.value(DWAUtils.getMonth(dateDetails, conversionContext.getLocale()));
			sJsonWriter.key(DwaProtocolVocabulary.YEAR);
			sJsonWriter.value(DWAUtils.getYear(dateDetails, conversionContext.getLocale()));
			// Has hours minutes and seconds            
			if (dateDetails.length() != FestivalConstants.SERVER_DATE_LENGTH)
			{
				sJsonWriter.key(DwaProtocolVocabulary.HOURS);
				sJsonWriter.value(DWAUtils.getHours(dateDetails, conversionContext.getLocale()));
				sJsonWriter.key(DwaProtocolVocabulary.MINUTES);
				sJsonWriter.value(DWAUtils.getMinutes(dateDetails, conversionContext.getLocale()));
				sJsonWriter.key(DwaProtocolVocabulary.SECONDS);
				sJsonWriter.value(DWAUtils.getSeconds(dateDetails, conversionContext.getLocale()));
			}
		}
	}

	/**
	 * Creates the JSON attributes using the JSON Writer.
	 * @param displayValues
	 * @param sJsonWriter
	 * @param conversionContext
	 * @param overAllEditFlag
	 * @throws Exception 
	 */
	private void writeJsonAttributes(Collection<AttributeValue> displayValues, JSONWriter sJsonWriter, DrmlToXhtmlContext conversionContext,
			boolean overAllEditFlag)
			throws Exception
	{
		// Values are written in the order the collection yields them, which for both groups is the
		// sorter's order.
		Iterator<AttributeValue> it = displayValues.iterator();
		while (it.hasNext())
		{
			AttributeValue attributeVal = it.next();
			// The display name, not a guid, serves as the attribute id.
			String name = attributeVal.getDisplayName();
			sJsonWriter.object();
			{
				sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE_ID);
				sJsonWriter.value(name);

				// get the permissions for the attribute.
				boolean editable = overAllEditFlag && attributeVal.getUserPermissions().isModifiable();
				sJsonWriter.key(DwaProtocolVocabulary.EDITABLE);
				sJsonWriter.value(editable);

				// A DXL attribute is one that is not system defined but is system maintained.
				final boolean isAttrDxl = !attributeVal.getType().isSystemDefined() && attributeVal.getType().isSystemMaintained();

				sJsonWriter.key(DwaProtocolVocabulary.IS_ATTR_DXL);
				sJsonWriter.value(isAttrDxl);
				// The menu option type is written first; the typed value then reuses the editable
				// result to decide whether editor details are added.
				writeEditorOptionType(sJsonWriter, attributeVal);
				writeUapTypedValue(sJsonWriter, attributeVal, conversionContext, editable);
			}
			sJsonWriter.endObject();
		}
	}

	/**
	 * Writes the editor menu option type for the attribute.
	 * @param sJsonWriter
	 * @param attrVal
	 * @throws JSONException 
	 * @throws XMLStreamException 
	 */
	private void writeEditorOptionType(JSONWriter sJsonWriter, AttributeValue attrVal) throws JSONException, XMLStreamException
	{
		sJsonWriter.key(DwaProtocolVocabulary.EDITOR_MENU_OPTION_TYPE);
		// And then write the editor menu option type.
		if (attrVal.getDisplayName() != null && attrVal.getDisplayName().trim().length() != 0)
		{
			if (attrVal.getDisplayName().equals("Object Heading"))
			{
				sJsonWriter.value(EditorMenuOptionType.OBJECT_HEADING.toString());
			}
			else if (attrVal.getDisplayName().equals("Object Text"))
			{
				sJsonWriter.value(EditorMenuOptionType.OBJECT_TEXT.toString());
			}
			else
			{
				sJsonWriter.value(EditorMenuOptionType.DEFAULT.toString());
			}
		}
		else
		{
			sJsonWriter.value(EditorMenuOptionType.DEFAULT.toString());
		}
	}

	/**
	 * Methods to write UAP typed values, eg s, r and so on.
	 * @param sJsonWriter
	 * @param attrVal
	 * @param conversionContext
	 * @param editable
	 * @throws Exception
	 */
	private void writeUapTypedValue(JSONWriter sJsonWriter, AttributeValue attrVal, DrmlToXhtmlContext conversionContext, final boolean editable)
			throws Exception
	{
		String plainValue = null;

		// get the UAP for the attribute.
		boolean readable = attrVal.getUserPermissions().isReadable();
		// An unreadable attribute is written as an S value holding the localised read-locked
		// message; its real value is never read, and no editor details are written even when it is
		// editable.
		if (!readable)
		{
			sJsonWriter.key(DwaProtocolVocabulary.TYPE);
			sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
			sJsonWriter.key(DwaProtocolVocabulary.VALUE);
			plainValue = getMessageSource().getMessage(DrmlValueImpl.StaticContent.READ_LOCKED_DATA);
			sJsonWriter.value(plainValue);
		}
		else
		{
			ValueType type = attrVal.getType();

			if (editable)
			{
				// NB This property is only applied if this attribute is editable
				// in the context of the UI
				int editorType = EditorTypes.mapValueTypeToEditorType(type);
				if (editorType != -1)
				{
					sJsonWriter.key(DwaProtocolVocabulary.EDITOR_TYPE);
					sJsonWriter.value(Integer.toString(editorType));
					sJsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE_GUID);
					sJsonWriter.value(attrVal.getAttributeDefinition().toString());
				}
			}
			// Each case below supplies the value for this TYPE key, then writes either a VALUE key
			// or, for dates, the date parts.
			sJsonWriter.key(DwaProtocolVocabulary.TYPE);
			// set the type to the DWAProtocol definition for the uap 
			switch (type.getFundamentalType())
			{
				// Integers and decimals are sent as their plain-text form under the S token, not
				// as JSON numbers.
				case INTEGER:
					String integerStr = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());
					sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
					sJsonWriter.key(DwaProtocolVocabulary.VALUE);
					sJsonWriter.value(integerStr);
					break;
				case DECIMAL:
					String decimalStr = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());
					sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
					sJsonWriter.key(DwaProtocolVocabulary.VALUE);
					sJsonWriter.value(decimalStr);
					break;
				// Dates reuse writeDateInformation, so the value arrives as separate day, month,
				// year and optional time keys.
				case DATE:
				case DATETIME:
					sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
					plainValue = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());
					writeDateInformation(plainValue, sJsonWriter, conversionContext);
					break;
				case ENUMERATION:
					// The first constraint of an enumeration type must be an
					// EnumerationConstraint, or this cast fails.
					if (((ValueTypeImpl.EnumerationConstraint) type.getConstraints()[0]).isMultiValue())
					{
						// multiple values are present.
						sJsonWriter.value(DwaProtocolVocabulary.L.getToken());
						sJsonWriter.key(DwaProtocolVocabulary.VALUE);
						sJsonWriter.array();
						// The plain text value is a comma separated list of the selected values.
						String enumValue = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());
						// A plain text of "Red, Green" yields the array ["Red", "Green"] after
						// trimming; empty tokens such as those in "Red,,Green" are dropped by
						// StringTokenizer.
						StringTokenizer tokenizer = new StringTokenizer(enumValue, ",");
						while (tokenizer.hasMoreTokens())
						{
							String singleVal = tokenizer.nextToken().trim();
							sJsonWriter.value(singleVal);
						}
						sJsonWriter.endArray();
					}
					else
					{
						// single value.
						sJsonWriter.value(DwaProtocolVocabulary.E.getToken());
						sJsonWriter.key(DwaProtocolVocabulary.VALUE);
						String enumValue = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());
						sJsonWriter.value(enumValue);
					}
					// Write the enumeration values for this attribute.
					sJsonWriter.key(DwaProtocolVocabulary.DOMAIN);
					sJsonWriter.array();
					ValueTypeImpl.Constraint<?>[] constraints = type.getConstraints();
					for (ValueTypeImpl.Constraint<?> constraint : constraints)
					{
						if (constraint instanceof ValueTypeImpl.EnumerationConstraint)
						{
							Map<Integer, String> enumValues = ((ValueTypeImpl.EnumerationConstraint) constraint).getEnumerationValues();
							for (Map.Entry<Integer, String> entry : enumValues.entrySet())
							{
								sJsonWriter.object();
								sJsonWriter.key(DwaProtocolVocabulary.LABEL);
								sJsonWriter.value(entry.getValue());
								sJsonWriter.key(DwaProtocolVocabulary.VALUE);
								// The integer key is sent as a string, so key 2 appears as "2".
								sJsonWriter.value(entry.getKey().toString());
								sJsonWriter.endObject();
							}
						}
					}
					sJsonWriter.endArray();
					break;
				// Text-like types, and OTHER, are all sent as plain text under the S token.
				case STRING:
				case TEXT:
				case USERNAME:
				case OTHER:
					sJsonWriter.value(DwaProtocolVocabulary.S.getToken());
					sJsonWriter.key(DwaProtocolVocabulary.VALUE);
					plainValue = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());
					sJsonWriter.value(plainValue);
					break;
				default:
					break;
			}
		}
	}
}
