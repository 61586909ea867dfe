/*
 * Wraps a certificate and crypto toolkit behind the CryptoApi interface, covering symmetric
 * encryption, digests, RSA with the server key or a certificate's public key, random bytes,
 * signatures, certificate checks and SignedData handling. The static block initializes the toolkit
 * once, when the class loads. One of the two init methods fills the shared root certificate,
 * server certificate and private key fields, so the RSA private-key methods and the IVS, CRL and
 * OCSP checks rely on init having run first. Toolkit failures are rethrown as CryptoApiException,
 * mostly through DSToolkitExceptionAdaptor, which pulls an error code and message out of the
 * toolkit's message text.
 */
package com.nortenor.crypto.api;

import com.soltato.dstoolkit.DSToolkit;
import com.soltato.dstoolkit.cert.CertPathValidator;
import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.cms.SignedData;
import com.soltato.dstoolkit.crypto.Cipher;
import com.soltato.dstoolkit.crypto.KeyGenerator;
import com.soltato.dstoolkit.crypto.MessageDigest;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.crypto.PublicKey;
import com.soltato.dstoolkit.crypto.Random;
import com.soltato.dstoolkit.crypto.SecretKey;
import com.soltato.dstoolkit.crypto.Signature;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.ivs.VerifyCert;
import com.soltato.dstoolkit.storage.Disk;
import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApi;
import com.nortenor.crypto.CryptoStore;
import com.nortenor.crypto.SSOSecretKey;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.exception.ExceptionAdaptor;

import java.security.cert.CertificateEncodingException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.x509.BasicX509Credential;

import zenritix.crypto.km.util.ZenritixStatus;

public class DSCryptoApi extends CryptoStore implements CryptoApi {
	private static final Logger logger = Logger.getLogger(DSCryptoApi.class);
	
	/**
	 * Server certificate, set by either init method and read through getX509Cert.
	 */
	private X509Certificate x509Certificate = null;
	private PrivateKey privateKey = null;
	/**
	 * Optional trusted root; it stays null when no root path is given, and the CRL and OCSP
	 * validators still receive that null.
	 */
	private X509Certificate x509RootCertificate = null;
	
