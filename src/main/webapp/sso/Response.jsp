<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.nortenor.provider.ProviderFactory, com.nortenor.provider.ServiceProvider, java.util.HashMap, java.util.Map" %>
<%@ include file="/WEB-INF/jspf/sso.jspf" %>
<%--
	SP assertion consumer service: reads the IdP's SAML Response, puts the user's attributes into the
	session under their own names and returns to the RelayState page.
--%>
<%
	ServiceProvider sp = (ServiceProvider) ProviderFactory.getProvider();
	Map sessionAttrMap = new HashMap();
	for (int i = 0; i < USER_ATTRIBUTES.length; i++) {
		sessionAttrMap.put(USER_ATTRIBUTES[i], USER_ATTRIBUTES[i]);
	}
	if (sp.readResponse(request, response, sessionAttrMap)) {
		String relayState = request.getParameter("RelayState");
		response.sendRedirect(relayState == null ? "Start.jsp" : relayState);
		return;
	}
	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
%>
<html>
<head><title>Single sign-on</title></head>
<body>
<p class="error">Login failed<%= sp.getErrorMsg() == null ? "" : ": " + escape(sp.getErrorMsg()) %></p>
<p><a href="Start.jsp">Try again</a></p>
</body>
</html>
