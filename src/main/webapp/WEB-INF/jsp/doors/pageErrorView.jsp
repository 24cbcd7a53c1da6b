<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.torlavex.festival.generalservices.exception.UncheckedException,com.torlavex.festival.globalisation.GlobalisationKey" %>
<%@ taglib uri="/WEB-INF/tld/dwa.tld" prefix="dwa" %>
<%-- HTML.pageErrorView (DocumentNodeController.getPage under /html/doors): the reason the page could not be read,
     from the model JSON.pageErrorView reads (the exception caught, or the key of a target not shown). --%>
<%
	UncheckedException exception = (UncheckedException)request.getAttribute("UNCHECKED_EXCEPTION");
	GlobalisationKey reason = exception != null ? exception.getGlobalisationKey()
			: (GlobalisationKey)request.getAttribute("GLOBALISATION_KEY");
%>
<!DOCTYPE html>
<html>
<head><title>DWA</title></head>
<body>
<p id="<%= reason.name() %>"><dwa:globalisation key="<%= reason %>"/></p>
</body>
</html>
