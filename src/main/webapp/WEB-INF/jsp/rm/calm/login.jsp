<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Login page of the OSLC dialogs (rm/calm/login): plain login form posting to the DWA authentication filter. --%>
<!DOCTYPE html>
<html>
<head><title>DWA</title></head>
<body>
<form method="post" action="<%= request.getContextPath() %>/j_spring_security_check">
  <p><label for="j_username">User</label> <input type="text" id="j_username" name="j_username"/></p>
  <p><label for="j_password">Password</label> <input type="password" id="j_password" name="j_password"/></p>
  <p><input type="submit" value="Log in"/></p>
</form>
</body>
</html>
