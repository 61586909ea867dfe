/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.storage;

import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.crypto.PrivateKey;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * Certificate and key files: X.509 (DER or PEM) and password-protected PKCS#8 (DER or PEM).
 */
public class Disk {
	public static X509Certificate readCert(String path) throws GpkiApiException {
		try {
			return new X509Certificate(Standin.readCert(path));
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}

	public static PrivateKey readPriKey(String path, String password) throws GpkiApiException {
		try {
			return new PrivateKey(Standin.readPriKey(path, password));
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}
}
