<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.biz.app.support.sso.BizSSOSupport, com.nortenor.api.SSOApiAdmin, com.nortenor.provider.IdentificationProvider, com.nortenor.provider.ProviderFactory, org.opensaml.saml2.core.AuthnRequest, org.opensaml.saml2.core.Response" %>
<%@ include file="/WEB-INF/jspf/sso.jspf" %>
<%--
	IdP password login (authpage.password): id and password to SSOApiAdmin.login; after a login the
	SAML Response of the waiting AuthnRequest is posted to the SP.
--%>
<%
	request.setCharacterEncoding("UTF-8");
	String message = null;
	if ("POST".equals(request.getMethod())) {
		StringBuffer xml = new StringBuffer();
		int code = new SSOApiAdmin().login(request, xml, false);
		session = request.getSession(); // a login renews the session
		if (code == SSOApiAdmin.RET_SUCCESS || code == BizSSOSupport.STAT_PASSWORD_EXPIRED) {
			logLogin(request, session);
			IdentificationProvider idp = (IdentificationProvider) ProviderFactory.getProvider();
			AuthnRequest authnRequest = (AuthnRequest) idp.getAuthnRequestMap(session, null).get("AuthnRequest");
			if (authnRequest != null) {
				Response samlResponse = idp.generateResponse(session, authnRequest);
				if (samlResponse != null && idp.postSAMLResponse(authnRequest, samlResponse, response, (String) session.getAttribute("RelayState"))) {
					return;
				}
				message = idp.getErrorMsg();
			} else {
				message = "logged in";
			}
		} else {
			message = xml.toString();
		}
	}
%>
<html>
<head><title>Login</title></head>
<body>
<form action="Login.jsp" method="post">
<input type="hidden" name="loginType" value="0"/>
<p>ID <input type="text" name="id"/></p>
<p>Password <input type="password" name="pwd"/></p>
<p><input type="submit" value="Login"/></p>
</form>
<% if (message != null) { %><p class="message"><%= escape(message) %></p><% } %>
</body>
</html>
