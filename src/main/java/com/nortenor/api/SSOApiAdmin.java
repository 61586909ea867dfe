/*
 * Handles SSO logins for a servlet tier. It reads login fields from an HTTP request and
 * authenticates by ID/password, by encrypted fixed-width client data, or by signed data through
 * BizSSOSupport. The outcome is written as XML fragments appended to a caller-supplied
 * StringBuffer. Each attempt's SSOToken, EAM application and last error text live in ThreadLocal
 * fields, so one instance can serve concurrent requests while each thread sees its own values. The
 * token must be stored before attachApplication or the session step read it. serviceCheck
 * separately probes the crypto API.
 */
package com.nortenor.api;

import com.biz.app.common.util.BizSimpleRepository;
import com.biz.app.eam.domain.BizApplication;
import com.biz.app.eam.xml.BizApplicationContentHandler;
import com.biz.app.support.ResultMessage;
import com.biz.app.support.eam.ldap.BizEamCertSupport;
import com.biz.app.support.sso.BizSSOSupport;
import com.nortenor.Util;
import com.nortenor.crypto.CryptoApiFactory;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.metadata.MetadataRepository;
import com.nortenor.token.SSOToken;
import com.nortenor.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

import zenritix.crypto.km.util.ZenritixStatus;

public class SSOApiAdmin {
	private static Logger log = Logger.getLogger(SSOApiAdmin.class);
	/**
	 * The login methods compare BizSSOSupport statuses directly against RET_SUCCESS, so 0 means
	 * success on both sides.
	 */
	public static int RET_SUCCESS = 0;
	public static int RET_FAIL = 1;
	public static int RET_EMPTY = 2;	
	public static int NOT_CONNECTED_MAS = -3;
	/** Seed block algorithm을 사용 */
	public static int SYM_ALG_SEED_CBC = 0x30;
	public static int ERR_EMPTY_TIME_STAMP = 3;
	
	public static int ERR_CRYPTO_API = 6001;
	
	/**
	 * Holds the thread's last error text; getErrorInfo shows it as the message for unmapped codes,
	 * and it starts as an empty string on each thread.
	 */
	ThreadLocal result = new ThreadLocal() {
		protected synchronized Object initialValue(){
			return "";
		}
	};
	
	/**
	 * Probes the crypto API without touching any login state and writes one complete <result>
	 * element. It returns 0 when encryption yields a non-empty string, -1 when it yields an empty
	 * one, and ERR_CRYPTO_API on a CryptoApiException. A null actionName stays null after
	 * escapeXml, and StringBuffer then appends the text "null".
	 */
	public int serviceCheck(HttpServletRequest request, StringBuffer xmlString) {
		
		int returnCode = -1;
		String actionName = getParameter(request, "actionName");
		xmlString.append("<result>")
						 .append("<actionName>").append(escapeXml(actionName)).append("</actionName>");
		try {
			// "dmy"를 PrivateKey로 암호화한 뒤 base64 인코딩한다.
			String result = new String(Base64.encode(CryptoApiFactory.getCryptoApi().encryptPrivateKey("dmy".getBytes())));
			
			log.debug("spCheck - result : "+ result);
			
			// The result of new String is never null, so only an empty encoding reaches the
			// failure branch.
			if(result != null && !"".equals(result)) {
				returnCode = 0;
				xmlString.append("<success>true</success>")
							 	 .append("<code>").append(returnCode).append("</code>").append("<key>").append("").append("</key>")
							 	 .append("<message><![CDATA[").append("").append("]]></message>").append("</result>");				
			} else {
				xmlString.append("<success>false</success>")
							 .append("<code>").append(returnCode).append("</code>").append("<key>").append("").append("</key>")
							 .append("<message><![CDATA[").append("UNKNOWN") .append("]]></message>").append("</result>");									 	
			}
			
		} catch (CryptoApiException cae) {
			log.error(cae.toString());
			xmlString.append("<success>false</success>")
					 		 .append("<code>").append(ERR_CRYPTO_API).append("</code>").append("<key>").append("</key>")
					 		 .append("<message><![CDATA[").append(cae.getMessage()).append("]]></message>").append("</result>");
			returnCode = ERR_CRYPTO_API;
		}				
		
		return returnCode;
	}

	/**
	 * The logged-in user's SSOToken for this thread; login(HttpServletRequest) clears it first, so
	 * a token left by an earlier request on the same pooled thread is not reused.
	 */
	ThreadLocal token = new ThreadLocal() {
		protected synchronized Object initialValue(){
			return null;
		}
	};

