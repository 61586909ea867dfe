/*
 * Provides the cryptographic operations of an SSO layer: symmetric ciphers through BouncyCastle,
 * hashing, RSA with the site's key or with a certificate's key, signing, verifying, encrypting and
 * decrypting SAML objects through OpenSAML, and checking CMS SignedData. Signing, private-key RSA
 * and assertion decryption all use the shared `credential` field. Signature checks instead look up
 * the issuer's credential in CredentialRepository. The static block registers BouncyCastle before
 * any cipher or CMS call asks for it by name.
 */
package com.nortenor.crypto.api;

import com.nortenor.crypto.CryptoApi;
import com.nortenor.crypto.CryptoStore;
import com.nortenor.crypto.SSOSecretKey;
import com.nortenor.exception.CryptoApiException;
import com.nortenor.exception.SSOException;
import com.nortenor.metadata.CredentialRepository;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.apache.xml.security.algorithms.JCEMapper;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.xml.encryption.ChainingEncryptedKeyResolver;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.encryption.EncryptionException;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.encryption.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.validation.ValidationException;

public class DefaultCryptoApi extends CryptoStore implements CryptoApi {

	private static final Logger logger = Logger.getLogger(DefaultCryptoApi.class);

	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

	static {
		// Registers the provider once per JVM; the null check avoids adding a second instance when
		// another class has already registered it. Without it, `getInstance(..., BC)` fails with
		// NoSuchProviderException.
		if (Security.getProvider(BC) == null) Security.addProvider(new BouncyCastleProvider());
	}

	public void init(String rootCertPath, String certPath, String certKeyPath, String certKeyPW) throws CryptoApiException {
		
	}

	public SSOSecretKey generateSecretKey(String algorithm) throws CryptoApiException {
		
		return null;
	}

	public byte[] encrypt(byte[] key, byte[] iv, byte[] input, String cryptoAlgorithm, String cipherAlgorithm) throws CryptoApiException {
		
		return symmetric(Cipher.ENCRYPT_MODE, key, iv, input, cryptoAlgorithm, cipherAlgorithm);
	}

	public byte[] decrypt(byte[] key, byte[] iv, byte[] input, String cryptoAlgorithm, String cipherAlgorithm) throws CryptoApiException {
		
		return symmetric(Cipher.DECRYPT_MODE, key, iv, input, cryptoAlgorithm, cipherAlgorithm);
	}

