package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.mvc.view.html.DefaultHTMLRenderer;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants.XhtmlElement;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.Requirement;
import com.torlavex.festival.rmservices.vo.view.TableCell;
import com.torlavex.festival.rmservices.vo.view.TableRow;
import com.torlavex.festival.rmservices.vo.view.ViewPart;
import com.torlavex.festival.rmservices.vo.view.ViewResults;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Writes one page of a module's view: the document and view it belongs to, where the page starts in
 * the view, and its rows in view order. Each object row carries its paragraph number, level and the
 * HTML of each of its cells (rendered by DefaultHTMLRenderer, DRML through
 * PageViewDrmlToHtmlConverter); a table row carries the HTML of its cells.
 */
public class PageView extends DWAJSONView implements WebConstants.PageViewDefinition
{
	/** Keys of this view that the protocol vocabulary does not name. */
	static final String KEY_START_INDEX = "startIndex";
	static final String KEY_TARGET_INDEX = "targetIndex";
	static final String KEY_RELOAD_VIEWS = "reloadViews";
	static final String KEY_PARAGRAPH_NUMBER = "paragraphNumber";
	static final String KEY_LEVEL = "level";
	static final String KEY_ABSOLUTE_NUMBER = "absoluteNumber";
	static final String KEY_TABLE_ROW = "tableRow";
	static final String KEY_FIRST_ROW = "firstRow";
	static final String KEY_LAST_ROW = "lastRow";
	static final String KEY_CELLS = "cells";

	/** The class each cell's wrapper gets, followed by the column's position in the view. */
	static final String COLUMN_CLASS_PREFIX = "col";

	public PageView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map model,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The view results, document GUID, document node and primary index must be in the model,
		// since they are used without a null check. A missing URN, package, permissions, filter or
		// view GUID is written as an empty string.
		final ViewResults viewResults = (ViewResults) model.get(VIEW_RESULTS);
		final Guid documentGuid = (Guid) model.get(DOCUMENT_GUID);
		final Urn documentUrn = (Urn) model.get(DOCUMENT_URN);
		final PackageManager.UserPackage userPackage = (PackageManager.UserPackage) model.get(USER_PACKAGE);
		final ObjectOperationPermissions documentPermissions = (ObjectOperationPermissions) model.get(DOCUMENT_PERMISSIONS);
		// The baseline index is only ever written through toString, so its type does not matter
		// here.
		final Object baselineIndex = model.get(BASELINE_INDEX);
		final DocumentTreeNode documentNode = (DocumentTreeNode) model.get(DOCUMENT_NODE);
		final DocumentViewDefinition viewDefinition = viewResults.getViewDefinition();

		// Cells may only offer editors when the user's package allows editing; a baseline is read only.
		final boolean packagePermitsEdit = null != userPackage
				&& userPackage.allowsOperationsFor(PackageManager.UserPackage.EDITOR) && !documentNode.isBaselined();

