<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true"
    import="com.torlavex.dwa.ui.DWAGlobalisationKey,com.torlavex.festival.customisation.WelcomeResources,com.torlavex.festival.globalisation.GlobalisationKey,com.torlavex.festival.globalisation.FestivalMessageSource,org.springframework.web.context.support.WebApplicationContextUtils" %>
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
	String user = lastUser == null ? "" : org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(lastUser.toString());
	WelcomeResources welcome = new WelcomeResources();
%>
<!DOCTYPE html>
<html>
<head><title><dwa:globalisation key="<%= DWAGlobalisationKey.LOGIN_TITLE %>"/></title></head>
<body>
<h1><dwa:globalisation key="<%= DWAGlobalisationKey.DWA_NAME %>"/></h1>
<% if (welcome.isRepositoryConfigured() && welcome.getRepositoryName() != null) { %>
<p id="repository"><dwa:globalisation key="<%= DWAGlobalisationKey.DWA_DATABASE %>"/>: <%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(welcome.getRepositoryName()) %></p>
<% } %>
<% if (request.getParameter("logout") != null) { %>
<p id="logout"><dwa:globalisation key="<%= DWAGlobalisationKey.LOGIN_CLOSED %>"/></p>
<% } %>
<% if (error != null) { %>
<p id="login_error"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(error) %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/j_spring_security_check">
  <p><label for="j_username">User</label>
     <input type="text" id="j_username" name="j_username" value="<%= user %>"/></p>
  <p><label for="j_password">Password</label>
     <input type="password" id="j_password" name="j_password"/></p>
  <p><input type="submit" value="<%= messages.getMessage(DWAGlobalisationKey.DWA_LOGIN) %>"/></p>
</form>
<% if (WelcomeResources.isChangePasswordEnabled()) { %>
<%-- a password change is a login that also sends the new password and its confirmation; a form of its own, as an
     empty new password would refuse the plain login above --%>
<form id="change_password" method="post" action="<%= request.getContextPath() %>/j_spring_security_check">
  <h2><dwa:globalisation key="<%= DWAGlobalisationKey.DWA_CHANGE_PASSWORD %>"/></h2>
  <p><label for="cp_username"><dwa:globalisation key="<%= DWAGlobalisationKey.DWA_USERNAME %>"/></label>
     <input type="text" id="cp_username" name="j_username" value="<%= user %>"/></p>
  <p><label for="cp_password"><dwa:globalisation key="<%= DWAGlobalisationKey.DWA_OLD_PASSWORD %>"/></label>
     <input type="password" id="cp_password" name="j_password"/></p>
  <p><label for="newpassword"><dwa:globalisation key="<%= DWAGlobalisationKey.DWA_NEW_PASSWORD %>"/></label>
     <input type="password" id="newpassword" name="newpassword"/></p>
  <p><label for="confirmpassword"><dwa:globalisation key="<%= DWAGlobalisationKey.DWA_CONFIRM_NEW_PASSWORD %>"/></label>
     <input type="password" id="confirmpassword" name="confirmpassword"/></p>
  <p><input type="submit" value="<%= messages.getMessage(DWAGlobalisationKey.DWA_CHANGE_PASSWORD) %>"/></p>
</form>
<% } %>
</body>
</html>