	/**
	 * Runs a sample ID/password login with fixed values and prints every property of every group
	 * in the resulting token.
	 */
	public static void main(String args[]) {
		SSOApiAdmin ssoApiAdmin = new SSOApiAdmin();
		ssoApiAdmin.login("test", "1212", "127.0.0.1");

		SSOToken token = ssoApiAdmin.getToken();

		String[] groupNames = token.getGroupNames();
		for (int i = 0; i < groupNames.length; i++) {
			System.out.println("groupNames = " + groupNames[i]);
			List<String> propertyNames = token.getPropertyNames(groupNames[i]);
			for (int j = 0; j < propertyNames.size(); j++) {
				String property = token.getProperty(groupNames[i], propertyNames.get(j));
				System.out.println(propertyNames.get(j) + "  = " + property);
			}
		}
	}
	/**
	 * The EAM application attached after login; until setApplication runs, each thread starts with
	 * an empty BizApplication rather than null.
	 */
	private ThreadLocal application = new ThreadLocal() {
		protected synchronized Object initialValue(){
			return new BizApplication(null, null, null, null);
		}
	};
	/**
	 * MAS 온라인 인증 로그인<br>
	 * @param request
	 * @param xmlString
	 * @param useEam
	 * @return
	 */
	public int login(HttpServletRequest request, StringBuffer xmlString, boolean useEam) {
		
		// Stays RET_FAIL unless a branch below changes it, so a loginType other than "0" or "3"
		// falls into the error branch with code RET_FAIL.
		int returnCode = RET_FAIL;		
		try {
			HttpSession session = request.getSession();
			// 이 스레드의 이전 로그인 토큰은 쓰지 않는다
			setToken(null);
			
			String timeStamp = null;
			String appToken = null;
			// client에서 암호화된 데이터 파라미터 이름은 고정
			String encLoginData = request.getParameter("encryptedData");
	        String strID = getParameter(request, "id");
	        String strPwd = getParameter(request, "pwd");
			String loginType = getParameter(request, "loginType");
			String loginAppCode = request.getParameter("loginAppCode");
			String isSaveId = request.getParameter("isSaveId");
			String isSavePassword = request.getParameter("isSavePassword");
			
			// 요청 IP를 등록해 놓는다.
	        BizSimpleRepository.registerRemoteAddress(request.getRemoteAddr());
	        
	        // Either a plain ID or an encrypted payload is enough to proceed; with neither, the
	        // response gets a NOT_EXIST_DATA error.
	        if ((strID != null && !"".equals(strID)) || (encLoginData != null && !encLoginData.equals(""))) {
	        	
	        	if(log.isDebugEnabled()) {	        	
		        	log.debug("id, loginType, encryptedLoginData\n > "+strID+"\n > "+encLoginData+"\n > "+loginType);
				}
	        	
	        	// The EAM path reads the encrypted payload and ignores id/pwd, while the non-EAM
	        	// path uses only id/pwd and the remote address.
	        	if("0".equals(loginType)) {
	        		if(useEam) { //eam 인증 시
	        			returnCode = loginWithEam(encLoginData, loginAppCode);
	        		} else { //eam 인증 없이
		        		returnCode = login(strID, strPwd, request.getRemoteAddr());
	        		}
	        	} else if("3".equals(loginType)) {// 전자서명
	        		// Signed data is rewritten by parseSignedData before either signed-login
	        		// method sees it, and timeStamp is still null at this point.
	        		encLoginData = parseSignedData(encLoginData);
	        		if(useEam) { //eam 인증 시
	        			returnCode = logOnExWithEam(encLoginData, timeStamp, request.getRemoteAddr(), loginAppCode);
	        		} else { //eam 인증 없이
	        			returnCode = logOnEx(encLoginData, timeStamp, request.getRemoteAddr());
	        		}
	        	}        		
	        	// A password-expired status counts as an authenticated login, so the token and
	        	// session are still set up and only the XML response differs.
	        	if(returnCode == RET_SUCCESS || returnCode == BizSSOSupport.STAT_PASSWORD_EXPIRED) { //정상인증시
	        		SSOToken tokens = getToken();
	        		// The status can be success while no token was stored, for example when the
	        		// SSOToken constructor threw IOException; that case reports NO_USER_INFO.
	        		if(tokens == null) {
	        			xmlString.append("<error><code>").append("").append("</code><key>").append("NO_USER_INFO").append("</key><message></message></error>");
						return returnCode;
	        		} 
	        		
	        		else {	        			
	        			// The session is replaced before any attribute is stored, so _TOKEN and
	        			// _APPLICATION_INFO end up on the session returned by Util.renewSession.
	        			session = Util.renewSession(request);
	        			String applicationInfo = null;
	        			if(useEam && getApplication() != null) { //eam 인증 시
	        				applicationInfo = getApplication().createTokenMessage();
	        				session.setAttribute("_APPLICATION_INFO", getApplication());
	        			}
	        			
	        			// 토큰 세션 저장 
	        			session.setAttribute("_TOKEN", tokens); 
	        			
	        			// 패스워드 변경히스토리
	        			String passwordHistory = getPassHistory();
	        			// getPassHistory and getPassPolicy return null here, so the CDATA message
	        			// reads "null" and the session attributes hold null.
	        			if (returnCode == BizSSOSupport.STAT_PASSWORD_EXPIRED) {
	        				xmlString.append("<error><code>").append("").append("</code><key>").append("EXPIRED_PASSWORD").append("</key><message><![CDATA[").append(passwordHistory).append("]]></message></error>");						
	        			} else {
	        				String passPolicy = getPassPolicy();							
	        				session.setAttribute("PassPolicy",passPolicy);	
	        				session.setAttribute("PassHistory", passwordHistory);
	        				xmlString.append("<success><value>").append(appToken).append("</value></success>");
	        				if(useEam) {
	        					xmlString.append("<success><value>").append(applicationInfo).append("</value></success>");
	        				}
	        			}
	        		}					
	        	} else {
					// For unmapped codes the message is the thread's last result text, set by
					// loginWithEam, attachApplication or loginFromClient.
					String[] errorInfo = getErrorInfo(returnCode);
					xmlString.append("<error><code>").append(returnCode).append("</code><key>")
						.append(errorInfo[0]).append("</key><message><![CDATA[")
						.append(errorInfo[1]).append("]]></message></error>");
				}
			} else {
				xmlString.append("<error><code>").append(returnCode).append("</code><key>").append("NOT_EXIST_DATA").append("</key><message></message></error>");
			}
		} catch (Throwable e) {
			// Any throwable ends the method with the returnCode reached so far and leaves
			// xmlString holding whatever was appended before the failure.
			e.printStackTrace();
			log.error("ee",e);
		}
		return returnCode;
	}    	
	/**
	 * signedData 에서 원문데이터만 추출한다.
	 * @param encryptedData
	 * @return
	 */
	private String parseSignedData(String encryptedData) {
    	
    	// Keeps the first 10 characters as-is, Base64-decodes the rest, drops the first 7 decoded
    	// bytes, re-encodes, and puts the 10-character head back in front. Input shorter than 10
    	// characters, or decoding to fewer than 7 bytes, gives a negative array size and throws.
    	byte[] tmp = encryptedData.getBytes();
    	byte[] head = new byte[10];
    	byte[] content = new byte[tmp.length - head.length];
    	
    	System.arraycopy(tmp, 0, head, 0, head.length);
    	System.arraycopy(tmp, head.length, content, 0, content.length);
    	
    	byte[] decContent =  Base64.decode(content);   
    	
    	byte[] cutbody = new byte[decContent.length-7];    	    	
    	
    	System.arraycopy(decContent, 7, cutbody, 0, cutbody.length);

    	byte[] encContent = Base64.encode(cutbody);

    	byte[] newBody = new byte[head.length + encContent.length];

    	System.arraycopy(head, 0, newBody, 0, head.length);
    	System.arraycopy(encContent, 0, newBody, head.length, encContent.length);
    	
    	log.debug(" ##### new Signed Body : "+ new String(newBody));    	
		
		return new String(newBody);
	}
	/**
	 * request에서 파라미터를 가져온다. request에 없는 경우는 attribute에서 가져온다.
	 * @param request
	 * @param paramName
	 * @return
	 */
	private String getParameter(HttpServletRequest request, String paramName) {
		// Request parameters win over request attributes of the same name; an attribute that is
		// not a String throws ClassCastException.
		return (String) ((request.getParameter(paramName) != null) ? request.getParameter(paramName) : request.getAttribute(paramName));
	}

