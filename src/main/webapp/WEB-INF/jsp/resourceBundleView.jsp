<%@ page contentType="application/javascript; charset=UTF-8" pageEncoding="UTF-8" session="false" import="java.util.Map" %><%--
  NLS bundle for the browser client (view "resourceBundleView" of UIResourceController): the entries of
  model item RESOURCE_BUNDLE_DATA as an AMD module. --%><%
	Map<?, ?> data = (Map<?, ?>) request.getAttribute("RESOURCE_BUNDLE_DATA");
	StringBuilder js = new StringBuilder("define({");
	if (data != null) {
		String separator = "\n";
		for (Map.Entry<?, ?> entry : data.entrySet()) {
			js.append(separator)
			  .append('"').append(org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(String.valueOf(entry.getKey()))).append("\": ")
			  .append('"').append(org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(String.valueOf(entry.getValue()))).append('"');
			separator = ",\n";
		}
	}
	js.append("\n});\n");
	out.write(js.toString());
%>
