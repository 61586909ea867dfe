/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * RSA public key from its X.509 SubjectPublicKeyInfo DER; the length argument is not needed.
 */
public class PublicKey {
	private java.security.PublicKey key;

	public PublicKey(String alg, String keyLen, byte[] keyBytes) throws DSToolkitException {
		try {
			key = KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(keyBytes));
		} catch (Exception e) {
			throw new DSToolkitException(2002, e);
		}
	}

	public java.security.PublicKey getJceKey() {
		return key;
	}
}
