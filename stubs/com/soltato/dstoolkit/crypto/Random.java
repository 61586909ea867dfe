/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import java.security.SecureRandom;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * Random bytes from SecureRandom.
 */
public class Random {
	public byte[] generateRandom(int size) throws DSToolkitException {
		byte[] out = new byte[size];
		new SecureRandom().nextBytes(out);
		return out;
	}
}
