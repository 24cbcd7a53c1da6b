<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- OSLC v2 delegated selection dialog for a requirement collection (plain form). --%>
<!DOCTYPE html>
<html>
<head><title>DWA</title></head>
<body>
<h1>Select requirement collection</h1>
<p id="urn"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getParameter("urn"))) %></p>
</body>
</html>
