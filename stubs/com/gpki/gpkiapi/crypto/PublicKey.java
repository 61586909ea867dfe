/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import com.gpki.gpkiapi.exception.GpkiApiException;

/**
 * RSA public key from its X.509 SubjectPublicKeyInfo DER.
 */
public class PublicKey {
	private java.security.PublicKey key;

	public PublicKey(byte[] keyBytes) throws GpkiApiException {
		try {
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
		} catch (Exception e) {
			throw new GpkiApiException(2002, e);
		}
	}

	public java.security.PublicKey getJceKey() {
		return key;
	}
}
