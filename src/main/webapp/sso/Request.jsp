<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.biz.app.support.sso.BizSSOSupport, com.nortenor.api.SSOApiAdmin, com.nortenor.provider.IdentificationProvider, com.nortenor.provider.ProviderFactory, org.opensaml.saml2.core.AuthnRequest, org.opensaml.saml2.core.NameID, org.opensaml.saml2.core.Response, org.opensaml.saml2.core.Subject" %>
<%@ include file="/WEB-INF/jspf/sso.jspf" %>
<%--
	IdP single sign-on service: receives the SP's AuthnRequest (HTTP-POST), logs a Subject login in,
	sends the user to the login page when needed, and posts the SAML Response to the SP.
--%>
<%
	IdentificationProvider idp = (IdentificationProvider) ProviderFactory.getProvider();
	String error = null;
	AuthnRequest authnRequest = null;
	if (request.getParameter("SAMLRequest") != null && idp.receiveAuthRequest(request) == null) {
		error = idp.getErrorMsg();
	} else {
		authnRequest = (AuthnRequest) idp.getAuthnRequestMap(session, null).get("AuthnRequest");
		if (authnRequest == null) {
			error = "no AuthnRequest";
		}
	}
	if (error == null) {
		Subject subject = authnRequest.getSubject();
		if (subject != null && subject.getNameID() != null && NameID.ENTITY.equals(subject.getNameID().getFormat())) {
			// Subject login: id and encrypted password in the request
			int code = idp.authenSubject(request);
			session = request.getSession(); // a login renews the session
			if (code == SSOApiAdmin.RET_SUCCESS || code == BizSSOSupport.STAT_PASSWORD_EXPIRED) {
				logLogin(request, session);
			} else {
				error = idp.getErrorMsg();
			}
		} else if (idp.checkAuthentication(request) && idp.checkLoginSubject(request)) {
			response.sendRedirect(request.getContextPath() + "/" + idp.getAuthPage(authnRequest));
			return;
		}
	}
	if (error == null) {
		Response samlResponse = idp.generateResponse(session, authnRequest);
		if (samlResponse != null && idp.postSAMLResponse(authnRequest, samlResponse, response, (String) session.getAttribute("RelayState"))) {
			return;
		}
		error = idp.getErrorMsg();
	}
	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
%>
<html>
<head><title>Single sign-on</title></head>
<body>
<p class="error">Single sign-on refused: <%= escape(error) %></p>
</body>
</html>
