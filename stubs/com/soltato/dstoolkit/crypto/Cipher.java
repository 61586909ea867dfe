/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import java.security.Key;
import java.security.Security;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * Cipher on BouncyCastle: "&lt;alg&gt;/CBC/PKCS5" for symmetric keys, "RSA" as PKCS#1 v1.5 with either key
 * (private-key encrypt and public-key decrypt give raw signatures). Mode 1 encrypts, 2 decrypts.
 */
public class Cipher {
	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private javax.crypto.Cipher cipher;

	private Cipher(javax.crypto.Cipher cipher) {
		this.cipher = cipher;
	}

	static String jceName(String alg) {
		return "3DES".equalsIgnoreCase(alg) ? "DESede" : alg;
	}

	public static Cipher getInstance(String transformation) throws DSToolkitException {
		String[] parts = transformation.split("/");
		String name = "RSA".equalsIgnoreCase(parts[0]) ? "RSA/NONE/PKCS1Padding" : jceName(parts[0]);
		if (parts.length == 3)
			name = name + "/" + parts[1] + "/" + (parts[2].endsWith("Padding") ? parts[2] : parts[2] + "Padding");
		try {
			return new Cipher(javax.crypto.Cipher.getInstance(name, "BC"));
		} catch (Exception e) {
			throw new DSToolkitException(1001, e);
		}
	}

	public void init(int mode, SecretKey key) throws DSToolkitException {
		try {
			String alg = cipher.getAlgorithm().split("/")[0];
			cipher.init(mode, new SecretKeySpec(key.getKey(), alg), new IvParameterSpec(key.getIv()));
		} catch (Exception e) {
			throw new DSToolkitException(1002, e);
		}
	}

	public void init(int mode, PrivateKey key) throws DSToolkitException {
		init(mode, key.getJceKey());
	}

	public void init(int mode, PublicKey key) throws DSToolkitException {
		init(mode, key.getJceKey());
	}

	private void init(int mode, Key key) throws DSToolkitException {
		try {
			cipher.init(mode, key);
		} catch (Exception e) {
			throw new DSToolkitException(1002, e);
		}
	}

	public byte[] doFinal(byte[] input) throws DSToolkitException {
		try {
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new DSToolkitException(1003, e);
		}
	}
}
