<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" import="com.torlavex.festival.widget.WebConstants" %><%--
  View "unsupportedRequestMethodView" (ErrorUtils.getUnsupportedRequestMethodModelAndView for HTML or no Accept
  header): the status of model item STATUS_CODE (405) with an Allow header of SUPPORTED_REQUEST_METHODS. --%><%
	Object status = request.getAttribute("STATUS_CODE");
	if (status instanceof WebConstants.HttpStatusCode) {
		response.setStatus(((WebConstants.HttpStatusCode) status).getHttpStatusCode());
	}
	String supported = String.valueOf(request.getAttribute("SUPPORTED_REQUEST_METHODS"));
	response.setHeader("Allow", supported);
	String method = org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("UNSUPPORTED_REQUEST_METHOD")));
%><!DOCTYPE html>
<html><head><title>Unsupported request method</title></head>
<body><p>The request method <%= method %> is not supported here. Supported: <%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(supported) %></p></body></html>
