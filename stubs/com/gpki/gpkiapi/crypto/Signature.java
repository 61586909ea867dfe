/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;

/**
 * &lt;hash&gt;withRSA signature check (PKCS#1 v1.5); verify throws on a mismatch.
 */
public class Signature {
	private java.security.Signature sig;

	public void initVerify(PublicKey key, String hash) throws GpkiApiException {
		try {
			sig = java.security.Signature.getInstance(hash.replace("-", "") + "withRSA");
			sig.initVerify(key.getJceKey());
		} catch (Exception e) {
			throw new GpkiApiException(1002, e);
		}
	}

	public void verify(byte[] data, byte[] signature) throws GpkiApiException {
		boolean ok;
		try {
			sig.update(data);
			ok = sig.verify(signature);
		} catch (Exception e) {
			throw new GpkiApiException(3001, e);
		}
		if (!ok)
			throw new GpkiApiException(3001, "signature does not match");
	}
}
