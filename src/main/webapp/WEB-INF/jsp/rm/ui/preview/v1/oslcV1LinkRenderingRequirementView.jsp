<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- OSLC v1 link preview (hover) of a requirement. --%>
<!DOCTYPE html>
<html>
<head><title>DWA</title></head>
<body>
<h1>Requirement</h1>
<p id="urn"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getParameter("urn"))) %></p>
</body>
</html>