	static {
		// Catching Throwable keeps a failed toolkit init from failing class loading; later toolkit
		// calls then surface their own errors instead.
		try{
			String licensePath = SSOConfig.getInstance().getHomeDir("license");
			if(logger.isDebugEnabled()){
				logger.debug("------------ DSToolkit Initialize... ----------------");
				logger.debug("SoltaTo Home Dir : " + licensePath);
			}
			// Without a configured license directory the toolkit is pointed at the current working
			// directory.
			if(licensePath == null)
				licensePath = ".";
			DSToolkit.init(licensePath);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	public DSCryptoApi(){}
	
	@Override
	public void init(Credential cred) throws CryptoApiException{
		// Parent setup runs before the toolkit objects are loaded, so the base store is ready even
		// if a certificate load below throws.
		super.init(cred);
		SSOConfig config = SSOConfig.getInstance();
		if(config.getHomeDirPath("cerfificates.server.rootcert.path") != null)
			x509RootCertificate = loadCertificate(config.getHomeDirPath("cerfificates.server.rootcert.path"));
		
		// The cast throws ClassCastException for any credential that is not a BasicX509Credential.
		BasicX509Credential credential = (BasicX509Credential)cred;
		try {
			// The JDK certificate is re-encoded and parsed into the toolkit's certificate type; if
			// encoding fails, the trace is printed and the field keeps its previous value.
			x509Certificate = loadCertificate(credential.getEntityCertificate().getEncoded());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		String certPw = config.getProperty("certificate.server.password");
		// The private key comes from the configured keystore file, unlocked with the configured
		// password.
		privateKey = loadPrivateKey(config.getHomeDirPath("certificate.server.keystore.path"), certPw);
	}
	
	/**
	 * Sets the same three fields as init(Credential) but from explicit file paths, without calling
	 * the parent init.
	 */
	public void init(String rootCertPath, String certPath, String certKeyPath, String certKeyPW) throws CryptoApiException{
		if(rootCertPath != null)
			x509RootCertificate = loadCertificate(rootCertPath);
		x509Certificate = loadCertificate(certPath);
		privateKey = loadPrivateKey(certKeyPath, certKeyPW);
	}
	
	public SSOSecretKey generateSecretKey(String algorithm) throws CryptoApiException {
		try {
			if(logger.isDebugEnabled())logger.debug("Algorithm : "+algorithm);
			// The generated key carries its own algorithm name and IV, which are copied into the
			// returned SSOSecretKey.
			SecretKey key = KeyGenerator.getInstance(algorithm).generateKey();
			return new SSOSecretKey(key.getKeyAlg(), key.getKey(), key.getIv());
		} catch (DSToolkitException e) {
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}

	public byte[] encrypt(byte[] key, byte[] iv, byte[] input, String cryptoAlgorithm, String cipherAlgorithm) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.debug("iv : " + encode64(iv)
						   + "\ninput : " + encode64(input));
			}
		    // Key and IV are paired into one toolkit key, so the caller must pass the same IV to
		    // decrypt that was used to encrypt.
		    SecretKey secretKey = new SecretKey(cryptoAlgorithm, key, iv);
		    Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		    cipher.init(1, secretKey);
		    byte[] result = cipher.doFinal(input);
		    if(logger.isDebugEnabled()){
			    logger.debug("result : " + encode64(result));
		    }
			return result;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}

	public byte[] decrypt(byte[] key, byte[] iv, byte[] input, 
						  String cryptoAlgorithm, String cipherAlgorithm) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.debug("iv : " + encode64(iv)
						   + "\ninput : " + encode64(input));
			}
		    SecretKey secretKey = new SecretKey(cryptoAlgorithm, key, iv);
		    Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		    // Identical to encrypt except for the mode value 2 passed to init.
		    cipher.init(2, secretKey);
		    byte[] result = cipher.doFinal(input);
		    if(logger.isDebugEnabled()){
			    logger.debug("result : " + encode64(result));
		    }
			return result;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	public byte[] digest(byte[] input, String hashAlgorithm) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.debug("input : " + encode64(input));
			}
		    MessageDigest digester = MessageDigest.getInstance(hashAlgorithm);
		    byte[] result = digester.digest(input);
		    if(logger.isDebugEnabled()){
			    logger.debug("result : " + encode64(result));
		    }
			return result;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	public byte[] encryptPrivateKey(byte[] input) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.info("input : " + encode64(input));
			}
			// Uses the loaded server private key, so init must have run or a null key reaches the
			// cipher.
			Cipher cipher = Cipher.getInstance("RSA");
		    cipher.init(1, getPrivateKey());
		    
		    byte[] result = cipher.doFinal(input);
		    if(logger.isDebugEnabled()){
			    logger.info("result : " + encode64(result));
		    }
		    return result;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	public byte[] decryptPrivateKey(byte[] input) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.debug("input : " + encode64(input));
			}
			Cipher cipher = Cipher.getInstance("RSA");
		    cipher.init(2, getPrivateKey());
		    
		    byte[] result = cipher.doFinal(input);
		    if(logger.isDebugEnabled()){
			    logger.debug("result : " + encode64(result));
		    }
		    return result;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	public byte[] decryptPublicKey(String certStr, byte[] input) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.info("input : " + encode64(input));
			}
			Cipher cipher = Cipher.getInstance("RSA");
			// certStr is a Base64 certificate; it is decoded, parsed, and only its subject public
			// key is used.
			PublicKey publicKey = loadCertificate(decode64(certStr)).getSubjectPublicKeyInfo();
			cipher.init(2, publicKey);
		    byte[] result = cipher.doFinal(input);
		    if(logger.isDebugEnabled()){
			    logger.info("result : " + encode64(result));
		    }
		    return result;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	public byte[] encryptPublicKey(String certStr, byte[] input) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.debug("input : " + encode64(input));
			}
			Cipher cipher = Cipher.getInstance("RSA");
			PublicKey publicKey = loadCertificate(decode64(certStr)).getSubjectPublicKeyInfo();
			cipher.init(1, publicKey);
		    byte[] result = cipher.doFinal(input);
		    if(logger.isDebugEnabled()){
			    logger.debug("result : " + encode64(result));
		    }
		    return result;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}

	public byte[] getRandom(int size) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.debug("size : " + size);
			}
			// A new generator object is created per call; size is passed straight through as the
			// byte count.
			byte[] result = new Random().generateRandom(size);
			if(logger.isDebugEnabled()){
				logger.debug("result : " + encode64(result));
			}
			return result;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	public void verifyCert(byte[] certBytes) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.debug("certBytes : " + encode64(certBytes));
			}
			// Parses the raw bytes into a toolkit certificate and hands it to the overload that
			// takes that type.
			verifyCert(new X509Certificate(certBytes));
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	public void verifyVid(byte[] certBytes, byte[] random, String ssn) throws CryptoApiException {
		try{
			if(logger.isDebugEnabled()){
				logger.debug("certBytes : " + encode64(certBytes)
						  + "\nrandom : " + encode64(random) 
						  + "\nssn : " + ssn);
			}
			// Validation is done entirely by the toolkit certificate against the given ssn and
			// random bytes; success is silent and failure arrives as an exception.
			new X509Certificate(certBytes).verifyVID(ssn, random);
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}

	public void verify(byte[] keyBytes, byte[] signature, byte[] contents) throws CryptoApiException{
		try {
			// The key length in bytes is passed as a decimal string, e.g. 162 bytes gives "162".
			PublicKey pubkey = new PublicKey("RSA", Integer.toString(keyBytes.length), keyBytes);
			Signature sign = new Signature();
			// SHA1 is fixed here regardless of the key; a failed check arrives as a thrown toolkit
			// exception, not a return value.
			sign.initVerify(pubkey,"SHA1");
			sign.verify(contents,signature);
		}catch(DSToolkitException e){
			e.printStackTrace();
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	public byte[] signature(byte[] keyBytes, byte[] contents) throws CryptoApiException{
		try {
			// Signs with the caller's key bytes, not the server key loaded by init; the local
			// variable shadows that field.
			PrivateKey privateKey = new PrivateKey("RSA", "SHA1", keyBytes);
			Signature sign = new Signature();
			sign.initSign(privateKey,"SHA1");
			return sign.sign(contents);
		}catch(DSToolkitException e){
			e.printStackTrace();
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}

	@Override
	public void verifyCertIVS(Object certificate) throws CryptoApiException{
		// Callers must pass a toolkit X509Certificate; any other object fails the cast before the
		// try block.
		X509Certificate cert = (X509Certificate)certificate;
		if(logger.isDebugEnabled()){
			logger.debug("X509Certificate : " + encode64(cert.getCert()));
		}
		
		VerifyCert validator;
		try {
			// The validator reads its settings from the toolkit config file in the home directory.
			validator = new VerifyCert(SSOConfig.getInstance().getHomeDir("DSToolkitV30.conf"));
			validator.setMyCert(getX509Cert());
			validator.verify(cert);
		} catch (DSToolkitException e) {
			// Unlike most methods, the toolkit exception is wrapped directly, so no parsed code or
			// message is attached.
			throw new CryptoApiException(e);
		}
	}
		
	
	@Override
	public void verifyCertCRL(Object certificate) throws CryptoApiException{
		X509Certificate cert = (X509Certificate)certificate;
		try{
			if(logger.isDebugEnabled()){
				logger.debug("X509Certificate : " + encode64(cert.getCert()));
			}
			// CRL and OCSP checking share this setup and differ only in the numeric constructor
			// arguments (1, 2 here and 4, 4 in verifyCertOCSP).
			CertPathValidator validator = 
				new CertPathValidator(SSOConfig.getInstance().getHomeDir("DSToolkitV30.conf"), 
						1, 2, true);
				
			
			// The validator needs the trusted root plus the server's own certificate and key, so
			// init must have loaded all three.
			validator.addTrustedRootCert(getX509Root());
			validator.setMyCert(getX509Cert(), getPrivateKey());
			
			validator.validate(1, cert);
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}catch(Exception e){
			throw new CryptoApiException(e);
		}
	}
	
	@Override
	public void verifyCertOCSP(Object certificate) throws CryptoApiException{
		X509Certificate cert = (X509Certificate)certificate;
		try{
			if(logger.isDebugEnabled()){
				logger.debug("X509Certificate : " + encode64(cert.getCert()));
			}
			CertPathValidator validator = 
				new CertPathValidator(SSOConfig.getInstance().getHomeDir("DSToolkitV30.conf"), 
						4, 4, true);
			validator.addTrustedRootCert(getX509Root());
			validator.setMyCert(getX509Cert(), getPrivateKey());
			
			validator.validate(1, cert);
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}catch(Exception e){
			throw new CryptoApiException(e);
		}
	}
	
	
	public static X509Certificate loadCertificate(String certPath) throws CryptoApiException{
		X509Certificate cert = null;
		try{
			if(logger.isDebugEnabled()){
				logger.debug("certPath : " + certPath);
			}
			// Reads the certificate from a file on disk through the toolkit.
			cert = Disk.readCert(certPath);
			if(logger.isDebugEnabled()){
				logger.debug("X509Certificate : " + encode64(cert.getCert()));
			}
			return cert;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	public static X509Certificate loadCertificate(byte[] certBytes) throws CryptoApiException{
		X509Certificate cert = null;
		try{
			if(logger.isDebugEnabled()){
				logger.debug("cert : " + certBytes.length);
			}
			cert = new X509Certificate(certBytes);
			if(logger.isDebugEnabled()){
				logger.debug("X509Certificate : " + encode64(cert.getCert()));
			}
			return cert;
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	/**
	 * Returns the key as decrypted by the toolkit with the given password; a wrong password or
	 * path surfaces as CryptoApiException.
	 */
	public static PrivateKey loadPrivateKey(String path, String password) throws CryptoApiException{
		try{
			if(logger.isDebugEnabled()){
				logger.debug("path : " + path);
			}
			return Disk.readPriKey(path, password);
		}catch(DSToolkitException e){
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}
	
	private X509Certificate getX509Root(){
		return x509RootCertificate;
	}
	private X509Certificate getX509Cert(){
		return x509Certificate;
	}
	private PrivateKey getPrivateKey(){
		return privateKey;
	}
	
	/**
	 * Turns a toolkit exception into the ExceptionAdaptor shape by parsing its message text once,
	 * at construction.
	 */
	private static class DSToolkitExceptionAdaptor implements ExceptionAdaptor {
		private static final String ERRCODE = "ErrCode=";
		private static final String ERRMSG = "ErrMsg=";
		
		private String message = null;
		private int code = 0;
		private DSToolkitException ex = null;
		
		public DSToolkitExceptionAdaptor(DSToolkitException e){
			parse(e);
		}
		public void parse(DSToolkitException e){
			ex = e;
			String total = e.getMessage();
			int codeIdx = total.indexOf(ERRCODE);
			
			// The search for the message tag starts at the code tag so a tag occurring earlier is
			// skipped; a negative codeIdx makes indexOf scan from the start.
			int msgIdx = total.indexOf(ERRMSG, codeIdx);
			
			// Example: "ErrCode=1234 ErrMsg=bad cert" gives codeIdx 0 and msgIdx 13, so
			// substring(8, 13) is "1234 ", trimmed to 1234, and the message is "bad cert". If
			// either tag is missing, code stays 0 and message stays null.
			if(codeIdx >= 0 && msgIdx >= 0){
				try{
					code = Integer.parseInt(total.substring(codeIdx + ERRCODE.length(), msgIdx).trim());
				}catch(NumberFormatException nfe){
					// code stays 0 when the error code is not numeric
				}
				message = total.substring(msgIdx+ERRMSG.length());
			}
		}
		
		public int getErrCode() {
			return code;
		}
		public String getErrMsg() {
			return message;
		}
		public Exception getCause() {
			return ex;
		}
	}
	
	@Override
	public String getEncryptMethod(){
		// A fixed name returned to callers, independent of the algorithm passed to encrypt or
		// decrypt.
		return "SEED";
	}

	@Override
	protected String procSignedData(byte[] input, Map data) throws CryptoApiException {
		try {
			SignedData signedData = new SignedData();
			// Parses the signed data and checks its signature; a failure is thrown as a toolkit
			// exception and mapped below.
			signedData.verify(input);
			
			signedData.getSignerCnt(); 
			
			// Only the first signer's certificate is examined, even when several signers are
			// present.
			X509Certificate cert = signedData.getSignerCert(0);
	        
	        // 첫번째 인증서 null 검사.
	        if(cert == null) throw new CryptoApiException(ZenritixStatus.DSAPI_E_COMM_ERR_VERIFY_SIGN_DATA, "SignedData형식의 데이터에서 인증서를 얻을 수 없습니다.");
	        
			//인증서 검증
			verifyCert(cert);
			
			// The certificate check above runs before the map is touched, so if it throws, data
			// receives nothing; a null map just skips this step.
			if(data != null){
				data.put("message", encode64(signedData.getMessage()));
				data.put("cert", encode64(cert.getCert()));
				data.put("policy", cert.getCertPolicy(true));
				data.put("dn", cert.getSubjectDN());
			}
			// Returns the same Base64 content stored under "message" in data.
			return encode64(signedData.getMessage());
		} catch (DSToolkitException e) {
			throw new CryptoApiException(new DSToolkitExceptionAdaptor(e));
		}
	}

}
