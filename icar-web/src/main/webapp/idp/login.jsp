<%-- STAND-IN for the identity provider's own sign-in step, which SSOService and
     IntersiteTransferServlet leave to "upstream components" (internalIDPForwardURL). It asks only
     for a user ID (a Codice Fiscale) and checks no password: it signs in whoever names a user ID.
     SSOService forwards here with the request attribute "authnType" (WEAK or STRONG); the form
     posts back here, and a non-empty user ID is handed to /IntersiteTransfer as the request
     attribute "authResponseBean". --%>
<%@ page contentType="text/html; charset=UTF-8" import="it.caltatia.icar.idp.beans.AuthnRequestBean,it.caltatia.icar.idp.beans.AuthnResponseBean,java.util.HashMap,java.util.Map" %>
<%! private static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); } %>
<%
	String authnType = (String) request.getAttribute("authnType");
	boolean submitted = (authnType == null);
	if (submitted)
		authnType = request.getParameter("authnType");
	String userID = request.getParameter("userID");
	String message = null;
	if (submitted) {
		if (userID == null || userID.trim().length() == 0) {
			message = "Enter a user ID.";
		} else {
			AuthnResponseBean authnResponseBean = new AuthnResponseBean();
			authnResponseBean.setSubject(userID.trim());
			authnResponseBean.setAuthnMethod("STRONG".equals(authnType)
					? "urn:oasis:names:tc:SAML:2.0:ac:classes:Smartcard"
					: "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
			authnResponseBean.setAuthnStatus("urn:oasis:names:tc:SAML:2.0:status:Success");
			AuthnRequestBean authnRequestBean = (AuthnRequestBean) session.getAttribute("authRequestBean");
			if (authnRequestBean != null)
				authnResponseBean.setNameIDFormat(authnRequestBean.getNameIDPolicyFormat());
			Map attributes = new HashMap();
			attributes.put("CodiceFiscale", userID.trim());
			authnResponseBean.setAttributeMap(attributes);
			request.setAttribute("authResponseBean", authnResponseBean);
%><jsp:forward page="/IntersiteTransfer"/><%
		}
	}
%>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<p><em>Stand-in sign-in page: no password is checked.</em></p>
<h1>Sign in</h1>
<% if (message != null) { %><p class="error"><%= h(message) %></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/idp/login.jsp">
<input type="hidden" name="authnType" value="<%= h(authnType) %>"/>
<label>User ID (Codice Fiscale) <input type="text" name="userID" value=""/></label>
<input type="submit" value="Sign in"/>
</form>
</body>
</html>
