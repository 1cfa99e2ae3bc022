<%-- HTTP-POST binding: sends the AuthnRequest that AuthenticationFilter put in the request
     ("authnRequest") to the identity provider's SSO service; submits itself on load. --%>
<%@ page contentType="text/html; charset=UTF-8" import="it.caltatia.icar.inf3.web.beans.AuthenticationRequestBean" %>
<%! private static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); } %>
<% AuthenticationRequestBean authnRequest = (AuthenticationRequestBean) request.getAttribute("authnRequest"); %>
<!DOCTYPE html>
<html>
<head><title>Sign-in request</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= h(authnRequest.getDestination()) %>">
<input type="hidden" name="SAMLRequest" value="<%= h(authnRequest.getSamlRequest()) %>"/>
<input type="hidden" name="RelayState" value="<%= h(authnRequest.getRelayState()) %>"/>
<input type="hidden" name="language" value="<%= h(authnRequest.getLanguage()) %>"/>
<input type="submit" value="Continue"/>
</form>
</body>
</html>
