/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.cert;

import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.soltato.standin.StandinCert;
import com.soltato.standin.StandinException;

/**
 * X.509 certificate from its DER (or PEM).
 */
public class X509Certificate extends StandinCert {
	public X509Certificate(byte[] der) throws GpkiApiException {
		try {
			load(der);
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}

	public PublicKey getSubjectPublicKeyInfo() throws GpkiApiException {
		return new PublicKey(getJceCert().getPublicKey().getEncoded());
	}

	/**
	 * KISA VID check: the VID in the certificate must be h(h(SEQUENCE { ssn, random })).
	 */
	public void verifyVID(String ssn, byte[] random) throws GpkiApiException {
		try {
			checkVid(ssn, random);
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}

	/**
	 * The first certificate policy OID, or null.
	 */
	public Object getCertPolicy() throws GpkiApiException {
		try {
			return policy();
		} catch (StandinException e) {
			throw new GpkiApiException(e.getCode(), e);
		}
	}
}
