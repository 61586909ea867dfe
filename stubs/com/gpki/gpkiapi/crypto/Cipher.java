/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

import java.security.Key;

import com.gpki.gpkiapi.exception.GpkiApiException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * Cipher of the shared stand-in: "&lt;alg&gt;/CBC/PKCS5" for symmetric keys, "RSA" as PKCS#1 v1.5 with
 * either key. Mode 1 encrypts, 2 decrypts.
 */
public class Cipher {
	private javax.crypto.Cipher cipher;

	private Cipher(javax.crypto.Cipher cipher) {
		this.cipher = cipher;
	}

	public static Cipher getInstance(String transformation) throws GpkiApiException {
		try {
			return new Cipher(Standin.cipher(transformation));
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}

	public void init(int mode, SecretKey key) throws GpkiApiException {
		try {
			Standin.init(cipher, mode, key.getKey(), key.getIv());
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}

	public void init(int mode, PrivateKey key) throws GpkiApiException {
		init(mode, key.getJceKey());
	}

	public void init(int mode, PublicKey key) throws GpkiApiException {
		init(mode, key.getJceKey());
	}

	private void init(int mode, Key key) throws GpkiApiException {
		try {
			Standin.init(cipher, mode, key);
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}

	public byte[] doFinal(byte[] input) throws GpkiApiException {
		try {
			return Standin.doFinal(cipher, input);
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}
}
