/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;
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

	public static MessageDigest getInstance(String alg) throws GpkiApiException {
		try {
			return new MessageDigest(Standin.digest(alg));
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}

	public byte[] digest(byte[] input) throws GpkiApiException {
		return md.digest(input);
	}
}
