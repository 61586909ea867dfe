/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.cert;

import com.soltato.dstoolkit.crypto.PublicKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.StandinCert;
import com.soltato.standin.StandinException;

/**
 * X.509 certificate from its DER (or PEM).
 */
public class X509Certificate extends StandinCert {
	public X509Certificate(byte[] der) throws DSToolkitException {
		try {
			load(der);
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}

	public PublicKey getSubjectPublicKeyInfo() throws DSToolkitException {
		byte[] spki = getJceCert().getPublicKey().getEncoded();
		return new PublicKey(getJceCert().getPublicKey().getAlgorithm(), Integer.toString(spki.length), spki);
	}

	/**
	 * KISA VID check: the VID in the certificate must be h(h(SEQUENCE { ssn, random })).
	 */
	public void verifyVID(String ssn, byte[] random) throws DSToolkitException {
		try {
			checkVid(ssn, random);
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}

	/**
	 * The first certificate policy OID, or null.
	 */
	public Object getCertPolicy(boolean first) throws DSToolkitException {
		try {
			return policy();
		} catch (StandinException e) {
			throw new DSToolkitException(e.getCode(), e);
		}
	}
}
