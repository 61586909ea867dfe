/*
 * Wraps a JCAOS JCE provider behind the CryptoApi interface, so the rest of the program can use
 * SEED symmetric encryption, RSA operations, SHA-1 digests, CMS enveloped and signed data, and
 * certificate checks over CRL, IVS or OCSP. A static block installs the provider once, when the
 * class loads. init then loads the server certificate, an optional root certificate and a PKCS#8
 * private key into fields that the RSA, envelope, signing and verification methods read.
 * Signed-data processing first checks the signature and then passes the signer certificate to
 * verifyCert. verifyCert tries the check methods in the order the inherited CryptoStore settings
 * give. Most methods wrap any failure in CryptoApiException.
 */
package com.soltato.crypto.api;

import com.soltato.crypto.api.exception.JCAOSException;
import com.soltato.jcaos.cms.EnvelopedData;
import com.soltato.jcaos.cms.EnvelopedDataGenerator;
import com.soltato.jcaos.cms.SignedData;
import com.soltato.jcaos.cms.SignedDataGenerator;
import com.soltato.jcaos.cms.SignerInfo;
import com.soltato.jcaos.ivs.IVSReqMsgGenerator;
import com.soltato.jcaos.ivs.IVSResMsg;
import com.soltato.jcaos.jce.provider.JCAOSProvider;
import com.soltato.jcaos.ocsp.CertID;
import com.soltato.jcaos.ocsp.OCSPRequest;
import com.soltato.jcaos.ocsp.OCSPRequestGenerator;
import com.soltato.jcaos.ocsp.OCSPResponse;
import com.soltato.jcaos.ocsp.Request;
import com.soltato.jcaos.ocsp.SingleResponse;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.protocol.IVSP;
import com.soltato.jcaos.protocol.LDAP;
import com.soltato.jcaos.protocol.OCSP;
import com.soltato.jcaos.protocol.URLParser;
import com.soltato.jcaos.x509.X509CertVerifier;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.jcaos.x509.X509InformationAccess;
import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApi;
import com.nortenor.crypto.CryptoStore;
import com.nortenor.crypto.SSOSecretKey;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.exception.ExceptionAdaptor;
import com.nortenor.util.ByteUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.NamingException;

import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.x509.BasicX509Credential;


public class JCAOSCryptoApi extends CryptoStore implements CryptoApi{
	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(JCAOSCryptoApi.class);
 
	static{
		// Runs once when the class loads, and every getInstance call below that names the "JCAOS"
		// provider depends on the provider registered here. A failure here is only logged and
		// printed, so the class still loads. The later provider lookups then fail inside their own
		// try blocks and surface as CryptoApiException.
		try {
			logger.debug("##### JCAOS init START ##### ");
			System.out.println("------------ JCAOS Initialize... ----------------");
			
			// The license directory falls back to the working directory "." when the configuration
			// has none, and it is set before installProvider runs.
			String homeDir = SSOConfig.getInstance().getHomeDir("license");
			if(homeDir == null) {
				System.out.println("homeDir is null");
				homeDir = ".";
			}
			System.out.println("homeDir : " + homeDir);
			
			com.soltato.jcaos.Environment.setLicensePath(homeDir);
			JCAOSProvider.installProvider(true);
		} catch (Exception e) {
			System.out.println("JCAOS Init fail : check java.library.path or homeDir");
			logger.error(" #################### JCAOS INIT FAIL  #################### ");
			logger.error(" CHECK java.library.path(EX : LIBPATH | LD_LIBRARY_PATH | SHLIB_PATH)");
			logger.error(System.getProperty("java.library.path"));
			logger.error(" OR CHECK HOME_DIR : " + SSOConfig.getInstance().getHomeDir(""));
			logger.error(" ############################################################## ",e); 
			
			e.printStackTrace();
		}
	}

	/**
	 * Names the symmetric cipher used for the key spec and for the transform built as
	 * cryptoAlgorithm plus "/CBC/PKCS5Padding" in the three-argument encrypt and decrypt. It is
	 * also the content cipher of generated envelopes.
	 */
	private String cryptoAlgorithm = "SEED";
	/**
	 * Transform string that the five-argument encrypt and decrypt pass to Cipher.getInstance.
	 */
	private String def_cipherAlgorithm = "SEED/CBC/PKCS5Padding";
	/**
	 * Digest used by the one-argument digest and as the signing hash for generated SignedData;
	 * SHA-1 output is always 20 bytes.
	 */
	private String hashAlgorithm = "SHA1";
	
