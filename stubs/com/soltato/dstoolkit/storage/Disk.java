/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.storage;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.Standin;
import com.soltato.standin.StandinException;

/**
 * Certificate and key files: X.509 (DER or PEM) and password-protected PKCS#8 (DER or PEM).
 */
public class Disk {
	public static X509Certificate readCert(String path) throws DSToolkitException {
		try {
			return new X509Certificate(Standin.readCert(path));
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}

	public static PrivateKey readPriKey(String path, String password) throws DSToolkitException {
		try {
			return new PrivateKey("RSA", "SHA1", Standin.readPriKey(path, password).getEncoded());
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}
}
