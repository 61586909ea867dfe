/*
 * Shared by the stand-ins for the JCAOS, DSToolkit and GPKI API crypto toolkits, which cannot be had.
 */
package com.soltato.standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * The crypto work (JCE and BouncyCastle) behind the two toolkits' classes; errors carry the toolkit code.
 */
public class Standin {
	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private static String jceName(String alg) {
		return "3DES".equalsIgnoreCase(alg) ? "DESede" : alg;
	}

	public static byte[] random(int size) {
		byte[] out = new byte[size];
		new SecureRandom().nextBytes(out);
		return out;
	}

	/**
	 * BouncyCastle cipher: "&lt;alg&gt;/CBC/PKCS5" for symmetric keys, "RSA" as PKCS#1 v1.5 with either key
	 * (private-key encrypt and public-key decrypt give raw signatures).
	 */
	public static Cipher cipher(String transformation) throws StandinException {
		String[] parts = transformation.split("/");
		String name = "RSA".equalsIgnoreCase(parts[0]) ? "RSA/NONE/PKCS1Padding" : jceName(parts[0]);
		if (parts.length == 3)
			name = name + "/" + parts[1] + "/" + (parts[2].endsWith("Padding") ? parts[2] : parts[2] + "Padding");
		try {
			return Cipher.getInstance(name, "BC");
		} catch (Exception e) {
			throw new StandinException(1001, e);
		}
	}

	/** Inits the cipher with a symmetric key and its IV. */
	public static void init(Cipher cipher, int mode, byte[] key, byte[] iv) throws StandinException {
		try {
			cipher.init(mode, new SecretKeySpec(key, cipher.getAlgorithm().split("/")[0]), new IvParameterSpec(iv));
		} catch (Exception e) {
			throw new StandinException(1002, e);
		}
	}

	public static void init(Cipher cipher, int mode, Key key) throws StandinException {
		try {
			cipher.init(mode, key);
		} catch (Exception e) {
			throw new StandinException(1002, e);
		}
	}

	public static byte[] doFinal(Cipher cipher, byte[] input) throws StandinException {
		try {
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new StandinException(1003, e);
		}
	}

	public static KeyGenerator keyGenerator(String alg) throws StandinException {
		try {
			return KeyGenerator.getInstance(jceName(alg), "BC");
		} catch (Exception e) {
			throw new StandinException(1001, e);
		}
	}

	/** A random IV for the algorithm: 16 bytes for SEED, else 8. */
	public static byte[] iv(String alg) {
		return random("SEED".equalsIgnoreCase(alg) ? 16 : 8);
	}

	/** JCE message digest; "SHA1" names SHA-1. */
	public static java.security.MessageDigest digest(String alg) throws StandinException {
		try {
			return java.security.MessageDigest.getInstance("SHA1".equalsIgnoreCase(alg) ? "SHA-1" : alg);
		} catch (Exception e) {
			throw new StandinException(1001, e);
		}
	}

	/** &lt;hash&gt;withRSA (PKCS#1 v1.5), ready to verify with a public key or to sign with a private one. */
	public static Signature signature(String hash, Key key) throws StandinException {
		Signature sig;
		try {
			sig = Signature.getInstance(hash.replace("-", "") + "withRSA");
		} catch (Exception e) {
			throw new StandinException(1001, e);
		}
		try {
			if (key instanceof PublicKey)
				sig.initVerify((PublicKey) key);
			else
				sig.initSign((PrivateKey) key);
		} catch (Exception e) {
			throw new StandinException(1002, e);
		}
		return sig;
	}

	/** Throws on a mismatch. */
	public static void verify(Signature sig, byte[] data, byte[] signature) throws StandinException {
		boolean ok;
		try {
			sig.update(data);
			ok = sig.verify(signature);
		} catch (Exception e) {
			throw new StandinException(3001, e);
		}
		if (!ok)
			throw new StandinException(3001, "signature does not match");
	}

	/** A public key from its X.509 SubjectPublicKeyInfo DER, or a private key from its PKCS#8 DER. */
	public static Key key(String alg, byte[] der, boolean isPublic) throws StandinException {
		try {
			KeyFactory factory = KeyFactory.getInstance(alg);
			return isPublic ? factory.generatePublic(new X509EncodedKeySpec(der)) : factory.generatePrivate(new PKCS8EncodedKeySpec(der));
		} catch (Exception e) {
			throw new StandinException(2002, e);
		}
	}

	/** The bytes of a certificate or key file. */
	public static byte[] readCert(String path) throws StandinException {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			throw new StandinException(2001, e);
		}
	}

	/** The key of a password-protected PKCS#8 file (DER or PEM). */
	public static PrivateKey readPriKey(String path, String password) throws StandinException {
		return decryptKey(readCert(path), password);
	}

	/** The key of a password-protected PKCS#8 key (DER or PEM). */
	public static PrivateKey decryptKey(byte[] data, String password) throws StandinException {
		try {
			String text = new String(data, StandardCharsets.US_ASCII);
			if (text.startsWith("-----BEGIN"))
				data = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
			return new JcaPEMKeyConverter().getPrivateKey(new PKCS8EncryptedPrivateKeyInfo(data).decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray())));
		} catch (Exception e) {
			throw new StandinException(2002, e);
		}
	}

	/**
	 * Checks every signer of a CMS SignedData (at least one) against its certificate in the data; returns the content and
	 * adds the signers' certificates (DER) and, if asked, their signer infos.
	 */
	public static byte[] verifySignedData(byte[] cms, List<byte[]> certs, List<SignerInformation> infos) throws StandinException {
		try {
			CMSSignedData signed = new CMSSignedData(cms);
			if (signed.getSignerInfos().size() == 0)
				throw new StandinException(4002, "no signer");
			for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
				Collection<X509CertificateHolder> matches = signed.getCertificates().getMatches(signer.getSID());
				if (matches.isEmpty())
					throw new StandinException(4002, "no certificate for the signer");
				X509CertificateHolder cert = matches.iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
					throw new StandinException(4003, "signature does not match");
				certs.add(cert.getEncoded());
				if (infos != null)
					infos.add(signer);
			}
			return (byte[]) signed.getSignedContent().getContent();
		} catch (StandinException e) {
			throw e;
		} catch (Exception e) {
			throw new StandinException(4001, e);
		}
	}

	/** The signer's signingTime attribute as a Date, or null. */
	public static Object signingTime(SignerInformation signer) {
		Attribute time = signer.getSignedAttributes() == null ? null : signer.getSignedAttributes().get(CMSAttributes.signingTime);
		return time == null ? null : Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate();
	}
}
