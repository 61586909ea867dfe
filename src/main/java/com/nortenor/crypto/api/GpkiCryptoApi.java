/*
 * Wraps the GPKI library behind CryptoApi to provide symmetric encryption, hashing, RSA with the
 * server key or a certificate's public key, CMS enveloped and signed data, random bytes and
 * certificate validation. One of the init methods must run first, because it loads the server
 * certificate, private key and optional root certificate into instance fields. The enveloping,
 * signing and CRL/OCSP methods read those fields through private getters. Most GpkiApiException
 * failures are rethrown as CryptoApiException through the nested adaptor, which parses an error
 * code and message out of the library's exception text.
 */
package com.nortenor.crypto.api;

import com.gpki.gpkiapi.GpkiApi;
import com.gpki.gpkiapi.cert.CertPathValidator;
import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.cms.EnvelopedData;
import com.gpki.gpkiapi.cms.SignedData;
import com.gpki.gpkiapi.crypto.Cipher;
import com.gpki.gpkiapi.crypto.KeyGenerator;
import com.gpki.gpkiapi.crypto.MessageDigest;
import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.crypto.Random;
import com.gpki.gpkiapi.crypto.SecretKey;
import com.gpki.gpkiapi.crypto.Signature;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.gpki.gpkiapi.ivs.VerifyCert;
import com.gpki.gpkiapi.storage.Disk;
import com.nortenor.config.SSOConfig;
import com.nortenor.crypto.CryptoApi;
import com.nortenor.crypto.CryptoStore;
import com.nortenor.crypto.SSOSecretKey;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.exception.ExceptionAdaptor;

import java.security.cert.CertificateEncodingException;
import java.util.Map;

import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.x509.BasicX509Credential;

import zenritix.crypto.km.util.ZenritixStatus;

/**
 * <pre>
 * GPKI API를 이용하여 구현한 인증 및 암복호화 제공 클래스.
 * 정확한 사용 메소드 참고는 GPKI의 API문서를 참고 하자.
 * </pre>
 * @see CryptoApi
 */
public class GpkiCryptoApi extends CryptoStore implements CryptoApi {
	static GpkiApi gpki = new GpkiApi();
	/**
	 * Server certificate set by init; it is the default envelope recipient and default signer, and
	 * is registered as the own certificate on every validator.
	 */
	private X509Certificate x509Certificate = null;
	/**
	 * Server private key read from a password-protected keystore; it is null until init runs, so
	 * every private-key operation depends on init.
	 */
	private PrivateKey privateKey = null;

	/**
	 * Optional trusted root; it stays null when no root path is given and is handed as-is to the
	 * CRL and OCSP validators.
	 */
	private X509Certificate x509RootCertificate = null;

