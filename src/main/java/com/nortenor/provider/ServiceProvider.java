/*
 * Implements the SAML 2.0 service-provider side of single sign-on and single logout for the site
 * named by providerName. Outbound, it builds AuthnRequest, LogoutRequest and LogoutResponse
 * objects. It fills them from SP and IdP metadata in MetadataRepository, then signs them through
 * CryptoApi or marshals them unsigned. It delivers them to the IdP as a Velocity-rendered
 * HTTP-POST form, either written to the servlet response or returned as a string. Inbound, it
 * decodes a SAML Response, verifies and validates the assertion, maps its attributes into the HTTP
 * session and registers the user with SessionManager and SessionEvent. Failures are recorded
 * through the inherited error setters, and the methods return null, false or "" rather than
 * throwing.
 */
package com.nortenor.provider;

import com.nortenor.SAMLUtil;
import com.nortenor.Util;
import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApi;
import com.nortenor.crypto.CryptoApiFactory;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.exception.SSOException;
import com.nortenor.metadata.CredentialRepository;
import com.nortenor.metadata.MetadataRepository;
import com.nortenor.session.SessionEvent;
import com.nortenor.session.SessionManager;
import com.nortenor.session.SessionMonitor;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.encoding.HTTPPostEncoder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.KeyValue;
import org.w3c.dom.Document;

/**
 * SP Class
 * 
 */
public class ServiceProvider extends CommonProvider {
	/**
	 * Class-wide log4j logger; the Util.getProcTime lines written to it at debug level record
	 * elapsed times per step.
	 */
	private static Logger log = Logger.getLogger(ServiceProvider.class);
	
	/**
	 * Package-private, so instances are created only from within this package; the provider name
	 * defaults to the site name from SSOConfig, which selects this SP's descriptor in
	 * MetadataRepository.
	 */
	ServiceProvider() throws Exception {
		providerName = SSOConfig.getSiteName();
	}
	
	/**
	 * Lets the caller choose which SP descriptor in the metadata this instance acts for; every SP
	 * metadata lookup below and the audience check use this name.
	 */
	ServiceProvider(String provName) throws Exception {
		providerName = provName;
	}

	/**
	 * AuthnRequest생성 SessionID값은 UF해당 랜덤값으로 암호화 프로세스 추가.
	 * 
	 * @param sessionID
	 * @return
	 */
	public AuthnRequest generateAuthRequest(String sessionID) {
		// Uses the application code "APPLDEFAULT" and forced login.
		return generateAuthRequest(sessionID, "APPLDEFAULT", true);
	}
	
	/**
	 * AuthnRequest생성 SessionID값은 UF해당 랜덤값으로 암호화 프로세스 추가.
	 * 
	 * @param sessionID
	 * @param applCode
	 * @return
	 */
	public AuthnRequest generateAuthRequest(String sessionID, String applCode) {
		return generateAuthRequest(sessionID, applCode, true);
	}
	
