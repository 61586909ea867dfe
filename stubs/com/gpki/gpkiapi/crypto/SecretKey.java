/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

/**
 * Symmetric key with its IV, as the DSToolkit stand-in's.
 */
public class SecretKey extends com.soltato.dstoolkit.crypto.SecretKey {
	public SecretKey(String alg, byte[] key, byte[] iv) {
		super(alg, key, iv);
	}
}
