/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * &lt;hash&gt;withRSA signature check (PKCS#1 v1.5); verify throws on a mismatch.
 */
public class Signature {
	private java.security.Signature sig;

	public void initVerify(PublicKey key, String hash) throws GpkiApiException {
		try {
			sig = Standin.signature(hash, key.getJceKey());
		} catch (StandinException e) {
			throw new GpkiApiException(1002, e);
		}
	}

	public void verify(byte[] data, byte[] signature) throws GpkiApiException {
		try {
			Standin.verify(sig, data, signature);
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}
}