		// Pictures in rich text point at the attachment servlet of this application.
		final DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.OUTPUT_ALL_ELEMENTS,
				request.getContextPath(), WebConstants.ATTACHMENT_SERVLET_PATH, AttachmentVariant.IMAGE,
				UserSession.getUserSessionContext().getLocale());

		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.DOCUMENT_GUID, documentGuid.getObjectId());
		jsonWriter.keyValue(DwaProtocolVocabulary.DOCUMENT_NAME, (String) model.get(DOCUMENT_NAME));
		jsonWriter.keyValue(DwaProtocolVocabulary.URN, null == documentUrn ? "" : documentUrn.toUrnString());
		// The baseline index is written only for a baselined document, even when the model holds
		// one for another document.
		jsonWriter.keyValue(DwaProtocolVocabulary.BASELINE, documentNode.isBaselined() && null != baselineIndex
				? baselineIndex.toString() : "");
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_GUID, null == viewDefinition.getViewGuid() ? ""
				: viewDefinition.getViewGuid().toString());
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_NAME, viewDefinition.getViewName());
		jsonWriter.keyValue(DwaProtocolVocabulary.FILTER_GUID, null == viewResults.getFilterGuid() ? ""
				: viewResults.getFilterGuid().getObjectId());
		// Unboxing fails with NullPointerException when the model lacks the primary index.
		jsonWriter.keyValue(DwaProtocolVocabulary.MAIN_ATTRIBUTE, ((Integer) model.get(PRIMARY_INDEX)).intValue());
		jsonWriter.keyValue(DwaProtocolVocabulary.PACK, null == userPackage ? "" : userPackage.name());
		jsonWriter.keyValue(DwaProtocolVocabulary.PERMISSIONS, null == documentPermissions ? ""
				: documentPermissions.getCompactRepresentation());
		jsonWriter.keyValue(KEY_RELOAD_VIEWS, (Boolean) model.get(RELOAD_VIEWS));
		jsonWriter.keyValue(DwaProtocolVocabulary.ESTIMATED_VIEW_SIZE, viewResults.getNumberOfObjects());
		jsonWriter.keyValue(KEY_START_INDEX, viewResults.getStartIndex());
		jsonWriter.key(KEY_TARGET_INDEX).value(viewResults.getTargetObjectIndex());

		jsonWriter.key(DwaProtocolVocabulary.ITEMS);
		jsonWriter.array();
		// The column types are shared by every object row of the page. The cell at position i of a
		// row is rendered with type i.
		final List<ColumnType> columnTypes = viewResults.getColumnTypes();
		for (ViewPart part : viewResults.getViewPartList())
		{
			// Every part that is not a table row is taken as a requirement, so any other kind of
			// part fails here with ClassCastException.
			if (part instanceof TableRow)
			{
				writeTableRow(jsonWriter, (TableRow) part, conversionContext, packagePermitsEdit);
			}
			else
			{
				writeRequirement(jsonWriter, (Requirement) part, columnTypes, conversionContext, packagePermitsEdit);
			}
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
	}

	/**
	 * Writes one object row. The cell list must not be longer than the column type list, or the
	 * lookup by position fails with IndexOutOfBoundsException.
	 */
	private void writeRequirement(JSONWriter jsonWriter, Requirement requirement, List<ColumnType> columnTypes,
			DrmlToXhtmlContext conversionContext, boolean packagePermitsEdit)
	{
		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.OBJECT_ID, requirement.getObjectGuid().getObjectId());
		jsonWriter.keyValue(KEY_PARAGRAPH_NUMBER, requirement.getParagraphNumber());
		jsonWriter.keyValue(KEY_LEVEL, requirement.getLevel());
		jsonWriter.key(KEY_ABSOLUTE_NUMBER).value(requirement.getAbsoluteNumber());
		jsonWriter.keyValue(DwaProtocolVocabulary.DELETED, requirement.isDeleted());
		jsonWriter.keyValue(DwaProtocolVocabulary.LINKS_FORWARD, requirement.hasOutLinks());
		jsonWriter.keyValue(DwaProtocolVocabulary.LINKS_BACKWARD, requirement.hasInLinks());
		jsonWriter.keyValue(DwaProtocolVocabulary.DISCS, requirement.hasDiscussions());
		jsonWriter.keyValue(DwaProtocolVocabulary.PERMISSIONS, null == requirement.getOperationPermissions() ? ""
				: requirement.getOperationPermissions().getCompactRepresentation());

		jsonWriter.key(DwaProtocolVocabulary.COLUMNS);
		jsonWriter.array();
		final List<CellContent> cells = requirement.getCellContents();
		// One cell per column of the view, in column order.
		for (int i = 0; i < cells.size(); i++)
		{
			// Each cell is wrapped with a class taken from its position; for example, the third
			// cell gets "col2".
			jsonWriter.value(DefaultHTMLRenderer.render(requirement, cells.get(i), columnTypes.get(i), getMessageSource(),
					conversionContext, new DefaultHTMLRenderer.ClassAttribute(COLUMN_CLASS_PREFIX + i), packagePermitsEdit));
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
	}

	/**
	 * Writes one row of a table. Columns are counted from 0 again for every row, so the first cell
	 * of each row gets "col0".
	 */
	private void writeTableRow(JSONWriter jsonWriter, TableRow row, DrmlToXhtmlContext conversionContext,
			boolean packagePermitsEdit)
	{
		jsonWriter.object();
		// Only table rows carry this key, which tells them apart from object rows in the items
		// array.
		jsonWriter.keyValue(KEY_TABLE_ROW, true);
		jsonWriter.keyValue(KEY_FIRST_ROW, row.isFirstRow());
		jsonWriter.keyValue(KEY_LAST_ROW, row.isLastRow());
		jsonWriter.key(KEY_CELLS);
		jsonWriter.array();
		int column = 0;
		for (TableCell cell : row.getRow())
		{
			jsonWriter.object();
			jsonWriter.keyValue(DwaProtocolVocabulary.OBJECT_ID, cell.getObjectGuid().getObjectId());
			// The counter is raised after its value is used, so cells get col0, col1 and so on in
			// row order.
			jsonWriter.keyValue(DwaProtocolVocabulary.VALUE, DefaultHTMLRenderer.renderTableCell(cell, getMessageSource(),
					conversionContext, new DefaultHTMLRenderer.ClassAttribute(COLUMN_CLASS_PREFIX + column++),
					packagePermitsEdit, XhtmlElement.TD));
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
	}
}
