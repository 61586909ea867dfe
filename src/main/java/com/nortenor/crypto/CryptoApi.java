/*
 * Declares the cryptographic service that the single-sign-on code depends on. It covers setup from
 * a credential or from certificate and key files, symmetric encryption with a caller-supplied key,
 * IV and algorithm names, and digests. It also covers public and private key operations,
 * certificate checks, SAML assertion encryption and XML signing, and raw signature creation and
 * checking. CryptoApiFactory creates implementations by class name, then calls setCryptoName and
 * init with the site credential before handing one out.
 */
package com.nortenor.crypto;

import com.nortenor.exception.CryptoApiException;
import com.nortenor.exception.SSOException;

import java.util.Map;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.SignableXMLObject;

public interface CryptoApi
{	
	public String getCryptoName();

	/**
	 * CryptoApiFactory passes the configured crypto.type value here; for a custom implementation
	 * this is the type string, not the class name.
	 */
	public void setCryptoName(String name);

	/**
	 * CryptoApiFactory calls this with the credential stored for the configured site name, right
	 * after setCryptoName.
	 */
	public void init(org.opensaml.xml.security.credential.Credential credential) 
			throws CryptoApiException;

	/**
	 * Alternative setup from files instead of a credential: the root certificate (may be null), the
	 * certificate, and the private key with its password.
	 */
	public void init(String rootCertPath
			, String certPath, String certKeyPath, String certKeyPW)
			throws CryptoApiException;

	public SSOSecretKey generateSecretKey(String algorithm)
			throws CryptoApiException;

	public byte[] encrypt(byte[] key
			, byte[] iv, byte[] input, String cryptoAlgorithm, String cipherAlgorithm)
			throws CryptoApiException;

	public byte[] decrypt(byte[] key, byte[] iv
			, byte[] input, String cryptoAlgorithm, String cipherAlgorithm)
			throws CryptoApiException;

	public byte[] digest(byte[] value, String digestAlgorithm)
			throws CryptoApiException ;

	public byte[] encryptPrivateKey(byte[] value)
			throws CryptoApiException;

	public byte[] decryptPrivateKey(byte[] value)
			throws CryptoApiException;

	public byte[] encryptPublicKey(String certStr, 
			byte[] input) throws CryptoApiException;

	public byte[] decryptPublicKey(String certStr, 
			byte[] input) throws CryptoApiException;

	public String encryptPublicKey(Credential credential
			, String input) throws CryptoApiException;

	public String decryptPrivateKey(String encPK) throws CryptoApiException;

	public byte[] getRandom(int len) throws CryptoApiException;

	public void verifyCert(byte[]cert)  throws CryptoApiException;

	public void verifyVid(byte[] cert, byte[] random, String ssn)
		throws CryptoApiException;	

	public String verifySignature(String signedData, Map certificationInfoMap)
		throws CryptoApiException; 	


	public EncryptedAssertion getEncryptedAssertion(Credential normalCredential
			, Assertion assertion) throws SSOException;

	public Assertion getDecryptAssertion(EncryptedAssertion encAssertion) throws SSOException;

	public void generateSignedXMLObject(SignableXMLObject xmlObject) 
			throws SSOException;

	public boolean verifySignature(SignableXMLObject signedXMLObject)
			throws SSOException;

	public String encrypt(String plainText)  throws CryptoApiException ;

	public byte[] decrypt(String cipherText)  throws CryptoApiException ;

	/**
	 * Returns nothing, so a mismatch can only be reported by throwing CryptoApiException;
	 * CryptoApiFactory.checkLicense treats a normal return as a verified license.
	 */
	public void verify(byte[] publicKey, byte[] signature, byte[] message) 
		throws CryptoApiException ;

	public byte[] signature( byte[] keyBytes, byte[] contents) 
		throws CryptoApiException ;



}
