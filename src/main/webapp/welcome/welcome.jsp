<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true"
    import="com.torlavex.dwa.ui.DWAGlobalisationKey,com.torlavex.festival.globalisation.GlobalisationKey,com.torlavex.festival.globalisation.FestivalMessageSource,org.springframework.web.context.support.WebApplicationContextUtils" %>
<%@ taglib uri="/WEB-INF/tld/dwa.tld" prefix="dwa" %>
<%-- Login page: the form posts to the DWA username/password authentication filter. --%>
<%
	FestivalMessageSource messages = (FestivalMessageSource) WebApplicationContextUtils
			.getRequiredWebApplicationContext(application).getBean("messageSource");
	String error = null;
	if (request.getParameter("login_error") != null) {
		Object reason = session.getAttribute("DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME");
		error = (reason instanceof GlobalisationKey)
				? messages.getMessage((GlobalisationKey) reason)
				: messages.getMessage(DWAGlobalisationKey.DEFAULT_LOGIN_FAILED);
	}
	Object lastUser = session.getAttribute("SPRING_SECURITY_LAST_USERNAME");
%>
<!DOCTYPE html>
<html>
<head><title><dwa:globalisation key="<%= DWAGlobalisationKey.LOGIN_TITLE %>"/></title></head>
<body>
<h1><dwa:globalisation key="<%= DWAGlobalisationKey.DWA_NAME %>"/></h1>
<% if (request.getParameter("logout") != null) { %>
<p id="logout"><dwa:globalisation key="<%= DWAGlobalisationKey.LOGIN_CLOSED %>"/></p>
<% } %>
<% if (error != null) { %>
<p id="login_error"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(error) %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/j_spring_security_check">
  <p><label for="j_username">User</label>
     <input type="text" id="j_username" name="j_username" value="<%= lastUser == null ? "" : org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(lastUser.toString()) %>"/></p>
  <p><label for="j_password">Password</label>
     <input type="password" id="j_password" name="j_password"/></p>
  <p><input type="submit" value="<%= messages.getMessage(DWAGlobalisationKey.DWA_LOGIN) %>"/></p>
</form>
</body>
</html>
