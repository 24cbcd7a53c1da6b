<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.torlavex.festival.redirector.RedirectorGlobalisationKey" %>
<%@ taglib uri="/WEB-INF/tld/dwa.tld" prefix="dwa" %>
<%-- Sends the browser on to DESTINATION_URL; UPDATE_SELECTION_URL lets the user change the remembered choice. --%>
<%
	String destination = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("DESTINATION_URL")));
	Object update = request.getAttribute("UPDATE_SELECTION_URL");
%>
<meta http-equiv="refresh" content="0; url=<%= destination %>"/>
<p><dwa:translation key="<%= RedirectorGlobalisationKey.OPENING_IN_APPLICATION %>"/>
   <%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("PREFERRED_APPLICATION_NAME"))) %></p>
<p><a href="<%= destination %>"><dwa:translation key="<%= RedirectorGlobalisationKey.AUTOMATIC_REDIRECT_LINK_LABEL %>"/></a></p>
<% if (update != null) { %>
<p><a href="<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(update.toString()) %>?action=reset"><dwa:translation key="<%= RedirectorGlobalisationKey.UPDATE_SELECTION_LINK_LABEL %>"/></a></p>
<% } %>
