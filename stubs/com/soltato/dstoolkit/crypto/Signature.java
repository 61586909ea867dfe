/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import java.security.Key;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * &lt;hash&gt;withRSA signature (PKCS#1 v1.5); verify throws on a mismatch.
 */
public class Signature {
	private java.security.Signature sig;

	public void initVerify(PublicKey key, String hash) throws DSToolkitException {
		init(hash, key.getJceKey());
	}

	public void verify(byte[] data, byte[] signature) throws DSToolkitException {
		try {
			Standin.verify(sig, data, signature);
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}

	public void initSign(PrivateKey key, String hash) throws DSToolkitException {
		init(hash, key.getJceKey());
	}

	private void init(String hash, Key key) throws DSToolkitException {
		try {
			sig = Standin.signature(hash, key);
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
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
