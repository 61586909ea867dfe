/*
 * Implements the identity-provider side of SAML 2.0 single sign-on and single logout over the
 * HTTP-POST binding. receiveAuthRequest decodes an AuthnRequest, rejects replays, stale requests
 * and bad signatures, and stores the request as XML text in the HTTP session. Later calls rebuild
 * it through getAuthnRequestMap to decide whether a login is needed, to log in with credentials
 * carried in the Subject, and to build a Response with an encrypted assertion, which is posted to
 * an ACS chosen by the RelayState host. On logout, a verified LogoutRequest is relayed to every
 * other SP holding a remote session by one WorkerThread per SLO endpoint, and the local session is
 * then cleared. Shared state lives in the session attributes "AuthnRequest", "RelayState", the
 * per-ID map, "_TOKEN" and "AuthnSession", and in the SessionManager singleton; receiveAuthRequest
 * must run before the methods that read the stored request.
 */
package com.nortenor.provider;

import com.nortenor.SAMLUtil;
import com.nortenor.Util;
import com.nortenor.api.SSOApiAdmin;
import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApi;
import com.nortenor.crypto.CryptoApiFactory;
import com.nortenor.exception.SSOException;
import com.nortenor.metadata.CredentialRepository;
import com.nortenor.metadata.MetadataRepository;
import com.nortenor.session.AuthSession;
import com.nortenor.session.SessionEvent;
import com.nortenor.session.SessionManager;
import com.nortenor.session.SessionMonitor;
import com.nortenor.token.SSOToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.encoding.HTTPPostEncoder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.KeyValue;
import org.w3c.dom.Document;

public class IdentificationProvider extends CommonProvider{
	
	private static Logger log = Logger.getLogger(IdentificationProvider.class);
	
	/**
	 * Sets the inherited providerName to this site's name, which receiveLogoutRequest later drops
	 * from the list of SPs to notify.
	 */
	IdentificationProvider() throws Exception{
		this.providerName=SSOConfig.getSiteName();
	}
	
	/**
	 * Returns the decoded request, or null after setting an error message when decoding,
	 * replay/age validation or signature verification fails.
	 */
	public AuthnRequest receiveAuthRequest(HttpServletRequest request){
		log.debug("receiveAuthRequest start");
		HttpSession session = request.getSession(true);
		// Cleared first so that a failed receive leaves no earlier request for generateResponse,
		// authenSubject or checkAuthentication to pick up.
		session.removeAttribute("AuthnRequest");
		
		MessageContext messageContext = new BasicSAMLMessageContext();
		messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
		SAMLMessageDecoder samlMessageDecoder = new HTTPPostDecoder();
		try {
			samlMessageDecoder.decode(messageContext);
		} catch (MessageDecodingException e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return null;
		} catch (org.opensaml.xml.security.SecurityException e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return null;
		}
		
	    AuthnRequest authnRequest=((AuthnRequest)messageContext.getInboundMessage());
	    // Validation runs before the signature check, so every decoded request is registered with
	    // SessionManager even when its signature later fails.
	    if(!checkValidationAuthnRequest(authnRequest)){
	    	return null;
	    }
		try {
			if(!CryptoApiFactory.getCryptoApi().verifySignature(authnRequest)){
		    	setErrorMsg("AuthnRequest signature is wrong");
		    	return null;
			}
		} catch (SSOException e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return null;
		}
		// The request is kept as serialized XML rather than as the object; getAuthnRequestMap
		// parses it again on each call.
		String authStr = Util.domToStr(authnRequest.getDOM().getOwnerDocument(), "UTF-8");
		session.setAttribute("AuthnRequest", authStr);
		
		String relayState = request.getParameter("RelayState");
		session.setAttribute("RelayState", relayState);
		
		Map map = new HashMap();
		map.put("AuthnRequest", authStr);
		map.put("RelayState", relayState);
		// The same request and RelayState are also stored under the request ID, so a caller
		// holding the ID can fetch this exact request even after a newer one has overwritten the
		// plain "AuthnRequest" attribute.
		session.setAttribute(authnRequest.getID(), map);
		
		return authnRequest;
	}
	
