<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Login page of the OAuth authorisation step (oauth/oauth_login): plain login form posting to the DWA authentication filter. --%>
<!DOCTYPE html>
<html>
<head><title>DWA</title></head>
<body>
<form method="post" action="<%= request.getContextPath() %>/j_spring_security_check">
  <p><label for="j_username">User</label> <input type="text" id="j_username" name="j_username"/></p>
  <p><label for="j_password">Password</label> <input type="password" id="j_password" name="j_password"/></p>
<% if (request.getParameter("oauth_token") != null) { %>
  <%-- after the login, back to the authorisation of the client's request token --%>
  <input type="hidden" name="spring-security-redirect" value="<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4("/oauth-authorize-token?oauth_token=" + java.net.URLEncoder.encode(request.getParameter("oauth_token"), "UTF-8")) %>"/>
<% } %>
  <p><input type="submit" value="Log in"/></p>
</form>
</body>
</html>