	/**
	 * Server certificate loaded by init. Its public key is used by encryptPublicKey(byte[]), and
	 * it is the default envelope recipient, the default signer certificate and the requester named
	 * in IVS requests.
	 */
	private X509Certificate x509Cert;
	private PrivateKey priKey_old;
	/**
	 * Private key paired with x509Cert, read from a PKCS#8 file by init and used for RSA, envelope
	 * decryption and signing.
	 */
	private PKCS8PrivateKeyInfo priKey;
	/**
	 * Single trust anchor for CRL checks; stays null when no root path is configured.
	 */
	private X509Certificate x509Root;
	/**
	 * Points at this object, so verifyCert reads its enable flag and its method list from the
	 * inherited CryptoStore state.
	 */
	private CryptoStore store = this;

	/**
	 * Calls super.init first, then loads the optional root certificate, the credential's entity
	 * certificate and the password-protected private key from configured paths. The credential
	 * must be a BasicX509Credential, or the cast throws ClassCastException, which is not wrapped.
	 */
	@Override
	public void init(Credential cred) throws CryptoApiException {
		super.init(cred);
		SSOConfig config = SSOConfig.getInstance();
		if(config.getHomeDirPath("cerfificates.server.rootcert.path") != null){
			this.x509Root = loadCertificate(config.getHomeDirPath("cerfificates.server.rootcert.path"));
		}
		
		BasicX509Credential credential = (BasicX509Credential)cred;
		try {
			this.x509Cert = loadCertificate(credential.getEntityCertificate().getEncoded());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		
		String certPw = config.getProperty("certificate.server.password");
		this.priKey = loadPrivateKey(config.getHomeDirPath("certificate.server.keystore.path"), certPw);
	}	
	
	/**
	 * Path-based alternative to the credential form. rootCertPath may be null to skip the trust
	 * anchor, but certPath and certKeyPath are always loaded, so a bad path throws from
	 * loadCertificate or loadPrivateKey.
	 */
	@Override
	public void init(String rootCertPath, String certPath, String certKeyPath, String certKeyPW) throws CryptoApiException {
		if(rootCertPath != null){
			this.x509Root = loadCertificate(rootCertPath);
		}
		this.x509Cert = loadCertificate(certPath);
		this.priKey = loadPrivateKey(certKeyPath, certKeyPW);
	}

	/**
	 * Builds the key and the IV from two separate provider objects for the same algorithm name;
	 * the IV is read out of the parameter generator's IvParameterSpec. The returned SSOSecretKey
	 * carries the key's algorithm name, its raw bytes and the IV, which are the key and iv inputs
	 * that encrypt and decrypt take.
	 */
	@Override
	public SSOSecretKey generateSecretKey(String algorithm) throws CryptoApiException {
		try {
			KeyGenerator kg;
			kg = KeyGenerator.getInstance(algorithm, "JCAOS");
			Key key = kg.generateKey();
			
			AlgorithmParameterGenerator ivgen = AlgorithmParameterGenerator.getInstance(algorithm, "JCAOS");
			AlgorithmParameters algoparam = ivgen.generateParameters();
			IvParameterSpec iv = algoparam.getParameterSpec(IvParameterSpec.class);
			logger.debug(" ## SERVER SESSION IV     : " + encode64(iv.getIV()));
			return new SSOSecretKey(key.getAlgorithm(), key.getEncoded(), iv.getIV());
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Reverses the three-argument encrypt, so key and iv must be the same bytes used there. With
	 * PKCS5 padding over SEED's 16-byte blocks, the input length must be a multiple of 16, or
	 * doFinal fails and the error is rethrown as CryptoApiException.
	 */
	public byte[] decrypt(byte[] key, byte[] iv, byte[] input) throws CryptoApiException {
		try {
			Key skey = new SecretKeySpec(key, cryptoAlgorithm);
			IvParameterSpec siv = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance(cryptoAlgorithm+"/CBC/PKCS5Padding", "JCAOS");
			cipher.init(Cipher.DECRYPT_MODE, skey, siv);
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}	

	/**
	 * Resolved from the default providers rather than JCAOS. A SHA1 digest of any input, including
	 * an empty array, is 20 bytes.
	 */
	public byte[] digest(byte[] input) throws CryptoApiException {
		try {
			MessageDigest digester = MessageDigest.getInstance(hashAlgorithm);
			return digester.digest(input);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Raw RSA with PKCS#1 v1.5 padding under the server's private key, which the matching public
	 * key can undo. Input is capped at the modulus size minus 11 bytes: a 2048-bit key allows 256
	 * - 11 = 245 bytes, and longer input fails in doFinal.
	 */
	public byte[] encryptPrivateKey(byte[] input) throws CryptoApiException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "JCAOS");
			cipher.init(Cipher.ENCRYPT_MODE, this.priKey.getPrivateKey());
			return cipher.doFinal(input);  
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Undoes RSA encryption done with the server certificate's public key, as produced by
	 * encryptPublicKey(byte[]); it needs init to have loaded priKey.
	 */
	public byte[] decryptPrivateKey(byte[] input) throws CryptoApiException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "JCAOS");
			cipher.init(Cipher.DECRYPT_MODE, this.priKey.getPrivateKey());
			return cipher.doFinal(input);  
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Encrypts to the server itself with x509Cert's public key, so only decryptPrivateKey on the
	 * same key pair recovers the data.
	 */
	public byte[] encryptPublicKey(byte[] input) throws CryptoApiException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "JCAOS");
			cipher.init(Cipher.ENCRYPT_MODE, this.x509Cert.getPublicKey());
			return cipher.doFinal(input);  
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Parses a CMS enveloped blob and decrypts it as recipient x509Cert. The private key is
	 * re-parsed from its encoding into a fresh PKCS8PrivateKeyInfo before it is passed in.
	 */
	public byte[] processEnvelopedData(byte[] input) throws CryptoApiException {
		try {
			EnvelopedData envelopedData = EnvelopedData.getInstance(input);
			return envelopedData.decrypt(this.x509Cert, PKCS8PrivateKeyInfo.getInstance(this.priKey.getEncoded()));
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Envelopes data for any recipient given as encoded certificate bytes; certificate parsing
	 * errors and envelope errors both arrive as CryptoApiException.
	 */
	public byte[] generateEnvelopedData(byte[] certBytes, byte[] input) throws CryptoApiException {
		try {
			return generateEnvelopedData(X509Certificate.getInstance(certBytes), input);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}	
	
	/**
	 * Envelopes data for the server's own certificate, so processEnvelopedData on this instance
	 * can open the result.
	 */
	public byte[] generateEnvelopedData(byte[] input) throws CryptoApiException {
		return generateEnvelopedData(this.x509Cert, input);
	}

	/**
	 * Shared builder: the content is encrypted with cryptoAlgorithm for the single recipient
	 * certificate, and the encoded CMS structure is returned.
	 */
	private byte[] generateEnvelopedData(X509Certificate cert, byte[] input) throws CryptoApiException {
		try {
			EnvelopedDataGenerator genEnvelopedData = new EnvelopedDataGenerator(cryptoAlgorithm);
			genEnvelopedData.setContent(input);
			genEnvelopedData.addRecipient(cert);
			
			return genEnvelopedData.generate().getEncoded();
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}
	
	/**
	 * Signs with the key pair loaded by init. priKey is read outside any try block, so calling
	 * this before init throws an unwrapped NullPointerException.
	 */
	public byte[] generateSignedData(byte[] input) throws CryptoApiException {
		return generateSignedData(this.x509Cert, this.priKey.getPrivateKey(), input);
	}	
	
	/**
	 * Builds PKCS#7 SignedData over the input with the given certificate and key, hashing with
	 * hashAlgorithm. processSignedData or procSignedData can read the result back.
	 */
	public byte[] generateSignedData(X509Certificate cert, PrivateKey priKey, byte[] input) throws CryptoApiException {
		try {
			SignedDataGenerator genSignedData = new SignedDataGenerator("PKCS7");
			genSignedData.setSignedAttribute(0);
			genSignedData.setContent(input);
			SignedData signedData = genSignedData.generate(cert, priKey, hashAlgorithm);
			return signedData.getEncoded();
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	
	/**
	 * Checks the signature, then uses only the first SignerInfo: its certificate is looked up by
	 * signer id and run through verifyCert, which may make network calls. When param is not null
	 * it receives "timestamp", "certificate", "message" and "dn". The signed content bytes are
	 * returned, and an empty signer list throws IndexOutOfBoundsException, which is wrapped.
	 */
	public byte[] processSignedData(byte[] input, Map param) throws CryptoApiException {
		try {
			SignedData signedData = SignedData.getInstance(input);
			signedData.verify();
			
			ArrayList signerInfos = signedData.getSignerInfos();
			
			SignerInfo signerInfo = (SignerInfo)signerInfos.get(0);
			X509Certificate cert = signedData.getSignerCert(signerInfo.getSid());
			
			if (cert == null)
				throw new CryptoApiException("SignedData형식의 데이터에서 인증서를 얻을 수 없습니다.");
			
			verifyCert(cert);
			
			if(param != null){
				param.put("timestamp", signerInfo.getSigningTime());
				param.put("certificate",cert.getEncoded());
	 			param.put("message",signedData.getContent());
	 			param.put("dn",cert.getSubjectDN());
			}
			System.out.println("signedData LEN  : " + signedData.getContent().length);
			return signedData.getContent();
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}
	
	/**
	 * Creates a new SecureRandom on each call. A size of 0 returns an empty array, and a negative
	 * size fails with NegativeArraySizeException wrapped in CryptoApiException.
	 */
	@Override
	public byte[] getRandom(int size) throws CryptoApiException {
		try {
			byte[] randomBytes = new byte[size];
			new java.security.SecureRandom().nextBytes(randomBytes);
			return randomBytes;
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Parses the certificate bytes and runs the same configured checks as
	 * verifyCert(X509Certificate).
	 */
	@Override
	public void verifyCert(byte[] certBytes) throws CryptoApiException {
		try {
			verifyCert(X509Certificate.getInstance(certBytes));
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}		
	}	
	
	/**
	 * Passes ssn and random to the library's verifyVID on the parsed certificate. Nothing is
	 * returned, so the only outcome is whether an exception escapes.
	 */
	@Override
	public void verifyVid(byte[] certBytes, byte[] random, String ssn) throws CryptoApiException {
		try {
			X509Certificate.getInstance(certBytes).verifyVID(ssn, random);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}		
	}	
	
	/**
	 * Does nothing when checking is disabled in the store. Otherwise it walks the method list in
	 * order and returns on the first check that passes; unknown codes are skipped.
	 */
	public void verifyCert(X509Certificate cert) throws CryptoApiException {
		CryptoApiException ex = null;
		if(store.isVerifyCert()){
			int[] cks = store.getVerifyCertMethod();
			
			// the first method that succeeds ends verification
			for(int i=0; i < cks.length; i++){
				// Each failure is chained, with the newest message wrapping the earlier exception
				// as its cause. For example, a list of OCSP then CRL where both fail gives an
				// exception with the CRL message whose cause is the OCSP exception.
				switch (cks[i]) {
				case VERIFY_CRL:
					try {
						verifyCertCRL(cert);
						return;
					} catch (CryptoApiException e) {
						ex = (ex == null)? e: new CryptoApiException(e.getMessage(), ex);
					}
					break;
				case VERIFY_IVS:
					try {
						verifyCertIVS(cert);
						return;
					} catch (CryptoApiException e) {
						ex = (ex == null)? e: new CryptoApiException(e.getMessage(), ex);
					}
					break;
				case VERIFY_OCSP:
					try {
						verifyCertOCSP(cert);
						return;
					} catch (CryptoApiException e) {
						ex = (ex == null)? e: new CryptoApiException(e.getMessage(), ex);
					}
					break;
				default:
					break;
				}
			}
			// Reached only when every listed method failed or the list was empty; in the empty
			// case the cause is null.
			throw new CryptoApiException(99, "인증서 검증에 실패하였습니다.", ex);
		}
	}

	/**
	 * The X509Certificate overloads cast to Object so that overload resolution picks the interface
	 * methods below. Without the cast, the more specific overload would call itself.
	 */
	public void verifyCertIVS(X509Certificate cert) throws CryptoApiException {
		verifyCertIVS((Object)cert);
	}
	
	public void verifyCertCRL(X509Certificate cert) throws CryptoApiException {
		verifyCertCRL((Object)cert);
	}

	public void verifyCertOCSP(X509Certificate cert) throws CryptoApiException {
		verifyCertOCSP((Object)cert);
	}

	/**
	 * File reading is left to JCaosReady.readCert; loadPrivateKey below follows the same pattern,
	 * adding a password.
	 */
	public X509Certificate loadCertificate(String certPath) throws CryptoApiException {
		try {
			return JCaosReady.readCert(certPath);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Parses DER bytes into the library's certificate type. The length and the re-encoded
	 * certificate are logged only when debug is enabled.
	 */
	public X509Certificate loadCertificate(byte[] certbyte) throws CryptoApiException {
		X509Certificate cert = null;
		try {
			if (logger.isDebugEnabled()) 
				logger.debug("cert : " + certbyte.length +"");
			
			cert = X509Certificate.getInstance(certbyte);

			if (logger.isDebugEnabled()) 
				logger.debug("X509Certificate : " + encode64(cert.getEncoded()));
			
		} catch (Exception e) {
				throw new CryptoApiException(e);
			}
				return cert;
		}	
	
	public PKCS8PrivateKeyInfo loadPrivateKey(String path, String password) throws CryptoApiException {
		try {
			return JCaosReady.readPriKey(path, password);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Adapts a JCAOSException to ExceptionAdaptor by pulling a numeric code and a message out of
	 * the exception's text.
	 */
	private class JCAOSExceptionAdaptor implements ExceptionAdaptor{
		private static final String ERRCODE="ErrCode=";
		private static final String ERRMSG="ErrMsg=";
		
		private static final String GUBUN_S="[";
		private static final String GUBUN_E="]";
		
		private String message=null;
		private int code=0;
		private JCAOSException ex = null;
		
		public JCAOSExceptionAdaptor(JCAOSException e){
			parse(e);
		}
		
		/**
		 * Takes the text between the first "[" and the first "]" as the code, and everything after
		 * "]" as the message. For example, "[1234]bad cert" gives code 1234 and message "bad
		 * cert". If both brackets are not present in that order, the code stays 0 and the message
		 * stays null; a non-numeric code makes parseInt throw NumberFormatException.
		 */
		public void parse(JCAOSException e){
			this.ex = e;
			String total = e.getMessage();
			int startIdx = total.indexOf(GUBUN_S);
			int endIdx = total.indexOf(GUBUN_E);
			
			if(startIdx < 0 || endIdx < 0 || (endIdx < startIdx)){
				return;
			}

			this.code = Integer.parseInt(total.substring(startIdx+1, endIdx));
			this.message = total.substring(endIdx+1);
			
			System.out.println("code : " + this.code);
			System.out.println("message : " + this.message);
		}
		
		@Override
		public int getErrCode() {
			
			return this.code;
		}

		@Override
		public String getErrMsg() {
			
			return this.message;
		}

		@Override
		public Exception getCause() {
			return this.ex;
		}
		
	}

	/**
	 * Uses the same transform as the three-argument decrypt, and iv must be 16 bytes to match the
	 * block size. A 20-byte input pads to 32 bytes, and a 16-byte input still gains a full padding
	 * block, also giving 32.
	 */
	public byte[] encrypt(byte[] key, byte[] iv, byte[] input) throws CryptoApiException {

		Key skey;
		IvParameterSpec siv;
		
		try {
			skey = new SecretKeySpec(key, cryptoAlgorithm);
			siv = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance(cryptoAlgorithm+"/CBC/PKCS5Padding", "JCAOS");
			cipher.init(Cipher.ENCRYPT_MODE, skey, siv);
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Pairs with the five-argument decrypt, so the same key and iv must be given to both. The iv,
	 * input and result are logged only at debug level.
	 */
	@Override
	public byte[] encrypt(byte[] key, byte[] iv, byte[] input, String cryptoAlgorithm, String cipherAlgorithm) throws CryptoApiException {
		try {
			if(logger.isDebugEnabled())
				logger.debug("\niv : " +
						encode64(iv) + "\n" + "input : " + encode64(input));
			
			Key skey = new SecretKeySpec(key, cryptoAlgorithm);
			IvParameterSpec siv = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance(def_cipherAlgorithm, "JCAOS");
			
			cipher.init(Cipher.ENCRYPT_MODE, skey, siv);
			byte[] result =  cipher.doFinal(input);
			if(logger.isDebugEnabled())
				logger.debug(" encrypt result : " + encode64(result));
			
			return result;
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Inverse of the five-argument encrypt, built on the same transform string.
	 */
	@Override
	public byte[] decrypt(byte[] key, byte[] iv, byte[] input, String cryptoAlgorithm, String cipherAlgorithm) throws CryptoApiException {
		try {
			Key skey = new SecretKeySpec(key, cryptoAlgorithm);
			IvParameterSpec siv = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance(def_cipherAlgorithm, "JCAOS");
			cipher.init(Cipher.DECRYPT_MODE, skey, siv);
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * Unlike digest(byte[]), the algorithm name comes from the caller and is resolved by the
	 * default providers; an unknown name throws NoSuchAlgorithmException, which is wrapped.
	 */
	@Override
	public byte[] digest(byte[] input, String hashAlgorithm) throws CryptoApiException {
		try {
			if(logger.isDebugEnabled())
				logger.debug("input : " + encode64(input));
			MessageDigest digester = MessageDigest.getInstance(hashAlgorithm);
			byte[] result = digester.digest(input);
			if(logger.isDebugEnabled())
				logger.debug("result : "+ encode64(result));
			return result;
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}
	
	/**
	 * certStr goes through decode64 and is parsed into a certificate whose public key encrypts the
	 * input. The same limit of 245 bytes per 2048-bit key applies.
	 */
	@Override
	public byte[] encryptPublicKey(String certStr, byte[] input)
			throws CryptoApiException {
		try {
			if(logger.isDebugEnabled())
				logger.debug("input : " + encode64(input));
			
			Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "JCAOS");

			cipher.init(Cipher.ENCRYPT_MODE, loadCertificate(decode64(certStr)).getPublicKey());
			byte[] result = cipher.doFinal(input);  
			if(logger.isDebugEnabled())
				logger.debug("result : " + encode64(result));
			
			return result;
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}
	
	/**
	 * Recovers data produced by encryptPrivateKey on the matching key pair, by running RSA in
	 * decrypt mode with the certificate's public key.
	 */
	@Override
	public byte[] decryptPublicKey(String certStr, byte[] input)
			throws CryptoApiException {
		try {
			if(logger.isDebugEnabled())
				logger.info("input : " + encode64(input));
			Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "JCAOS");
			Key subjectPublicKey = loadCertificate(decode64(certStr)).getPublicKey();
			cipher.init(Cipher.DECRYPT_MODE, subjectPublicKey);
			byte[] result = cipher.doFinal(input);
			if(logger.isDebugEnabled())
				logger.info("result : " + encode64(result));
			return result;
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}
	
	
	/**
	 * keyBytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key. A false verification
	 * becomes a SignatureException, so a bad key and a bad signature both leave as
	 * CryptoApiException.
	 */
	@Override
	public void verify(byte[] keyBytes, byte[] signature, byte[] contents) throws CryptoApiException{
				
		try {

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKeyC = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
			
			Signature signatureC = Signature.getInstance("SHA1withRSA");
			signatureC.initVerify(publicKeyC);
			signatureC.update(contents);
			if (!signatureC.verify(signature)) throw new java.security.SignatureException("Invalid License signature");

		} catch (Exception e) {
			throw new CryptoApiException(e);
		}	
		
	}
		
	@Override
	public byte[] signature(byte[] keyBytes, byte[] contents) throws CryptoApiException {
		
		try {
			@SuppressWarnings("unused")
			Signature signatureC = Signature.getInstance("SHA1withRSA");
			
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}		
		return new byte[0];
	}


	/**
	 * Builds an IVS request that names the server certificate as requester and the target
	 * certificate as subject, then sends it to the configured host and port. Built-in defaults
	 * apply when the host is unset or the port reads 0. The responder's signing certificate is
	 * fetched over LDAP, and process checks the reply against the request nonce and that
	 * certificate; any non-zero code fails.
	 */
	@Override
	public void verifyCertIVS(Object cert) throws CryptoApiException {
		
		try {
		IVSReqMsgGenerator ivsReqMsg = new IVSReqMsgGenerator(x509Cert);
		byte[] reqMsg = ivsReqMsg.generate((X509Certificate)cert);

		IVSP  ivsp = new IVSP();
		SSOConfig config = SSOConfig.getInstance();
		int ivsPort = config.getInteger("certificates.ivs.port");
		ivsp.connect(config.getProperty("certificates.ivs.host") == null ? "ivs.gpki.go.kr" : config.getProperty("certificates.ivs.host"), ivsPort == 0 ? 8080 : ivsPort);
		IVSResMsg ivsResMsg = ivsp.sendAndRecv(reqMsg);

		String certUrl = config.getProperty("certificates.ivs.cert.url");
		X509Certificate svrSignCert = downloadCert
					(certUrl == null ? "ldap://cen.dir.go.kr:389/cn=IVS1310386001,ou=GPKI,o=Government of Korea,c=KR" : certUrl,
					"signcertificate");
		int code = ivsResMsg.process(ivsReqMsg.getNonce(), svrSignCert);

		if (code != 0)
				throw new CryptoApiException("verifyFailed[" + code + "] = " + ivsResMsg.getDescreption());
			
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}



	/**
	 * Reads verifier settings from a properties file under the home directory, trusts only
	 * x509Root, and lets the library verifier check the certificate. The stream is closed in
	 * finally.
	 */
	@Override
	public void verifyCertCRL(Object cert) throws CryptoApiException {
		FileInputStream ca_info = null;
		try{
			ca_info = new FileInputStream(SSOConfig.getInstance().getHomeDir("DSToolkitV30.conf"));
			
			Properties prop = new Properties();
			prop.load(ca_info);
			
			//1. 인증서검증 객체를 생성한다.
			X509CertVerifier certVerifier = new X509CertVerifier(prop, "./");
			
			//2. 신뢰하는 인증기관들을 설정한다.
			ArrayList trustAnchors = new ArrayList();
			X509Certificate npkiRootCert = this.x509Root;
			trustAnchors.add(npkiRootCert);
			certVerifier.setTrustedAnchors(trustAnchors);
			
			//3. 검증대상과 목적을 설정한다.
			certVerifier.setVerifyRange(1);
			certVerifier.setRevocationCheckMethod(3);

			//4. 검증한다.
			X509Certificate userCert= (X509Certificate)cert;
			certVerifier.setCertType("");
			certVerifier.verify(userCert);
		}catch(Exception e){
			try{
				ca_info.close();
			}catch (Exception e1) {	}	
			throw new CryptoApiException(e);
		}finally{
			try{
				ca_info.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}


	/**
	 * Asks the OCSP responder named in the certificate's authority information access for the
	 * certificate's status. The response must have a valid signature and status 0, echo the
	 * request nonce, and return CertIDs that match the requests in the same order.
	 */
	@Override
	public void verifyCertOCSP(Object cert) throws CryptoApiException {
		try {
			//0. OCSPRequest 객체 생성 및 인증서 추가
			OCSPRequestGenerator ocspRequestGenerator = new OCSPRequestGenerator();
			X509Certificate reqCert=  (X509Certificate)cert;		
			ocspRequestGenerator.addRequestCert(reqCert);
		
			//1. 인증서로부터 OCSP URL을 얻어냄.
			OCSPRequest ocspRequest = ocspRequestGenerator.generate();
			String ocspUrl = "";
			X509InformationAccess aia = reqCert.getAuthorityInformationAccess();

			if (aia == null) {
				logger.error("X509InformationAccess is null");
				throw new CryptoApiException("X509InformationAccess is null");
			}
			
			ocspUrl = aia.getOcsp();
			if (ocspUrl == null) {
				throw new CryptoApiException(" The ocsp information does not exist.");
			}

			OCSP ocsp = new OCSP();
			ocsp.connect(new URL(ocspUrl));
			
			//2. OCSP Response를 받음
			OCSPResponse ocspResponse = ocsp.sendAndRecv(ocspRequest);
			ocsp.close();
			
			//3. 응답메시지를 검증
			//3-1. 서명검증
			ocspResponse.verify();
			//3-2. 응답결과 확인
			if(ocspResponse.getResponseStatus() != 0){
				throw new CryptoApiException("FAIL - ocspResponse Status : " + ocspResponse.getResponseStatus());
			}
			//3-3. nonce값 확인
			byte[] reqNonce = ocspRequest.getNonce();
			byte[] resNonce = ocspResponse.getResponse().getNonce();

			// Rejects a response whose nonce differs from the one sent in the request.
			if(!ByteUtil.equals(reqNonce, resNonce))
				throw new CryptoApiException("Nonce is different.");
			
			//3-4. CertID값 확인
			ArrayList request = ocspRequest.getRequestList();
			ArrayList responses = ocspResponse.getResponse().getResponses();

			// status: 0 = good, 1 = revoked, 2 = unknown
			for(int i=0;i<responses.size();i++){
				SingleResponse singleResponse = (SingleResponse)responses.get(i);
				CertID certID = singleResponse.getCertID();
				
				if (!((Request)request.get(i)).getReqCert().equals(certID)) {
					throw new CryptoApiException("The response is not for the request.");
				}				
				
				int n_status = singleResponse.getCertStat().getStatus();
				
				// The first response with status good ends the check successfully. A revoked or
				// unknown status throws only when it belongs to the last response; a revoked
				// status puts the revocation time and reason in the message.
				if(n_status == 0) {
					return;
				}
				else{
					if(i == (responses.size()-1)){
						if(n_status == 1) {
							throw new CryptoApiException("status : revoked (revocationTime = "
									+ singleResponse.getCertStat().getRevokedInfo().getRevocationTime() 
									+", reason = " + singleResponse.getCertStat().getRevokedInfo().getRevocationReason() +")");
						}
						else if (n_status == 2){
							throw new CryptoApiException(" reason : unknown");

						}
					}
				}
			}
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}

	}

	/**
	 * Reports the same cipher name as cryptoAlgorithm's initial value.
	 */
	@Override
	public String getEncryptMethod() {
		return "SEED";
	}
	
	/**
	 * Follows the same steps and fills the same map keys as processSignedData, but returns the
	 * content passed through encode64 as a String.
	 */
	@Override
	protected String procSignedData(byte[] input, Map output) throws CryptoApiException {
		try {
			SignedData signedData = SignedData.getInstance(input);
			signedData.verify();
			
			ArrayList signerInfos = signedData.getSignerInfos();
			
			SignerInfo signerInfo = (SignerInfo)signerInfos.get(0);
			X509Certificate cert = signedData.getSignerCert(signerInfo.getSid());
			
			if (cert == null)
				throw new CryptoApiException("SignedData형식의 데이터에서 인증서를 얻을 수 없습니다.");
			
			verifyCert(cert);
			
			if(output != null){
				output.put("timestamp", signerInfo.getSigningTime());
				output.put("certificate",cert.getEncoded());
	 			output.put("message",signedData.getContent());
	 			output.put("dn",cert.getSubjectDN());
			}
			System.out.println("signedData LEN  : " + signedData.getContent().length);
			return encode64(signedData.getContent());
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}
	
	/**
	 * Splits the LDAP URL into host, port and DN, reads the named attribute, and parses the first
	 * returned value as a certificate; an empty result throws IndexOutOfBoundsException. The
	 * connection is closed before parsing, so a parse error does not leave it open.
	 */
	static X509Certificate downloadCert(String url, String attribute) 
			throws NamingException,IOException {

			URLParser   urlParser = new URLParser(url);
			LDAP        ldap = new LDAP();
			ldap.connect(urlParser.getIP(), urlParser.getPort());
			ldap.search(urlParser.getURI(), attribute);	
			ArrayList   objs = ldap.getObject();
			ldap.close();
			return X509Certificate.getInstance((byte[])objs.get(0));
		}

}
