package com.torlavex.dwa.ui.mvc.view.html;

import com.torlavex.dwa.ui.mvc.view.editors.EditorMenuOptionType;
import com.torlavex.dwa.ui.mvc.view.editors.EditorTypes;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.dwa.web.mvc.util.PageViewDrmlToHtmlConverter;
import com.torlavex.festival.FestivalConstants;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.CssClass;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlAttribute;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlElement;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl.Constraint;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl.EnumerationConstraint;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.core.ValueType.FundamentalType;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.Requirement;
import com.torlavex.festival.rmservices.vo.view.TableCell;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DefaultHTMLRenderer {
	protected static final String ENUMERATION_DELIMITER = ",";

	public static final String render(final Requirement viewPart, final CellContent cellContents, 
			final ColumnType columnType, final FestivalMessageSource messageSource, final DrmlToXhtmlContext conversionContext,
			final Attribute columnNumClass, final boolean packagePermitsEdit) {
		try {
			// Any failure is logged and the caller gets "" instead of an exception. The overload
			// that takes an element throws a RuntimeException instead.
			return render(viewPart, cellContents, columnType, messageSource, conversionContext, columnNumClass, packagePermitsEdit, XhtmlElement.TD);
		}
		
		catch (final Exception e) {
			e.printStackTrace();
			LogSystem.error(DefaultHTMLRenderer.class, "Error rendering ViewPart: {0}", new Object[] {e.getMessage()});
		}
		return "";
	}
		
	public static final String render(final Requirement viewPart, final CellContent cellContents, 
			final ColumnType columnType, final FestivalMessageSource messageSource, 
			final DrmlToXhtmlContext conversionContext, final Attribute columnNumClass, final boolean packagePermitsEdit,
			final XhtmlElement wrapIn) {
		// set up intial conditions
		final boolean deleted = viewPart.isDeleted();
		int level = 1;
		final List<AttributeValue> multipleAttributes = cellContents.getAttributeValues();
		boolean isMainColumn = columnType.isMainColumn();
		final String paragraphNumber = viewPart.getParagraphNumber();
		final boolean containsHeading = (isHeadingNumber(paragraphNumber));

		// set the current object for any relation cell content drml references
		conversionContext.setCurrentObject(viewPart.getObjectGuid());

		String cellValue;
		// An empty list fails only when assertions are on. Without them the cell renders as an
		// empty string and no wrapping element is written.
		if (multipleAttributes.size() == 0) {
			assert false : "cell with no attribute values";
			cellValue = "";
		} else {
			CssClass columnClass;
			if (isMainColumn == true) {
				level = viewPart.getLevel();

				// DOORS indent is used only when the column is indented and the property is set.
				// Otherwise a non-indented column may be forced to level 1, and every other case
				// uses the object's own level.
				if (columnType.isIndented()
						&& ConfigurationImpl.getInstance().getBooleanProperty(ConfigurationDefinition.BooleanProperty.DOORS_INDENT_MAIN_COLUMN)) {
					columnClass = getDoorsIndentClass(level);
				} else if (columnType.isIndented()==false
						&& ConfigurationImpl.getInstance().getBooleanProperty(ConfigurationDefinition.BooleanProperty.LEFT_JUSTIFY_MAIN_COLUMN)) {
					// If the property to left justify main column is set AND the main column is NOT indented
					//	   then we cannot remove the indent from the data completely as we would modify the existing indent settings
					//     and the column would no longer show the same indent value as Festival
					//     therefore, we can remove all but one indent, this will make child objects appear flush to the left
					columnClass = getIndentClass(1);
				} else {
					columnClass = getIndentClass(level);
				}
			} else {
				columnClass = getColumnClass(columnType.getType());
			}

			try {
				cellValue = DefaultHTMLRenderer.buildCellHtml(multipleAttributes, isMainColumn, columnClass, level,
						containsHeading, paragraphNumber, deleted, messageSource,
						conversionContext, columnNumClass, packagePermitsEdit, wrapIn, false, columnType.hasObjectNumber());
			}

			catch (final XMLStreamException e) {
				throw new RuntimeException(e);
			}
		}
		return cellValue;
	}	

	public static String renderTableCell(final TableCell cell, final FestivalMessageSource messageSource, 
			final DrmlToXhtmlContext conversionContext, final Attribute columnStyle, final boolean packagePermitsEdit, final XhtmlElement wrapIn) {
		final CellContent cellContent = cell.getCellContent();
		// A cell is treated as the main column when its content has multiple attributes. Only
		// other cells get a type-based class from their first value.
		final boolean isMainColumn = cellContent.hasMultiAttributes();

		// set the current object for any relation cell content drml references
		conversionContext.setCurrentObject(cell.getObjectGuid());

		// set up intial conditions
		final List<AttributeValue> attrValues = cellContent.getAttributeValues();
		String cellHtml;
		// Unlike render, a null list is allowed here and gives "".
		if (attrValues == null) {
			cellHtml = "";
		} else if (attrValues.size() == 0) {
			assert false : "cell with no attribute values";
			cellHtml = "";
		} else {
			CssClass cellClass = null;
			if (isMainColumn == false) {
				final AttributeValue attrVal = attrValues.get(0);
				cellClass = getColumnClass(attrVal.getType());
			}

			final int level = 0;
			final boolean containsHeading = false;
			final boolean deleted = cell.isDeleted();
			final String paragraphNumber = null;

			try {
				cellHtml = DefaultHTMLRenderer.buildCellHtml(attrValues, isMainColumn, cellClass, level,
						containsHeading, paragraphNumber, deleted, messageSource,
						conversionContext, columnStyle, packagePermitsEdit,wrapIn, true, false);
			}

			catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
		return cellHtml;
	}

	@SuppressWarnings("deprecation")
	private static String buildCellHtml(final List<AttributeValue> attributeValues, 
			final boolean isMainColumn, final CssClass cellClass, final int level,
			final boolean containsHeading, final String paragraphNumber, 
			final boolean deleted, final FestivalMessageSource messageSource, 
			final DrmlToXhtmlContext conversionContext, final Attribute columnClass,
			final boolean packagePermitsEdit, final XhtmlElement wrapIn, final boolean isTable, final boolean containsObjectNumber) 
						throws FactoryConfigurationError, XMLStreamException {
		StringWriter attrValCollector = new StringWriter();
		XMLOutputFactory outputFactory = PlatformXmlFactories.newXmlOutputFactory();
		XMLStreamWriter cellWriter = outputFactory.createXMLStreamWriter(attrValCollector);

		PageViewDrmlToHtmlConverter drmlConverter = new PageViewDrmlToHtmlConverter(cellWriter, conversionContext);

		StringBuffer cellClasses = new StringBuffer();
		if (null != cellClass) {
			cellClasses.append(cellClass.toString());
		}

		if (deleted) {
			if (cellClasses.length() > 0) {
				cellClasses.append(' ');
			}
			cellClasses.append(CssClass.DELETED.toString());
		}


		boolean first = true;

				
		boolean isEditorLauncherDisplayed = false;
		
		// start the wrapping element
		cellWriter.writeStartElement(wrapIn.toString());
		// The same Attribute goes on both the wrapper and the overflow DIV, so a StyleAttribute or
		// ClassAttribute applies at both levels.
		cellWriter.writeAttribute(columnClass.getAttributeName(), columnClass.getAttributeValue());
		
		// this container hides overflowing content
		cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
		cellWriter.writeAttribute(columnClass.getAttributeName(), columnClass.getAttributeValue());
		cellWriter.writeAttribute("style", "overflow : hidden;");
		
		// and the cell container
		cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());

		if (cellClasses.length() > 0) {
			cellWriter.writeAttribute(XhtmlAttribute.CLASS.toString(), cellClasses.toString());
		}
		
		// loop through each attribute value in the cell
		for (final AttributeValue multipleValue : attributeValues) {
			// create a new string buffer to hold the class(es) needed for each of the internal DIV elements
			StringBuffer internalCellClasses = new StringBuffer();
			// grab the user permissions and store them for later
			boolean isReadable = multipleValue.getUserPermissions().isReadable();
			
			// get the attribute definition guid
			Guid attrDefGuid = null;
			String attrDefGuidString = "";
			attrDefGuid = multipleValue.getAttributeDefinition();
			
			// if an attribute definition guid exists, extract its string value
			if (attrDefGuid != null) {
				attrDefGuidString = attrDefGuid.getObjectId();
			}
			
			// for each row create the appropiate class for the respective text
			if (null != multipleValue.getColour()) {
				internalCellClasses.append(multipleValue.getColour());
			}

			// Only the first value of a main column whose paragraph number looks like a heading
			// gets the heading layout. Every later value, and every non-heading cell, takes the
			// plain branch below.
			if (first && (isMainColumn == true) && containsHeading) {
				final CssClass headingClass = getHeadingClass(level);
				
				cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
				cellWriter.writeAttribute("attributeDefinitionGuid", attrDefGuidString );
				cellWriter.writeAttribute("permissions", multipleValue.getUserPermissions().toString());
				
				if (internalCellClasses.length() > 0) {
					internalCellClasses.append(' ');
				}				
				internalCellClasses.append(headingClass.toString());
				cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), internalCellClasses.toString());

				// Writes edit menu launch icon
				if (packagePermitsEdit && attrDefGuid!=null && isTable==false) {
					// determine if the cell can be assigned a non default menu, do so if possible
					int editorType = EditorTypes.mapValueTypeToEditorType(multipleValue.getType());
					if ( editorType != -1 ) {
						cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.IMG.toString());
						// Only the first launcher written in a cell gets the "editorLauncher"
						// class. Later launcher images in the same cell keep the editorType
						// attributes but have no class.
						if ( isEditorLauncherDisplayed == false ) {
							// we need to set the correct classes
							isEditorLauncherDisplayed = true;
							cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), "editorLauncher");
						}
						cellWriter.writeAttribute("editorType", Integer.toString( editorType ));
						cellWriter.writeAttribute("focusable", "true");
						cellWriter.writeAttribute("editorMenuOptionType", getEditMenuOptionType(attributeValues).toString() );
						cellWriter.writeAttribute(XhtmlAttribute.SRC.toString(), "/dwa/festival/nav/images/transparent.gif");
						cellWriter.writeEndElement();
					}
				}
				
				if ((paragraphNumber != null) && (paragraphNumber.length() > 0)) {
					cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.SPAN.toString());
					cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), CssClass.HEADINGNUM.toString());
					cellWriter.writeAttribute("headingNum", "true");
					cellWriter.writeCharacters(paragraphNumber);
					cellWriter.writeCharacters(" ");
					cellWriter.writeEndElement();
				}

				if (isReadable) {
					String headingStr = multipleValue.getValue().getXMLSafeVal();
					
					// A heading wrapped in a <div> is turned back into a <span>.
					if (headingStr.startsWith("<div>") == true) {
						// Strips the leading 5-character "<div>" so the heading renders inline
						// next to the paragraph number span written above. A value that opens with
						// "<div>" but never closes it still gets a "<span>" opening tag here.
						headingStr = "<span>" + headingStr.substring(5, headingStr.length());
					}
					if (headingStr.endsWith("</div>") == true) {
						// Drops the trailing 6-character "</div>" and closes the span instead.
						// This runs independently of the start check, so only matched pairs stay
						// well formed.
						headingStr = headingStr.substring(0,headingStr.length()-6) + "</span>";
					}
					
					final DrmlValueImpl safeHeadingDrml = new DrmlValueImpl(headingStr);
					
					drmlConverter.transform(safeHeadingDrml);
				} else {
					cellWriter.writeCharacters(messageSource.getMessage(DrmlValueImpl.StaticContent.READ_LOCKED_HEADING));
				}
			}
			else {
				cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
				if (internalCellClasses.length() > 0) {
					cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), internalCellClasses.toString());
				}
				cellWriter.writeAttribute("attributeDefinitionGuid", attrDefGuidString );
				cellWriter.writeAttribute("permissions", multipleValue.getUserPermissions().toString());
				
				// Writes edit menu launch icon
				if (packagePermitsEdit && attrDefGuid!=null && isTable==true) {
					// determine if the cell can be assigned a non default menu, do so if possible
					int editorType = EditorTypes.mapValueTypeToEditorType(multipleValue.getType());
					if ( editorType != -1 ) {
						cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.IMG.toString());
						if ( isEditorLauncherDisplayed == false ) {
							// we need to set the correct classes
							isEditorLauncherDisplayed = true;
							cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), "editorLauncher");
						}
						cellWriter.writeAttribute("editorType", Integer.toString( editorType ));
						cellWriter.writeAttribute("focusable", "true");
						cellWriter.writeAttribute("editorMenuOptionType", getEditMenuOptionType(attributeValues).toString() );
						cellWriter.writeAttribute(XhtmlAttribute.SRC.toString(), "/dwa/festival/nav/images/transparent.gif");
						cellWriter.writeEndElement();
					}
				}				

				// If this is a MainColumn (isMainColumn == true) then test to see if the MainCell has a value (!multipleValue.getValue().isConcreteValueBlank())
				//     and if it doesn't we default to plain text - if this is not a MainColumn then we write the editor
				//     if 'packagePermitsEdit' is false then we never write the editor
				if ( ((isMainColumn==true) && (multipleValue.getValue().isConcreteValueBlank()==false)) || (isMainColumn==false) ) {
					if (packagePermitsEdit && isTable==false) {

						// There is no -1 check here, unlike the two launcher blocks above, so a
						// type with no editor is written with editorType "-1".
						final int editorType = EditorTypes.mapValueTypeToEditorType(multipleValue.getType());
						cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.IMG.toString());
						if ( isEditorLauncherDisplayed == false ) {
							// we need to set the correct classes
							isEditorLauncherDisplayed = true;
							cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), "editorLauncher");
						}
						cellWriter.writeAttribute("editorType", Integer.toString( editorType ));
						cellWriter.writeAttribute("focusable", "true");
						cellWriter.writeAttribute("editorMenuOptionType", getEditMenuOptionType(attributeValues).toString() );
						cellWriter.writeAttribute(XhtmlAttribute.SRC.toString(), "/dwa/festival/nav/images/transparent.gif");
						cellWriter.writeEndElement();
					}
				}

				final ValueType valType = multipleValue.getType();

				switch(valType.getFundamentalType()) {
					case ENUMERATION:
						if (isReadable) {
							writeEnumerationCellHtml(multipleValue, cellWriter, valType, (null != multipleValue.getColour() && !multipleValue.getColour().isEmpty()));
						} else {
							cellWriter.writeCharacters(messageSource.getMessage(DrmlValueImpl.StaticContent.READ_LOCKED_DATA));
						}
						break;
					case DATETIME:
					case DATE:
						if (isReadable) {
							// First, let's get the value in a plain text format.
							final String dateStr = DrmlTransformations.transformValueToPlainTextString(multipleValue.getValue());
							if (dateStr != null && dateStr.length() > 0) {
								// Now use the date component to create a suitable representation.
								cellWriter.writeStartElement( XhtmlConstants.XhtmlElement.DIV.toString() );
								// A plain-text length of exactly 10 is treated as a date only, for
								// example "2001-02-03". Any other length is taken to carry a time,
								// and hours, minutes and seconds are added.
								if ( dateStr.length() == FestivalConstants.SERVER_DATE_LENGTH ) {
									cellWriter.writeAttribute( XhtmlConstants.XhtmlAttribute.CLASS.toString(), "GMTDate" );
								} else {
									cellWriter.writeAttribute( XhtmlConstants.XhtmlAttribute.CLASS.toString(), "GMTDateTime" );
								}

								cellWriter.writeAttribute( "day", DWAUtils.getDay( dateStr, conversionContext.getLocale() ) );
								cellWriter.writeAttribute( "month", DWAUtils.getMonth( dateStr, conversionContext.getLocale() ) );
								cellWriter.writeAttribute( "year", DWAUtils.getYear( dateStr, conversionContext.getLocale() ) );

								if ( dateStr.length() != FestivalConstants.SERVER_DATE_LENGTH ) {
									cellWriter.writeAttribute( "hours", DWAUtils.getHours( dateStr, conversionContext.getLocale() ) );
									cellWriter.writeAttribute( "minutes", DWAUtils.getMinutes( dateStr, conversionContext.getLocale() ) );
									cellWriter.writeAttribute( "seconds", DWAUtils.getSeconds( dateStr, conversionContext.getLocale() ) );
								}

								cellWriter.writeEndElement();
							}
						} else {
							cellWriter.writeCharacters(messageSource.getMessage(DrmlValueImpl.StaticContent.READ_LOCKED_DATA));
						}
						break;
					case DECIMAL: // same process
					case INTEGER:
						if (isReadable) {
							String numberStr = DrmlTransformations.transformValueToPlainTextString(multipleValue.getValue());
							if (valType.getFundamentalType() == FundamentalType.INTEGER && !"".equals(numberStr)) {
								// Integer.parseInt throws NumberFormatException for values outside
								// the int range or with a fraction. Only the empty string is
								// guarded, and a null string would not match "" and would also
								// reach parseInt.
								numberStr = DWAUtils.formatIntegerForDisplay(Integer.parseInt(numberStr), UserSession.getUserSessionContext().getLocale());
							}
							cellWriter.writeCharacters(numberStr);
						} else {
							cellWriter.writeCharacters(messageSource.getMessage(DrmlValueImpl.StaticContent.READ_LOCKED_DATA));
						}
						break;
					default:
						// When assertions are off, this falls through on purpose into OTHER, so an
						// unknown type still renders as DRML.
						assert false : "missing case in switch: " + valType.getFundamentalType();
						// unhandled types are rendered like OTHER
					case OTHER:
						if (isReadable) {
							if (containsObjectNumber) {
								cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.SPAN.toString());
								cellWriter.writeAttribute("headingNum", "true");

								drmlConverter.transform(multipleValue.getValue());

								cellWriter.writeEndElement();
							} else { 
								drmlConverter.transform(multipleValue.getValue());
							}
	
						} else {
							final GlobalisationKey contentKey = (isMainColumn) ?
									DrmlValueImpl.StaticContent.READ_LOCKED_TEXT : DrmlValueImpl.StaticContent.READ_LOCKED_DATA;
							final String contentString = DrmlTransformations.transformValueToPlainTextString(
										new DrmlValueImpl(messageSource.getMessage(contentKey)));
							cellWriter.writeCharacters(contentString);
						}
						break;
				}
			}
			// This closes the per-value DIV that either branch opened. Both branches must open
			// exactly one element so that the three outer end calls below balance.
			cellWriter.writeEndElement(); // end of the attribute value element
			first = false;

		}
		
		// end of cell container
		cellWriter.writeEndElement();
		
		// end of overflow container
		cellWriter.writeEndElement();
		
		// end of wrapping element
		cellWriter.writeEndElement();
		
		// Flushing before close, and before reading the StringWriter, makes sure everything
		// buffered is in attrValCollector.
		cellWriter.flush();
		cellWriter.close();

		String cellValue = attrValCollector.toString();

		return cellValue;
	}

	/**
	 * @param attributeValues List of attribute values the cell is in relation with
	 * @return The edit menu option available for the current cell within the edit menu displayed on click of the launcher.
	 */
	private static EditorMenuOptionType getEditMenuOptionType(List<AttributeValue> attributeValues) {
		final int BLANK = 0;
		final String OBJECT_HEADER = "Object Heading";
		final String OBJECT_TEXT = "Object Text";
		boolean isObjectHeader = false;
		boolean isObjectHeaderPopulated = false;
		boolean isObjectText = false;
		boolean isObjectTextPopulated = false;
		
		

		EditorMenuOptionType optionType = EditorMenuOptionType.DEFAULT;

		for ( AttributeValue value : attributeValues ) {
			if ( value != null && value.getDisplayName() != null ) {
				if ( value.getDisplayName().equals(OBJECT_HEADER) ) {
					isObjectHeader = true;
					if ( value.getValue().toString().trim().length() != 0 ) {
						isObjectHeaderPopulated = true;
					}
				} else if ( value.getDisplayName().equals(OBJECT_TEXT) ){
					isObjectText = true;
					if ( value.getValue().toString().trim().length() != 0  ) {
						isObjectTextPopulated = true;
					}
				}
			}
		}

		// Heading and text that are both empty, or both filled, both map to
		// OBJECT_HEADING_AND_TEXT. Display names are matched exactly, so "Object Heading" in
		// another language or letter case stays DEFAULT.
		if ( isObjectHeader == true || isObjectText == true ) {
			if ( isObjectHeaderPopulated == true && isObjectTextPopulated == true ) {
				optionType = EditorMenuOptionType.OBJECT_HEADING_AND_TEXT;
			} else if ( isObjectHeaderPopulated == false && isObjectTextPopulated == false ) {
				optionType = EditorMenuOptionType.OBJECT_HEADING_AND_TEXT;
			} else if ( isObjectHeaderPopulated == true && isObjectTextPopulated == false ) {
				optionType = EditorMenuOptionType.OBJECT_HEADING;
			} else if ( isObjectHeaderPopulated == false && isObjectTextPopulated == true ) {
				optionType = EditorMenuOptionType.OBJECT_TEXT;
			}
		}
		
		return optionType;
	}
	
	/**
	 * Renders a date time value from a drml value
	 */
	private static void writeDateTimeCellHtml(final DrmlValue drmlValue, final XMLStreamWriter outputWriter, final ValueType valType,
												final DrmlToXhtmlContext conversionContext) throws XMLStreamException {
		// Only checked when assertions are on. A missing or empty value writes nothing.
		assert valType.getFundamentalType() == ValueType.FundamentalType.DATETIME 
					: "invalid column type for converting date-time";

		final String dateStr = DrmlTransformations.transformValueToPlainTextString(drmlValue);
		if (dateStr == null || dateStr.length() == 0) {
			// Do not write if dateStr is null or empty string.  Just return.
			return;
		}

		String formattedDate = DWAUtils.formatDateForDisplay(dateStr, conversionContext.getLocale());
		outputWriter.writeCharacters(formattedDate);
	}

	private static void writeEnumerationCellHtml(final AttributeValue value, 
			final XMLStreamWriter outputWriter, final ValueType valType, final boolean renderColour) throws XMLStreamException {
		assert valType.getFundamentalType() == ValueType.FundamentalType.ENUMERATION 
			: "invalid column type for converting enumeration";

		final DrmlValue drmlValue = value.getValue();
		final String enumStr = DrmlTransformations.transformValueToPlainTextString(drmlValue);
		final ValueType vt = value.getType();
		final List<String> colourList = vt.getColours();

		// construct the string to write into the output writer
		// This string may contain enumerated values delimited by ','.
		String colour = null;
		StringTokenizer tokenizer = new StringTokenizer(enumStr, ENUMERATION_DELIMITER);
		while (tokenizer.hasMoreTokens()) {
			// Tokens are not trimmed before parseInt, so " 2" fails to parse here and gets no
			// colour, even though writeEnumerationValueHtml trims it and still shows the enum
			// text.
			String numeric = tokenizer.nextToken();
			outputWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());

			Integer numericValue = Integer.valueOf(-1);
			try {
				// We can't assume that what we've been given is a valid number.
				numericValue = Integer.parseInt(numeric);
			}
			catch(NumberFormatException e) {
				// Indicate that the value is not a valid number by setting numericValue back to -1.
				numericValue = -1;
			}

			if (numericValue.intValue() > 0 && null != colourList && renderColour) {
				// The parsed token indexes colourList directly, so colour slot 0 is never used,
				// because only values above 0 are looked up. An index past the end of the list
				// throws IndexOutOfBoundsException. Once set, colour is not reset, so later tokens
				// that don't match keep the previous token's class.
				colour = colourList.get(numericValue);
			}

			if (null != colour) {
				outputWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), colour);
			}

			writeEnumerationValueHtml(numeric.trim(), outputWriter, valType);
			outputWriter.writeEndElement();
		}
	}

	private static void writeEnumerationValueHtml(final String numericStr,
			final XMLStreamWriter outputWriter, final ValueType valType) throws XMLStreamException {
		final Integer numericValue;

		try {
			// Integer.decode also accepts hex ("0x1F") and leading-zero octal ("010" becomes 8),
			// so the lookup key can differ from what Integer.parseInt gave for the colour index.
			numericValue = Integer.decode(numericStr);
		}
		catch (final NumberFormatException nfe) {
			// We can't assume that what we've been given is a valid number.
			outputWriter.writeCharacters(numericStr);
			return;
		}

		// If we got here then we have a numeric value. We must check that the value does
		// correspond to an enum value by looking through the constraints.
		final Constraint<?>[] constraints = valType.getConstraints();
		// Every EnumerationConstraint found writes its own value, so two matching constraints
		// produce concatenated text. If there are no enumeration constraints, nothing is written
		// for a numeric token.
		for(final Constraint<?> constraint : constraints) {
			if (constraint instanceof EnumerationConstraint) {
				// We have found a matching constraint, get the enumeration value.
				final String enumValue = (String) ((EnumerationConstraint) constraint).
						getEnumerationValues().get( numericValue );
				
				if (enumValue == null) {
					// What was given is _not_ a valid enum value so just write out the orginal
					// number string.
					// The alternative, to not render what we were given, could raise a UI issue.
					outputWriter.writeCharacters(numericStr);
					return;
				}

				// We have a valid enum value, write this out in preference to the number string.
				outputWriter.writeCharacters(enumValue);
			}
		}
	}

	private static CssClass getHeadingClass(final int level) {
		switch (level) {
			case 1:	return CssClass.HEADING1;
			case 2:	return CssClass.HEADING2;
			case 3:	return CssClass.HEADING3;
			case 4:	return CssClass.HEADING4;
			case 5:	return CssClass.HEADING5;
			// Levels above 5, as well as 0 and negative levels, map to HEADING6.
			default: return CssClass.HEADING6;
		}
	}

	private static CssClass getIndentClass(final int level) {
		switch (level) {
			case 1:	return CssClass.INDENT1;
			case 2:	return CssClass.INDENT2;
			case 3:	return CssClass.INDENT3;
			case 4:	return CssClass.INDENT4;
			case 5:	return CssClass.INDENT5;
			case 6:	return CssClass.INDENT6;
			case 7:	return CssClass.INDENT7;
			case 8:	return CssClass.INDENT8;
			case 9:	return CssClass.INDENT9;
			// Levels above 9, as well as 0 and negative levels, fall back to the deepest indent
			// class.
			default: return CssClass.INDENT10;
		}
	}

	private static CssClass getDoorsIndentClass(final int level) {
		switch (level) {
			case 1:	return CssClass.DOORS_INDENT1;
			case 2:	return CssClass.DOORS_INDENT2;
			case 3:	return CssClass.DOORS_INDENT3;
			case 4:	return CssClass.DOORS_INDENT4;
			case 5:	return CssClass.DOORS_INDENT5;
			case 6:	return CssClass.DOORS_INDENT6;
			case 7:	return CssClass.DOORS_INDENT7;
			case 8:	return CssClass.DOORS_INDENT8;
			case 9:	return CssClass.DOORS_INDENT9;
			default: return CssClass.DOORS_INDENT10;
		}
	}
	private static CssClass getColumnClass(final ValueType valueType) {
		final FundamentalType fundamentalType = valueType.getFundamentalType();
		switch (fundamentalType) {
			case ENUMERATION: return CssClass.COLUMNENUMERATION;
			case DATETIME: return CssClass.COLUMNDATE;
			case DECIMAL: return CssClass.COLUMNDECIMAL;
			case INTEGER: return CssClass.COLUMNINTEGER;
			case OTHER: return CssClass.COLUMNGENERAL;
			default:
				assert false : "unimplemented case in switch for fundamentalType: "
									+ fundamentalType;
		}
		// Returned for any type not listed, including DATE, when assertions are off.
		return CssClass.COLUMNGENERAL;
	}

	/**
	 * Returns false when the paragraph number is null or its last '-' comes after its last '.',
	 * otherwise true.
	 */
	private static boolean isHeadingNumber(final String paragraphNumber) {
		if ( paragraphNumber == null ) {
			return false;
		} else {
			final int lastDotPosition = paragraphNumber.lastIndexOf('.');
			final int lastDashPosition = paragraphNumber.lastIndexOf('-');
			// If there is no dash, lastDashPosition is -1, so the result is true, including for ""
			// and "3". If there is a dash but no dot, lastDotPosition is -1, so "1-2" is not a
			// heading.
			if ( lastDotPosition < lastDashPosition ) {
				return false;
			}
		}
				
		return true;
	}

	/**
	 * Simple interface to support implementation of an element's attribute
	 */
	public interface Attribute {
		String getAttributeName();
		String getAttributeValue();
	}
	
	/**
	 * A class attribute
	 */
	public static class ClassAttribute implements Attribute {
		private static final String CLASS_ATTRIBUTE_NAME = XhtmlAttribute.CLASS.toString();
		private String className;
		
		public ClassAttribute(final String className) {
			this.className = className;
		}

		@Override
		public final String getAttributeName() {
			return CLASS_ATTRIBUTE_NAME;
		}

		@Override
		public String getAttributeValue() {
			return className;
		}
	}
	
	/**
	 * A style attribute
	 */
	public static class StyleAttribute implements Attribute {
		private static final String STYLE_ATTRIBUTE_NAME = XhtmlAttribute.STYLE.toString();
		private HashMap<String, String> styles = new HashMap<String, String>();
		
		public StyleAttribute(final String aStyle, final String aValue) {
			styles.put(aStyle, aValue);
		}
		
		/**
		 * Adds an additional property to this style attribute
		 */
		public void addProperty(String name, String value) {
			styles.put(name, value);
		}

		@Override
		public final String getAttributeName() {
			return STYLE_ATTRIBUTE_NAME;
		}

		@Override
		public String getAttributeValue() {
			StringBuffer retVal = new StringBuffer();

			
			for(String key : styles.keySet()) {
				String value = styles.get(key);
				// HashMap order is unspecified, so the order of properties in the output can vary.
				// Adding a name that already exists replaces its value.
				retVal.append(key + " : " + value + ";");
			}
			
			
			return retVal.toString();
		}
	}
}
