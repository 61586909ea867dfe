/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.storage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.exception.GpkiApiException;

/**
 * Certificate and key files: X.509 (DER or PEM) and password-protected PKCS#8 (DER or PEM).
 */
public class Disk {
	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public static X509Certificate readCert(String path) throws GpkiApiException {
		try {
			return new X509Certificate(Files.readAllBytes(Paths.get(path)));
		} catch (GpkiApiException e) {
			throw e;
		} catch (Exception e) {
			throw new GpkiApiException(2001, e);
		}
	}

	public static PrivateKey readPriKey(String path, String password) throws GpkiApiException {
		try {
			byte[] data = Files.readAllBytes(Paths.get(path));
			String text = new String(data, StandardCharsets.US_ASCII);
			if (text.startsWith("-----BEGIN"))
				data = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
			PrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(data).decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray()));
			return new PrivateKey(new JcaPEMKeyConverter().getPrivateKey(info));
		} catch (Exception e) {
			throw new GpkiApiException(2002, e);
		}
	}
}
