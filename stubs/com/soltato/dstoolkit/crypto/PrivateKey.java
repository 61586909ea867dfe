/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * RSA private key from its PKCS#8 DER.
 */
public class PrivateKey {
	private java.security.PrivateKey key;

	public PrivateKey(String alg, String hash, byte[] keyBytes) throws DSToolkitException {
		try {
			key = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
		} catch (Exception e) {
			throw new DSToolkitException(2002, e);
		}
	}

	public java.security.PrivateKey getJceKey() {
		return key;
	}
}
