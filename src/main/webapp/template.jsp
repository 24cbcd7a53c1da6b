<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true"
    import="com.torlavex.festival.redirector.RedirectorGlobalisationKey" %>
<%@ taglib uri="/WEB-INF/tld/dwa.tld" prefix="dwa" %>
<%-- Redirector frame: includes resetselection.jsp, selectapp.jsp or redirect.jsp (parameter page). --%>
<%
	String pageName = request.getParameter("page");
	if (!"resetselection.jsp".equals(pageName) && !"selectapp.jsp".equals(pageName) && !"redirect.jsp".equals(pageName)) {
		pageName = "resetselection.jsp";
	}
%>
<!DOCTYPE html>
<html>
<head><title><dwa:translation key="<%= RedirectorGlobalisationKey.REDIRECTOR_SERVICE_TITLE %>"/></title></head>
<body>
<jsp:include page="<%= \"/WEB-INF/redirector/\" + pageName %>"/>
</body>
</html>
