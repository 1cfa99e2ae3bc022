<%-- Shown by AssertionConsumerService when the identity provider's Response is not a Success. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Authentication failed</title></head>
<body>
<h1>Authentication failed</h1>
<p>The identity provider did not authenticate you.</p>
<p><a href="<%= request.getContextPath() %>/protected/">Try again</a></p>
</body>
</html>
