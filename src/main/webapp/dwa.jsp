<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true" %>
<%-- Main page after login (the browser client is not part of this tree). --%>
<%
	org.springframework.security.Authentication authentication =
			org.springframework.security.context.SecurityContextHolder.getContext().getAuthentication();
	String user = authentication == null ? "" : authentication.getName();
	// the session's DWA_TOKEN attribute serves one call only (CsrfTokenFilter); the user's token stays
	String token = authentication == null ? null
			: com.torlavex.festival.generalservices.user.UserSession.getUserSessionContext().getCsrfToken();
%>
<!DOCTYPE html>
<html>
<head><title>DWA</title>
<%-- the CSRF token the browser client sends back on each JSON call as the DWA_TOKEN header and parameter --%>
<meta name="DWA_TOKEN" content="<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(token)) %>"/>
</head>
<body>
<p id="user">Logged in as <%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(user) %></p>
<p><a href="<%= request.getContextPath() %>/j_spring_security_logout">Log out</a></p>
</body>
</html>
