<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- OSLC v2 delegated creation dialog for a requirement (plain form; the browser dialog is not part of this tree). --%>
<!DOCTYPE html>
<html>
<head><title>DWA</title></head>
<body>
<h1>Create requirement</h1>
<p id="urn"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getParameter("urn"))) %></p>
</body>
</html>
