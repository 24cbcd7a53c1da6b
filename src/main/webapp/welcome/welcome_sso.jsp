<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Landing page after a single sign-on login. --%>
<!DOCTYPE html>
<html><head><title>DWA</title></head>
<body><p><a href="<%= request.getContextPath() %>/dwa.jsp">DWA</a></p></body></html>