	private boolean checkValidationAuthnRequest(AuthnRequest authnRequest) {
		// addAuthnRequest returns true when the request was already known; the request is
		// registered before the age check, so a too-old request is still recorded.
		boolean duplicated=SessionManager.getInstance().addAuthnRequest(authnRequest);
		if(duplicated){
			setErrorMsg("duplicated AuthnRequest");
			return false;
		}
		// Rejects requests issued more than five minutes ago: a request issued six minutes ago has
		// an IssueInstant earlier than now minus five minutes, so compareTo is positive and the
		// request fails.
		if(new DateTime().minusMinutes(5).compareTo(authnRequest.getIssueInstant())>0){
			setErrorMsg("too Old AuthnRequest");
			return false;
		}
		return true;
	}
	private boolean checkValidationLogoutRequest(LogoutRequest logoutRequest) {
		// Rejects a LogoutRequest once the current time reaches or passes its NotOnOrAfter;
		// requests built by generateLogoutRequest allow one minute.
		if(new DateTime().compareTo(logoutRequest.getNotOnOrAfter())>=0){
			setErrorMsg("too Old LogoutRequest");
			return false;
		}
		return true;
	}

	/**
	 * Uses the most recently stored request (no ID); if none parses, the lookup yields null and
	 * the next overload dereferences it.
	 */
	public Response generateResponse(HttpSession session){
		AuthnRequest authnRequest=(AuthnRequest)getAuthnRequestMap(session, null).get("AuthnRequest");
		return generateResponse(session,authnRequest);
	}
	
	/**
	 * The logged-in user is read from "_TOKEN"; with no token a failure Response is still built
	 * and returned, and no session bookkeeping happens.
	 */
	public Response generateResponse(HttpSession session,AuthnRequest authnRequest){
		SSOToken token=(SSOToken)session.getAttribute("_TOKEN");
		Response response=generateResponse(authnRequest.getProviderName(),token		);
		if(token!=null){
			SessionMonitor.startMonitor();
			SessionEvent.registLoginEvent(token.getId());
			// Storing the AuthSession here is what lets checkAuthentication compare it against the
			// contexts requested by later AuthnRequests.
			session.setAttribute("AuthnSession",SessionManager.getInstance().getSession(token.getId()));
			SessionManager.getInstance().addHttpSession(token.getId(), session);
		}
		return response;
	}
	
