/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * RSA private key from its PKCS#8 DER.
 */
public class PrivateKey {
	private java.security.PrivateKey key;

	public PrivateKey(String alg, String hash, byte[] keyBytes) throws DSToolkitException {
		try {
			key = (java.security.PrivateKey) Standin.key(alg, keyBytes, false);
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}

	public java.security.PrivateKey getJceKey() {
		return key;
	}
}
