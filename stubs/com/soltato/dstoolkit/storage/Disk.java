/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.storage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * Certificate and key files: X.509 (DER or PEM) and password-protected PKCS#8 (DER or PEM).
 */
public class Disk {
	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public static X509Certificate readCert(String path) throws DSToolkitException {
		try {
			return new X509Certificate(Files.readAllBytes(Paths.get(path)));
		} catch (DSToolkitException e) {
			throw e;
		} catch (Exception e) {
			throw new DSToolkitException(2001, e);
		}
	}

	public static PrivateKey readPriKey(String path, String password) throws DSToolkitException {
		try {
			byte[] data = Files.readAllBytes(Paths.get(path));
			String text = new String(data, StandardCharsets.US_ASCII);
			if (text.startsWith("-----BEGIN"))
				data = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
			byte[] der = new PKCS8EncryptedPrivateKeyInfo(data).decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray())).getEncoded();
			return new PrivateKey("RSA", "SHA1", der);
		} catch (DSToolkitException e) {
			throw e;
		} catch (Exception e) {
			throw new DSToolkitException(2002, e);
		}
	}
}
