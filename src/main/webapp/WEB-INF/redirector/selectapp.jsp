<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.torlavex.festival.redirector.RedirectorGlobalisationKey" %>
<%@ taglib uri="/WEB-INF/tld/dwa.tld" prefix="dwa" %>
<%-- Choose the application that opens the link (urn). --%>
<form method="get" action="">
  <input type="hidden" name="urn" value="<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getParameter("urn"))) %>"/>
  <input type="hidden" name="action" value="redirect"/>
  <p><label><input type="radio" name="application" value="DOORS"/> <dwa:translation key="<%= RedirectorGlobalisationKey.OPEN_IN_DOORS %>"/></label></p>
  <p><label><input type="radio" name="application" value="DWA" checked="checked"/> <dwa:translation key="<%= RedirectorGlobalisationKey.OPEN_IN_DWA %>"/></label></p>
  <p><label><input type="checkbox" name="rememberSelection" value="true"/> <dwa:translation key="<%= RedirectorGlobalisationKey.REMEMBER_SELECTION %>"/></label></p>
  <p><input type="submit" value="OK"/></p>
</form>
