/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * &lt;hash&gt;withRSA signature (PKCS#1 v1.5); verify throws on a mismatch.
 */
public class Signature {
	private java.security.Signature sig;

	private static java.security.Signature jce(String hash) throws DSToolkitException {
		try {
			return java.security.Signature.getInstance(hash.replace("-", "") + "withRSA");
		} catch (Exception e) {
			throw new DSToolkitException(1001, e);
		}
	}

	public void initVerify(PublicKey key, String hash) throws DSToolkitException {
		sig = jce(hash);
		try {
			sig.initVerify(key.getJceKey());
		} catch (Exception e) {
			throw new DSToolkitException(1002, e);
		}
	}

	public void verify(byte[] data, byte[] signature) throws DSToolkitException {
		boolean ok;
		try {
			sig.update(data);
			ok = sig.verify(signature);
		} catch (Exception e) {
			throw new DSToolkitException(3001, e);
		}
		if (!ok)
			throw new DSToolkitException(3001, "signature does not match");
	}

	public void initSign(PrivateKey key, String hash) throws DSToolkitException {
		sig = jce(hash);
		try {
			sig.initSign(key.getJceKey());
		} catch (Exception e) {
			throw new DSToolkitException(1002, e);
		}
	}

	public byte[] sign(byte[] data) throws DSToolkitException {
		try {
			sig.update(data);
			return sig.sign();
		} catch (Exception e) {
			throw new DSToolkitException(3002, e);
		}
	}
}
