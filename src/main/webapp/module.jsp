<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true" %>
<%-- Opens a module (parameter urn) in the browser client (not part of this tree). --%>
<!DOCTYPE html>
<html>
<head><title>DWA</title></head>
<body>
<p id="module"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getParameter("urn"))) %></p>
<p><a href="<%= request.getContextPath() %>/dwa.jsp">DWA</a></p>
</body>
</html>
