<%-- The error page (context parameter errorPage): shows the ErrorMessagesBean that
     ICARUtil.forwardToErrorPageWithRuntimeException puts in the request. --%>
<%@ page contentType="text/html; charset=UTF-8" import="it.caltatia.icar.inf3.error.ErrorMessagesBean,java.util.Iterator" %>
<%! private static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); } %>
<% ErrorMessagesBean errorMessages = (ErrorMessagesBean) request.getAttribute("errorMessagesBean"); %>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<ul>
<% for (Iterator it = errorMessages == null ? null : errorMessages.getMessages().iterator(); it != null && it.hasNext();) { %>
<li><%= h(it.next()) %></li>
<% } %>
</ul>
</body>
</html>
