/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * RSA public key from its X.509 SubjectPublicKeyInfo DER; the length argument is not needed.
 */
public class PublicKey {
	private java.security.PublicKey key;

	public PublicKey(String alg, String keyLen, byte[] keyBytes) throws DSToolkitException {
		try {
			key = (java.security.PublicKey) Standin.key(alg, keyBytes, true);
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}

	public java.security.PublicKey getJceKey() {
		return key;
	}
}
