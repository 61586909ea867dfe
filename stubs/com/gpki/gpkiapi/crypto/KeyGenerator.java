/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * Makes a random symmetric key and IV (JCE key generator of BouncyCastle).
 */
public class KeyGenerator {
	private String alg;
	private javax.crypto.KeyGenerator gen;

	private KeyGenerator(String alg, javax.crypto.KeyGenerator gen) {
		this.alg = alg;
		this.gen = gen;
	}

	public static KeyGenerator getInstance(String alg) throws GpkiApiException {
		try {
			return new KeyGenerator(alg, Standin.keyGenerator(alg));
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}

	public SecretKey generateKey() throws GpkiApiException {
		return new SecretKey(alg, gen.generateKey().getEncoded(), Standin.iv(alg));
	}
}