	/**
	 * AuthnRequest생성 SessionID값은 UF해당 랜덤값으로 암호화 프로세스 추가.
	 * 
	 * @param sessionID
	 * @param applCode
	 * @param forcelogin 강제로그인 여부
	 * @return
	 */
	public AuthnRequest generateAuthRequest(String sessionID, String applCode, boolean forcelogin) {
		// startTime measures the whole method, while ingTime is reset after each stage so every
		// debug line reports only that stage's duration.
		long startTime = Util.getTime();
		long ingTime = startTime;
		AuthnRequest authnRequest = (AuthnRequest) SAMLUtil.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		try {
			SPSSODescriptor spssoDescriptor = MetadataRepository.getInstance().getSPDescriptor(providerName);
			// The assertion consumer URL comes from the SP's default ACS in metadata, so the IdP
			// posts its Response back to that location.
			String returnURL = spssoDescriptor.getDefaultAssertionConsumerService().getLocation();
			authnRequest.setAssertionConsumerServiceURL(returnURL);
			authnRequest.setID(Util.createID());
			authnRequest.setProviderName(providerName);
			authnRequest.setIssueInstant(new DateTime());
			// The destination is the first IdP SingleSignOnService location; it is null when the
			// IdP metadata lookup throws SSOException, because getIDPSSOURL swallows the
			// exception.
			authnRequest.setDestination(getIDPSSOURL());
			
			// password & X509인증서로 인증 문맥을 설정
			// 특정 인증수단만 사용가능하도록 설정
			RequestedAuthnContext reqAuthnContext = (RequestedAuthnContext) SAMLUtil.buildXMLObject(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
			AuthnContextClassRef classref = (AuthnContextClassRef) SAMLUtil.buildXMLObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			classref.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
			reqAuthnContext.getAuthnContextClassRefs().add(classref);
			classref = (AuthnContextClassRef) SAMLUtil.buildXMLObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			classref.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:X509");
			reqAuthnContext.getAuthnContextClassRefs().add(classref);
			// With EXACT comparison the IdP may authenticate only with one of the two listed
			// classes, Password or X509.
			reqAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
			authnRequest.setRequestedAuthnContext(reqAuthnContext);

			// issuer 설정
			Issuer issuer = (Issuer) SAMLUtil.buildXMLObject(Issuer.DEFAULT_ELEMENT_NAME);
			// Both the SPProvidedID attribute and the Issuer text carry the provider name.
			issuer.setSPProvidedID(providerName);
			issuer.setValue(providerName);
			authnRequest.setIssuer(issuer);
			
			log.debug(Util.getProcTime("SP.generateAuthRequest - make Xml Doc", ingTime));
			ingTime = Util.getTime();
			
			// 기본값(SessionId) 암호화
			BasicX509Credential credential = (BasicX509Credential) CredentialRepository.getCredential(getIDPName());
			
			// The session pair has the form sessionName=sessionID, for example "JSESSIONID=abc" if
			// the configured name is JSESSIONID. It is encrypted with CryptoApi.encrypt, not with
			// the IdP public key.
			String sessionValue = SSOConfig.getSessionName() + "=" + sessionID;
			String encSessKey = CryptoApiFactory.getCryptoApi().encrypt(sessionValue);
			// Four outcomes. Non-forced with ACL gives a no-login subject with the encrypted
			// application code. Non-forced without ACL gives a no-login subject with an empty
			// code. Forced with ACL gives an auth subject. Forced without ACL sets no subject, so
			// the encrypted session value is then unused.
			if (forcelogin == false) {
				boolean isAcl = SSOConfig.isACL();
				if (isAcl) {
					String encApplCode = CryptoApiFactory.getCryptoApi().encryptPublicKey(credential, applCode);
					Subject subject = SAMLUtil.makeNologinSubject(isAcl, encApplCode, encSessKey);
					authnRequest.setSubject(subject);
				} else {
					Subject subject = SAMLUtil.makeNologinSubject(isAcl, "", encSessKey);
					authnRequest.setSubject(subject);
				}
			}
			else {
				if (SSOConfig.isACL()) {			
					String encApplCode = CryptoApiFactory.getCryptoApi().encryptPublicKey(credential, applCode);
					Subject subject = SAMLUtil.makeAuthSubject(encApplCode, encSessKey);
					authnRequest.setSubject(subject); 
				}
			}
			log.debug(Util.getProcTime("SP.generateAuthRequest - make Encrypted Data", ingTime));
			ingTime = Util.getTime();
			
			// Signing is chosen by the AuthnRequestsSigned flag of this SP's own metadata;
			// otherwise the request goes through SAMLUtil.checkAndMarshall instead of CryptoApi
			// signing.
			if (spssoDescriptor.isAuthnRequestsSigned()) {
				CryptoApiFactory.getCryptoApi().generateSignedXMLObject(authnRequest);
			}
			else {
				SAMLUtil.checkAndMarshall(authnRequest);
			}
			log.debug(Util.getProcTime("SP.generateAuthRequest - make generateSignedXMLObject ", ingTime));

			log.debug(Util.getProcTime("SP.generateAuthRequest", startTime));
			return authnRequest;
		}
		catch (CryptoApiException cae) {
			setErrorCode("8888");
			// As a Java literal this is the two-character regex \\, which matches one backslash.
			// Every backslash in the message therefore becomes a slash, so "a\b\c" is stored as
			// "a/b/c".
			String reg = "\\\\";
			String errTmp = cae.getMessage().replaceAll(reg,"/");
			System.out.println("errTmp : " + errTmp);
			setErrorMsg(errTmp);
			cae.printStackTrace();;
		}
		catch (Exception e) {
			// Any other failure, including metadata or credential lookup errors, is recorded
			// through setErrMsg and also ends with a null return.
			setErrMsg(e, null);
			e.printStackTrace();
		}
		log.debug(Util.getProcTime("SP.generateAuthRequest", startTime));
		// Reached only after one of the catch blocks; callers must treat null as failure and read
		// the error fields for the reason.
		return null;
	}

	/**
	 * AuthnRequest생성 SessionID값은 UF해당 랜덤값으로 암호화 프로세스 추가.
	 * 
	 * @param sessionID
	 * @param id
	 * @param pwd
	 * @param applCode
	 * @return
	 */
	public AuthnRequest generateAuthRequest(String sessionID, String id, String pwd, String applCode) {
		return generateAuthRequest(sessionID, id, pwd, applCode, true);
	}

	/**
	 * AuthnRequest생성 SessionID값은 UF해당 랜덤값으로 암호화 프로세스 추가.
	 * 
	 * @param sessionID
	 * @param id
	 * @param pwd
	 * @param applCode
	 * @param forcelogin
	 *            강제로그인 여부
	 * @return
	 */
	public AuthnRequest generateAuthRequest(String sessionID, String id, String pwd, String applCode, boolean forcelogin) {
		// Same flow as the three-argument overload, but it carries a user id and password for
		// direct login and does not log stage timings.
		System.out.println(" ----- generateAuthRequest START -----");
		AuthnRequest authnRequest = (AuthnRequest) SAMLUtil.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		try {
			SPSSODescriptor spssoDescriptor = MetadataRepository.getInstance().getSPDescriptor(providerName);
			String returnURL = spssoDescriptor.getDefaultAssertionConsumerService().getLocation();
			authnRequest.setAssertionConsumerServiceURL(returnURL);
			authnRequest.setID(Util.createID());
			authnRequest.setProviderName(providerName);
			authnRequest.setIssueInstant(new DateTime());
			authnRequest.setDestination(getIDPSSOURL());
			
			// password & X509인증서로 인증 문맥을 설정
			// 특정 인증수단만 사용가능하도록 설정
			RequestedAuthnContext reqAuthnContext = (RequestedAuthnContext) SAMLUtil.buildXMLObject(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
			AuthnContextClassRef classref = (AuthnContextClassRef) SAMLUtil.buildXMLObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			classref.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
			reqAuthnContext.getAuthnContextClassRefs().add(classref);
			classref = (AuthnContextClassRef) SAMLUtil.buildXMLObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			classref.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:X509");
			reqAuthnContext.getAuthnContextClassRefs().add(classref);
			reqAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
			authnRequest.setRequestedAuthnContext(reqAuthnContext);

			// issuer 설정
			Issuer issuer = (Issuer) SAMLUtil.buildXMLObject(Issuer.DEFAULT_ELEMENT_NAME);
			issuer.setSPProvidedID(providerName);
			issuer.setValue(providerName);
			authnRequest.setIssuer(issuer);

			// A non-forced request gets the plain no-login subject; a forced one gets its subject
			// at the later forcelogin check instead.
			if (forcelogin == false) {
				Subject subject = SAMLUtil.makeNologinSubject();
				authnRequest.setSubject(subject);
			}

			// 기본값(ID/PW/Session) 암호화
			BasicX509Credential credential = (BasicX509Credential) CredentialRepository.getCredential(getIDPName());
			// The password and application code are encrypted with the IdP's public key before
			// they enter the request. The session pair uses CryptoApi.encrypt, as in the other
			// overload.
			String encpwd = CryptoApiFactory.getCryptoApi().encryptPublicKey(credential, pwd);
			String encapplCode = CryptoApiFactory.getCryptoApi().encryptPublicKey(credential, applCode);

			String sessionName = SSOConfig.getSessionName();
			String sessKey = sessionName + "=" + sessionID;
			String encSessKey = CryptoApiFactory.getCryptoApi().encrypt(sessKey);

			// Only forced login carries the user id and the encrypted values; in the non-forced
			// case they are computed but not placed in the request.
			if (forcelogin) {
				Subject subject = SAMLUtil.makeAuthSubject(id, encpwd, encapplCode, encSessKey);
				authnRequest.setSubject(subject);
			}

			// As in the other overload, the SP metadata flag decides between signing and plain
			// marshalling.
			if (spssoDescriptor.isAuthnRequestsSigned()) {
				CryptoApiFactory.getCryptoApi().generateSignedXMLObject(authnRequest);
			}
			else {
				SAMLUtil.checkAndMarshall(authnRequest);
			}
			System.out.println(" ----- generateAuthRequest END -----");
			return authnRequest;
		}
		catch (CryptoApiException cae) {
			setErrorCode("8888");
			String reg = "\\\\";
			String errTmp = cae.getMessage().replaceAll(reg,"/");
			System.out.println("errTmp : " + errTmp);
			setErrorMsg(errTmp);
			cae.printStackTrace();;
		}
		catch (Exception e) {
			setErrMsg(e, null);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Base path 조회
	 * 
	 * @param request
	 * @return
	 */
	public String getBasePath(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}

	/**
	 * SAMLResponse 처리
	 * 
	 * @param request
	 * @param response
	 * @param sessionAttrMap
	 * @return
	 */
	public boolean readResponse(HttpServletRequest request, HttpServletResponse response, Map sessionAttrMap) {
		// Decodes the posted SAMLResponse parameter; null means decoding or the decoder's security
		// processing failed, and the error is already recorded.
		MessageContext messageContext = getMessageContext(request, response);
		if (messageContext == null) {
			System.out.println("illegal SSO RESPONSE1 =" + request.getParameter("SAMLResponse"));
			return false;
		}
		Response samlResponse = (Response) messageContext.getInboundMessage();
		// This session is replaced by Util.renewSession below once the response proves valid; only
		// the renewed session receives the attributes and is registered.
		HttpSession session = request.getSession(true);
		Map resultMap = getSessionAttribute(samlResponse, sessionAttrMap);
		// "__NAME_ID" is a reserved key that getSessionAttribute uses to carry the subject's
		// NameID. It is removed here so that only mapped attributes are copied into the session.
		String nameId = (String) resultMap.remove("__NAME_ID");
		// An empty map means the assertion was missing, unverified or invalid, or that
		// sessionAttrMap mapped nothing. In any of these cases no session is renewed and no login
		// is registered.
		if (resultMap.isEmpty()) {
			System.out.println("illegal SSO RESPONSE2 nameId = " + nameId);
			System.out.println("illegal SSO RESPONSE2 =" + request.getParameter("SAMLResponse"));
			return false;
		}
		// The session is renewed only after validation, and attributes are written before the user
		// is registered. Later lookups through SessionManager therefore find a session that
		// already holds them.
		session = Util.renewSession(request);
		for (Iterator iterator = resultMap.keySet().iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			log.debug("### " + o + " || " + resultMap.get(o));
			session.setAttribute((String) o, resultMap.get(o));
		}
		// Registration happens in three steps: start the session monitor, record the login event
		// for the NameID, then index the session under that NameID so logoutSession can later find
		// it.
		SessionMonitor.startMonitor();
		SessionEvent.registLoginEvent(nameId);
		SessionManager.getInstance().addHttpSession(nameId, session);
		return true;
	}

	/**
	 * MessageContext 추출
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	public MessageContext getMessageContext(HttpServletRequest request, HttpServletResponse response) {
		// Both inbound and outbound transports are set on the context; the inbound request adapter
		// is what the HTTP-POST decoder reads.
		MessageContext messageContext = new BasicSAMLMessageContext();
		messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
		messageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(response, true));
		// HTTPPostDecoder expects the base64-encoded SAMLResponse form parameter of an HTTP POST
		// and places the unmarshalled message in the context's inbound message.
		SAMLMessageDecoder samlMessageDecoder = new HTTPPostDecoder();
		try {
			samlMessageDecoder.decode(messageContext);
			return messageContext;
		}
		catch (MessageDecodingException e) {
			setErrMsg(e, null);
			e.printStackTrace();
		}
		catch (org.opensaml.xml.security.SecurityException e) {
			setErrMsg(e, null);
			e.printStackTrace();
		}
		// Reached only after a decoding or security exception; readResponse treats null as a
		// rejected response.
		return null;
	}

	/**
	 * SAMLResponse 처리
	 * 
	 * @param messageContext
	 * @param session
	 * @param sessionAttrMap
	 * @return
	 */
	public boolean readResponse(MessageContext messageContext, HttpSession session, Map sessionAttrMap) {
		// Variant for callers that have already decoded the context and own the session. There is
		// no session renewal and no logging of the raw response.
		Response samlResponse = (Response) messageContext.getInboundMessage();
		Map resultMap = getSessionAttribute(samlResponse, sessionAttrMap);
		String nameId = (String) resultMap.remove("__NAME_ID");
		// Same rule as the servlet overload: nothing is stored or registered unless at least one
		// mapped attribute came back.
		if (resultMap.isEmpty()) {
			return false;
		}
		for (Iterator iterator = resultMap.keySet().iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			session.setAttribute((String) o, resultMap.get(o));
		}
		SessionMonitor.startMonitor();
		SessionEvent.registLoginEvent(nameId);
		SessionManager.getInstance().addHttpSession(nameId, session);
		return true;
	}

	/**
	 * Session Attribute 처리
	 * 
	 * @param samlResponse
	 * @param sessionAttrMap
	 * @return
	 */
	public Map getSessionAttribute(Response samlResponse, Map sessionAttrMap) {
		// sessionAttrMap maps assertion attribute names to session attribute names; the result
		// maps session attribute names to values, plus the NameID under "__NAME_ID". The result is
		// empty whenever the assertion is absent, unsigned, fails signature verification or fails
		// validation.
		Assertion assertion;
		Map resultMap = new HashMap();
		try {
			CryptoApi cryptoApi = CryptoApiFactory.getCryptoApi();
			if (log.isDebugEnabled()) {
				SAMLUtil.printXMLObject(samlResponse); 
			}
			// Only the first plain assertion is used; when none exists, the first encrypted
			// assertion is decrypted instead.
			if (samlResponse.getAssertions().isEmpty() == false) {
				assertion = samlResponse.getAssertions().get(0);
			}
			else if (samlResponse.getEncryptedAssertions().isEmpty() == false) {
				EncryptedAssertion encryptedAssertion = samlResponse.getEncryptedAssertions().get(0);
				assertion = cryptoApi.getDecryptAssertion(encryptedAssertion);
			}
			else {
				// With neither kind of assertion, the whole response document is printed and the
				// empty map is returned.
				System.out.println("assertion = " + Util.domToStr(samlResponse.getDOM().getOwnerDocument(), true));
				return resultMap;
			}
			SAMLUtil.printXMLObject(assertion); 
			boolean isVerified = false;
			// An unsigned assertion leaves isVerified false and falls through to the "modified"
			// error branch, so only signed and verified assertions are ever accepted.
			if (assertion.isSigned()) {
				isVerified = cryptoApi.verifySignature(assertion);
				log.debug("isVerified = " + isVerified);
			}
			// Time window, audience and recipient checks run only after the signature verifies;
			// checkValidationAssertion sets the error message when it rejects.
			if (isVerified && !checkValidationAssertion(assertion)) {
				return resultMap;
			}
			if (isVerified) {
				Map attMap = new HashMap();
				// Only the first attribute statement is read, and only the first value of each
				// attribute, cast to XSString. A later attribute with the same name overwrites an
				// earlier one in attMap.
				List attributes = assertion.getAttributeStatements().get(0).getAttributes();
				for (int i = 0; i < attributes.size(); i++) {
					Attribute attribute = (Attribute) attributes.get(i);
					attMap.put(attribute.getName(), ((XSString) attribute.getAttributeValues().get(0)).getValue());
				}
				for (Iterator iterator = sessionAttrMap.keySet().iterator(); iterator.hasNext();) {
					Object o = iterator.next();
					if (sessionAttrMap.containsKey(o)) {
						resultMap.put(sessionAttrMap.get(o), attMap.get(o));
					}
				}
				// The NameID is added last under the reserved key that both readResponse overloads
				// remove before their emptiness check.
				resultMap.put("__NAME_ID", assertion.getSubject().getNameID().getValue());
				return resultMap;
			}
			else {
				// Reached when the assertion is unsigned or its signature does not verify; the
				// empty map is returned.
				log.error("samlResponse is modified!!");
			}
		}
		catch (Exception e) {
			setErrMsg(e, null);
			e.printStackTrace();
		}
		return resultMap;
	}

	/**
	 * Assertion 유효성 검사: 유효기간, Audience(이 SP), SubjectConfirmationData의 Recipient(이 SP의 ACS)와 NotOnOrAfter
	 * 
	 * @param assertion
	 * @return
	 * @throws SSOException
	 */
	private boolean checkValidationAssertion(Assertion assertion) throws SSOException {
		// Takes one timestamp so that every time comparison in this check uses the same instant.
		DateTime now = new DateTime();
		Conditions conditions = assertion.getConditions();
		// Conditions must be present. The assertion is valid from NotBefore inclusive to
		// NotOnOrAfter exclusive, so an assertion whose NotOnOrAfter equals now is rejected. An
		// absent NotOnOrAfter places no upper bound.
		if (conditions == null || now.isBefore(conditions.getNotBefore())
				|| (conditions.getNotOnOrAfter() != null && !now.isBefore(conditions.getNotOnOrAfter()))) {
			setErrorMsg("Assertion is not valid now");
			return false;
		}
		boolean audience = false;
		for (Iterator it = conditions.getAudienceRestrictions().iterator(); it.hasNext();) {
			for (Iterator audiences = ((AudienceRestriction) it.next()).getAudiences().iterator(); audiences.hasNext();) {
				// The bitwise OR accumulates across all AudienceRestriction elements, so a single
				// Audience equal to providerName anywhere is enough. With no restrictions at all,
				// audience stays false and the assertion is rejected.
				audience |= providerName.equals(((Audience) audiences.next()).getAudienceURI());
			}
		}
		if (!audience) {
			setErrorMsg("Assertion is not for " + providerName);
			return false;
		}
		// Recipient is compared against every ACS location of this SP, not only the default one
		// used when the request was built.
		List services = MetadataRepository.getInstance().getSPDescriptor(providerName).getAssertionConsumerServices();
		for (Iterator it = assertion.getSubject().getSubjectConfirmations().iterator(); it.hasNext();) {
			SubjectConfirmationData data = ((SubjectConfirmation) it.next()).getSubjectConfirmationData();
			// A confirmation without data or without NotOnOrAfter, or one already past
			// NotOnOrAfter, is skipped rather than rejected outright; another confirmation may
			// still pass.
			if (data == null || data.getNotOnOrAfter() == null || !now.isBefore(data.getNotOnOrAfter())) {
				continue;
			}
			// The first live confirmation whose Recipient exactly matches an ACS location accepts
			// the assertion.
			for (int i = 0; i < services.size(); i++) {
				if (((Endpoint) services.get(i)).getLocation().equals(data.getRecipient())) {
					return true;
				}
			}
		}
		// Reached when no subject confirmation is both unexpired and addressed to one of this SP's
		// ACS locations.
		setErrorMsg("Assertion is expired or not for this service");
		return false;
	}

	/**
	 * IDP 명 취득
	 * @return
	 */
	private String getIDPName() {
		try {
			IDPSSODescriptor idpDescriptor = MetadataRepository.getInstance().getIDPDescriptor();
			// The IdP's entity ID is taken from the EntityDescriptor that contains its SSO
			// descriptor. It serves as the key for the IdP credential, and null is returned when
			// the metadata lookup throws.
			return ((EntityDescriptor) idpDescriptor.getParent()).getEntityID();
		}
		catch (SSOException e) {
			e.printStackTrace();
		} 
		return null;
	}

	/**
	 * SSO URL 취득
	 * @return
	 * 
	 */
	private String getIDPSSOURL() {
		try {
			IDPSSODescriptor idpDescriptor = MetadataRepository.getInstance().getIDPDescriptor();
			// The first SingleSignOnService listed in IdP metadata is used; null on metadata
			// failure.
			return idpDescriptor.getSingleSignOnServices().get(0).getLocation();
		}
		catch (SSOException e) {
			e.printStackTrace();
		} 
		return null;
	}

	/**
	 * SSL URL 취득
	 * @return
	 * 
	 */
	private String getIDPSSLURL() {
		try {
			IDPSSODescriptor idpDescriptor = MetadataRepository.getInstance().getIDPDescriptor();
			// The first SingleLogoutService listed in IdP metadata is used; null on metadata
			// failure.
			return idpDescriptor.getSingleLogoutServices().get(0).getLocation();
		}
		catch (SSOException e) {
			e.printStackTrace();
		} 
		return null;
	}

	/**
	 * AuthnRequest를 Redirect한다.
	 * 
	 * @param authrequest
	 * @param response
	 * @param relayState
	 * @return
	 */
	public boolean redirectAuthnRequest(AuthnRequest authrequest, HttpServletResponse response, String relayState) {
		long startTime = Util.getTime();
		try {
			// Posts to the first IdP SSO endpoint, the same one getIDPSSOURL returns for the
			// request's destination.
			IDPSSODescriptor idp = MetadataRepository.getInstance().getIDPDescriptor();
			Endpoint endpoint = idp.getSingleSignOnServices().get(0);
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();

			messageContext.setOutboundSAMLMessage(authrequest);
			messageContext.setPeerEntityEndpoint(endpoint);
			messageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(response, true));
			messageContext.setRelayState(relayState);

			// HTTPPostEncoder renders the template into an auto-posting HTML form and writes it to
			// the servlet response; relayState travels with it as RelayState.
			HTTPPostEncoder encoder = new HTTPPostEncoder(getVelocityEngine(), "template/SamlPostTemplate.vm");
			encoder.encode(messageContext);
		}
		catch (Exception e) {
			setErrMsg(e, null);
			e.printStackTrace();
			return false;
		}
		log.debug(Util.getProcTime("SP.redirectAuthnRequest",startTime));
		return true;
	}
	
	/**
	 * AuthnRequest 스트링을 반환한다.
	 * 
	 * @param authrequest
	 * @param relayState
	 * @return
	 */
	public String getSAMLRequestAuth(XMLObject authrequest, String relayState) {
		try {
			IDPSSODescriptor idp = MetadataRepository.getInstance().getIDPDescriptor();
			Endpoint endpoint = idp.getSingleSignOnServices().get(0);
			VelocityEngine velocityEngine = getVelocityEngine();

			SAMLUtil.checkAndMarshall(authrequest);
			// Builds by hand what the HTTP-POST encoder would: the marshalled request's document
			// is serialized, encoded by Util.encode and stripped of newlines so it fits on one
			// line in the form field.
			String encxmlstr = Util.encode(Util.domToStr(authrequest.getDOM().getOwnerDocument(), false)).replace("\n", "");
			VelocityContext vc = new VelocityContext();
			vc.put("SAMLRequest", encxmlstr);
			vc.put("action", endpoint.getLocation());
			// RelayState is added to the template context only when one is given.
			if (relayState != null) {
				vc.put("RelayState", relayState);
			}

			Template template = velocityEngine.getTemplate("template/SamlPostTemplate.vm");
			StringWriter stringWriter = new StringWriter();
			template.merge(vc, stringWriter);

			return stringWriter.toString();
		}
		catch (Exception e) {
			setErrMsg(e, null);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * LogoutRequest 스트링을 반환한다.
	 * 
	 * @param logoutRequest
	 * @param relayState
	 * @return
	 */
	public String getSAMLRequestLogout(XMLObject logoutRequest, String relayState) {
		try {
			IDPSSODescriptor idp = MetadataRepository.getInstance().getIDPDescriptor();
			// Same as getSAMLRequestAuth, except that the form targets the first IdP
			// SingleLogoutService.
			Endpoint endpoint = idp.getSingleLogoutServices().get(0);

			VelocityEngine velocityEngine = getVelocityEngine();

			SAMLUtil.checkAndMarshall(logoutRequest);
			String encxmlstr = Util.encode(Util.domToStr(logoutRequest.getDOM().getOwnerDocument(), false)).replace("\n", "");
			VelocityContext vc = new VelocityContext();
			vc.put("SAMLRequest", encxmlstr);
			vc.put("action", endpoint.getLocation());
			if (relayState != null) {
				vc.put("RelayState", relayState);
			}

			Template template = velocityEngine.getTemplate("template/SamlPostTemplate.vm");
			StringWriter stringWriter = new StringWriter();
			template.merge(vc, stringWriter);

			return stringWriter.toString();
		}
		catch (Exception e) {
			setErrMsg(e, null);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * SAMLResponse와 속성명 목록을 받아 속성값을 DELIM으로 이어 반환한다.
	 * 
	 * @param samlResponseAndNames
	 * @return
	 */
	public String parseSAMLResponse(String samlResponseAndNames) {
		try {
			// SAMLResponse 와 attributes를 추출
			String[] params = samlResponseAndNames.split(DELIM);
			// String.split treats DELIM as a regular expression and drops trailing empty strings.
			// Given "resp", DELIM, "cn", DELIM, "mail", params is {resp, cn, mail} and attrNames
			// is {cn, mail}. A string without DELIM leaves attrNames empty, so the result is "".
			String[] attrNames = new String[params.length - 1];

			if (params.length > 1) {
				// SAMLResponse 이외의 값이 존재
				System.arraycopy(params, 1, attrNames, 0, attrNames.length);
			}

			// The first part is decoded and turned into a string with the platform default charset
			// before it is parsed into a DOM.
			String samlResponseStr = new String(Util.decode(params[0]));
			Document domDoc = Util.createDomDoc(samlResponseStr);
			log.debug("Util.domToStr(domDoc) = " + Util.domToStr(domDoc, false));

			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(domDoc.getDocumentElement());

			Response samlResponse = (Response) unmarshaller.unmarshall(domDoc.getDocumentElement());

			Map sessionAttrMap = new HashMap();

			// Each name maps to itself, so the map returned by getSessionAttribute is keyed by the
			// assertion attribute names themselves.
			for (int i=0; i<attrNames.length; i++) {
				String attrName = attrNames[i];
				sessionAttrMap.put(attrName, attrName);
			}

			StringBuffer resultStr = new StringBuffer(250);
			Map resultMap = getSessionAttribute(samlResponse, sessionAttrMap);

			for (int i=0; i<attrNames.length; i++) {
				String attrName = attrNames[i];
				// Values are joined in request order, each followed by DELIM, so the output ends
				// with DELIM. For example, {cn, mail} gives "Kim", DELIM, "k@x", DELIM. A missing
				// or rejected value is appended as the text "null".
				resultStr.append(resultMap.get(attrName)).append(DELIM);
			}

			log.debug("resultMap = " + resultMap);
			// The string is built even when the assertion was rejected; in that case every slot
			// reads "null".
			return resultStr.toString();
		}
		catch (Exception e) {
			setErrMsg(e, null);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 로그아웃이벤트 등록 및 세션 제거
	 * 
	 * @param userId
	 */
	public void logoutSession(String userId) {
		long startTime = Util.getTime();
		// The logout event is recorded first; the user's sessions are then dropped from
		// SessionManager by the same id that readResponse registered them under.
		SessionEvent.registLogoutEvent(userId);
		SessionManager.getInstance().logoutSession(userId);
		log.debug(Util.getProcTime("SP.logoutSession", startTime));
	}
	
	/**
	 * 로그아웃이벤트 등록 및 세션 제거
	 * 
	 * @param session
	 * @param userId
	 */
	public void logoutSession(HttpSession session, String userId) {
		SessionEvent.registLogoutEvent(userId);
		SessionManager.getInstance().logoutSession(userId);
	}


	/**
	 * LogoutRequest생성 서명처리 프로세스 추가.
	 * 
	 * @param userId
	 * @return
	 */
	public LogoutRequest generateLogoutRequest(String userId) {
		// The destination is the IdP's first SingleLogoutService; it is null if the metadata
		// lookup failed.
		String idpsslurl = getIDPSSLURL();
		return generateLogoutRequest(userId, idpsslurl);
	}

	/**
	 * LogoutRequest생성 서명처리 프로세스 추가.
	 * 
	 * @param userId
	 * @param idpsslurl
	 * @return
	 */
	private LogoutRequest generateLogoutRequest(String userId, String idpsslurl) {
		long startTime = Util.getTime();
		LogoutRequest logoutRequest = (LogoutRequest) SAMLUtil.buildXMLObject(LogoutRequest.DEFAULT_ELEMENT_NAME);
		logoutRequest.setID(Util.createID());
		// The request expires one minute after creation.
		logoutRequest.setNotOnOrAfter(new DateTime().plusMinutes(1));

		NameID nameID = (NameID) SAMLUtil.buildXMLObject(NameID.DEFAULT_ELEMENT_NAME);
		// The user id is sent as a NameID of entity format, the same format receiveReAuthRequest
		// accepts.
		nameID.setFormat(NameID.ENTITY);
		nameID.setValue(userId);
		logoutRequest.setNameID(nameID);
		logoutRequest.setIssuer(SAMLUtil.makeIssuer());
		logoutRequest.setDestination(idpsslurl);

		log.debug(Util.getProcTime("SP.generateLogoutRequest - make Xml Doc", startTime));
		
		long ingTime = Util.getTime();

		try {
			// Logout requests are always signed, regardless of the metadata flag used for
			// AuthnRequests; a signing failure returns null.
			CryptoApiFactory.getCryptoApi().generateSignedXMLObject(logoutRequest);
			log.debug(Util.getProcTime("SP.generateLogoutRequest - make signedXMLObject", ingTime));
			return logoutRequest;
		}
		catch (SSOException e) {
			e.printStackTrace();
			log.debug(Util.getProcTime("SP.generateLogoutRequest", startTime));
			return null;
		}
	}

	/**
	 * LogoutRequest를 Redirect한다.
	 * 
	 * @param logoutrequest
	 * @param response
	 * @param relayState
	 * @return
	 */
	public boolean redirectLogoutRequest(LogoutRequest logoutrequest, HttpServletResponse response, String relayState) {
		long startTime = Util.getTime();
		try {
			IDPSSODescriptor idp = MetadataRepository.getInstance().getIDPDescriptor();
			// Posts to the first IdP SingleLogoutService, with the same template and encoder as
			// redirectAuthnRequest.
			Endpoint endpoint = idp.getSingleLogoutServices().get(0);
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();

			messageContext.setOutboundSAMLMessage(logoutrequest);
			messageContext.setPeerEntityEndpoint(endpoint);
			messageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(response, true));
			messageContext.setRelayState(relayState);

			HTTPPostEncoder encoder = new HTTPPostEncoder(getVelocityEngine(), "template/SamlPostTemplate.vm");
			encoder.encode(messageContext);
		}
		catch (Exception e) {
			setErrMsg(e, null);
			e.printStackTrace();
			log.debug(Util.getProcTime("SP.redirectLogoutRequest", startTime));
			return false;
		}
		log.debug(Util.getProcTime("SP.redirectLogoutRequest", startTime));
		return true;
	}

	
	/**
	 * ReAuthRequest 처리
	 * @param request
	 * @return
	 */
	public String receiveReAuthRequest(String request) {
		String authRequest = new String(Util.decode(request));
		Document domDoc = Util.createDomDoc(authRequest);
		log.debug("ReRequest = " + Util.domToStr(domDoc, false));

		UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
		Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(domDoc.getDocumentElement());

		AuthnRequest authnRequest = null;
		try {
			authnRequest = (AuthnRequest) unmarshaller.unmarshall(domDoc.getDocumentElement());
			// The request is accepted only if it carries a signature and CryptoApi verifies it;
			// otherwise the error message is set and "" is returned.
			if (!authnRequest.isSigned() || !CryptoApiFactory.getCryptoApi().verifySignature(authnRequest)) {
				setErrorMsg("ReAuthRequest signature is wrong");
				return "";
			}
			Subject subject = authnRequest.getSubject();
			NameID nameID = subject.getNameID();
			String id = nameID.getValue();
			// Only an entity-format NameID is processed; any other format yields "" without
			// setting an error.
			if (!"urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(nameID.getFormat())) {
				return "";
			}
			SubjectConfirmation subjectConfirmation = subject.getSubjectConfirmations().get(0);
			SubjectConfirmationData subjectData = subjectConfirmation.getSubjectConfirmationData();
			// The encrypted password is read by fixed position: the first confirmation's data, its
			// first unknown child as KeyInfo, that KeyInfo's first KeyValue, and the XSString
			// inside it.
			KeyInfo keyInfo = (KeyInfo) subjectData.getUnknownXMLObjects().get(0);
			KeyValue keyValue = keyInfo.getKeyValues().get(0);
			XSString encPwd = (XSString) keyValue.getUnknownXMLObject();
			String value = encPwd.getValue();
			String pwd = null;
			try {
				// The password is decrypted with this side's private key; a failure returns "".
				pwd = CryptoApiFactory.getCryptoApi().decryptPrivateKey(value);
			}
			catch (CryptoApiException e) {
				e.printStackTrace();
				return "";
			}
			// Returns the id and plain password joined by one DELIM; "" means any failure.
			return id + DELIM + pwd;
		}
		catch (UnmarshallingException e) {
			e.printStackTrace();
			return "";
		}
		catch (SSOException e) {
			setErrMsg(e, null);
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * ReAuthRequest 처리
	 * @param request
	 * @param session
	 * @return
	 */
	public boolean receiveReAuthRequest(String request, HttpSession session) {
		String authRequest = new String(Util.decode(request));
		Document domDoc = Util.createDomDoc(authRequest);
		log.debug("ReRequest = " + Util.domToStr(domDoc, false));
		
		UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
		Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(domDoc.getDocumentElement());
		
		AuthnRequest authnRequest = null;
		try {
			authnRequest = (AuthnRequest) unmarshaller.unmarshall(domDoc.getDocumentElement());
			if (!authnRequest.isSigned() || !CryptoApiFactory.getCryptoApi().verifySignature(authnRequest)) {
				setErrorMsg("ReAuthRequest signature is wrong");
				return false;
			}
			Subject subject = authnRequest.getSubject();
			NameID nameID = subject.getNameID();
			String id = nameID.getValue();
			// Unlike the string overload, a non-entity NameID format still returns true, but
			// stores nothing in the session.
			if ("urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(nameID.getFormat())) {
				SubjectConfirmation subjectConfirmation = subject.getSubjectConfirmations().get(0);
				SubjectConfirmationData subjectData = subjectConfirmation.getSubjectConfirmationData();
				KeyInfo keyInfo = (KeyInfo) subjectData.getUnknownXMLObjects().get(0);
				KeyValue keyValue = keyInfo.getKeyValues().get(0);
				XSString encPwd = (XSString) keyValue.getUnknownXMLObject();
				String value = encPwd.getValue();
				String pwd = null;
				try {
					pwd = CryptoApiFactory.getCryptoApi().decryptPrivateKey(value);
				}
				catch (CryptoApiException e) {
					e.printStackTrace();
					return false;
				}
				// On success the id and decrypted password are left in the session under
				// REAUTH_SSOID and REAUTH_SSOPWD for later use.
				session.setAttribute("REAUTH_SSOID", id);
				session.setAttribute("REAUTH_SSOPWD", pwd);
			}
			// True also covers the non-entity case above, so callers must check the session
			// attributes before relying on them.
			return true;
		}
		catch (UnmarshallingException e) {
			e.printStackTrace();
			return false;
		}
		catch (SSOException e) {
			setErrMsg(e, null);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * LogoutRequest 수신
	 * @param request
	 * @return
	 */
	public LogoutRequest receiveLogoutRequest(String request) {
		long startTime = Util.getTime();
		String logoutRequestStr = new String(Util.decode(request));
		Document domDoc = Util.createDomDoc(logoutRequestStr);
		log.debug("logoutRequest = " + Util.domToStr(domDoc, false));

		UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
		Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(domDoc.getDocumentElement());

		LogoutRequest logoutRequest = null;
		try {
			// An unmarshalling failure is only printed; logoutRequest then stays null.
			logoutRequest = (LogoutRequest) unmarshaller.unmarshall(domDoc.getDocumentElement());
		}
		catch (UnmarshallingException e) {
			e.printStackTrace();
		}

		log.debug(Util.getProcTime("SP.receiveLogoutRequest", startTime));
		// Returns the parsed request with no further checks, or null if it could not be
		// unmarshalled.
		return logoutRequest;
	}

	/**
	 * LogoutResponse 수신
	 * @param response
	 * @return
	 */
	public LogoutResponse receiveLogoutResponse(String response) {
		String logoutResponseStr = new String(Util.decode(response));
		Document domDoc = Util.createDomDoc(logoutResponseStr);
		log.debug("logoutResponse = " + Util.domToStr(domDoc, false));

		UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
		Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(domDoc.getDocumentElement());

		LogoutResponse logoutResponse = null;
		try {
			logoutResponse = (LogoutResponse) unmarshaller.unmarshall(domDoc.getDocumentElement());
			// Status code and message are only logged at debug level; callers must inspect the
			// returned Status themselves.
			log.debug("logoutResponse Status :" + logoutResponse.getStatus().getStatusCode());
			log.debug("logoutResponse Status :" + logoutResponse.getStatus().getStatusMessage());
		}
		catch (UnmarshallingException e) {
			e.printStackTrace();
		}

		// Null means the document could not be unmarshalled into a LogoutResponse.
		return logoutResponse;
	}

	/**
	 *  LogoutResponse를 생성한다.
	 * 
	 * @param logoutRequest
	 * @param statCode
	 * @return
	 */
	public LogoutResponse generateLogoutResponse(LogoutRequest logoutRequest, String statCode) {
		long startTime = Util.getTime();
		LogoutResponse logoutResponse = (LogoutResponse) SAMLUtil.buildXMLObject(LogoutResponse.DEFAULT_ELEMENT_NAME);
		logoutResponse.setID(Util.createID());
		logoutResponse.setIssuer(SAMLUtil.makeIssuer());

		MetadataRepository instance = MetadataRepository.getInstance();

		String location = null;
		try {
			// The destination is the IdP's first SingleLogoutService. If the metadata lookup
			// throws, location stays null and the response is still built and signed.
			location = instance.getIDPDescriptor().getSingleLogoutServices().get(0).getLocation();
			log.debug(this.getClass().getName() + "  ### location : " + location);
		} 
		catch (SSOException e) {
			e.printStackTrace();
		}

		logoutResponse.setDestination(location);
		
		// The status element is built from the caller's status code string by SAMLUtil.makeStatus.
		Status status = SAMLUtil.makeStatus(statCode);
		logoutResponse.setStatus(status);
		
		try {
			// The response is always signed before it is returned; null is returned only when
			// signing throws SSOException.
			CryptoApiFactory.getCryptoApi().generateSignedXMLObject(logoutResponse);
			log.debug(Util.getProcTime("SP.generateLogoutResponse", startTime));
			return logoutResponse;
		} 
		catch (SSOException e) {
			e.printStackTrace();
			log.debug(Util.getProcTime("SP.generateLogoutResponse", startTime));
			return null;
		}
	}
}
