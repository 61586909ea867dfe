/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * RSA public key from its X.509 SubjectPublicKeyInfo DER.
 */
public class PublicKey {
	private java.security.PublicKey key;

	public PublicKey(byte[] keyBytes) throws GpkiApiException {
		try {
			key = (java.security.PublicKey) Standin.key("RSA", keyBytes, true);
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}

	public java.security.PublicKey getJceKey() {
		return key;
	}
}
