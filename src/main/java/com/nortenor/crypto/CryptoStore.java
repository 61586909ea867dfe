/*
 * Signs and verifies SAML objects by computing a SHA-1 digest of their marshalled DOM and filling
 * in the ds:DigestValue and ds:SignatureValue nodes directly, rather than by standard XML
 * signature processing. It also encrypts an Assertion under a freshly generated symmetric key that
 * is wrapped with a certificate's public key, and reverses that on decryption. Symmetric helpers
 * append a SHA-1 hash before encrypting and check it after decrypting. Certificate checks, raw
 * cipher and key operations, and signed-data processing come from the abstract methods and the
 * CryptoApi primitives it calls. init(Credential) must run before signing, because the stored
 * credential supplies both the signing key and the KeyInfo.
 */
package com.nortenor.crypto;

import com.nortenor.SAMLUtil;
import com.nortenor.Util;
import com.nortenor.config.SSOConfig;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.exception.ErrCode;
import com.nortenor.exception.SSOException;
import com.nortenor.metadata.CredentialRepository;
import com.nortenor.util.Base64;
import com.nortenor.util.ByteUtil;
import com.nortenor.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.metadata.EncryptionMethod;
import org.opensaml.xml.encryption.CipherData;
import org.opensaml.xml.encryption.CipherValue;
import org.opensaml.xml.encryption.EncryptedData;
import org.opensaml.xml.encryption.EncryptedKey;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class CryptoStore implements CryptoApi {

	private final static Logger logger = Logger.getLogger(CryptoStore.class);
	
	/**
	 * Used by makeHashedPlainData, extractHash and CipherParameter.create; extractHash hard-codes
	 * the 20-byte SHA-1 length, so changing this name also breaks that check.
	 */
	public static final String HASH_ALGORITHM = "SHA1";
	/**
	 * These are powers of two, so they could be OR-ed together, but verifyCert's switch tests each
	 * array entry for equality with exactly one flag, so each entry must hold a single flag.
	 */
	public static final int VERIFY_IVS = 0x0001;
	public static final int VERIFY_CRL = 0x0002;
	public static final int VERIFY_OCSP= 0x0004;
	
	/**
	 * Codes returned by getAlgorithmCode, which CipherParameter uses to choose key and IV lengths.
	 */
	public static final int SYM_ALG_DES_CBC 	= 0;
	public static final int SYM_ALG_3DES_CBC 	= 1;
	public static final int SYM_ALG_SEED_CBC 	= 2;
	public static final int SYM_ALG_NEAT_CBC 	= 3;
	
	
	/**
	 * 기본 대칭키 파라미터 (SEED)
	 */
	private final CipherParameter defaultCipherParameter = new CipherParameter("7fyrp4BNyV0p5mGvLvh1Vaa8uEfa9emiO1lHs72hot4=", "SEED");
	
	/**
	 * 암호화 라이브러리 및 알고리즘 프리픽스 이름
	 */
	String cryptoName = null; 

	/**
	 * 인증서 검증 여부
	 */
	boolean verifyCert = false;
	
	/**
	 * 인증서 검증 방식
	 */
	int[] verifyCertMethod = null;
	
	/**
	 * Crypto과정에서 필요한 Credential
	 */
	protected Credential credential = null;
	
	/**
	 * cryptoName을 리턴한다.
	 */
	public String getCryptoName() {
		return cryptoName;
	}
	/**
	 * cryptoName을 세팅한다.
	 * @param cryptoName
	 */
	public void setCryptoName(String cryptoName) {
		// The value is put in front of the algorithm name in the EncryptionMethod URI and stripped
		// again by getCryptoAlgorithm, so the encrypting and decrypting sides need the same
		// prefix.
		this.cryptoName = cryptoName;
	}
	
	/**
	 * The stored credential is the one generateSignedXMLObject signs with and builds KeyInfo from.
	 */
	public void init(Credential cred) throws CryptoApiException{
		this.credential = cred;
	}
	
	public void init(SSOConfig config){
		
		// When this is false, verifyCertMethod is left as it was, null by default, and verifyCert
		// does no checks at all.
		verifyCert = config.getBoolean("certificates.type");
		if( verifyCert ) {
			// For example, "ivs,crl" becomes "IVS,CRL" and yields {VERIFY_IVS, VERIFY_CRL} = {1,
			// 2}; an unrecognised name leaves a 0 entry, which verifyCert's switch ignores.
			String verifyType = config.getString("certificates.verify.type").toUpperCase();
			String[] methods = StringUtil.spiltWith(verifyType, ",");
			verifyCertMethod = new int[methods.length];
			for( int i = 0; i < methods.length; i++ ) {
				// Each entry starts at 0 in the new array, so OR-ing sets exactly one flag per
				// entry.
				if ( methods[i].equals("IVS") ) verifyCertMethod[i] |= CryptoStore.VERIFY_IVS;
				if ( methods[i].equals("CRL") ) verifyCertMethod[i] |= CryptoStore.VERIFY_CRL;
				if ( methods[i].equals("OCSP") )verifyCertMethod[i] |= CryptoStore.VERIFY_OCSP;
			}
		}
	}
	public boolean isVerifyCert() {
		return verifyCert;
	}
	public void setVerifyCert(boolean verifyCert) {
		this.verifyCert = verifyCert;
	}
	public int[] getVerifyCertMethod() {
		return verifyCertMethod;
	}
	public void setVerifyCertMethod(int[] verifyCertMethod) {
		this.verifyCertMethod = verifyCertMethod;
	}

	/**
	 * Tries the configured methods in order, and the first one that returns normally ends the
	 * method with success. For example, with {2, 1}, a CRL failure followed by a passing IVS check
	 * returns normally. If every entry fails or none matches, error 99 is thrown with the chained
	 * causes; ex is null when no entry matched.
	 */
	public void verifyCert(Object cert) throws CryptoApiException{
		CryptoApiException ex = null;
		if( isVerifyCert() ) {
			int[] checks = getVerifyCertMethod();
			for( int i = 0; i < checks.length; i++ ) {
				try {
					switch( checks[i] ) {
					case VERIFY_IVS:
						verifyCertIVS(cert); return;
					case VERIFY_CRL:
						verifyCertCRL(cert); return;
					case VERIFY_OCSP:
						verifyCertOCSP(cert); return;
					default:
					}
				} catch(CryptoApiException cae) {
					// Each new failure wraps the earlier one as its cause, so the chain runs from
					// the latest failure back to the first.
					ex = (ex == null ? cae:new CryptoApiException(cae.getMessage(), ex));
				}
			}
			throw new CryptoApiException(99, "인증서 검증에 실패하였습니다.", ex);
		}
	}
	
	public abstract void verifyCertIVS(Object cert) throws CryptoApiException;
	
	public abstract void verifyCertCRL(Object cert) throws CryptoApiException;
	
	public abstract void verifyCertOCSP(Object cert) throws CryptoApiException;
	
	/**
	 * 각 암호화 방식에 따른 Crypto 알고리즘 명시
	 */
	public abstract String getEncryptMethod();
	
	/**
	 * 서명을 한다. 
	 */
	public void generateSignedXMLObject( SignableXMLObject xmlObject) throws SSOException {

		// 서명 object생성
		Signature signature = new SignatureBuilder().buildObject();
		// set the values to be used during signing, including private key, algorithms, etc.
		signature.setSigningCredential(credential);
		// specify the signature algorithm
		signature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		// specify the canonicalization algorithm
		signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
		// create a KeyInfo to add to the signature, from the Credential
		KeyInfoGenerator kiGenerator = SecurityHelper.getKeyInfoGenerator(credential, null, null);
		// Marshals three times: first with the Signature so its element layout exists, then
		// without it so the digest covers only the object's own content, then with it again so the
		// digest and value nodes can be overwritten.
		try {
			KeyInfo keyInfo = kiGenerator.generate(credential);
			// add the KeyInfo to the signature
			signature.setKeyInfo(keyInfo);
			
			// Digest 생성에 사용될 XML Signature의 기본 문서 형식이 만들어진다.
			xmlObject.setSignature(signature);
			SAMLUtil.checkAndMarshall(xmlObject);
			
			// Signature를 삭제 해서 의미 없는 값이 들어 가지 않도록 한다.
			xmlObject.setSignature(null);
			SAMLUtil.checkAndMarshall(xmlObject);
			
			// This is the same declaration-free SHA-1 digest that verifySignature recomputes after
			// it detaches the Signature.
			String digest = getDigestFromDOM(xmlObject);
			// The signature value is the raw digest bytes passed through encryptPrivateKey and
			// Base64-encoded; verifySignature recovers the digest with decryptPublicKey and the
			// signer's certificate.
			String signatureValueStr = encode64(encryptPrivateKey(decode64(digest)));
				
			// 제대로 된 Signature를 생성해서 넣어준다. 
			xmlObject.setSignature(signature);
			SAMLUtil.checkAndMarshall(xmlObject);
			
			// Digest, SignatureValue 값 업데이트
			Document sigDoc = signature.getDOM().getOwnerDocument();
			// getElementsByTagName matches the qualified name literally, so this node is found
			// only when it is written with the ds prefix; item(0) takes the first one in the whole
			// owner document.
			Node digestValue = sigDoc.getElementsByTagName("ds:DigestValue").item(0);
			digestValue.setTextContent(digest);
			
			Node signatureValue = sigDoc.getElementsByTagName("ds:SignatureValue").item(0);
			signatureValue.setTextContent(signatureValueStr);
			
			// 최종적으로 marsahalling을 하면 Signed Object가 생성된다.
			SAMLUtil.checkAndMarshall(xmlObject);
		}catch(Throwable t){
			// Every Throwable, Errors included, is printed and then rethrown as an SSOException.
			t.printStackTrace();
			throw new SSOException(t);
		}
		
	}
   
	/**
	 * 전자서명(SingableXmlObject)의 문서를 문자열로 변환하여 XML 선언부를 제외한 뒤 SHA1 digest를 만들어 base64로 인코딩한다.
	 * @param xmlObject
	 * @return base64 인코딩된 digest
	 * @throws UnsupportedEncodingException
	 * @throws CryptoApiException
	 */
	private String getDigestFromDOM(SignableXMLObject xmlObject) throws UnsupportedEncodingException, CryptoApiException{
		
		// The whole owner document is serialised, not only this object's element, so any
		// surrounding content is part of the digest.
		Document ownerDocument = xmlObject.getDOM().getOwnerDocument();

		/* XML일부를 SHA1 알고리즘을 통해 Digest를 만들어낸다.*/
		/**
		 * (XML INSTANT => 스트링 => 인코딩 => SHA1 알고리즘 적용) 
		 */
		String data = Util.domToStr(ownerDocument, false);
		// Keeps everything after the first "?>", which removes the XML declaration from the
		// digested text; signing and verification cut the text the same way.
		data = data.substring(data.indexOf("?>") + 2);
		
		//SHA-1 Message Digest를 만들어준다. 
		return encode64(digest(data.getBytes("UTF-8"), "SHA1"));
	}
	
	/**
	 * Looks up the issuer's certificate in CredentialRepository and requires it to match the
	 * certificate embedded in the signature. It then recomputes the digest without the Signature,
	 * compares it with ds:DigestValue, and finally compares it with the digest recovered from
	 * ds:SignatureValue. On return, the object no longer holds its Signature.
	 */
	@Override
	/**
	 * 서명을 검증한다.
	 */
	public boolean verifySignature(SignableXMLObject xmlObject) throws SSOException {
		
		/*
		 * 1. 특정 서명 객체의  issuer(Entity ID)를 가져온다. 
		 */
		BasicX509Credential credential = null;
		String value = "";
		// Only Assertion and RequestAbstractType are handled for the issuer lookup; any other type
		// is rejected with false.
		if(xmlObject instanceof Assertion) {
			value = ((Assertion) xmlObject).getIssuer().getValue();
		}else if(xmlObject instanceof RequestAbstractType) {
			value = ((RequestAbstractType)xmlObject).getIssuer().getValue();
		}else {	
			logger.error("xmlObject is not verifiable");
			return false;
		}
		/*
		 * 2. 로컬 인증 레파지토리에서 Credential 객체를 가져온다. 
		 */
		credential = (BasicX509Credential)CredentialRepository.getCredential(value);
		
		/*
		 * 3. 입력 된 서명의 Cert와 로컬 레파지토리에 있는 Cert가 동일한지 비교한다. 
		 */
		if(!checkSignCredential(credential, xmlObject))
			return false;
		
		// Marshalling first ensures the signature has a DOM; a MarshallingException here is only
		// printed, and verification continues.
		try {
			SAMLUtil.checkAndMarshall(xmlObject);
		}catch(MarshallingException e) {
			e.printStackTrace();
		}
		
		// The Signature and its owner document are captured before the Signature is detached on
		// the next line.
		Signature signature = xmlObject.getSignature();
		Document sigDoc = signature.getDOM().getOwnerDocument();
		
		xmlObject.setSignature(null);
		
		// isVerified starts true and is only ever cleared; "&= false" simply sets it to false.
		boolean isVerified = true;
		try {
			// Signature를 제거한 상태로 marshalling 한 뒤 digest를 계산한다.
			SAMLUtil.checkAndMarshall(xmlObject);
			String digest = getDigestFromDOM(xmlObject);
			
			/**		DOM tree로부터 직접 가져온다. */
			Node digestValue = sigDoc.getElementsByTagName("ds:DigestValue").item(0);
			
			// The comparison is an exact match of Base64 strings, so any difference in whitespace
			// inside DigestValue fails the check.
			if( digestValue == null || digestValue.getTextContent() == null || !digestValue.getTextContent().equals(digest) ){
				logger.debug("digest = " + digest);
				isVerified &= false;
			}else{
				
				/**		DOM tree 로부터 직접 가져온다. */
				Node signatureValue = sigDoc.getElementsByTagName("ds:SignatureValue").item(0);
				if( signatureValue == null || signatureValue.getTextContent() == null ){
					logger.debug("signatureValue = " + signatureValue);
					isVerified &= false;
				}else{
					
					// The certificate string comes from the repository credential, which
					// checkSignCredential has already matched against the signature's certificate.
					String certStr = getCertStr(credential);
					String decDigest = encode64( decryptPublicKey(certStr, decode64(signatureValue.getTextContent())) );
					if( decDigest == null || !decDigest.equals(digest) ){
						logger.debug("decDigest = " + decDigest);
						isVerified &= false;
					}
				}
			}
		}catch(Exception e){
			// Any exception, including a decryption or decoding failure, yields false instead of
			// being thrown.
			e.printStackTrace();
			isVerified = false;
		}
		
		return isVerified;
	}
	
	/**
	 * 전자서명 Signature 객체에 X509Certificate Certficate과 입력된 Credential의 인증서가 동일한지 검증한다.
	 * @param credential
	 * @param xmlObject
	 * @return boolean
	 */
	protected boolean checkSignCredential(BasicX509Credential credential, SignableXMLObject xmlObject){
		// The repository certificate as Base64 of its DER encoding, the same form getCertStr
		// produces everywhere.
		String orgCert = getCertStr(credential);

		/* 서명에서 cert 추출 */
		X509Data x509Data = xmlObject.getSignature().getKeyInfo().getX509Datas().get(0);
		X509Certificate x509Cert = x509Data.getX509Certificates().get(0);   
		String value = x509Cert.getValue();
		
		if( !orgCert.equals(value) ) {
			
			// 줄바꿈을 제거한 문자열로 다시 비교
			StringBuffer modiStr = new StringBuffer();
			// Base64 in XML is often wrapped, so "\n" breaks are dropped before the second
			// comparison, for example "MIIB\nCCA" becomes "MIIBCCA"; "\r" characters are kept.
			String[] lines = value.split("\n");
			
			for(int i=0; i < lines.length; i++){
				modiStr.append(lines[i]);
			}
			
			if( !orgCert.equals(modiStr.toString()) ){
				logger.error("서명한 인증서와 메티에 정의된 인증서가 다름");
				return false;
			}
			return true;
		}else{
			return true;
		}
	}
	
	/**
	 * Assertion으로부터 EncrypedAssertion을 생성한다. 
	 */
	public EncryptedAssertion getEncryptedAssertion( Credential credential, Assertion assertion) throws SSOException {

		// Assertion에 담긴 데이터를 암호화함
		EncryptedAssertion encAssertion = (EncryptedAssertion)SAMLUtil.buildXMLObject(EncryptedAssertion.DEFAULT_ELEMENT_NAME);
		// The subclass's algorithm name is used both to encrypt and, behind cryptoName, as the
		// EncryptionMethod URI that getCryptoAlgorithm later parses.
		String algorithm = getEncryptMethod(); 
		try {
			//암호용 대칭키 생성(Parameter Set)
			SSOSecretKey ssoSecretKey = generateSecretKey(algorithm);
			
			// EncryptedData에 암호화 관련 데이터 삽입
			EncryptedData encryptedData = (EncryptedData)SAMLUtil.buildXMLObject(EncryptedData.DEFAULT_ELEMENT_NAME);
			
			// 암호화 대상의 Assertion Elements 문자열로 변환
			SAMLUtil.checkAndMarshall(assertion);
			// The serialised text keeps its XML declaration, which the charset choice below looks
			// at.
			String plainText = Util.domToStr(assertion.getDOM().getOwnerDocument(), false);
			
			// 그 문자열을 대칭키로 암호화 (in the charset its XML declaration names, as the receiver parses it)
			String encStr = encrypt(ssoSecretKey.getParameterString(), plainText.getBytes(Charset.forName(plainText.startsWith("<?xml version=\"1.0\" encoding=\"EUC-KR\"") ? "EUC-KR" : "UTF-8")), algorithm);
			
			// 공개키 가지고 오기
			String certStr = getCertStr(credential);
			
			// 생성 된 대칭키를 공개키로 암호화 한다.
			String encKey = encode64(encryptPublicKey(certStr, ssoSecretKey.getParameterBytes()));
			
			// 공개키로 암호화한 대칭키를 EncryptedKey 태그에 삽입 
			KeyInfo keyInfo = (KeyInfo)SAMLUtil.buildXMLObject(KeyInfo.DEFAULT_ELEMENT_NAME);
			EncryptedKey encryptedKey = (EncryptedKey)SAMLUtil.buildXMLObject(EncryptedKey.DEFAULT_ELEMENT_NAME);
			EncryptionMethod keyEncMethod = (EncryptionMethod)SAMLUtil.buildXMLObject(EncryptionMethod.DEFAULT_ELEMENT_NAME);
			// Marks the wrapped key as RSA PKCS#1 v1.5 key transport.
			keyEncMethod.setAlgorithm("http://www.w3.org/2001/04/xmlenc#rsa-1_5");
			
			// public키로 암호화 하였으므로 RSA알고리즘 암호화라는 것을 명시
			encryptedKey.setEncryptionMethod(keyEncMethod);
			
			// The encrypted key is carried as a Base64 CipherValue inside EncryptedKey, which
			// getDecryptAssertion reads back from the first EncryptedKey.
			CipherData cipherData = SAMLUtil.getCipherData(encKey);
			encryptedKey.setCipherData(cipherData);
			keyInfo.getEncryptedKeys().add(encryptedKey);

			// EncryptionData용 EncryptionMethod에 사용된 대칭키 암화 알고리즘을 삽입.
			EncryptionMethod encMethod = (EncryptionMethod)SAMLUtil.buildXMLObject(EncryptionMethod.DEFAULT_ELEMENT_NAME);
			// URI set
			encMethod.setAlgorithm(this.cryptoName + algorithm);
			
			// The variable is reused here to hold the encrypted Assertion text as the data's own
			// CipherData.
			cipherData = SAMLUtil.getCipherData(encStr);
			encryptedData.setEncryptionMethod(encMethod);
			encryptedData.setKeyInfo(keyInfo);
			encryptedData.setCipherData(cipherData);
			
			// The resulting layout is EncryptedData holding EncryptionMethod, KeyInfo with one
			// EncryptedKey, and CipherData; getDecryptAssertion expects exactly this layout.
			encAssertion.setEncryptedData(encryptedData);
		} catch (CryptoApiException e) {
			// Only CryptoApiException and MarshallingException are wrapped here; runtime
			// exceptions such as a failed cast pass through unchanged.
			logger.error("encryption failed", e);
			throw new SSOException(e);
		} catch (MarshallingException e) {
			logger.error("encryption failed", e);
			throw new SSOException(e);
		}
		
		return encAssertion;
	}
	
	/**
	 * Returns Base64 of the entity certificate's DER bytes, or null if encoding fails; any
	 * Credential that is not a BasicX509Credential causes a ClassCastException.
	 */
	private static String getCertStr(Credential credential){
		try {
			byte[] certs = ((BasicX509Credential)credential).getEntityCertificate().getEncoded();
			return encode64(certs);
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
		
	/**
	 * Argument로 들어온 EncryptedAssertion을 복호화 해서 Assertion으로 형변환한다. 
	 */
	@Override
	public Assertion getDecryptAssertion(EncryptedAssertion encryptedAssertion) throws SSOException {
		
		// Takes the first EncryptedKey, matching the single key that getEncryptedAssertion adds.
		EncryptedKey encryptedKey = 
				encryptedAssertion.getEncryptedData().getKeyInfo().getEncryptedKeys().get(0);
		// 암호화 된 대칭키 추출 
		CipherValue encKey = encryptedKey.getCipherData().getCipherValue();
		// 암호화 된 데이터 추출 
		CipherValue cipherValue = encryptedAssertion.getEncryptedData().getCipherData().getCipherValue();
	
		try 
		{
			// 대칭키 복호화
			byte[] keybytes = decryptPrivateKey(decode64(encKey.getValue()));
			
			// Recovers the symmetric algorithm name by stripping cryptoName from the
			// EncryptionMethod URI; decrypt then checks the SHA-1 hash that encrypt appended.
			String algorithm = getCryptoAlgorithm(encryptedAssertion);
			// 데이터 복호화
			byte[] plainText = decrypt(encode64(keybytes), cipherValue.getValue(), algorithm);
			
			// 복호화 된 데이터는 Assertion형태의 문자열이다 XML문서로 변환한다.
			BasicParserPool ppMgr = new BasicParserPool();
			// must support namespaces
			ppMgr.setNamespaceAware(true);
			// DOCTYPE 선언을 허용하지 않아 외부 엔티티 처리를 막는다.
			Map<String, Boolean> features = new HashMap<String, Boolean>();
			// This feature makes the parser reject any DOCTYPE, which prevents entity declarations
			// in the decrypted text from being processed.
			features.put("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
			ppMgr.setBuilderFeatures(features);
				
			// 복호화된 바이트로부터 document를 생성
			Document assertionDoc = ppMgr.parse(new ByteArrayInputStream(plainText));

			// The unmarshaller is chosen from the root element; a root that is not an Assertion
			// fails the cast, which is wrapped like every other failure.
			Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(assertionDoc.getDocumentElement());
			// Assertion형태 강제형변환
			return (Assertion) unmarshaller.unmarshall(assertionDoc.getDocumentElement());
		} catch (Exception e)  {
			throw new SSOException(e);
		}
	}

	/**
	 * For example, with cryptoName "urn:x:" the URI "urn:x:SEED" yields "SEED"; a URI without the
	 * prefix is returned whole, and getAlgorithmCode then falls back to the SEED lengths.
	 */
	private String getCryptoAlgorithm(EncryptedAssertion encryptedAssertion) {
		String algorithm = encryptedAssertion.getEncryptedData().getEncryptionMethod().getAlgorithm();
		
		if( algorithm.indexOf(this.cryptoName) >= 0 ){
			algorithm = algorithm.substring(algorithm.indexOf(this.cryptoName) + this.cryptoName.length());
		}
		return algorithm;
	}
	
	/**
	 * key is Base64 of key bytes followed by IV bytes, which CipherParameter splits by algorithm;
	 * for SEED, 32 decoded bytes give a 16-byte key and a 16-byte IV. The plaintext gets its SHA-1
	 * appended before encryption.
	 */
	public String encrypt(String key, byte[] plaintext, String cryptoAlgorithm) throws CryptoApiException 
	{
		try {
			CipherParameter param = new CipherParameter(key, cryptoAlgorithm);
			byte[] sourceBytes = makeHashedPlainData(plaintext);
			String cipherAlgorithm = cryptoAlgorithm + "/CBC/PKCS5";
			return encode64(encrypt(param.getKey(), param.getIv(), sourceBytes, 
					cryptoAlgorithm, cipherAlgorithm));
		} catch (CryptoApiException cae) {
			// CryptoApiException is rethrown as is so it is not wrapped twice; an
			// IllegalArgumentException from key parsing falls into the generic branch.
			throw cae;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CryptoApiException(e);
		} 
	}
	/**
	 * Inverse of encrypt(String, byte[], String): decodes the Base64 ciphertext, decrypts it with
	 * the same key and IV split, then verifies and strips the trailing SHA-1.
	 */
	public byte[] decrypt(String key, String ciphertext, String cryptoAlgorithm) throws CryptoApiException 
	{
		try {
			CipherParameter param = new CipherParameter(key, cryptoAlgorithm);
			byte[] cipherBytes = decode64(ciphertext);
			String cipherAlgorithm = cryptoAlgorithm + "/CBC/PKCS5";
			return extractHash(decrypt(param.getKey(), param.getIv(), cipherBytes, 
					cryptoAlgorithm, cipherAlgorithm));
		} catch (CryptoApiException cae) {
			throw cae;
		} catch (Exception e) {
			throw new CryptoApiException(e);
		} 
	}
	
	/**
	 * Matching ignores case, and any unknown name maps to the SEED code, so "aes" would get
	 * 16-byte key and IV lengths.
	 */
	private static int getAlgorithmCode(String alg) 
	{
		alg = alg.toUpperCase();
		if ( alg.equals("3DES") ) return SYM_ALG_3DES_CBC;
		if ( alg.equals("DES") ) return SYM_ALG_DES_CBC;
		if ( alg.equals("SEED") ) return SYM_ALG_SEED_CBC;
		if ( alg.equals("NEAT") ) return SYM_ALG_NEAT_CBC;
		return SYM_ALG_SEED_CBC;
	}
	
	private class CipherParameter 
	{
		/**
		 * Input to create(), which hashes the bytes of this string repeatedly.
		 */
		private static final String MPS_SYMMETRICAL_KEY= "S0lNVEMvQUxMV0laL0JBRVNJMzMv" +
				"QVNNS0lORy9GTFlIT05HL0hBTlNIQk" +
				"VIQVBQWQ==";
			
			/**
			 * These defaults apply only to the no-argument constructor; the other constructor
			 * overwrites both before parsing.
			 */
			int keySize = 16;
			int ivSize = 16;
			
			private byte[] key = null;
			private byte[] iv = null;

			public CipherParameter()
			{
			}
			
			/**
			 * Lengths per algorithm are DES 8/8, 3DES 24/8, and SEED and NEAT 16/16; every code
			 * getAlgorithmCode returns has a case here.
			 */
			public CipherParameter(String keyString, String algorithm)
			{
				int keyLen = 0;
				int ivLen = 0;
				switch(getAlgorithmCode(algorithm)) {
				case SYM_ALG_DES_CBC:
					keyLen = 8;
					ivLen = 8;
					break;
				case SYM_ALG_3DES_CBC:
					keyLen = 24;
					ivLen = 8;
					break;
				case SYM_ALG_SEED_CBC:
					keyLen = 16;
					ivLen = 16;
					break;
				case SYM_ALG_NEAT_CBC:
					keyLen = 16;
					ivLen = 16;
					break;
			}
			this.keySize = keyLen;
			this.ivSize = ivLen;
			parse(keyString);
		}
			
			/**
			 * The decoded length must equal keySize + ivSize exactly, for example 32 bytes for
			 * 3DES, or an IllegalArgumentException is thrown.
			 */
			public void parse(String cipherData) throws IllegalArgumentException {
				byte[] cipherBytes;
				
				try {
					cipherBytes = org.apache.xml.security.utils.Base64.decode(cipherData);
				} catch (Base64DecodingException e) {
					throw new IllegalArgumentException(new StringBuilder("not Decodable String").append(cipherData).toString());
				}
				
				if ( cipherBytes.length != keySize + ivSize ) 
				{
					throw new IllegalArgumentException(new StringBuilder("Illegal key(").append(keySize).append(") and vector(")
							.append(ivSize).append(") value: size= ").append(cipherBytes.length).toString());
				}
				key = new byte[keySize];
				iv = new byte[ivSize];
				
				// The arrays are sized before splitBytes fills them, so their lengths fix where
				// the key ends and the IV begins.
				ByteUtil.splitBytes(cipherBytes, key, iv);
			}
			
			/**
			 * Hashes the constant's bytes rounds times with SHA-1 (20 bytes) and copies from
			 * offset 0 into both key and IV, so the IV is a prefix of the same bytes; a size above
			 * 20, such as 3DES's 24, makes arraycopy throw IndexOutOfBoundsException.
			 */
			public void create(int rounds) throws CryptoApiException {
				byte[] tmp = CipherParameter.MPS_SYMMETRICAL_KEY.getBytes();
				for ( int i=0; i<rounds; i++ ) {
					tmp = digest(tmp, HASH_ALGORITHM);
				}
				key = new byte[keySize];
				iv = new byte[ivSize];
				System.arraycopy(tmp, 0, key, 0, keySize);
				System.arraycopy(tmp, 0, iv, 0, ivSize);
			}
			
			public byte[] getKey() {
				return key;
			}
			public byte[] getIv() {
				return iv;
			}
			
			/**
			 * Returns the same Base64 key-then-IV format that parse accepts, or null before parse
			 * or create has run.
			 */
			public String toString() {
				if ( key==null || iv == null) return null;
				return org.apache.xml.security.utils.Base64.encode(ByteUtil.concatBytes(key, iv));
			}
	}

	/**
	 * Appends a 20-byte SHA-1 of the input, so 5 input bytes become 25; extractHash reverses this.
	 */
	private byte[] makeHashedPlainData(byte[] sourceBytes) throws CryptoApiException 
	{
		byte[] hashBytes = digest(sourceBytes, HASH_ALGORITHM);
		return ByteUtil.concatBytes(sourceBytes, hashBytes);
	}
	/**
	 * The input must be longer than 20 bytes; the last 20 bytes are compared with a fresh SHA-1 of
	 * the rest, and only the rest is returned.
	 */
	public byte[] extractHash(byte[] decryptedBytes) throws CryptoApiException 
	{
		final int HASH_SIZE = 20; // SHA-1
		if ( decryptedBytes.length <= HASH_SIZE ) {
			throw new CryptoApiException(ErrCode.ERR_API_HASH_DATA_MIN_LEN, "Invalid encrypted data");
		}
		byte[] hashBytes = new byte[HASH_SIZE];
		byte[] plainBytes = new byte[decryptedBytes.length - HASH_SIZE];
		ByteUtil.splitBytes(decryptedBytes, plainBytes, hashBytes);
		byte[] computedHash = digest(plainBytes, HASH_ALGORITHM);
		if ( computedHash == null || !MessageDigest.isEqual(computedHash, hashBytes) ) {
			throw new CryptoApiException(568, "Invalid encrypted data");
		}
		return plainBytes;
	}
	
	/**
	 * Uses the fixed SEED key and IV of defaultCipherParameter and the platform default charset,
	 * and appends no hash, so its output cannot be read by the key-string decrypt, which expects a
	 * trailing SHA-1.
	 */
	@Override
	public String encrypt(String plaintext) throws CryptoApiException {
		// SEED 알고리즘 고정
		String cryptoAlgorithm = "SEED";
		String cipherAlgorithm = cryptoAlgorithm + "/CBC/PKCS5";
		byte[] plaintextB = plaintext.getBytes();
		
		byte[] encryptedData = encrypt(defaultCipherParameter.getKey(), defaultCipherParameter.getIv(), plaintextB, cryptoAlgorithm, cipherAlgorithm);

		byte[] encode64Data = Base64.encode(encryptedData);
		
		return new String(encode64Data);
	}
	
	/**
	 * Counterpart of encrypt(String): uses the same fixed key and IV and does no hash check, and
	 * the decrypted bytes are returned raw.
	 */
	@Override
	public byte[] decrypt(String ciphertext) throws CryptoApiException {
		String cryptoAlgorithm = "SEED";
		String cipherAlgorithm = cryptoAlgorithm + "/CBC/PKCS5";
		byte[] b64content = Base64.decode(ciphertext.getBytes());
		
		return decrypt(defaultCipherParameter.getKey(), defaultCipherParameter.getIv(), b64content, cryptoAlgorithm, cipherAlgorithm);
	}
	
	public static String encode64(byte[] source) 
	{
		return org.apache.xml.security.utils.Base64.encode(source);
	}
	/**
	 * Wraps a Base64 decoding failure in a CryptoApiException so callers deal with only one
	 * exception type.
	 */
	public static byte[] decode64(String encodedtext) throws CryptoApiException 
	{
		try {
			return org.apache.xml.security.utils.Base64.decode(encodedtext);
		} catch (Base64DecodingException e) {
			throw new CryptoApiException("Decoding 할수없는 문자열");
		}	
	}
	
	/**
	 * Base64-decodes the input and hands the bytes and map to the subclass's procSignedData, which
	 * produces the returned string.
	 */
	@Override
	public String verifySignature(String signedData, Map certificationInfoMap) throws CryptoApiException {
		byte[] p7data;
		try {
			p7data = org.apache.xml.security.utils.Base64.decode(signedData);
		} catch (Base64DecodingException e) {
			throw new CryptoApiException("base64Decode error");
		}
		return procSignedData(p7data, certificationInfoMap);
	}
	
	protected abstract String procSignedData(byte[] p7data, Map certificationInfoMap)  throws CryptoApiException;
	
	/**
	 * Encodes the input with the platform default charset, appends its SHA-1, encrypts with the
	 * certificate's public key and returns Base64; the result is also printed to standard output.
	 */
	@Override
	public String encryptPublicKey(Credential credential, String input) throws CryptoApiException {
		
		String certStr = getCertStr(credential);
		
		byte[] bytes = makeHashedPlainData(input.getBytes());
		String result = org.apache.xml.security.utils.Base64.encode(encryptPublicKey(certStr, bytes));
		System.out.println(new StringBuilder(" ## ")
			.append(this.getClass().getName()).append("-encryptPublicKey()")
			.append(" : ").append(result).toString());
		
		return result;
	}

	/**
	 * Inverse of encryptPublicKey(Credential, String): decodes the Base64, decrypts with the
	 * private key, checks and removes the SHA-1, and decodes the text with the platform default
	 * charset.
	 */
	@Override
	public String decryptPrivateKey(String input) throws CryptoApiException {

		byte[] encryptedbytes;
		try {
			encryptedbytes = org.apache.xml.security.utils.Base64.decode(input);
		} catch (Base64DecodingException e) {
			throw new CryptoApiException("base64Decode error");
		}
		
		byte[] decbytes = decryptPrivateKey(encryptedbytes);
		byte[] plainbytes = extractHash(decbytes);
		return new String(plainbytes);
	}
}
