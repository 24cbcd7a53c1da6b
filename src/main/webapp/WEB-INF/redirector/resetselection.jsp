<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.torlavex.festival.redirector.RedirectorGlobalisationKey" %>
<%@ taglib uri="/WEB-INF/tld/dwa.tld" prefix="dwa" %>
<%-- Shows the remembered application (if any) and resets it. --%>
<h1><dwa:translation key="<%= RedirectorGlobalisationKey.RESET_PREFERENCES_HEADING %>"/></h1>
<% if (Boolean.TRUE.equals(request.getAttribute("UNKNOWN_PARAMETERS"))) { %>
<p><dwa:translation key="<%= RedirectorGlobalisationKey.UNKNOWN_PARAMETERS %>"/></p>
<% } %>
<% Object preferred = request.getAttribute("PREFERRED_APPLICATION_NAME"); %>
<% if (preferred == null) { %>
<p><dwa:translation key="<%= RedirectorGlobalisationKey.NO_PREFERENCES_SET %>"/></p>
<% } else { %>
<p><dwa:translation key="<%= RedirectorGlobalisationKey.CURRENT_PREFERRED_APPLICATION %>"/>
   <%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(preferred.toString()) %></p>
<form method="get" action=""><input type="hidden" name="action" value="reset"/>
  <input type="submit" value="<%= "Reset" %>"/></form>
<% } %>
