/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;
import com.soltato.standin.Standin;

/**
 * Random bytes from SecureRandom.
 */
public class Random {
	public byte[] generateRandom(int size) throws GpkiApiException {
		return Standin.random(size);
	}
}
