<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Login page used when single sign-on is enabled: the sign-on itself happens at the JSA servlet. --%>
<!DOCTYPE html>
<html><head><title>DWA</title></head>
<body><p><a href="<%= request.getContextPath() %>/jsa">Sign on</a></p></body></html>
