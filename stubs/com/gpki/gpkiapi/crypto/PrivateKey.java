/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.crypto;

/**
 * RSA private key, as read by Disk.
 */
public class PrivateKey {
	private java.security.PrivateKey key;

	public PrivateKey(java.security.PrivateKey key) {
		this.key = key;
	}

	public java.security.PrivateKey getJceKey() {
		return key;
	}
}