	@Override
	public void init( Credential cred ) throws CryptoApiException {
		// Lets CryptoStore initialise from the same credential before this class loads its own key
		// material.
		super.init( cred );
		SSOConfig config = SSOConfig.getInstance();
		// The root certificate is loaded only when this config key (spelled as it stands) resolves
		// to a path; otherwise the field keeps its previous value.
		if ( config.getHomeDirPath( "cerfificates.server.rootcert.path" ) != null )
			x509RootCertificate = this.loadCertificate( config.getHomeDirPath( "cerfificates.server.rootcert.path" ) );
		
		// The cast requires a BasicX509Credential; the server certificate comes from the
		// credential's entity certificate, re-encoded into the GPKI type, not from disk.
		BasicX509Credential credential = ((BasicX509Credential)cred);
		// If encoding fails, the trace is printed and init continues with x509Certificate
		// unchanged, which is null on a first call.
		try {
			x509Certificate = this.loadCertificate( credential.getEntityCertificate().getEncoded() );
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		// The private key path and password both come from config; an unreadable keystore or wrong
		// password surfaces as CryptoApiException from loadPrivateKey.
		String certPw = config.getProperty( "certificate.server.password" );
		privateKey = this.loadPrivateKey( config.getHomeDirPath( "certificate.server.keystore.path" ), certPw );
	}
	
	/**
	 * Config-free alternative to init(Credential): all material is read from disk paths, and a
	 * null rootCertPath simply skips the root.
	 */
	public void init( String rootCertPath, String certPath, String certKeyPath, String certKeyPW ) throws CryptoApiException {
		if ( rootCertPath != null )
			x509RootCertificate = this.loadCertificate( rootCertPath );
		x509Certificate = this.loadCertificate( certPath );
		privateKey = this.loadPrivateKey( certKeyPath, certKeyPW );
	}
	
	/**
	 * Copies the generated algorithm name, key bytes and IV into an SSOSecretKey, so a caller can
	 * pass the same values back into encrypt and decrypt.
	 */
	public SSOSecretKey generateSecretKey( String algorithm ) throws CryptoApiException {
		try {
			SecretKey key = KeyGenerator.getInstance( algorithm ).generateKey();
			return new SSOSecretKey( key.getKeyAlg(), key.getKey(), key.getIv() );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}
	
	/**
	 * cryptoAlgorithm names the key type and cipherAlgorithm the transformation given to
	 * Cipher.getInstance; a fresh Cipher per call keeps calls independent.
	 */
	public byte[] encrypt(byte[] key, byte[] iv, byte[] input, String cryptoAlgorithm, String cipherAlgorithm) throws CryptoApiException {
		try {
			SecretKey skey = new SecretKey( cryptoAlgorithm, key, iv );
			Cipher cipher = Cipher.getInstance( cipherAlgorithm );
			// mode 1: encrypt
			cipher.init( 1, skey );
			return cipher.doFinal( input );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * Must receive the same key, IV and both algorithm names that encrypt used, or doFinal fails
	 * or yields wrong bytes.
	 */
	public byte[] decrypt(byte[] key, byte[] iv, byte[] input, String cryptoAlgorithm, String cipherAlgorithm) throws CryptoApiException {
		try {
			SecretKey skey = new SecretKey( cryptoAlgorithm, key, iv );
			Cipher cipher = Cipher.getInstance( cipherAlgorithm );
			// mode 2: decrypt
			cipher.init( 2, skey );
			return cipher.doFinal( input );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}
	
	public byte[] digest(byte[] input, String hashAlgorithm)
			throws CryptoApiException {
		try {
			MessageDigest digester = MessageDigest.getInstance( hashAlgorithm );
			return digester.digest( input );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * RSA in mode 1 with the server private key; decryptPublicKey reverses it when given a
	 * certificate holding the matching public key.
	 */
	public byte[] encryptPrivateKey(byte[] input) throws CryptoApiException {
		try {
			Cipher cipher = Cipher.getInstance( "RSA" );
			cipher.init( 1, this.getPrivateKey() );
			return cipher.doFinal( input );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * Mode 2 with the server private key, reversing encryptPublicKey for data aimed at this
	 * server's certificate.
	 */
	public byte[] decryptPrivateKey(byte[] input) throws CryptoApiException {
		try {
			Cipher cipher = Cipher.getInstance( "RSA" );
			cipher.init( 2, this.getPrivateKey() );
			return cipher.doFinal( input );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * certStr is a Base64 certificate: decode64 turns it into bytes, and the subject public key
	 * taken from it drives the decryption.
	 */
	public byte[] decryptPublicKey(String certStr, byte[] input) throws CryptoApiException {
		try {
			Cipher cipher = Cipher.getInstance( "RSA" );
			PublicKey subjectPublicKey = this.loadCertificate( decode64(certStr) )
											.getSubjectPublicKeyInfo();
			cipher.init( 2, subjectPublicKey );
			return cipher.doFinal( input );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * Encrypts to the public key of the Base64 certificate, so only the holder of the matching
	 * private key can recover the input.
	 */
	public byte[] encryptPublicKey(String certStr, byte[] input) throws CryptoApiException {
		try {
			Cipher cipher = Cipher.getInstance( "RSA" );
			cipher.init( 1, this.loadCertificate( decode64(certStr) ).getSubjectPublicKeyInfo() );
			return cipher.doFinal( input );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * Opens a CMS envelope addressed to this server, using its certificate to find the recipient
	 * entry and its private key to unwrap the content key.
	 */
	public byte[] processEnvelopedData(byte[] input, String cryptoAlgorithm) throws CryptoApiException {
		try {
			EnvelopedData envelopedData = new EnvelopedData( cryptoAlgorithm );
			return envelopedData.process( input, this.getX509Cert(), this.getPrivateKey() );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * certBytes is the encoded recipient certificate; a parse failure is wrapped the same way as
	 * an enveloping failure.
	 */
	public byte[] generateEnvelopedData(byte[] certBytes, byte[] input, String cryptoAlgorithm) throws CryptoApiException {
		try {
			return generateEnvelopedData( new X509Certificate( certBytes ), input, cryptoAlgorithm );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * Envelopes data to the server's own certificate, so processEnvelopedData on the same instance
	 * can open it.
	 */
	public byte[] generateEnvelopedData(byte[] input, String cryptoAlgorithm) throws CryptoApiException {
		return generateEnvelopedData( this.getX509Cert(), input, cryptoAlgorithm );
	}

	/**
	 * Exactly one recipient is added, and addRecipient must precede generate.
	 */
	private byte[] generateEnvelopedData(X509Certificate cert, byte[] input, String cryptoAlgorithm) throws CryptoApiException {
		try {
			EnvelopedData envelopedData = new EnvelopedData( cryptoAlgorithm );
			envelopedData.addRecipient( cert );
			return envelopedData.generate( input );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	public byte[] generateSignedData(byte[] input) throws CryptoApiException {
		return generateSignedData(
				this.getX509Cert(), this.getPrivateKey(), input );
	}

	/**
	 * The message must be set before generate, which signs it with priKey and embeds cert as the
	 * signer.
	 */
	public byte[] generateSignedData(X509Certificate cert, PrivateKey priKey, byte[] input )
		throws CryptoApiException {
		try {
			SignedData signedData = new SignedData();
			signedData.setMessage( input );
			return signedData.generate( cert, priKey );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * verify runs first, and only signer index 0 is read. A missing certificate throws, and param
	 * (if given) receives the signing time, raw certificate bytes and message. Unlike
	 * procSignedData, the signer certificate is not validated here.
	 */
	public byte[] processSignedData(byte[] input, Map param) throws CryptoApiException {
		try {
			SignedData signedData = new SignedData();
			signedData.verify( input );
			X509Certificate cert = signedData.getSignerCert( 0 );
			if ( cert == null )
				throw new CryptoApiException( "SignedData형식의 데이터에서 인증서를 얻을 수 없습니다." );
			if ( param != null ) {
				param.put( "timestamp", signedData.getSigningTime( 0 ) );
				param.put( "certificate", cert.getCert() );
				param.put( "message", signedData.getMessage() );
			}
			return signedData.getMessage();
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	public byte[] getRandom(int size) throws CryptoApiException {
		try {
			// Returns size random bytes from the GPKI generator.
			return new Random().generateRandom( size );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * keyBytes is an encoded public key and the hash is fixed to SHA1; the method returns nothing,
	 * and key-parsing or verification exceptions are wrapped.
	 */
	public void verify(byte[] keyBytes, byte[] signature, byte[] contents)
			throws CryptoApiException {
		try {
			PublicKey pubkey = new PublicKey( keyBytes );
			Signature sign = new Signature();
			sign.initVerify( pubkey, "SHA1" );
			sign.verify( contents, signature );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	public byte[] signature(byte[] keyBytes, byte[] contents)
			throws CryptoApiException {
		// signing is not implemented; always returns an empty array
		return new byte[0];
	}

	/**
	 * Parses certBytes and hands the result to the verifyCert overload that takes an
	 * X509Certificate.
	 */
	public void verifyCert(byte[] certBytes) throws CryptoApiException {
		try {
			this.verifyCert( new X509Certificate( certBytes ));
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}
	
	public void verifyVid(byte[] certBytes, byte[] random, String ssn)
			throws CryptoApiException {
		try {
			// Passes ssn and the random bytes to the certificate's verifyVID check.
			new X509Certificate( certBytes ).verifyVID( ssn, random );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	/**
	 * <pre>
	 * GPKI IVS를 이용하여 certificate을 검증한다.
	 * @param certP com.gpki.gpkiapi.cert.X509Certificate 객체이다.
	 * IVS 설정값을 외부로 받아들이지 않으므로, gpkiapi.conf에서 설정하도록 한다.
	 * </pre>
	 */
	@Override
	public void verifyCertIVS( Object certP ) throws CryptoApiException {
		// A certP of another type throws ClassCastException, which is not wrapped.
		X509Certificate cert = (X509Certificate) certP;
		try {
			VerifyCert validator = new VerifyCert( SSOConfig.getInstance().getHomeDir( "gpkiapi.conf" ) );
			validator.setMyCert( this.getX509Cert() );
			validator.verify( cert );
		} catch (GpkiApiException e) {
			// Passes the raw exception rather than the adaptor, so no parsed code or message is
			// attached.
			throw new CryptoApiException( e );
		}
	}
	
	/**
	 * <pre>
	 * GPKI API를 이용하여 CRL기반으로 certificate을 검증한다.
	 * </pre>
	 * @param certP com.gpki.gpkiapi.cert.X509Certificate 객체이다.
	 */
	@Override
	public void verifyCertCRL( Object certP ) throws CryptoApiException {
		X509Certificate cert = (X509Certificate) certP;
		CertPathValidator validator = null;
		try {
			// Same steps as verifyCertOCSP, differing only in the constructor arguments.
			validator = new CertPathValidator( SSOConfig.getInstance().getHomeDir( "gpkiapi.conf" ),
					1, 
					2, true );
			// Receives null when no root certificate was loaded by init.
			validator.addTrustedRootCert( this.getX509Root() );
			validator.setMyCert( this.getX509Cert(), this.getPrivateKey());
			validator.validate(1, cert);
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}
	
	/**
	 * <pre>
	 * GPKI API를 이용하여 OCSP기반으로 certificate을 검증한다.
	 * </pre>
	 * @param certP com.gpki.gpkiapi.cert.X509Certificate 객체이다.
	 */
	@Override
	public void verifyCertOCSP( Object certP ) throws CryptoApiException {
		X509Certificate cert = (X509Certificate) certP;
		CertPathValidator validator = null;
		try {
			validator = new CertPathValidator( SSOConfig.getInstance().getHomeDir( "gpkiapi.conf" ),
					4, 
					4, 
					true );
			validator.addTrustedRootCert( this.getX509Root() );
			validator.setMyCert( this.getX509Cert(), this.getPrivateKey());
			validator.validate(1, cert);
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	@Override
	public String getEncryptMethod() {
		// Reports SEED as this implementation's encryption method name.
		return "SEED";
	}

	public X509Certificate loadCertificate( byte[] certbyte) throws CryptoApiException {
		try {
			return new X509Certificate( certbyte );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}
	
	/**
	 * Reads a certificate file from disk; a missing or malformed file is wrapped as
	 * CryptoApiException.
	 */
	public X509Certificate loadCertificate( String certPath ) throws CryptoApiException {
		try {
			return Disk.readCert( certPath );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}

	public PrivateKey loadPrivateKey( String path, String password ) throws CryptoApiException {
		try {
			return Disk.readPriKey( path, password );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}
	
	private X509Certificate getX509Root() {
		return this.x509RootCertificate;
	}
	
	private X509Certificate getX509Cert() {
		return this.x509Certificate;
	}

	private PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	/**
	 * Exposes a GPKI exception through ExceptionAdaptor, with code 0 and message null when the
	 * text lacks the expected markers.
	 */
	private static class GpkiExceptionAdaptor implements ExceptionAdaptor {
		private final static String ERRCODE = "ErrCode=";
		private final static String ERRMSG = "ErrMsg=";
		private String message = null;
		private int code = 0;
		private GpkiApiException ex = null;

		public GpkiExceptionAdaptor( GpkiApiException e ) {
			this.parse( e );
		}

		public void parse( GpkiApiException e ) {
			e.printStackTrace();
			this.ex = e;
			String total = e.getMessage();
			// ErrMsg= is searched only after ErrCode=. For "... ErrCode=1234 ErrMsg=bad", the code
			// is the text between the two markers minus one separator character, giving 1234, and
			// the message is "bad".
			int codeIdx = total.indexOf( ERRCODE );
			int msgIdx = total.indexOf( ERRMSG, codeIdx );

			// A missing marker leaves the defaults; a non-numeric code would throw
			// NumberFormatException from the constructor.
			if ( codeIdx < 0 || msgIdx < 0 ) return;
			code = Integer.parseInt( total.substring( codeIdx + ERRCODE.length(), msgIdx - 1 ) );
			message = total.substring( msgIdx + ERRMSG.length() );
		}

		public int getErrCode() {
			return code;
		}

		public String getErrMsg() {
			return message;
		}

		public Exception getCause() {
			return this.ex;
		}
	}

	/**
	 * Verifies the signed data and validates signer 0 through verifyCert. It returns the message
	 * Base64-encoded, and output (if given) receives the Base64 message and certificate plus the
	 * policy and subject DN.
	 */
	@Override
	protected String procSignedData(byte[] input, Map output)
			throws CryptoApiException {
		try {
			SignedData signedData = new SignedData();
			signedData.verify( input );
			X509Certificate cert = signedData.getSignerCert( 0 );
			if ( cert == null )
				throw new CryptoApiException( ZenritixStatus.DSAPI_E_COMM_ERR_VERIFY_SIGN_DATA, "SignedData형식의 데이터에서 인증서를 얻을 수 없습니다." );

			verifyCert( cert );
			if ( output != null ) {
				output.put( "message", encode64( signedData.getMessage() ) );
				output.put( "cert", encode64( cert.getCert() ) );
				output.put( "policy", cert.getCertPolicy() );
				output.put( "dn", cert.getSubjectDN() );
			}
			return encode64( signedData.getMessage() );
		} catch (GpkiApiException e) {
			throw new CryptoApiException( new GpkiExceptionAdaptor( e ) );
		}
	}
}