	/**
	 * cipherAlgorithm as the callers name it (SEED/CBC/PKCS5), through BouncyCastle.
	 */
	private static byte[] symmetric(int mode, byte[] key, byte[] iv, byte[] input, String cryptoAlgorithm, String cipherAlgorithm) throws CryptoApiException {
		try {
			// cipherAlgorithm must stop right before "Padding", so "SEED/CBC/PKCS5" becomes
			// "SEED/CBC/PKCS5Padding". Any failure is wrapped in CryptoApiException, including an
			// unknown algorithm, a wrong key or IV length, or bad padding on decrypt.
			Cipher cipher = Cipher.getInstance(cipherAlgorithm + "Padding", BC);
			// The key bytes are used as they are, and cryptoAlgorithm names the key type. The IV
			// must match the block size, for example 16 bytes for SEED.
			cipher.init(mode, new SecretKeySpec(key, cryptoAlgorithm), new IvParameterSpec(iv));
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	public byte[] digest(byte[] input, String hashAlgorithm) throws CryptoApiException {
		
		try {
			// Creates a new MessageDigest on each call, so no digest state is shared between
			// threads. An unknown name arrives wrapped as CryptoApiException.
			return MessageDigest.getInstance(hashAlgorithm).digest(input);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	/**
	 * RSA with the site's private key.
	 */
	public byte[] encryptPrivateKey(byte[] input) throws CryptoApiException {
		
		// credential must be a BasicX509Credential holding a private key. Otherwise the cast
		// throws ClassCastException here, outside rsa's try, so it is not wrapped.
		return rsa(Cipher.ENCRYPT_MODE, ((BasicX509Credential) credential).getPrivateKey(), input);
	}

	public byte[] decryptPrivateKey(byte[] input) throws CryptoApiException {
		
		return rsa(Cipher.DECRYPT_MODE, ((BasicX509Credential) credential).getPrivateKey(), input);
	}

	/**
	 * RSA with the public key of the certificate (Base64 DER).
	 */
	public byte[] encryptPublicKey(String certStr, byte[] input) throws CryptoApiException {
		
		// Certificate parse errors arrive already wrapped by toCertificate.
		return rsa(Cipher.ENCRYPT_MODE, toCertificate(certStr).getPublicKey(), input);
	}

	private static byte[] rsa(int mode, Key key, byte[] input) throws CryptoApiException {
		try {
			// Uses the default provider with PKCS#1 v1.5 padding. For encryption, input may be at
			// most the key size in bytes minus 11, for example 245 bytes for a 2048-bit key.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	private static X509Certificate toCertificate(String certStr) throws CryptoApiException {
		try {
			// certStr must be Base64 of a DER or PEM certificate. Only CertificateException is
			// wrapped; errors from decode64 pass through unchanged.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decode64(certStr)));
		} catch (CertificateException e) {
			throw new CryptoApiException(e);
		}
	}

	public byte[] generateEnvelopedData(byte[] certBytes, byte[] input, String cryptoAlgorithm) throws CryptoApiException {
		
		return new byte[0];
	}

	public byte[] processEnvelopedData(byte[] input, String cryptoAlgorithm) throws CryptoApiException {
		
		return new byte[0];
	}

	public byte[] generateSignedData(byte[] input) throws CryptoApiException {
		
		return new byte[0];
	}

	public byte[] processSignedData(byte[] input, Map map) throws CryptoApiException {
		
		return new byte[0];
	}

	public byte[] getRandom(int size) throws CryptoApiException {
		
		// A size of zero returns an empty array; a negative size throws
		// NegativeArraySizeException.
		byte[] random = new byte[size];
		new SecureRandom().nextBytes(random);
		return random;
	}

	public void verifyCert(byte[] certBytes) throws CryptoApiException {
		
	}

	public void verifyVid(byte[] certBytes, byte[] random, String ssn) throws CryptoApiException {
		
	}

	public byte[] decryptPublicKey(String certStr, byte[] input) throws CryptoApiException {
		
		// Recovers data encrypted with the matching private key, such as the peer's output of
		// encryptPrivateKey.
		return rsa(Cipher.DECRYPT_MODE, toCertificate(certStr).getPublicKey(), input);
	}

	@Override
	public void verifyCertIVS(Object cert) throws CryptoApiException {
		
	}

	@Override
	public void verifyCertCRL(Object cert) throws CryptoApiException {
		
	}

	@Override
	public void verifyCertOCSP(Object cert) throws CryptoApiException {
		
	}

	@Override
	public void generateSignedXMLObject(SignableXMLObject xmlObject) throws SSOException{
		
		Signature signature = new SignatureBuilder().buildObject();
		signature.setSigningCredential(credential);
        // Selects RSA-SHA1 for the signature value and exclusive canonicalization for the signed
        // XML.
        signature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
        KeyInfoGenerator kiGenerator = SecurityHelper.getKeyInfoGenerator(credential,
                null, null);
        try {
			// Embeds KeyInfo built from the signing credential so the receiver can see which key
			// signed.
			KeyInfo keyInfo = kiGenerator.generate(credential);
			signature.setKeyInfo(keyInfo);
			// The Signature must be attached before marshalling, so its element is part of the DOM
			// that Signer later fills in.
			xmlObject.setSignature(signature);
			// the object must be marshalled before it can be signed
			MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();			
			Marshaller marshaller = marshallerFactory.getMarshaller(xmlObject);
			marshaller.marshall(xmlObject);
			// Computes the signature over the marshalled DOM. Calling it before marshall fails
			// because there is no DOM to sign.
			Signer.signObject(signature);
	        
		} catch (Exception e) {
			e.printStackTrace();

			throw new SSOException(e);
		}
	}
	
	@Override
	public boolean verifySignature(SignableXMLObject xmlObject) throws SSOException{

		String issuerValue;
		
		// Only assertions and requests carry an issuer used to find the verifying key. Other types
		// return false without an exception, and a missing Issuer throws NullPointerException.
		if (xmlObject instanceof Assertion) {
			
			issuerValue = ((Assertion) xmlObject).getIssuer().getValue();
		} else if (xmlObject instanceof RequestAbstractType) {
			
			issuerValue = ((RequestAbstractType) xmlObject).getIssuer().getValue();	
		} else {
			
			logger.error("xmlObject is not verifiable");
			return false;
		}
		
		// This local variable hides the shared field, so the signer's key is the one registered
		// for the issuer value, never the site's own credential.
		BasicX509Credential credential = (BasicX509Credential) CredentialRepository.getCredential(issuerValue);
		
		if (!checkSignCredential(credential, xmlObject)) return false;
		
       	// Checks only the cryptographic value against the issuer's key; the signature profile is
       	// not checked here.
       	SignatureValidator signatureValidator = new SignatureValidator(credential);
       	
       	Signature signature = xmlObject.getSignature();
       	
		boolean isVerified = true;
       	try {
			
       		// A ValidationException becomes false, while runtime exceptions propagate to the
       		// caller.
       		signatureValidator.validate(signature);
		} catch (ValidationException ve) {
			ve.printStackTrace();
			isVerified = false;
		}
		
		return isVerified;
	}
	
	public void verify(byte[] keyBytes, byte[] signature, byte[] contents) throws CryptoApiException {
		
		try {
			KeyFactory     keyFactory    = KeyFactory.getInstance("RSA");
			// keyBytes must be an X.509 SubjectPublicKeyInfo DER encoding of an RSA key.
			X509EncodedKeySpec pubKeySpec= new X509EncodedKeySpec(keyBytes);

			PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
		
			java.security.Signature rsaSignature = java.security.Signature.getInstance("SHA1withRSA");
			rsaSignature.initVerify(publicKey);
			rsaSignature.update(contents);
			
			boolean isValid = rsaSignature.verify(signature);

			// This SSOException is caught just below and wrapped. Callers therefore receive
			// CryptoApiException both for a bad signature and for bad input.
			if (isValid == false) throw new SSOException("Invalid License signature");
			
		} catch (Exception e) {
			
			throw new CryptoApiException(e);
		}
	}

	public byte[] signature(byte[] keyBytes, byte[] contents) throws CryptoApiException {
		
		return new byte[0];
	}

	/**
	 * Builds a fresh symmetric key for an XML Encryption algorithm URI. JCEMapper maps the URI to
	 * a JCE name and bit length, for example tripledes-cbc to "DESede" with 192 bits. It returns
	 * null when the algorithm or provider is unknown.
	 */
	private static Credential generateSecretKey(String provider, String algoURI) {
		
		BasicCredential symmetricCredential = new BasicCredential();
		
		String jceAlgorithmName = JCEMapper.getJCEKeyAlgorithmFromURI(algoURI);
		int keyLength = JCEMapper.getKeyLengthFromURI(algoURI);
		KeyGenerator keyGenerator;
		try {
			if (provider != null) {
				keyGenerator = KeyGenerator.getInstance(jceAlgorithmName, provider);
			} else {
				keyGenerator = KeyGenerator.getInstance(jceAlgorithmName);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			return null;
		}
		keyGenerator.init(keyLength);
		SecretKey key = keyGenerator.generateKey();
		symmetricCredential.setSecretKey(key);
		
		return symmetricCredential;
	}
	
	@Override
	public EncryptedAssertion getEncryptedAssertion(Credential credential, Assertion assertion) throws SSOException {
	
		String algo = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		// A new content key is made per call, so no two assertions share one.
		Credential symmetricCredential = generateSecretKey(null, algo);
		
        EncryptionParameters encParams = new EncryptionParameters();
        encParams.setAlgorithm(algo);
        encParams.setEncryptionCredential(symmetricCredential);
        KeyEncryptionParameters kek = new KeyEncryptionParameters();
        // Wraps the 3DES content key with RSA-OAEP. The credential argument must carry the
        // recipient's public key.
        kek.setAlgorithm("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
        kek.setEncryptionCredential(credential);

        Encrypter encrypter = new Encrypter(encParams, kek);
        // INLINE puts the EncryptedKey inside EncryptedData's KeyInfo, which the
        // InlineEncryptedKeyResolver in getDecryptAssertion finds first.
        encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
        
        try {
			return encrypter.encrypt(assertion);
		} catch (EncryptionException e) {
			logger.error("encryption failed", e);
			throw new SSOException(e);
		}
	}

	@Override
	public Assertion getDecryptAssertion(EncryptedAssertion encryptedAssertion) throws SSOException{
		
		// Only the shared credential can unwrap the content key; an EncryptedKey made for any
		// other key fails to decrypt.
		KeyInfoCredentialResolver resolver = new StaticKeyInfoCredentialResolver(credential);
		// Resolvers are tried in order: an inline EncryptedKey, an EncryptedKey beside the
		// EncryptedData in the EncryptedAssertion, then one reached through a RetrievalMethod
		// reference.
		ChainingEncryptedKeyResolver encryptedKeyResolver = new ChainingEncryptedKeyResolver();
		encryptedKeyResolver.getResolverChain().add(new InlineEncryptedKeyResolver());
		encryptedKeyResolver.getResolverChain().add(new EncryptedElementTypeEncryptedKeyResolver());
		encryptedKeyResolver.getResolverChain().add(new SimpleRetrievalMethodEncryptedKeyResolver());

		// With no data-key resolver, the content key can only come from unwrapping a resolved
		// EncryptedKey.
		Decrypter decrypter = new Decrypter(null, resolver, encryptedKeyResolver);
		// the assertion's own document, so that its signature reference (#ID) resolves
		decrypter.setRootInNewDocument(true);
		try {
			return decrypter.decrypt(encryptedAssertion);
		} catch (DecryptionException e) {
			throw new SSOException(e);
		}
	}

	@Override
	public String getEncryptMethod() {
		
		return null;
	}

	@Override
	protected String procSignedData(byte[] input, Map output) throws CryptoApiException {
		
		try {
			CMSSignedData signedData = new CMSSignedData(input);
			// Only the first signer is checked. A message with no signers throws
			// NoSuchElementException, which is wrapped below.
			SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
			// The signer's certificate must be embedded in the SignedData and match the signer ID.
			X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
			// Verifies the signer's signature with the embedded certificate's public key through
			// BouncyCastle.
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder)))
				throw new CryptoApiException("SignedData signature is wrong");
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
			// Passes the certificate to the verifyCert overload that accepts an X509Certificate
			// before its content is trusted.
			verifyCert(cert);

			// Assumes encapsulated content stored as bytes. Detached data has no signed content,
			// and the resulting NullPointerException is wrapped.
			byte[] message = (byte[]) signedData.getSignedContent().getContent();
			if (output != null) {
				output.put("message", encode64(message));
				// getName() returns the subject DN in RFC 2253 form, for example "CN=a,O=b".
				output.put("dn", cert.getSubjectX500Principal().getName());
			}
			return encode64(message);
		} catch (CryptoApiException e) {
			// Rethrown as is so the signature-mismatch error is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new CryptoApiException(e);
		}
	}

	public static void main(String args[]) {

	}
}
