/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;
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

	public static KeyGenerator getInstance(String alg) throws DSToolkitException {
		try {
			return new KeyGenerator(alg, Standin.keyGenerator(alg));
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}

	public SecretKey generateKey() throws DSToolkitException {
		return new SecretKey(alg, gen.generateKey().getEncoded(), Standin.iv(alg));
	}
}