	/**
	 * Escapes the five XML-special characters, so for example a<b becomes a&lt;b, and returns null
	 * for null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Both arguments must be non-empty, or the result is RET_EMPTY with an explanatory result
	 * text. The client IP is the one login(HttpServletRequest) registered in BizSimpleRepository,
	 * so that registration must happen first.
	 */
	public int loginWithEam(String encLoginData, String applicationCode) {
		int resultCode = RET_SUCCESS;
		if (encLoginData == null || "".equals(encLoginData) || applicationCode == null || "".equals(applicationCode)) {
			result.set("Login Parameter is empty.\nConfirm Parameter Value.");
			resultCode = RET_EMPTY;
		} else {
			resultCode = loginFromClient("0", encLoginData, BizSimpleRepository.getRemoteAddress());
			// The application is attached even when the password has expired, unlike
			// logOnExWithEam, which attaches only on RET_SUCCESS.
			if (resultCode == RET_SUCCESS || resultCode == BizSSOSupport.STAT_PASSWORD_EXPIRED) {
				resultCode = attachApplication(resultCode, applicationCode);
			}
		}
		return resultCode;		
	}
	
	/**
	 * An empty or null ID, or a null IP, returns RET_EMPTY without calling BizSSOSupport. A null
	 * password is sent as an empty string.
	 */
	public int login(String strID, String strPass, String strIP){
		
		if((strID == null) || (strID.equals("") )){
			return RET_EMPTY;
		}
		
		if(strPass == null){
			strPass = "";
		}
		
		if(strIP == null){
			return RET_EMPTY;
		}
        
		ResultMessage resultMessage = BizSSOSupport.login(MetadataRepository.getInstance().getCompCode(), strID, strPass, strIP);
		
	    // The token string is the first element of resultMessage.result; if SSOToken fails to
	    // parse it, the status is still returned but no token is stored.
	    if(resultMessage.status == RET_SUCCESS || resultMessage.status == BizSSOSupport.STAT_PASSWORD_EXPIRED) {	    	
	    	try {
				String tk = (String)resultMessage.result[0];
				SSOToken token = new SSOToken(tk);
				
				setToken(token);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		
		return resultMessage.status;
	}
	
	/**
	 * @param encLoginData
	 * @param timeStamp
	 * @param strIP
	 * @param applicationCode
	 * @return
	 */
	public int logOnExWithEam(Object encLoginData, String timeStamp, String strIP, String applicationCode){
		// The unchecked cast means a non-String encLoginData throws ClassCastException here.
		int resultCode = logOnEx((String) encLoginData, timeStamp, strIP);
		if (resultCode == RET_SUCCESS) {
			resultCode = attachApplication(resultCode, applicationCode);
		}
		return resultCode;
	}

	/**
	 * Sets the logged-in user's application for the application code (read back from its token message).
	 * @return loginCode, or RET_FAIL when the application cannot be read
	 */
	private int attachApplication(int loginCode, String applicationCode) {
		try {
			// getToken() must already be set by a successful login; if it is null, the
			// NullPointerException is caught below and the method returns RET_FAIL. The returned
			// XML is parsed with SAX into a BizApplication that replaces the thread's current one.
			String message = new BizEamCertSupport().getAccessibleApplicationInfo(MetadataRepository.getInstance().getCompCode(), getToken().getId(), applicationCode);
			BizApplicationContentHandler handler = new BizApplicationContentHandler();
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(message)), handler);
			setApplication(handler.getApplication());
			return loginCode;
		} catch (Exception e) {
			log.error("application " + applicationCode, e);
			result.set(e.toString());
			return RET_FAIL;
		}
	}

	
	/**
	 * SignData Login<br>
	 * @param encLoginData
	 * @return
	 */
	public int logOnEx(String encLoginData, String timeStamp,String strIP) {

		try{
		
			// Only the company code and the signed data are passed on; any exception, including
			// from the metadata lookup, becomes RET_FAIL.
			ResultMessage resultMessage = BizSSOSupport.login(MetadataRepository.getInstance().getCompCode(), encLoginData);
		
		    // Unlike login(String, String, String), a password-expired status stores no token
		    // here.
		    if(resultMessage.status == RET_SUCCESS) {		    	
		    	try {
					String tk = (String)resultMessage.result[0];
					SSOToken token = new SSOToken(tk);
					
					setToken(token);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
			
			return resultMessage.status;
		}catch(Exception e){
			e.printStackTrace();
			return RET_FAIL;
		}
		
	}

	public int loginFromClient(String loginType, String encryptedData, String clientIp) {
		int resultCode = RET_FAIL;
		try {
			// Data shorter than 5 characters returns 220 before any decryption; a
			// CryptoApiException from decrypt returns RET_FAIL.
			if(encryptedData == null || encryptedData.length() < 5) {
				return 220;
			}
			

			if(log.isDebugEnabled()) {	        	
				log.debug("Login Type : "+ loginType);
				log.debug("Encrypted Data : " + encryptedData);
				log.debug("Client IP : " + clientIp);
			}		
			
			byte[] decryptedResult = CryptoApiFactory.getCryptoApi().decrypt(encryptedData);
			String decryptedData = new String(decryptedResult);
			
			if(log.isDebugEnabled()) {	        	
				log.debug("Decrypted Data length : " + decryptedData.length());
			}
			try {
				// The token is cleared before dispatch, so a failed or unknown login type leaves
				// no token on the thread.
				setToken(null);
				
				// Only type "0" is handled. Any other number leaves resultCode at RET_FAIL, and a
				// non-numeric type throws NumberFormatException, which the catch below turns into
				// RET_FAIL with its message in result.
				switch(Integer.parseInt(loginType)) {
					case 0: // UserID/Password
						Map loginDataMap = getLoginData(0, decryptedData, clientIp);						
						resultCode = login((String)loginDataMap.get("id"), (String)loginDataMap.get("password"), (String)loginDataMap.get("ip"));
						break;
				}
				
				if(log.isDebugEnabled()) {
					log.debug("TOKEN : "+ token.get());
				}
				
			} catch (Exception e) {
				result.set(e.getMessage());
				log.error("ERROR[] : "+ e.getMessage());
				resultCode = RET_FAIL;
			}
			return resultCode;
		} catch (CryptoApiException e) {
			e.printStackTrace();
		}

		return resultCode;
	}
	
	private Map getLoginData(int loginType, String decryptedData, String clientIp) {
		Map loginMap = new HashMap();
		
		switch(loginType) {
			case 0:
				// The decrypted text is read as fixed-width fields: characters 4 to 258 for the
				// company code, 259 to 513 for the ID, and 514 to 533 for the password, each
				// trimmed. Text shorter than 534 characters throws
				// StringIndexOutOfBoundsException, which loginFromClient catches as RET_FAIL.
				loginMap.put("compcode", new String(decryptedData.substring(4, 259).trim()));
				loginMap.put("id", new String(decryptedData.substring(259, 514).trim()));
				loginMap.put("password", new String(decryptedData.substring(514, 534).trim()));
				loginMap.put("ip", clientIp);
		}
		
		return loginMap;
	}
	
	/**
	 * 패스워드 변경정책 반환	
	 * @return
	 */
	public String getPassPolicy() {
		// Always returns null.
		return null;
	}

	public String getPassHistory() {
		return null;
	}
	
	
	/**
	 * 에러정보 반환
	 * @param errorCode 에러코드
	 * @return String[0] errorKey, String[1] errorMessage
	 */
	private String[] getErrorInfo(int errorCode) {
		// Maps a login status to a key and a Korean message for the XML error element; key ETC
		// covers every other code.
		String[] errorInfo = new String[2];
		
		switch(errorCode) {
			case ZenritixStatus.STAT_E_ID_NOT_EXIST : //==user not exist==
				errorInfo[0] = "INVALID_ID";
				errorInfo[1] = "사용자 정보가 존재하지 않습니다.";
				break;
			case ZenritixStatus.STAT_E_PW_NO_MATCH:
				errorInfo[0] = "INVALID_PASSWORD";
				errorInfo[1] = "패스워드가 일치하지 않습니다.";
				break;
			case ZenritixStatus.STAT_E_USER_DISABLE:
				errorInfo[0] = "NOT_USED_ID";
				errorInfo[1] = "사용중지 상태의 ID입니다.";
				break;
			case BizSSOSupport.STAT_PASSWORD_CHANGE : 
				errorInfo[0] = "CHANGE_PASSWORD";
				errorInfo[1] = "패스워드를 변경하여야 합니다.";
				break;
			default:
				errorInfo[0] = "ETC";
				errorInfo[1] = getResult();
				break;
		}
		
		return errorInfo;
	}
	
	public SSOToken getToken()
	{
		// Returns null when no login on this thread has stored a token.
		return (SSOToken)token.get();
	}
	
		
	public void setToken(SSOToken tk)
	{
		this.token.set(tk);		
	}
	
	public String getResult(){
		return (String)result.get();
	}
	
	public void setResult(String rst){
		result.set(rst);
	}
	
	
	public BizApplication getApplication() {
		return (BizApplication)application.get();
	}
	public void setApplication(BizApplication application) {
		this.application.set(application);
	}
	/**
	 * 내부 토큰값 암호화
	 * @param tokens
	 * @return
	 */
	public String encryptInnerKey(String tokens) {
		// Returns null when encryption throws CryptoApiException, after printing the stack trace.
		String encToken = null;
		try {
			encToken = CryptoApiFactory.getCryptoApi().encrypt(tokens);
		} catch (CryptoApiException e) {
			e.printStackTrace();
		}
		return encToken;		
	}
	
}
