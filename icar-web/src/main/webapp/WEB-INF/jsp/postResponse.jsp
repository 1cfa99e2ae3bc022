<%-- HTTP-POST binding: sends the SAML Response that the identity provider put in the request
     ("saml2Response") to the service provider's AssertionConsumerService; submits itself on load. --%>
<%@ page contentType="text/html; charset=UTF-8" import="it.caltatia.icar.inf3.web.beans.SAML2ResponseBean" %>
<%! private static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); } %>
<% SAML2ResponseBean saml2Response = (SAML2ResponseBean) request.getAttribute("saml2Response"); %>
<!DOCTYPE html>
<html>
<head><title>Sign-in response</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= h(saml2Response.getFormAction()) %>">
<input type="hidden" name="SAMLResponse" value="<%= h(saml2Response.getSamlResponse()) %>"/>
<input type="hidden" name="RelayState" value="<%= h(saml2Response.getRelayState()) %>"/>
<input type="submit" value="Continue"/>
</form>
</body>
</html>