	/**
	 * Any failure while adding the assertion turns the Response into an AuthnFailed status;
	 * marshalling before returning gives the Response a DOM, and marshalling failure yields null.
	 */
	public Response generateResponse(String providerName,SSOToken token){
		Response response = SAMLUtil.makeResponse();
		boolean result = addAssertion(providerName,response, token);
		if (!result) {
			org.opensaml.saml2.core.Status status = SAMLUtil.makeStatus("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed");
			response.setStatus(status);
			response.getAssertions().clear();
		}
		try {
			SAMLUtil.checkAndMarshall(response);
			log.info(response.getStatus().getStatusCode().getValue());
			return response;
		} catch (MarshallingException e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns false without a token or when any SSOException occurs while looking up SP metadata,
	 * signing, recording the session or encrypting.
	 */
	private boolean addAssertion(String providerName,Response response, SSOToken user){
		if(user==null){
			return false;
		}
		
		Assertion assertion = (Assertion)SAMLUtil.buildXMLObject(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(Util.createID());
		assertion.setIssueInstant(new DateTime());
		assertion.setIssuer(SAMLUtil.makeIssuer());
		// makeConditions supplies the NotOnOrAfter that is copied below into the
		// SubjectConfirmationData, so both expire together.
		assertion.setConditions(SAMLUtil.makeConditions());
		String userId=user.getId();
		assertion.setSubject(SAMLUtil.makeSubject(userId));
		assertion.getAuthnStatements().add(SAMLUtil.makeAuthnStatement());
		assertion.getAttributeStatements().add(SAMLUtil.makeAttributeStatement(user));
		
		try{
			CryptoApi cryptoApi = CryptoApiFactory.getCryptoApi();
			SPSSODescriptor spsso = MetadataRepository.getInstance().getSPDescriptor(providerName);
			// 받는 SP(Audience)와 그 ACS(Recipient), 유효기간: SP가 다른 곳이나 나중에 쓰인 Assertion을 거부한다
			AudienceRestriction audienceRestriction = (AudienceRestriction)SAMLUtil.buildXMLObject(AudienceRestriction.DEFAULT_ELEMENT_NAME);
			Audience audience = (Audience)SAMLUtil.buildXMLObject(Audience.DEFAULT_ELEMENT_NAME);
			audience.setAudienceURI(providerName);
			audienceRestriction.getAudiences().add(audience);
			assertion.getConditions().getAudienceRestrictions().add(audienceRestriction);
			SubjectConfirmationData confirmationData = (SubjectConfirmationData)SAMLUtil.buildXMLObject(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
			confirmationData.setRecipient(spsso.getDefaultAssertionConsumerService().getLocation());
			confirmationData.setNotOnOrAfter(assertion.getConditions().getNotOnOrAfter());
			// Assumes makeSubject created at least one SubjectConfirmation; the first one receives
			// the recipient data.
			assertion.getSubject().getSubjectConfirmations().get(0).setSubjectConfirmationData(confirmationData);
			boolean signed=spsso.getWantAssertionsSigned();
			// Signing happens before encryption, so the signature ends up inside the
			// EncryptedAssertion the SP decrypts.
			if(signed){
				cryptoApi.generateSignedXMLObject(assertion);
			}
			SessionManager sm=SessionManager.getInstance();
			AuthSession authSession=sm.getSession(userId);
			// Recording the assertion against the provider is what later makes this SP appear in
			// getRemoteSessionProviderNames during logout.
			authSession.addRemoteSessionByAssertion(providerName,assertion);

			boolean encrypted=true;
			if(encrypted){
				log.info(""+providerName+" assertion Encrypt");
				
				// The assertion is encrypted with the SP's own credential, so only that SP can
				// read it.
				Credential spCredential = CredentialRepository.getCredential(providerName);
				EncryptedAssertion encryptedAssertion = cryptoApi.getEncryptedAssertion(spCredential,assertion);
				response.getEncryptedAssertions().add(encryptedAssertion);
			}
			else{
				response.getAssertions().add(assertion);
			}
			return true;
		}
		catch(SSOException e){
			log.error("generate assertion failed",e);
			return false;
		}
	}
	
	/**
	 * Only the first requested AuthnContextClassRef is examined; the X509 class selects the
	 * certificate login page, any other class or no RequestedAuthnContext selects the password
	 * page, and the value returned is the configured property for that key.
	 */
	public String getAuthPage(AuthnRequest authnRequest){
		String strAuthPage="authpage.password";
		if(authnRequest.getRequestedAuthnContext()!=null){
			java.util.List authnContextClasses = authnRequest.getRequestedAuthnContext().getAuthnContextClassRefs();
			if ((authnContextClasses != null) && (!authnContextClasses.isEmpty())) {
				AuthnContextClassRef classRef = (AuthnContextClassRef)authnContextClasses.get(0);
				String requestedAuthnContext = classRef.getAuthnContextClassRef();
				if("urn:oasis:names:tc:SAML:2.0:ac:classes:X509".equals(requestedAuthnContext)){
					strAuthPage="authpage.cert";
				}
			}
		}
		return SSOConfig.getInstance().getProperty(strAuthPage);
	}
	
	/**
	 * Returns the login result code (0 on success) or -1 when there is no stored request, no
	 * Subject, a NameID format other than entity, or any exception while extracting or using the
	 * credentials.
	 */
	public int authenSubject(HttpServletRequest request){
		HttpSession session = request.getSession(false);
		AuthnRequest authnRequest=(AuthnRequest)getAuthnRequestMap(session, null).get("AuthnRequest");
		if(authnRequest==null){
			return -1;
		}
		Subject sub=authnRequest.getSubject();
		if(sub==null){
			return -1;
		}
		try {
			NameID nameID = sub.getNameID();
			String id=nameID.getValue();
			SubjectConfirmation subConf = null;
			// For entity-format NameIDs the code expects a fixed shape: first SubjectConfirmation,
			// its data's first unknown child being a KeyInfo, whose first KeyValue wraps an
			// XSString with the encrypted password; any deviation throws and ends in the catch
			// below.
			if("urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(nameID.getFormat())){
				List<SubjectConfirmation> subConfs = sub.getSubjectConfirmations();
				subConf = subConfs.get(0);
				SubjectConfirmationData subConfData = subConf.getSubjectConfirmationData();
				List unknownData = subConfData.getUnknownXMLObjects();
				KeyInfo keyInfo = (KeyInfo)unknownData.get(0);
				List<KeyValue> kv = keyInfo.getKeyValues();
				KeyValue keyVal = kv.get(0);
				
				XSString keyString = (XSString) keyVal.getUnknownXMLObject();
				String encPwd=keyString.getValue();
				
				String pwd=CryptoApiFactory.getCryptoApi().decryptPrivateKey(encPwd);
				
				SSOApiAdmin mnApi = new SSOApiAdmin();
				// The credentials are handed to SSOApiAdmin.login through request attributes, with
				// loginType "0".
				request.setAttribute("id", id);
				request.setAttribute("pwd", pwd);
				request.setAttribute("loginType", "0");
				StringBuffer xmlString = new StringBuffer();
				int returncode = mnApi.login(request, xmlString, false);
				if (returncode != 0) {
					setErrorCode(Integer.toString(returncode));
					setErrorMsg(xmlString.toString());
				}
				return returncode;
			}
			else{
				log.error("Not enough Subject:NameID");
				return -1;
			}
		}
		catch (Exception e) {
			log.error("Invalid Subject",e);
			try {
				SAMLUtil.checkAndMarshall(sub);
				log.error("Subject : "+Util.domToStr(sub.getDOM().getOwnerDocument(), true));
			} catch (MarshallingException e1) {
				e1.printStackTrace();
			}
			return -1;
		}
	}
	/**
	 * Returns false only when an entity-format NameID names a user other than userid; a missing
	 * request or Subject, other formats and any exception all count as a match.
	 */
	public boolean checkAuthenSubject(HttpServletRequest request,String userid){
		HttpSession session = request.getSession(false);
		AuthnRequest authnRequest=(AuthnRequest)getAuthnRequestMap(session, null).get("AuthnRequest");
		if(authnRequest==null){
			return true;
		}
		Subject sub=authnRequest.getSubject();
		if(sub==null){
			return true;
		}
		try {
			NameID nameID = sub.getNameID();
			String id=nameID.getValue();
			if("urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(nameID.getFormat())){
				return userid.equals(id);
			}
			return true;
		}
		catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * Returns true when the user must (re)authenticate and false when the existing SSO session can
	 * answer the request.
	 */
	public boolean checkAuthentication(HttpServletRequest request){
		HttpSession session = request.getSession(false);
		AuthnRequest authnRequest=(AuthnRequest)getAuthnRequestMap(session, null).get("AuthnRequest");
		if(authnRequest==null){
			return true;
		}
		// IsPassive is checked before ForceAuthn, so a request carrying both never forces a login
		// page.
		if(authnRequest.isPassive()){
			return false;
		}
		if(authnRequest.isForceAuthn()){
			return true;
		}

		SSOToken user=(SSOToken)session.getAttribute("_TOKEN");
		if(user==null){
			log.info("User is null");
			return true;
		}
		AuthSession authSession=(AuthSession)session.getAttribute("AuthnSession");
		// RequestedAuthnContext가 없으면 이 IdP가 주는 인증 문맥(Password)
		List classRefs=new ArrayList();
		if(authnRequest.getRequestedAuthnContext()!=null){
			classRefs=authnRequest.getRequestedAuthnContext().getAuthnContextClassRefs();
		}else{
			AuthnContextClassRef classRef=(AuthnContextClassRef)SAMLUtil.buildXMLObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			classRef.setAuthnContextClassRef(SAMLUtil.AUTHN_CONTEXT);
			classRefs.add(classRef);
		}
		log.info(""+SessionManager.getInstance().compareSession(user.getId(),authSession, classRefs));
		// Reuses the session only when SessionManager finds the existing AuthSession satisfies the
		// requested contexts and the request's Subject, if any, names the same user.
		if(SessionManager.getInstance().compareSession(user.getId(),authSession, classRefs)&&this.checkAuthenSubject(request,user.getId())){
			return false;
		}
		return true;
	}
	
	/**
	 * The endpoint is picked from the SP named in the AuthnRequest, and the Response is rendered
	 * through the Velocity POST template; any exception yields false with the error message set.
	 */
	public boolean postSAMLResponse(AuthnRequest authnRequest,Response response,HttpServletResponse out,String relayState){
        try {
			SPSSODescriptor spssoDescriptor = MetadataRepository.getInstance().getSPDescriptor(authnRequest.getProviderName());
			Endpoint endPoint = getEndpoint(relayState,spssoDescriptor);
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setOutboundSAMLMessage(response);
			messageContext.setPeerEntityEndpoint(endPoint);;
			messageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(out, true));
			messageContext.setRelayState(relayState);
			HTTPPostEncoder encoder = new HTTPPostEncoder(getVelocityEngine(), "template/SamlPostTemplate.vm");
			encoder.encode(messageContext);
		} catch (Exception e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Matches by host only: the first ACS whose location has the same host as the RelayState URL
	 * wins, otherwise the SP's default ACS is used.
	 */
	private Endpoint getEndpoint(String relayState, SPSSODescriptor spssoDescriptor) {
		try {
			if(relayState!=null){
				// The decoded value is used only for matching; postSAMLResponse still sends the
				// original RelayState.
				relayState=URLDecoder.decode(relayState,"UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		URL url=null;
		try {
			// A null RelayState also fails here as a MalformedURLException and falls back to the
			// default ACS.
			url=new URL(relayState);
		} catch (MalformedURLException e) {
			log.info("RelayState is not URL :"+relayState);
			return spssoDescriptor.getDefaultAssertionConsumerService();
		}
		String host=url.getHost();
		if(host==null||"".equals(host)){
			return spssoDescriptor.getDefaultAssertionConsumerService();
		}

		List<AssertionConsumerService> acss=spssoDescriptor.getAssertionConsumerServices();
		URL location=null;
		for(int i=0;i<acss.size();i++){
			AssertionConsumerService acs = acss.get(i);
			try {
				location=new URL(acs.getLocation());
				
				if(host.equals(location.getHost())){
					return acs;
				}
			} catch (MalformedURLException e) {
				log.info("ServiceLocation is not URL :"+acs.getLocation());
			}
		}
		return spssoDescriptor.getDefaultAssertionConsumerService();
	}
	/**
	 * Same host matching as getEndpoint over a generic endpoint list, with the first entry as the
	 * fallback; the list must be non-empty.
	 */
	private Endpoint getLocation(String referer,List locations) {
		log.info("Referer ["+referer+"]");
		URL url=null;
		try {
			url=new URL(referer);
		} catch (MalformedURLException e) {
			log.info("Referer is not URL :"+referer);
			return (Endpoint)locations.get(0);
		}
		log.info("Referer ["+url.getHost()+"]"+url);
		String host=url.getHost();
		if(host==null||"".equals(host)){
			return (Endpoint)locations.get(0);
		}

		URL location=null;
		for(int i=0;i<locations.size();i++){
			Endpoint acs = (Endpoint)locations.get(i);
			try {
				location=new URL(acs.getLocation());
				
				if(host.equals(location.getHost())){
					return acs;
				}
			} catch (MalformedURLException e) {
				log.info("ServiceLocation is not URL :"+acs.getLocation());
			}
		}
		return (Endpoint)locations.get(0);
	}
	/**
	 * Builds a LogoutRequest valid for one minute, naming the user with the entity NameID format
	 * and addressed to the given SLO URL; returns null if signing fails.
	 */
	private LogoutRequest generateLogoutRequest(String userId,String sloUrl){
		LogoutRequest request=(LogoutRequest)SAMLUtil.buildXMLObject(LogoutRequest.DEFAULT_ELEMENT_NAME);
		request.setID(Util.createID());
		request.setNotOnOrAfter(new DateTime().plusMinutes(1));
		
		NameID nameId=(NameID)SAMLUtil.buildXMLObject(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		nameId.setValue(userId);
		request.setNameID(nameId);
		
		request.setIssuer(SAMLUtil.makeIssuer());
		
		request.setDestination(sloUrl);
		
		try {
			CryptoApiFactory.getCryptoApi().generateSignedXMLObject(request);
		} catch (SSOException e) {
			e.printStackTrace();
			return null;
		}
		return request;
	}
	/**
	 * Decodes and verifies the request, notifies the other SPs, waits for their replies, then logs
	 * the user out locally; returns null with an error message when decoding, expiry or signature
	 * checks fail.
	 */
	public LogoutRequest receiveLogoutRequest(HttpServletRequest request){
		MessageContext messageContext = new BasicSAMLMessageContext();
		messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
		SAMLMessageDecoder samlMessageDecoder = new HTTPPostDecoder();
		try {
			samlMessageDecoder.decode(messageContext);
		} catch (MessageDecodingException e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return null;
		} catch (org.opensaml.xml.security.SecurityException e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return null;
		}
		
		LogoutRequest logoutRequest=(LogoutRequest)messageContext.getInboundMessage();
		if(!checkValidationLogoutRequest(logoutRequest)){
			setErrorMsg("");
			return null;
		}
		try {
			if(!CryptoApiFactory.getCryptoApi().verifySignature(logoutRequest)){
				setErrorMsg("LogoutRequest signature is wrong");
				return null;
			}
		} catch (SSOException e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return null;
		}
		String userId=logoutRequest.getNameID().getValue();
		log.info("logout nameId = "+userId);
		SessionManager sm=SessionManager.getInstance();
		AuthSession authsession=sm.getSession(userId);
		List<String> providerNames=authsession.getRemoteSessionProviderNames();
		log.debug("providerNames = "+providerNames);
		// This site's own name is removed so the logout is not sent back to the provider running
		// this code.
		providerNames.remove(providerName);
		List<WorkerThread> workers=new ArrayList<WorkerThread>();
		
		for(int i=0;i<providerNames.size();i++){
			String provider=providerNames.get(i);
			log.debug("logout request provider = "+provider);

			// One worker thread is started per SLO endpoint of the provider; the remote session is
			// dropped right after the requests are launched, without waiting for the reply.
			workers.addAll(sendLogoutRequestToRemote(provider,userId));

			authsession.removeRemoteSession(provider);
		}
		
		//wait response
		List<String> results=new ArrayList<String>();
		
		int totSize = workers.size();
		int sleepCnt = 0;
		// Polls every 500 ms and gives up after ten sleeps, so the wait is capped near five
		// seconds; a failed worker also counts as ready, contributing a null entry.
		while(true){
			for (int i = 0; i < workers.size(); i++) {
				WorkerThread workerThread = workers.get(i);
				if(workerThread.isReady()){
					results.add(workerThread.getContents());
					workers.remove(workerThread);
					// Stepping the index back keeps the loop from skipping the worker that slid
					// into the removed slot.
					i--;
				}
			}
			if(results.size()==totSize || sleepCnt>=10){
				break;
			}
			try {
				sleepCnt++;
				Thread.sleep(500);
			} catch (InterruptedException e) {
				log.error(e.getMessage(),e);
				e.printStackTrace();
				break;
			}
		}
		if(results.size()!=totSize){
			log.error("SP LogoutResponse is not fully received [received:"+results.size()+"][needed"+totSize+"]");
		}
		else{
			log.error("SP LogoutResponse is fully received [" + totSize + "]");
		}
		
		// Local logout happens whether or not every SP answered; the missing count is only logged.
		HttpSession session=request.getSession();
		SessionEvent.registLogoutEvent(userId);
		session.removeAttribute("_TOKEN");
		session.removeAttribute("AuthnSession");
		sm.logoutSession(userId,false);
		return logoutRequest;
	}

	/**
	 * Returns the started workers, one per SLO service in the SP's metadata, or an empty list when
	 * the SP's metadata cannot be loaded.
	 */
	private List sendLogoutRequestToRemote(String provider,String userId){
		SPSSODescriptor spssoDescriptor;
		try {
			spssoDescriptor = MetadataRepository.getInstance().getSPDescriptor(provider);
		} catch (SSOException e) {
			e.printStackTrace();
			return new ArrayList();
		}
		
		List<SingleLogoutService> sloses= spssoDescriptor.getSingleLogoutServices();
		List<WorkerThread> workers=new ArrayList<WorkerThread>();
		for(int serv=0;serv<sloses.size();serv++){
			SingleLogoutService slos = sloses.get(serv);
			WorkerThread workerThread=new WorkerThread(userId,slos.getLocation());
			workerThread.start();
			workers.add(workerThread);
		}
		return workers;
	}
	
	/**
	 * Sends one LogoutRequest to one SLO URL on its own thread; both fields are volatile and
	 * contents is written before ready, so a caller that sees ready also sees the contents.
	 */
	private class WorkerThread extends Thread{
		private volatile boolean ready=false;
		private final String userId;
		private final String sloUrl;
		private volatile String contents;

		private Logger log = Logger.getLogger(WorkerThread.class);
		
		public WorkerThread(String userId,String sloUrl){
			this.userId=userId;
			this.sloUrl=sloUrl;
		}
		public void run(){
			String host="";
			OutputStreamWriter wr = null;
			BufferedReader rd = null;
			try{
				LogoutRequest request = generateLogoutRequest(userId,sloUrl);
				SAMLUtil.checkAndMarshall(request);
				
				// Line breaks are removed from the encoded XML before it is form-encoded as the
				// SAMLRequest parameter.
				String encxmlstr = Util.encode(Util.domToStr(request.getDOM().getOwnerDocument(), false)).replace("\n", "");
				String requestParam = URLEncoder.encode("SAMLRequest","UTF-8")+"="+URLEncoder.encode(encxmlstr, "UTF-8");
				URL url = new URL(sloUrl);
				host=url.getHost();
				URLConnection conn = url.openConnection();
				// Two-second connect and read timeouts keep each worker well inside the roughly
				// five-second wait in receiveLogoutRequest.
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				// Enabling output makes the connection send the parameter as a POST body.
				conn.setDoOutput(true);
				wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(requestParam);
				wr.flush();
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer s = new StringBuffer();
				String str;
				// readLine drops line breaks, so the reply is collected as one unbroken string.
				while ((str = rd.readLine()) != null) {
					s.append(str);
				}
				contents=s.toString();
				ready=true;
				// Only replies longer than 50 characters are decoded and parsed as a
				// LogoutResponse, and only to log its status; a short or unparsable reply is
				// logged as raw text.
				if(s.toString().length()>50){
					Document domDoc = null;

					try{
						domDoc = Util.createDomDoc(Util.decode(s.toString()));
						
						UnmarshallerFactory unmarshallerFactory = org.opensaml.Configuration.getUnmarshallerFactory();
						Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(domDoc.getDocumentElement());
						LogoutResponse statusResponse = (LogoutResponse) unmarshaller.unmarshall(domDoc.getDocumentElement());

						log.debug("logout Response from sp["+host+"]=["
								+statusResponse.getStatus().getStatusCode().getValue()+"]["
								+statusResponse.getStatus().getStatusMessage()
								+"]");
					}
					catch(Exception e){
					log.debug("logout Response from sp["+host+"]= "+s.toString());
					}
				}
				else{
					log.debug("logout Response from sp["+host+"] = "+s.toString());
				}
				
			}catch(Exception e){
				log.error("logout Response from sp["+host+"] = "+e.getMessage());
				
			}finally{
				// Set in finally so that any failure, including a bad URL or a timeout, still
				// marks the worker as ready, with contents left null.
				ready=true;
				try{
					if(wr!=null) wr.close();
					if(rd!=null) rd.close();
				}catch(IOException e){
				}
			}
		}
		public boolean isReady() {
			return ready;
		}
		/**
		 * Returns null until the thread has finished.
		 */
		public String getContents() {
			if(!ready){
				return null;
			}
			return contents;
		}
		public String toString(){
			return super.toString()+" "+userId+" "+sloUrl;
		}
	}
	/**
	 * The destination is the first SLO service of the issuing SP when this side's metadata is an
	 * IdP, otherwise the IdP's first SLO service; a metadata failure leaves the destination null.
	 * Returns null if signing fails.
	 */
	public LogoutResponse generateLogoutResponse(LogoutRequest logoutRequest,String statCode){
		
		LogoutResponse logoutResponse = (LogoutResponse) SAMLUtil.buildXMLObject(LogoutResponse.DEFAULT_ELEMENT_NAME);
		logoutResponse.setID(Util.createID());
		logoutResponse.setIssuer(SAMLUtil.makeIssuer());
		
		String provider = logoutRequest.getIssuer().getValue();
		
		MetadataRepository mr = MetadataRepository.getInstance();
		String location = null;
		try {
			if(mr.isIDP()){
				SPSSODescriptor sp = mr.getSPDescriptor(provider);
				SingleLogoutService sslos = sp.getSingleLogoutServices().get(0);
				location = sslos.getLocation();
			}
			else{
				IDPSSODescriptor idp = mr.getIDPDescriptor();
				SingleLogoutService sslos = idp.getSingleLogoutServices().get(0);
				location = sslos.getLocation();
			}
		} catch (SSOException e) {
			e.printStackTrace();
		}
		
		logoutResponse.setDestination(location);
		
		Status status = SAMLUtil.makeStatus(statCode);
		logoutResponse.setStatus(status);

		try {
			CryptoApiFactory.getCryptoApi().generateSignedXMLObject(logoutResponse);
		} catch (SSOException e) {
			e.printStackTrace();
			return null;
		}
		return logoutResponse;
	}

	/**
	 * Always looks up the issuing SP and picks the SLO service whose host matches the header
	 * value, falling back to the first one.
	 */
	public LogoutResponse generateLogoutResponse(LogoutRequest logoutRequest,String statCode, String header){
		
		LogoutResponse logoutResponse = (LogoutResponse) SAMLUtil.buildXMLObject(LogoutResponse.DEFAULT_ELEMENT_NAME);
		logoutResponse.setID(Util.createID());
		logoutResponse.setIssuer(SAMLUtil.makeIssuer());
		
		String provider = logoutRequest.getIssuer().getValue();
		
		MetadataRepository mr = MetadataRepository.getInstance();
		String location = null;
		try {
			
			List services;
				SPSSODescriptor sp = mr.getSPDescriptor(provider);
				services = sp.getSingleLogoutServices();
				location = getLocation(header,services).getLocation();
				log.info("LogoutResponse receive location :"+location);
		} catch (SSOException e) {
			e.printStackTrace();
		}
		
		logoutResponse.setDestination(location);
		
		Status status = SAMLUtil.makeStatus(statCode);
		logoutResponse.setStatus(status);

		try {
			CryptoApiFactory.getCryptoApi().generateSignedXMLObject(logoutResponse);
		} catch (SSOException e) {
			e.printStackTrace();
			return null;
		}
		return logoutResponse;
	}

	/**
	 * Endpoint choice mirrors the first generateLogoutResponse overload, so the posted destination
	 * and the Destination inside the response agree.
	 */
	public boolean postLogoutResponse(LogoutRequest logoutRequest,LogoutResponse logoutResponse, HttpServletResponse out,String relayState) {
        try {
			Endpoint endPoint;
			MetadataRepository meta=MetadataRepository.getInstance();
			if(meta.isIDP()){
				SPSSODescriptor spssoDescriptor = meta.getSPDescriptor(logoutRequest.getIssuer().getValue());
                endPoint=spssoDescriptor.getSingleLogoutServices().get(0);
			}
			else{
				IDPSSODescriptor idpssoDescriptor = meta.getIDPDescriptor();
				endPoint=idpssoDescriptor.getSingleLogoutServices().get(0);
			}
			
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setOutboundSAMLMessage(logoutResponse);
			messageContext.setPeerEntityEndpoint(endPoint);;
			messageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(out, true));
			messageContext.setRelayState(relayState);
			HTTPPostEncoder encoder = new HTTPPostEncoder(getVelocityEngine(), "template/SamlPostTemplate.vm");
			encoder.encode(messageContext);
		} catch (Exception e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Uses the same header-based host match as the header overload of generateLogoutResponse.
	 */
	public boolean postLogoutResponse(LogoutRequest logoutRequest,LogoutResponse logoutResponse, HttpServletResponse out,String relayState, String header) {
        try {
        	List services;
        	Endpoint endPoint;
			MetadataRepository meta=MetadataRepository.getInstance();
				SPSSODescriptor spssoDescriptor = meta.getSPDescriptor(logoutRequest.getIssuer().getValue());
				services = spssoDescriptor.getSingleLogoutServices();
				endPoint =getLocation(header,services);
				log.info("LogoutResponse receive location :"+endPoint.getLocation());
			
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setOutboundSAMLMessage(logoutResponse);
			messageContext.setPeerEntityEndpoint(endPoint);;
			messageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(out, true));
			messageContext.setRelayState(relayState);
			HTTPPostEncoder encoder = new HTTPPostEncoder(getVelocityEngine(), "template/SamlPostTemplate.vm");
			encoder.encode(messageContext);
		} catch (Exception e) {
			setErrMsg(e,null);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns false only for an unspecified-format NameID whose value is "NONE_LOGIN"; every other
	 * case, including errors, returns true.
	 */
	public boolean checkLoginSubject(HttpServletRequest request){
		HttpSession session = request.getSession(false);
		AuthnRequest authnRequest=(AuthnRequest)getAuthnRequestMap(session, null).get("AuthnRequest");
		if(authnRequest==null){
			return true;
		}
		Subject sub=authnRequest.getSubject();
		if(sub==null){
			return true;
		}
		try {
			NameID nameID = sub.getNameID();
			String id=nameID.getValue();
			if("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameID.getFormat())&&"NONE_LOGIN".equals(id)){
					return false;
			}
			else{
				log.error("Not enough Subject:NameID");
				return true;
			}
		}
		catch (Exception e) {
			log.error("Invalid Subject",e);
			try {
				SAMLUtil.checkAndMarshall(sub);
				log.error("Subject : "+Util.domToStr(sub.getDOM().getOwnerDocument(), true));
			} catch (MarshallingException e1) {
				e1.printStackTrace();
			}
			return true;
		}
	}
	
	/**
	 * With an ID, consumes the per-ID map stored by receiveAuthRequest (a second call with the
	 * same ID finds nothing); without one, reads the latest "AuthnRequest" and "RelayState"
	 * attributes. The result always holds "RelayState" ("" when the ID is unknown), and holds
	 * "AuthnRequest" only when stored XML exists and unmarshals.
	 */
	public Map getAuthnRequestMap(HttpSession session,String authid){
		String authnRequestStr = null;
		String relayState="";
		if(authid!=null){
			log.info("AuthRequest Forward with ID :"+authid);
			Map map=(Map)session.getAttribute(authid);
			if(map!=null){
				authnRequestStr = (String)map.get("AuthnRequest");
				relayState = (String)map.get("RelayState");
				session.removeAttribute(authid);
			}
			else{
				log.error("AuthRequest ID is not found :"+authid);
			}
		}
		else{
			authnRequestStr = (String)session.getAttribute("AuthnRequest");
			relayState = (String)session.getAttribute("RelayState");
		}
		Map resultMap = new HashMap();
		resultMap.put("RelayState", relayState);
		if(authnRequestStr!=null) {
			// Each call parses the stored XML again, so callers get a fresh AuthnRequest object
			// each time.
			Document domDoc = Util.createDomDoc(authnRequestStr);
			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(domDoc.getDocumentElement());
			try {
				AuthnRequest authnRequest = (AuthnRequest) unmarshaller.unmarshall(domDoc.getDocumentElement());
				resultMap.put("AuthnRequest", authnRequest);
			} catch (UnmarshallingException e) {
				e.printStackTrace();
			}
		}
		return resultMap;
	}
}
