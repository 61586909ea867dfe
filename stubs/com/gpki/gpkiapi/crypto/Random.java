/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

import java.security.SecureRandom;

import com.gpki.gpkiapi.exception.GpkiApiException;

/**
 * Random bytes from SecureRandom.
 */
public class Random {
	public byte[] generateRandom(int size) throws GpkiApiException {
		byte[] out = new byte[size];
		new SecureRandom().nextBytes(out);
		return out;
	}
}
