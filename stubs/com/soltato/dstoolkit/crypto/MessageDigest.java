/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * JCE message digest; "SHA1" names SHA-1.
 */
public class MessageDigest {
	private java.security.MessageDigest md;

	private MessageDigest(java.security.MessageDigest md) {
		this.md = md;
	}

	public static MessageDigest getInstance(String alg) throws DSToolkitException {
		try {
			return new MessageDigest(Standin.digest(alg));
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}

	public byte[] digest(byte[] input) throws DSToolkitException {
		return md.digest(input);
	}
}
