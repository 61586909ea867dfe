<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.nortenor.provider.ProviderFactory, com.nortenor.provider.ServiceProvider, org.opensaml.saml2.core.AuthnRequest" %>
<%@ include file="/WEB-INF/jspf/sso.jspf" %>
<%--
	SP: starts single sign-on (the AuthnRequest posted to the IdP) and, after the round trip, shows the
	user's attributes. With id and pwd the request carries them (Subject login, no login form).
--%>
<%
	String error = null;
	if (session.getAttribute("id") == null) {
		ServiceProvider sp = (ServiceProvider) ProviderFactory.getProvider();
		String relayState = sp.getBasePath(request) + "/sso/Start.jsp";
		String applCode = request.getParameter("applCode") == null ? "APPLDEFAULT" : request.getParameter("applCode");
		String id = request.getParameter("id");
		if (id == null) {
			AuthnRequest authnRequest = sp.generateAuthRequest(session.getId(), applCode);
			if (authnRequest != null && sp.redirectAuthnRequest(authnRequest, response, relayState)) {
				return;
			}
		} else {
			AuthnRequest authnRequest = sp.generateAuthRequest(session.getId(), id, request.getParameter("pwd"), applCode);
			String form = authnRequest == null ? null : sp.getSAMLRequestAuth(authnRequest, relayState);
			if (form != null) {
				out.print(form);
				return;
			}
		}
		error = sp.getErrorMsg();
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
%>
<html>
<head><title>Single sign-on</title></head>
<body>
<% if (error != null) { %>
<p class="error">Single sign-on failed: <%= escape(error) %></p>
<% } else { %>
<table>
<% for (int i = 0; i < USER_ATTRIBUTES.length; i++) { %>
<tr><th><%= USER_ATTRIBUTES[i] %></th><td id="<%= USER_ATTRIBUTES[i] %>"><%= escape((String) session.getAttribute(USER_ATTRIBUTES[i])) %></td></tr>
<% } %>
</table>
<p><a href="SPLogout.jsp">Logout</a></p>
<% } %>
</body>
</html>
