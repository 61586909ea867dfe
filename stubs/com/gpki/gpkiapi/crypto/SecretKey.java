/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

/**
 * Symmetric key with its IV.
 */
public class SecretKey {
	private String alg;
	private byte[] key;
	private byte[] iv;

	public SecretKey(String alg, byte[] key, byte[] iv) {
		this.alg = alg;
		this.key = key;
		this.iv = iv;
	}

	public String getKeyAlg() {
		return alg;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getIv() {
		return iv;
	}
}
