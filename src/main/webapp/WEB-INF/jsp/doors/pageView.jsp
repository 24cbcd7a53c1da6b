<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.Collections,org.apache.commons.lang3.StringEscapeUtils,com.torlavex.festival.generalservices.drml.DrmlTransformations,com.torlavex.festival.rmservices.vo.core.AttributeValue,com.torlavex.festival.rmservices.vo.view.*" %>
<%-- HTML.pageView (DocumentNodeController.getPage under /html/doors): the page's rows from the model JSON.pageView
     reads, each the paragraph number and the plain text of the main column (heading, text); a table's cells are rows. --%>
<%
	ViewResults viewResults = (ViewResults)request.getAttribute("VIEW_RESULTS");
	int primaryIndex = ((Integer)request.getAttribute("PRIMARY_INDEX")).intValue();
	String name = StringEscapeUtils.escapeHtml4((String)request.getAttribute("DOCUMENT_NAME"));
%>
<!DOCTYPE html>
<html>
<head><title><%= name %></title></head>
<body>
<h1><%= name %></h1>
<table id="rows">
<% for (ViewPart part : viewResults.getViewPartList()) {
	for (Requirement row : part instanceof TableRow ? ((TableRow)part).getRow() : Collections.singletonList((Requirement)part)) {
		CellContent cell = row instanceof TableCell ? ((TableCell)row).getCellContent() : row.getCellContents().get(primaryIndex); %>
  <tr><td><%= StringEscapeUtils.escapeHtml4(row.getParagraphNumber()) %></td><td>
<%		for (AttributeValue value : cell.hasMultiAttributes() ? cell.getAttributeValues() : Collections.singletonList(cell.getAttributeValue())) {
			if (value.getUserPermissions().isReadable()) { %>
    <div><%= StringEscapeUtils.escapeHtml4(DrmlTransformations.transformValueToPlainTextString(value.getValue())) %></div>
<%			}
		} %>
  </td></tr>
<%	}
} %>
</table>
</body>
</html>
