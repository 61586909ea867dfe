<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.nortenor.provider.IdentificationProvider, com.nortenor.provider.ProviderFactory, org.opensaml.saml2.core.LogoutRequest, org.opensaml.saml2.core.LogoutResponse, org.opensaml.saml2.core.StatusCode" %>
<%@ include file="/WEB-INF/jspf/sso.jspf" %>
<%--
	IdP single logout service: receives the SP's LogoutRequest, logs the user out of the other SPs and
	this site, and posts the LogoutResponse back to the SP.
--%>
<%
	IdentificationProvider idp = (IdentificationProvider) ProviderFactory.getProvider();
	LogoutRequest logoutRequest = idp.receiveLogoutRequest(request);
	if (logoutRequest != null) {
		String relayState = request.getParameter("RelayState");
		String referer = request.getHeader("Referer");
		boolean posted;
		if (referer == null) {
			LogoutResponse logoutResponse = idp.generateLogoutResponse(logoutRequest, StatusCode.SUCCESS_URI);
			posted = idp.postLogoutResponse(logoutRequest, logoutResponse, response, relayState);
		} else {
			LogoutResponse logoutResponse = idp.generateLogoutResponse(logoutRequest, StatusCode.SUCCESS_URI, referer);
			posted = idp.postLogoutResponse(logoutRequest, logoutResponse, response, relayState, referer);
		}
		// the session's end writes the logout time into the access log
		session.invalidate();
		if (posted) {
			return;
		}
	}
	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
%>
<html>
<head><title>Single logout</title></head>
<body>
<p class="error">Single logout refused: <%= escape(idp.getErrorMsg()) %></p>
</body>
</html>
