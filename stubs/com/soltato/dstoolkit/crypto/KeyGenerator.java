/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * Makes a random symmetric key and IV (JCE key generator of BouncyCastle).
 */
public class KeyGenerator {
	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private String alg;
	private javax.crypto.KeyGenerator gen;

	private KeyGenerator(String alg, javax.crypto.KeyGenerator gen) {
		this.alg = alg;
		this.gen = gen;
	}

	public static KeyGenerator getInstance(String alg) throws DSToolkitException {
		try {
			return new KeyGenerator(alg, javax.crypto.KeyGenerator.getInstance(Cipher.jceName(alg), "BC"));
		} catch (Exception e) {
			throw new DSToolkitException(1001, e);
		}
	}

	public SecretKey generateKey() throws DSToolkitException {
		byte[] key = gen.generateKey().getEncoded();
		byte[] iv = new byte["SEED".equalsIgnoreCase(alg) ? 16 : 8];
		new SecureRandom().nextBytes(iv);
		return new SecretKey(alg, key, iv);
	}
}
