/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.Standin;

/**
 * Random bytes from SecureRandom.
 */
public class Random {
	public byte[] generateRandom(int size) throws DSToolkitException {
		return Standin.random(size);
	}
}
