<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.nortenor.SAMLUtil, com.nortenor.Util, com.nortenor.provider.ProviderFactory, com.nortenor.provider.ServiceProvider, org.opensaml.saml2.core.LogoutRequest, org.opensaml.saml2.core.LogoutResponse, org.opensaml.saml2.core.StatusCode" %>
<%@ include file="/WEB-INF/jspf/sso.jspf" %>
<%--
	SP single logout service. Without a SAML message: sends the user's LogoutRequest to the IdP.
	SAMLRequest (the IdP's LogoutRequest, back channel): ends the user's sessions here and answers the
	Base64 LogoutResponse. SAMLResponse (the IdP's answer): ends this session.
--%>
<%
	ServiceProvider sp = (ServiceProvider) ProviderFactory.getProvider();
	String samlRequest = request.getParameter("SAMLRequest");
	String samlResponse = request.getParameter("SAMLResponse");
	String status = null;
	if (samlRequest != null) {
		LogoutRequest logoutRequest = sp.receiveLogoutRequest(samlRequest);
		sp.logoutSession(logoutRequest.getNameID().getValue());
		LogoutResponse logoutResponse = sp.generateLogoutResponse(logoutRequest, StatusCode.SUCCESS_URI);
		SAMLUtil.checkAndMarshall(logoutResponse);
		response.setContentType("text/plain");
		out.print(Util.encode(Util.domToStr(logoutResponse.getDOM().getOwnerDocument(), false)).replace("\n", ""));
		return;
	} else if (samlResponse != null) {
		LogoutResponse logoutResponse = sp.receiveLogoutResponse(samlResponse);
		status = logoutResponse == null ? null : logoutResponse.getStatus().getStatusCode().getValue();
		session.invalidate();
	} else if (session.getAttribute("id") != null) {
		LogoutRequest logoutRequest = sp.generateLogoutRequest((String) session.getAttribute("id"));
		if (logoutRequest != null && sp.redirectLogoutRequest(logoutRequest, response, sp.getBasePath(request) + "/sso/Start.jsp")) {
			return;
		}
		status = sp.getErrorMsg();
	}
%>
<html>
<head><title>Single logout</title></head>
<body>
<p class="message">Logged out<%= status == null ? "" : ": " + escape(status) %></p>
<p><a href="Start.jsp">Login</a></p>
</body>
</html>
