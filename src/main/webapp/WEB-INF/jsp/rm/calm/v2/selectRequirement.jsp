<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- OSLC v2 delegated selection dialog for a requirement (plain form; the browser dialog is not part of this tree). --%>
<!DOCTYPE html>
<html>
<head><title>DWA</title></head>
<body>
<h1>Select requirement</h1>
<%@ include file="../dialogModel.jspf" %>
</body>
</html>
